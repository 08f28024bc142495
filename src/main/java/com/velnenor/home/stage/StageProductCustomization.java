/*
 * Builds the stage's default or custom item set from XML customization resources, holding the
 * items in a slot list whose size comes from the max_stage_items integer resource and writing them
 * to storage under the "stage" page view name. The add, remove and overlap hooks all work on that
 * slot list. store writes out what getItems reads from it, and getItems gives each item page 0 and
 * its slot index as its location.
 */
package com.velnenor.home.stage;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.customization.ProductCustomizationView;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.LimitedSlotList;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Used to make product customizations in stage.
 */
public class StageProductCustomization extends ProductCustomizationView {

    /**
     * Group start-tag names this customization accepts; supportsGroup matches a start name against
     * them, so a group with any other name is reported as unsupported.
     */
    private static final String[] SUPPORTED_TAGS = new String[] {
        "activities", "remove-activities", "shortcuts", "remove-shortcuts", "folders", "remove-folders"
    };

    /**
     * The customized items, indexed by their position in stage.
     */
    private LimitedSlotList<Item> mSlotList;
    /**
     * Destination for both store and clearData, which use the same "stage" page view name as
     * getPageViewName.
     */
    private Storage mStorage;

    /**
     * Creates a new product customization instance.
     * @param context The context.
     * @param packageHandler The package handler.
     * @param folderManager The folder manager.
     * @param store The storage (DB).
     */
    public StageProductCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage store) {
        super(context, packageHandler, folderManager);
        // The slot list capacity is read from the max_stage_items integer resource through the
        // application's resource manager.
        int size = HomeApplication.getResourceManager(context).getInteger(
                R.integer.max_stage_items);
        mStorage = store;
        mSlotList = new LimitedSlotList<Item>(size);
    }

    /**
     * Returns the customization identifier for stage.
     * @param context The context.
     * @return The customization identifier for stage.
     */
    public static int getCustomizationId(Context context) {
        // Static so the identifier can be read with only a Context; getCustomizationIdentifier
        // delegates here with mContext.
        return context.getResources().getInteger(R.integer.stage_customization_id);
    }

    @Override
    public int getCustomizationIdentifier() {
        return getCustomizationId(mContext);
    }

    @Override
    public String getName() {
        return "Stage product customization";
    }

    @Override
    public void clearData() {
        // Clears stored items for the "stage" page view only, the same name that store writes to.
        mStorage.clear("stage");
    }

    @Override
    protected void store() {
        mStorage.insertPageViewItems("stage", getItems());
    }

    @Override
    protected boolean supportsGroup(String startName) {
        return inArray(SUPPORTED_TAGS, startName);
    }

    @Override
    protected void removeOverlappingItems(Item item) {
        int position = item.getLocation().position;
        // Position -1 marks an item without a fixed slot, so only an item with a fixed slot clears
        // whatever currently occupies that slot.
        if (position != -1) {
            mSlotList.remove(position);
        }
    }

    @Override
    protected boolean addItem(Item item) {
        int position = item.getLocation().position;
        // A fixed position goes into that exact slot through set, while position -1 falls back to
        // add; the result is the boolean from whichever call ran.
        return (position != -1) ? mSlotList.set(position, item) : mSlotList.add(item);
    }

    @Override
    protected void removeItem(Item item) {
        // Removes by item rather than by slot index, unlike removeOverlappingItems.
        mSlotList.remove(item);
    }

    @Override
    protected String getPageViewName() {
        return "stage";
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        XmlPullParser xml = null;
        try {
            // A missing default_settings_stage resource is logged as a warning, and null is
            // returned instead of the exception propagating.
            xml = HomeApplication.getResourceManager(mContext).getXml(
                    R.xml.default_settings_stage);
        } catch (Resources.NotFoundException nfe) {
            Log.w(getName(), "Failed to find customization xml file", nfe);
        }
        return xml;
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        XmlPullParser xml = null;
        try {
            // Same fallback as the default resource: a missing custom_settings_stage resource logs
            // a warning and yields null.
            xml = HomeApplication.getResourceManager(mContext).getXml(
                    R.xml.custom_settings_stage);
        } catch (Resources.NotFoundException nfe) {
            Log.w(getName(), "Failed to find customization xml file", nfe);
        }
        return xml;
    }

    @Override
    protected List<Item> getItems() {
        ArrayList<Item> items = new ArrayList<Item>();
        for (int i = 0; i < mSlotList.size(); i++) {
            Item item = mSlotList.get(i);
            // Empty slots are skipped, but the remaining items keep their slot index as position,
            // so gaps survive: slots [A, null, B] give A page 0 position 0 and B page 0 position
            // 2.
            if (item != null) {
                // The location is set on the item object itself, so each returned item keeps this
                // location after the call.
                item.setLocation(new ItemLocation(0, i));
                items.add(item);
            }
        }
        return items;
    }

}
