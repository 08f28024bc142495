/*
 * Builds the app tray layout from customization XML into an in-memory paged cache of items, then
 * persists it. The overridden hooks split the work: supportsGroup filters groups, handleKey reads
 * the app-tray group's sorting-order into mSortMode, and addItem, removeItem, addActivity and
 * addFolder edit mCache. store flattens the cache with getItems, which rewrites each item's
 * location to its cache page and slot, saves the items under "apptray" and writes the sort order
 * synchronously to the shared preferences. clearData wipes both of those places.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode;
import com.velnenor.home.customization.ProductCustomizationView;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.PagedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * A customization for the AppTrayActivity. Reads xml files and sets up a structure of
 * the app tray items. It also manages updates of the app tray data.
 */
public class AppTrayProductCustomization extends ProductCustomizationView {

    private PagedList<Item> mCache;
    /**
     * Stays OWN_ORDER until an app-tray group supplies a sorting-order value; store writes
     * whatever value is held here.
     */
    private AppTrayPreferenceManager.SortMode mSortMode = AppTrayPreferenceManager.SortMode.OWN_ORDER;
    private Storage mStorage;

    /**
     * Groups this customization accepts; supportsGroup rejects any other group name.
     */
    private static final String[] SUPPORTED_TAGS = {"activities", "app-tray", "folders", "remove-folders"};

    /**
     * Creates an instance of the AppTrayProductCustomization class.
     *
     * @param context A context reference.
     * @param packageHandler a package handler
     * @param folderManager the folder manager
     * @param storage the database.
     */
    public AppTrayProductCustomization(Context context, PackageHandler packageHandler, FolderManager folderManager, Storage storage) {
        super(context, packageHandler, folderManager);
        ResourceManager rm = HomeApplication.getResourceManager(context);
        // Page capacity is the grid's columns times its rows, e.g. 4 columns and 5 rows give 20
        // slots per page.
        int cnt = rm.getInteger(R.integer.apptray_grid_columns) * rm.getInteger(R.integer.apptray_grid_rows);
        mStorage = storage;
        mCache = new PagedList<>(cnt);
    }

    @Override
    public String getName() {
        return "Apptray product customization";
    }

    @Override
    public void clearData() {
        mStorage.clear("apptray");
        AppTrayPreferenceManager.clearPreferences(mContext);
    }

    /**
     * @param context A context.
     * @return the customization identifier needed for state migration storage.
     */
    public static int getCustomizationId(Context context) {
        return context.getResources().getInteger(R.integer.apptray_customization_id);
    }

    @Override
    public int getCustomizationIdentifier() {
        return getCustomizationId(mContext);
    }

    @Override
    protected boolean supportsGroup(String group) {
        return inArray(SUPPORTED_TAGS, group);
    }

    @Override
    protected boolean handleKey(String group, HashMap<String, String> data) {
        boolean found = false;
        boolean handled = false;

        // Only the app-tray group is read here, so keys of the other supported groups make this
        // return false; a missing sorting-order key keeps the previous mode.
        if ("app-tray".equals(group)) {
            found = true;
            String sortMode = data.get("sorting-order");
            if (sortMode != null) {
                mSortMode = convertSortMode(sortMode);
            }
        }

        if (found) {
            handled = true;
        }
        return handled;
    }

    @Override
    protected void removeOverlappingItems(Item item) {
        // Do nothing for app tray.
    }

    @Override
    protected boolean addItem(Item item) {
        ItemLocation location = item.getLocation();
        // An explicit position (anything but -1) goes to that page and slot through expandInsert;
        // since addNewItemsLast always returns true, items without a position are appended after
        // the last item.
        if (location != null && item.getLocation().position != -1) {
            mCache.expandInsert(location.page, location.position, item);
        } else if (addNewItemsLast()) {
            mCache.addLast(item);
        } else {
            mCache.addInFirstAvailableLocation(item);
        }
        return true;
    }

    @Override
    protected void removeItem(Item item) {
        // Loops until remove returns false, so every copy of the item is dropped, not just the
        // first.
        while (mCache.remove(item)) {
            // Ignore the returned boolean value, continue to remove
        }
    }

    @Override
    protected String getPageViewName() {
        return "apptray";
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        // Returns null after logging a warning when the resource cannot be found.
        XmlPullParser xml = null;
        try {
            xml = HomeApplication.getResourceManager(mContext).getXml(R.xml.default_settings_apptray);
        } catch (Resources.NotFoundException nfe) {
            Log.w(getName(), "Failed to find customization xml file", nfe);
        }
        return xml;
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        XmlPullParser xml = null;
        try {
            xml = HomeApplication.getResourceManager(mContext).getXml(R.xml.custom_settings_apptray);
        } catch (Resources.NotFoundException nfe) {
            Log.w(getName(), "Failed to find customization xml file", nfe);
        }
        return xml;
    }

    @Override
    protected boolean addActivity(int page, int grid, int col, int row,
            String label, String pkg, String className) {
        ActivityItem item = new ActivityItem(className, pkg);
        // Drops any earlier copy of the same activity from the tray and from folders first, so an
        // activity declared twice ends up in one place only.
        removeActivity(item);
        removeItemFromFolders(item);
        return super.addActivity(page, grid, col, row, label, pkg, className);
    }

    @Override
    protected boolean addFolder(int page, int grid, int col, int row,
            String label, String folderId, String indicatorId) {
        // Removes an existing folder with the same id before adding, so a repeated declaration
        // replaces rather than duplicates it.
        removeFolder(new FolderItem(folderId, label));
        return super.addFolder(page, grid, col, row, label, folderId, indicatorId);
    }

    @Override
    protected List<Item> getItems() {
        List<Item> list = new ArrayList<Item>();
        int maxPageSize = mCache.getMaxPageSize();
        for (int page = 0; page < mCache.getNumberOfPages(); page++) {
            List<Item> pageItems = mCache.getPage(page);
            if (pageItems != null) {
                // Bounded by both the page capacity and the page list's length; empty (null) slots
                // are skipped, but positions keep their slot index, e.g. an item in slot 3 of page
                // 1 gets page 1, position 3, with the grid cell reset to 0,0.
                for (int pos = 0; pos < maxPageSize && pos < pageItems.size(); pos++) {
                    Item item = mCache.get(page, pos);
                    if (item != null) {
                        ItemLocation loc = item.getLocation();
                        loc.page = page;
                        loc.position = pos;
                        loc.grid.col = 0;
                        loc.grid.row = 0;
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }

    @Override
    protected void store() {
        // Items are saved before the sort order; the boolean result of the synchronous preference
        // commit is ignored.
        mStorage.insertPageViewItems("apptray", getItems());
        storeSortOrder(mSortMode);
    }

    private void storeSortOrder(SortMode sortMode) {
        AppTrayPreferenceManager.storeSortOrderSync(mContext, sortMode);
    }

    private SortMode convertSortMode(String sortMode) {
        // Any unrecognised or null string falls back to OWN_ORDER instead of throwing, unlike
        // SortMode.getSortMode.
        return "free".equals(sortMode) ? SortMode.OWN_ORDER :
                "alpha".equals(sortMode) ? SortMode.ALPHABETICAL :
                "most-used".equals(sortMode) ? SortMode.MOST_USED :
                "recent-inst".equals(sortMode) ? SortMode.RECENTLY_INSTALLED :
                SortMode.OWN_ORDER;
    }

    private boolean addNewItemsLast() {
        // Always true, so new unplaced items are always appended at the end.
        boolean addLast = true;

        return addLast;
    }
}
