package com.velnenor.home.customization;

import android.content.Context;
import android.content.res.Resources;

import com.sahaab.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for representing a product customization for item lists in home.
 */
public abstract class ProductCustomizationView extends ProductCustomizationBase {

    protected PackageHandler mPackageHandler;

    private FolderManager mFolderManager;
    /**
     * Maps a folder ID to the items placed inside that folder. Folder children are kept only here,
     * never in getItems(), until storeData hands them to the folder manager.
     */
    protected Map<String, List<Item>> mFolderItems = new HashMap<String, List<Item>>();
    private String[] mCategories;
    private String[] mFolderLocalizedNames;

    /**
     * Create a new customization.
     * @param context The context needed to read data from the apk.
     * @param packageHandler The packageHandler used for storing the configurations.
     * @param folderManager The folderManager used to handle folder data.
     */
    public ProductCustomizationView(Context context, PackageHandler packageHandler,
            FolderManager folderManager) {
        super(context);
        Resources res = context.getResources();
        mPackageHandler = packageHandler;
        mFolderManager = folderManager;
        // The category list and the localized default names are passed together to
        // CustomizationUtils.getFolderName when a folder entry in the settings has no name of its
        // own.
        mCategories = res.getStringArray(R.array.home_folder_customization_categories);
        mFolderLocalizedNames = res.getStringArray(R.array.home_folder_name_default_txt);
    }

    /**
     * Inserts the data and settings collected by this object.
     */
    @Override
    public final void storeData() {
        // When getItems() returns null nothing is written at all, and store() is not called
        // either.
        List<Item> items = getItems();
        if (items != null) {
            for (Item item : items) {
                if (item != null && item instanceof FolderItem) {
                    FolderItem folderItem = (FolderItem)item;
                    // Children are found by the folder's cust ID, which is the key the folder was
                    // registered under in addFolder. A folder whose child list is missing or empty
                    // is not passed to insertFolder.
                    List<Item> itemList = mFolderItems.get(folderItem.getCustId());
                    if (itemList != null && itemList.size() > 0) {
                        // Positions inside a folder are rewritten to list order, so any position
                        // read from the settings for a folder child is dropped. For example, three
                        // children get positions 0, 1 and 2 in the order they were added.
                        int i = 0;
                        for (Item folderItemItem : itemList) {
                            ItemLocation loc = folderItemItem.getLocation();
                            loc.position = i;
                            i++;
                        }
                        mFolderManager.insertFolder(folderItem, itemList, true);
                    }
                }
            }
            store();
        }
    }

    /**
     * Add an activity to the customization.
     * @param item The {@link ActivityItem} to add.
     * @return True if the item was added successfully.
     */
    protected boolean addActivity(ActivityItem item) {
        // Whatever occupies the same spot is cleared first, so the new activity replaces it
        // instead of sharing the cell. What counts as overlapping is decided by the subclass.
        removeOverlappingItems(item);
        return addItem(item);
    }

    /**
     * Remove an activity from the customization.
     * @param item The {@link ActivityItem} to remove.
     * @return True if the item was removed successfully,
     *         false if the item wasn't available.
     */
    protected boolean removeActivity(ActivityItem item) {
        // Reports whether the item was present beforehand, because removeItem gives no result.
        List<Item> items = getItems();
        boolean present = items != null && items.contains(item);
        removeItem(item);
        return present;
    }

    /**
     * Add a folder to the customization.
     * @param item The {@link FolderItem} to add.
     * @return True if the item was added successfully.
     */
    protected boolean addFolder(FolderItem item) {
        removeOverlappingItems(item);
        return addItem(item);
    }

    /**
     * Remove a folder from the customization.
     * @param item The {@link FolderItem} to remove.
     * @return True if the item was removed successfully,
     *         false if the item wasn't available.
     */
    protected boolean removeFolder(FolderItem item) {
        removeItem(item);
        return true;
    }

    /**
     * Add a shortcut to the customization.
     * @param item The {@link ShortcutItem} to add.
     * @return True if the item was added successfully.
     */
    protected boolean addShortcut(ShortcutItem item) {
        removeOverlappingItems(item);
        return addItem(item);
    }

    /**
     * Remove a shortcut from the customization.
     * @param item The {@link ShortcutItem} to remove.
     * @return True if the item was removed successfully,
     *         false if the item wasn't available.
     */
    protected boolean removeShortcut(ShortcutItem item) {
        removeItem(item);
        return true;
    }

    /**
     * Remove the item from all folders it is placed in.
     * @param item The item to remove.
     * @return True if the item was removed from at least one folder.
     */
    protected boolean removeItemFromFolders(Item item) {
        // Every folder is scanned, so an item placed in several folders is removed from each of
        // them. List.remove drops only the first equal entry in each folder.
        boolean removed = false;
        for (String key : mFolderItems.keySet()) {
            List<Item> itemList = mFolderItems.get(key);
            if (itemList != null) {
                if (itemList.remove(item)) {
                    removed = true;
                }
            }
        }
        return removed;
    }

    /**
     * Add activity to the data set.
     * @param page The number of the page in the desktop.
     * @param position The position in the screen.
     * @param x The column number.
     * @param y The row number.
     * @param folderId The ID of the potential parent folder.
     * @param className The name of the activity class. This will be used to launch the application.
     * @param packageName The name of the package that contains the activity.
     *                    This is used to indentify the application.
     * @return False if something went wrong when adding the item.
     */
    protected boolean addActivity(int page, int position,
            int x, int y, String folderId, String className, String packageName) {
        ActivityItem activity = new ActivityItem(packageName, className);
        // The span is always 1x1.
        ItemLocation loc = new ItemLocation(page, position, x, y, 1, 1);
        activity.setLocation(loc);
        // A folder child goes only into mFolderItems with the page view name "folder". It does not
        // go through removeOverlappingItems.
        if (folderId != null) {
            activity.setPageViewName("folder");
            List<Item> itemList = mFolderItems.get(folderId);
            if (itemList != null) {
                itemList.add(activity);
            } else {
                // A child that names a folder not yet added is dropped. Folder definitions must
                // therefore come before their contents in the settings.
                return false;
            }
        } else {
            activity.setPageViewName(getPageViewName());
            addActivity(activity);
        }
        return true;
    }

    /**
     * Remove a specific ActivityItem.
     * @param className The qualified name of the class to remove.
     * @param packageName The name of the package of the class to remove.
     * @param folderId The ID of the potential parent folder.
     * @return True if the item was removed successfully,
     *         false if the item wasn't available.
     */
    protected boolean removeActivityItem(String className, String packageName, String folderId) {
        boolean removed;
        if (folderId != null) {
            List<Item> itemList = mFolderItems.get(folderId);
            if (itemList != null) {
                // A fresh ActivityItem is built from the same names and matched with equals.
                // Removal therefore depends on ActivityItem equality, not on object identity.
                removed = itemList.remove(new ActivityItem(packageName, className));
            } else {
                removed = false;
            }
        } else {
            removed = removeActivity(new ActivityItem(packageName, className));
        }
        return removed;
    }

    /**
     * Add folder to the data set.
     * @param page The number of the page in the desktop.
     * @param position The position in the screen.
     * @param x The column number.
     * @param y The row number.
     * @param id The ID of the folder.
     * @param title The display name of the folder.
     * @param category The folder category.
     * @return False if something went wrong when adding the item.
     */
    protected boolean addFolder(int page, int position,
            int x, int y, String id, String title, String category) {
        ItemLocation loc = new ItemLocation(page, position, x, y, 1, 1);
        FolderItem folderItem = new FolderItem(title, id);
        folderItem.setLocation(loc);
        folderItem.setPageViewName(getPageViewName());
        // Any child list already stored under this ID is replaced by an empty one. Re-adding a
        // folder discards the children collected for it earlier.
        mFolderItems.put(id, new ArrayList<Item>());
        addFolder(folderItem);
        return true;
    }

    /**
     * Remove a specific FolderItem.
     * @param id The ID of the folder.
     * @return True if the item was removed successfully,
     *         false if the item wasn't available.
     */
    protected boolean removeFolder(String id) {
        // The child list is discarded even when no folder item matches below.
        List<Item> itemList = mFolderItems.remove(id);
        if (itemList != null) {
            itemList.clear();
        }
        FolderItem removeItem = null;
        for (Item item : getItems()) {
            if (item != null && item instanceof FolderItem) {
                FolderItem folderItem = (FolderItem)item;
                // The id must be non-null. Matching here ignores case, while the mFolderItems
                // lookup above is case-sensitive.
                if (id.equalsIgnoreCase(folderItem.getCustId())) {
                    removeItem = folderItem;
                    break;
                }
            }
        }
        // Returns false when no folder item matched, even if a child list was removed above.
        return removeItem != null ? removeFolder(removeItem) : false;
    }

    /**
     * Add a shortcut.
     * @param name The name of the shortcut.
     * @param uri The uri of the shortcut.
     * @param iconPackageName The name of the package that contains the icon.
     * @param iconResourceName The name of the icon resource in the package.
     * @param iconFilename A specific icon file.
     * @param page The number of the page in the desktop.
     * @param position The position in the screen.
     * @param x The column number.
     * @param y The row number.
     * @param folderId The ID of the potential parent folder.
     * @return False if something went wrong when adding the item.
     */
    protected boolean addShortcut(String name, String uri, String iconPackageName,
            String iconResourceName, String iconFilename, int page, int position,
            int x, int y, String folderId) {
        String pageViewName;
        if (folderId != null) {
            pageViewName = "folder";
        } else {
            pageViewName = getPageViewName();
        }
        // The item may be null, for example when CustomizationUtils.createShortcutItem rejects the
        // input. In that case nothing is added and false is returned.
        ShortcutItem shortcutItem = CustomizationUtils.createShortcutItem(pageViewName, name, uri,
                iconPackageName, page, position, x, y, iconResourceName, iconFilename);
        if (shortcutItem != null) {
            if (folderId != null) {
                List<Item> itemList = mFolderItems.get(folderId);
                if (itemList != null) {
                    itemList.add(shortcutItem);
                    return true;
                }
            } else {
                if (addShortcut(shortcutItem)) {
                    return true;
                }
            }
        }
        // Also reached when folderId names an unknown folder or when addShortcut refuses the item.
        return false;
    }

    /**
     * Remove a specific ShortcutItem.
     * @param name The name of the shortcut.
     * @param uri The uri of the shortcut.
     * @param folderId The ID of the potential parent folder.
     * @return True if the item was removed successfully,
     *         false if the item wasn't available.
     */
    protected boolean removeShortcut(String name, String uri, String folderId) {
        // The temporary item serves only as a lookup key for indexOf. The stored instance found at
        // that index is the one actually removed.
        ShortcutItem tempshortcut = CustomizationUtils.createShortcutItem(
                getPageViewName(), name, uri);
        if (tempshortcut != null) {
            if (folderId != null) {
                List<Item> itemList = mFolderItems.get(folderId);
                if (itemList != null) {
                    int index = itemList.indexOf(tempshortcut);
                    if (index >= 0) {
                        ShortcutItem shortcut = (ShortcutItem)itemList.get(index);
                        return itemList.remove(shortcut);
                    }
                }
            } else {
                List<Item> itemList = getItems();
                int index = itemList.indexOf(tempshortcut);
                if (index >= 0) {
                    ShortcutItem shortcut = (ShortcutItem)itemList.get(index);
                    return removeShortcut(shortcut);
                }
            }
        }
        return false;
    }

    /**
     * Reads a definition group and sets its value in the data set.
     * Setting should have an ID and the value.
     * @param group The group to parse
     * @param id The ID of the setting.
     * @param settings A map of settings
     * @return True if the group was handled.
     */
    @Override
    protected final boolean handleSettingsGroup(String group, String id,
            HashMap<String, String> settings) {
        // Check if the group is supported
        if (!supportsGroup(group)) {
            // Unsupported groups return false without reaching handleKey.
            return false;
        }

        // Here the different groups are parsed with the data from the xml.
        if ("activities".equals(group)) {
            String packageName = settings.get("package-name");
            String className = CustomizationUtils.getQualifiedName(
                    settings.get("name"), packageName);
            String folderId = settings.get("folder");
            // Missing or non-numeric values fall back to defaults: page 0, and -1 for position, x
            // and y.
            int page = StringUtil.parseInt(settings.get("pane"), 0);
            int pos = StringUtil.parseInt(settings.get("position"), -1);
            int col = StringUtil.parseInt(settings.get("x"), -1);
            int row = StringUtil.parseInt(settings.get("y"), -1);
            // If the named activity is not installed, the package handler's target activity name
            // is tried instead. Failing that, the entry is kept only for com.android.stk;
            // otherwise it is silently dropped.
            if (mPackageHandler.isActivityInstalled(packageName, className)) {
                addActivity(page, pos, col, row, folderId, className, packageName);
            } else {
                String targetname = mPackageHandler.getTargetActivityName(
                             className, packageName);
                if (targetname != null) {
                    addActivity(page, pos, col, row, folderId, targetname, packageName);
                } else if (className != null && packageName != null
                    && packageName.equals("com.android.stk")) {
                    addActivity(page, pos, col, row, folderId, className, packageName);
                }
            }
        } else if ("remove-activities".equals(group)) {
            String packageName = settings.get("package-name");
            String className = CustomizationUtils.getQualifiedName(
                    settings.get("name"), packageName);
            String folderId = settings.get("folder");
            // If the direct removal finds nothing, one retry is made with a target activity name.
            boolean removed = removeActivityItem(className, packageName, folderId);
            if (!removed) {
                String targetname = mPackageHandler.getTargetActivityName(className, packageName);
                if (targetname != null) {
                    removeActivityItem(targetname, packageName, folderId);
                }
            }
        } else if ("shortcuts".equals(group)) {
            String shortcutName = settings.get("name");
            String uri = settings.get("uri");
            String iconPackageName = settings.get("icon-package-name");
            String iconResourceName = settings.get("icon-resource-name");
            String iconFilename = settings.get("icon-filename");
            String folderId = settings.get("folder");
            int page = StringUtil.parseInt(settings.get("pane"), 0);
            int pos = StringUtil.parseInt(settings.get("position"), -1);
            // For shortcuts and folders, x and y default to 0, while activities default to -1.
            int col = StringUtil.parseInt(settings.get("x"), 0);
            int row = StringUtil.parseInt(settings.get("y"), 0);
            addShortcut(shortcutName, uri, iconPackageName, iconResourceName, iconFilename,
                page, pos, col, row, folderId);
        } else if ("remove-shortcuts".equals(group)) {
            String shortcutName = settings.get("name");
            String uri = settings.get("uri");
            String folderId = settings.get("folder");
            removeShortcut(shortcutName, uri, folderId);
        } else if ("folders".equals(group)) {
            String name = settings.get("name");
            String type = settings.get("category");
            // The id parameter is overwritten with the entry's own "id" value.
            id = settings.get("id");
            int page = StringUtil.parseInt(settings.get("pane"), 0);
            int pos = StringUtil.parseInt(settings.get("position"), -1);
            int col = StringUtil.parseInt(settings.get("x"), 0);
            int row = StringUtil.parseInt(settings.get("y"), 0);
            // A missing name falls back to a localized default chosen by category, and a missing
            // id falls back to that name. Two unnamed folders of the same category therefore share
            // an ID, and the later one replaces the earlier child list.
            if (name == null) {
                name = CustomizationUtils.getFolderName(mCategories, mFolderLocalizedNames, type);
            }
            if (id == null) {
                id = name;
            }
            addFolder(page, pos, col, row, id, name, type);
        } else if ("remove-folders".equals(group)) {
            String name = settings.get("name");
            id = settings.get("id");
            if (id == null) {
                id = name;
            }
            removeFolder(id);
        } else {
            // Handle the default key.
            return handleKey(group, settings);
        }
        // Every recognized group returns true, even if the add or remove inside it failed.
        return true;
    }

    /**
     * Get a list of all this customization's {@link Item} instances.
     * @return A list of all {@link Item} instances.
     */
    protected abstract List<Item> getItems();

    /**
     * Add an {@link Item} to the customization.
     * @param item The {@link Item} to add.
     * @return True if the item was added successfully.
     */
    protected abstract boolean addItem(Item item);

    /**
     * Remove an {@link Item} from the customization.
     * @param item The {@link Item} to remove.
     */
    protected abstract void removeItem(Item item);

    /**
     * Remove ActivityItems, FolderItems and ShortcutItems that overlap the specified Item.
     * @param item The item to check against.
     */
    protected abstract void removeOverlappingItems(Item item);

    /**
     * Get the view name to use for the items.
     * @return The name of the view used.
     */
    protected abstract String getPageViewName();

    /**
     * Store the changes.
     */
    protected abstract void store();

}
