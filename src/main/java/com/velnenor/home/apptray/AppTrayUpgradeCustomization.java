/*
 * Migrates the app tray from a serialized XML layout and an older preference store. parse walks
 * the XML and turns each activity or group entry into an item placed by row and cell.
 * applyPreferences reads the old numeric sort order into mSortMode, and storePreferences writes
 * that field through AppTrayPreferenceManager.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.home.customization.StringUtil;
import com.velnenor.home.customization.UpgradeCustomizationView;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.storage.Storage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Customization to add items into the app tray when the user upgrades his device.
 */
public class AppTrayUpgradeCustomization extends UpgradeCustomizationView {
    /**
     * Holds the default sort order until applyPreferences replaces it. If storePreferences runs
     * before applyPreferences, it writes the default.
     */
    AppTrayPreferenceManager.SortMode mSortMode;

    /**
     * Creates a new app tray upgrade customization.
     *
     * @param context The context.
     * @param storage The storage implementation.
     */
    public AppTrayUpgradeCustomization(Context context, Storage storage) {
        super(context, storage);
        mSortMode = AppTrayPreferenceManager.getDefaultSortOrder();
    }

    @Override
    public String getName() {
        return "Apptray upgrade customization";
    }

    @Override
    public String getUpgradeFile(Context context) {
        return "apptray.xml.gz";
    }

    @Override
    protected String getPageViewname() {
        return "apptray";
    }

    @Override
    protected boolean isOptional() {
        return false;
    }

    @Override
    protected void clearPreferences() {
        AppTrayPreferenceManager.clearPreferences(mContext);
    }

    @Override
    protected boolean storePreferences() {
        // Always reports success; the sort order is written synchronously, whatever value
        // mSortMode holds at that moment.
        AppTrayPreferenceManager.storeSortOrderSync(mContext, mSortMode);
        return true;
    }

    @Override
    protected boolean applyPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("home_apptray", Context.MODE_PRIVATE);
        // A missing key yields 0, so a device without the old preference migrates as own order.
        int sortOrder = prefs.getInt("preference_apptray_sort_order", 0);

        // Stored values: 0 own order, 1 alphabetical, 2 most used, 3 recently installed
        switch (sortOrder) {
            // Any unexpected stored value, for example 7 or -1, falls through to own order
            // together with 0.
            default:
            case 0:
                mSortMode = AppTrayPreferenceManager.SortMode.OWN_ORDER;
                break;
            case 1:
                mSortMode = AppTrayPreferenceManager.SortMode.ALPHABETICAL;
                break;
            case 2:
                mSortMode = AppTrayPreferenceManager.SortMode.MOST_USED;
                break;
            case 3:
                mSortMode = AppTrayPreferenceManager.SortMode.RECENTLY_INSTALLED;
                break;
        }
        return true;
    }

    @Override
    protected boolean parse(XmlPullParser xmlParser) throws XmlPullParserException, IOException {

        int type = xmlParser.next();
        String name = getName();
        // Each closed list becomes one row, and each item within it takes the next cell in that
        // row.
        int currentRow = 0;
        int cellPosition = 0;
        boolean success = true;
        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                String tag = xmlParser.getName();
                // The container tags only log warnings for unexpected versions or a missing page
                // size. They never fail the parse or stop the loop.
                if ("apptray".equals(tag)) {
                    int version = StringUtil.parseInt(xmlParser.getAttributeValue(null, "version"), -1);
                    if (version != 1) {
                        Log.w(name, "Unknown desktop version!");
                    }
                } else if ("com.sonyericsson.util.PagedList".equals(tag)) {
                    int version = StringUtil.parseInt(xmlParser.getAttributeValue(null, "version"), -1);
                    int pageSize = StringUtil.parseInt(xmlParser.getAttributeValue(null, "pagesize"), -1);

                    if (version != 2) {
                        Log.w(name, "Unknown array list version!");
                    }
                    if (pageSize == -1) {
                        Log.w(name, "Couldn't get page size!");
                    }
                } else if ("java.util.LinkedList".equals(tag)) {
                    int version = StringUtil.parseInt(xmlParser.getAttributeValue(null, "version"), -1);

                    if (version != 1) {
                        Log.w(name, "Unknown linked list version!");
                    }
                } else if ("java.util.ArrayList".equals(tag)) {
                    int version = StringUtil.parseInt(xmlParser.getAttributeValue(null, "version"), -1);

                    if (version != 2) {
                        Log.w(name, "Unknown array list version!");
                    }
                } else if ("com.sonyericsson.home.data.ActivityInfo".equals(tag)
                        || "com.sonyericsson.home.data.InfoGroup".equals(tag)) {
                    // A null item marks the whole upgrade as failed. The loop still goes on, so
                    // later entries are still added.
                    Item item = parseInfo(xmlParser).item;
                    if (item != null) {
                        item.setPageViewName(getPageViewname());
                        // For example, the third item inside the second list gets row 1, cell 2.
                        ItemLocation nextLocation = new ItemLocation(currentRow, cellPosition);
                        item.setLocation(nextLocation);
                        addItem(item);
                        // The cell advances only for items that were added, so a failed entry
                        // leaves no empty cell behind.
                        cellPosition++;
                    } else {
                        success = false;
                        Log.e(name, "Error: Couldn't upgrade " + name);
                    }
                }
            } else if (type == XmlPullParser.END_TAG) {
                // The end of either list type closes a row. Lists of 3 and 2 items give cells
                // (0,0)–(0,2) and then (1,0)–(1,1).
                if ("java.util.ArrayList".equals(xmlParser.getName()) || "java.util.LinkedList".equals(xmlParser.getName())) {
                    cellPosition = 0;
                    currentRow++;
                }
            }

            type = xmlParser.next();
        }
        // Returns false if any entry failed, even though the items that did parse have already
        // been handed to addItem.
        return success;
    }

    @Override
    public int getCustomizationIdentifier() {
        // The identifier comes from an integer resource, so it needs a valid mContext.
        return mContext.getResources().getInteger(R.integer.apptray_customization_id);
    }

    /**
     * This hook and the two that follow do nothing for the app tray.
     */
    @Override
    public void postCustomization() {
    }

    @Override
    public void preCustomization() {
    }

    @Override
    public void finalizeCustomization() {
        // Do nothing
    }
}
