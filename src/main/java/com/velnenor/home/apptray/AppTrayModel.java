package com.velnenor.home.apptray;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.AddSyncable;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.RemoveSyncable;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The model with items to display on app tray.
 */
public class AppTrayModel extends Model {

    /**
     * Maximal allowed number of items (activities + folders) on a page.
     */
    static int sMaxPageItemCount = 20;

    private StatisticsManager mStatisticsManager;
    private AppTrayPreferenceManager mPreferences;
    private List<AppTrayModelAppStatListener> mAppTrayModelAppListeners =
            new ArrayList<AppTrayModelAppStatListener>();

    private ResourceHandler.LoadRequest mPendingLoadRequest;

    private boolean mNeedsResourceUpdate = false;

    /**
     * Creates an instance of this class from a storage.
     *
     * @param context The caller context.
     * @param mainThreadHandler A handler which runs on the main thread.
     * @param storage A handler to all data in the database.
     * @param packageHandler A bridge between the android OS and home.
     * @param resourceHandler Used for loading resources.
     * @param statisticsManager Handler that syncs statistics data.
     * @param badgeManager A BadgeManager that handles badges.
     * @param folderManager Handles folder related logic.
     * @param itemCreator The item creator.
     */
    public AppTrayModel(Context context, Handler mainThreadHandler, Storage storage,
            PackageHandler packageHandler, ResourceHandler resourceHandler,
            StatisticsManager statisticsManager, BadgeManager badgeManager,
            FolderManager folderManager, ItemCreator itemCreator) {
        super("apptray", mainThreadHandler, storage, packageHandler, resourceHandler,
                badgeManager, folderManager, itemCreator);
        mStatisticsManager = statisticsManager;
        mPreferences = new AppTrayPreferenceManager(context);

        // These protected factories are called from the constructor, so an overriding subclass
        // runs before its own fields are initialized.
        mOnPackagesLoadedListener = createOnPackagesLoadedListener();
        mOnPackageChangedListener = createOnPackageChangeListener();
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing here is why listeners do not need to unregister themselves.
        mAppTrayModelAppListeners.clear();
    }

    /**
     * Sets the maximum number of items in one page.
     * @param count new value
     */
    public static void setMaxPageItemCount(int count) {
        sMaxPageItemCount = count;
    }

    public static int getMinimumNumberOfPages() {
        return 1;
    }

    protected void readPreferences() {
        mPreferences.read();
    }

    protected void storePreferences() {
        mPreferences.store();
    }

    /**
     * Stores the preferences on a separate thread.
     */
    public void storePreferencesAsync() {
        AsyncTask<Void, Void, Void> writePreferencesTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                storePreferences();
                return null;
            }
        };
        // The write runs off the calling thread; the instance-method execute queues the task
        // behind other AsyncTasks on the serial executor.
        writePreferencesTask.execute(new Void[0]);
    }

    /**
     * Perform required actions before calling package handler.
     */
    protected void initPreconditions() {
        mStatisticsManager.readStatisticsDataFromStorageSync();
        if (mBadgeManager != null) {
            mBadgeManager.readFromStorage();
        }
    }

    /**
     * Get the preferences.
     *
     * @return the preferences for this model
     */
    AppTrayPreferenceManager getPreferences() {
        return mPreferences;
    }

    @Override
    public boolean addItem(Item item) {
        boolean added = false;
        // Rejects null, an item already in the list, and any item whose location isVacant rejects
        // against the current items.
        if (item != null && !mItems.contains(item) && isVacant(item.getLocation(), mItems)) {
            mItems.add(item);
            added = true;
        }
        return added;
    }

    /**
     * Appends an item at the last position and page of the model,
     * the item location is set as side-effect.
     *
     * @param item The item to add.
     */
    public void addItemLast(Item item) {
        // The location must be computed before the add, because getNewLocation counts the items
        // already on the last page and the new item would otherwise count itself.
        item.setLocation(getNewLocation());
        item.setPageViewName("apptray");
        mItems.add(item);
    }

    @Override
    public boolean contains(Item item) {
        // Every ActivityItem counts as contained whether or not it is in mItems; other items must
        // actually be in the list.
        return item != null && (item instanceof ActivityItem || mItems.contains(item));
    }

    /**
     * Get activity items.
     *
     * @return a list with {@link ActivityItem}:s.
     */
    public List<Item> getActivityItems() {
        List<Item> activityItems = new ArrayList<Item>();
        // Before the model is loaded this returns an empty list.
        if (isLoaded()) {
            for (Item item : mItems) {
                if (item instanceof ActivityItem) {
                    activityItems.add(item);
                } else if (item instanceof FolderItem) {
                    List<Item> itemsInFolder = mFolderManager.getFolderItems((FolderItem) item);
                    if (itemsInFolder != null) {
                        for (Item itemInFolder : itemsInFolder) {
                            if (itemInFolder instanceof ActivityItem) {
                                // Folder contents are copied rather than returned, so setting the
                                // page view name to "apptray" never touches the folder's own
                                // items.
                                ActivityItem itemFromFolder =
                                        new ActivityItem((ActivityItem) itemInFolder);
                                itemFromFolder.setPageViewName(
                                        "apptray");
                                activityItems.add(itemFromFolder);
                            }
                        }
                    }
                }
            }
        }
        return activityItems;
    }

    /**
     * @return the total number of installed activities from system.
     */
    public int getTotalNumberOfActivities() {
        // This is the size of the package handler's full activity set, not the number of items
        // held in this model.
        int nbrOfItems = mPackageHandler.getActivityItemSet().size();
        return nbrOfItems;
    }

    /**
     * Get number of downloaded activities.
     *
     * @return the number of downloaded activities.
     */
    public int getNumberOfDownloadedActivities() {
        return mPackageHandler.getNumberOfDownloadedActivities();
    }

    /**
     * Register a listener for notification of package statistics changes.
     *
     * <p>
     * Note that you do not need to unregister the listener if it will be added to a property of
     * this model.
     *
     * @param listener the listener
     */
    public void addAppTrayModelAppListener(AppTrayModelAppStatListener listener) {
        if (listener != null) {
            mAppTrayModelAppListeners.add(listener);
        }
    }

    /**
     * Unregister an installed package statistics listener.
     */
    public void removeAppTrayModelAppListener(AppTrayModelAppStatListener listener) {
        if (listener != null) {
            mAppTrayModelAppListeners.remove(listener);
        }
    }

    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {

            @Override
            public void onPackagesLoaded() {
                // Update packages
                if (!mPackageHandler.isSafeMode()) {
                    // Statistics and badges are not synced in safe mode.
                    mStatisticsManager.syncStatisticsData();
                    syncBadges();
                }
                List<Item> itemsRemovedFromModel = new ArrayList<Item>();
                boolean modelChanged = SyncHelper.sync(mRemoveSyncable, mAddSyncable, mItems,
                        mPackageHandler, mFolderManager, itemsRemovedFromModel);
                // Resources are requested for the model items plus every installed activity,
                // including those shown only inside folders.
                Set<Item> customItems = new HashSet<Item>(mItems);
                customItems.addAll(mPackageHandler.getActivityItemSet());
                // While this request is pending, updateResources only sets a flag; the batch
                // callback clears it.
                mPendingLoadRequest = mResourceHandler.loadResources(customItems,
                        mOnResourceBatchLoadedCallback, mMainThreadHandler);
                // After the batch is loaded, onResourceBatchLoaded() will be called
                modelChanged |= removeGapsAndEmptyPages(mItems);
                setModelLoaded();
                mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);
                // Save changes after the model has been set to Loaded
                if (modelChanged) {
                    writeModelToStorage("apptray",
                            itemsRemovedFromModel);
                }
            }

        };
    }

    protected OnPackageChangeListener createOnPackageChangeListener() {
        return new OnPackageChangeListener() {

            @Override
            public void onPackageAdded(String packageName) {
                Set<ActivityItem> activities =
                        mPackageHandler.getActivityItemSet(packageName);
                boolean modelChanged = SyncHelper.syncPackageAdded(mAddSyncable, mItems,
                        activities);

                // Counts are read after the sync so listeners receive the post-install numbers.
                int downloadedApps = getNumberOfDownloadedActivities();
                int nbrOfItems = getTotalNumberOfActivities();
                // Resources for the package's activities are loaded even when the model itself did
                // not change.
                mResourceHandler.loadResources(new ArrayList<Item>(activities));
                if (modelChanged) {
                    updateModel();
                }
                notifyAppTrayModelAppListener(nbrOfItems, downloadedApps);
            }

            @Override
            public void onPackageChanged(String packageName) {
                Set<ActivityItem> activities =
                        mPackageHandler.getActivityItemSet(packageName);
                Collection<String> unavailableApps = mPackageHandler.getUnavailableApps();
                List<Item> itemsRemovedFromModel = new ArrayList<Item>();
                boolean modelChanged = SyncHelper.syncPackageChanged(mRemoveSyncable, mAddSyncable,
                        mItems, activities, unavailableApps, new HashSet<>(),
                        new HashSet<>(), packageName, itemsRemovedFromModel);

                int nbrOfDownloadedActivities = getNumberOfDownloadedActivities();
                int nbrOfItems = getTotalNumberOfActivities();
                mResourceHandler.loadResources(new ArrayList<Item>(activities));
                if (modelChanged) {
                    updateModel(itemsRemovedFromModel);
                }
                syncBadges();
                notifyAppTrayModelAppListener(nbrOfItems, nbrOfDownloadedActivities);
            }

            @Override
            public void onPackageRemoved(String packageName) {
                List<Item> itemsRemovedFromModel = new ArrayList<Item>();
                boolean modelChanged = SyncHelper.syncPackageRemoved(mRemoveSyncable, mItems,
                        packageName, itemsRemovedFromModel);

                int nbrOfDownloadedActivities = getNumberOfDownloadedActivities();
                int nbrOfItems = getTotalNumberOfActivities();
                if (modelChanged) {
                    updateModel(itemsRemovedFromModel);
                }
                syncBadges();
                notifyAppTrayModelAppListener(nbrOfItems, nbrOfDownloadedActivities);
            }
        };
    }

    protected ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {

            @Override
            public void onResourceLoaded(Item item, ResourceItem resource) {
                notifyOnModelItemChanged(item);
            }
        };
    }

    /**
     * Updates the icon and title of all the items in the model.
     */
    public void updateResources() {
        if (isLoaded() && !mIsDestroyed) {
            if (mPendingLoadRequest == null) {
                // The per-item callback is detached for the whole batch so the model is notified
                // once at the end instead of once per item; onResourceBatchLoaded re-attaches it.
                mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
                Set<Item> items = new HashSet<Item>(mItems);
                items.addAll(mPackageHandler.getActivityItemSet());
                mPendingLoadRequest = mResourceHandler.updateResources(items,
                        mOnResourceBatchLoadedCallback, mMainThreadHandler);
                // After the batch is loaded, onResourceBatchLoaded() will be called
            } else {
                // A load operation is already in progress, postpone until it is done
                mNeedsResourceUpdate = true;
            }
        }
    }

    private ResourceHandler.OnResourceBatchLoadedCallback mOnResourceBatchLoadedCallback =
            new ResourceHandler.OnResourceBatchLoadedCallback() {
                @Override
                public void onResourceBatchLoaded() {
                    // Order matters: the pending request is cleared before the deferred update
                    // reruns, otherwise updateResources would only set the flag again and nothing
                    // would load.
                    mResourceHandler.addOnResourceLoadedCallback(
                            mOnResourceLoadedCallback, mMainThreadHandler);
                    // Notify the workspace only once after the load operation is finished
                    notifyOnModelChanged();
                    mPendingLoadRequest = null;
                    if (mNeedsResourceUpdate) {
                        mNeedsResourceUpdate = false;
                        updateResources();
                    }
                }
            };

    private void syncBadges() {
        if (mBadgeManager != null && mPackageHandler != null) {
            mBadgeManager.sync(mPackageHandler);
        }
    }

    @Override
    public boolean acceptItem(Item item) {
        return item != null && (item instanceof ActivityItem || item instanceof FolderItem);
    }

    private void updateModel() {
        updateModel(new ArrayList<Item>());
    }

    /**
     * Invoked when model has been modified.
     *
     * @param itemsToBeRemovedFromModel contains all the items that are removed
     *   from the model so that they can be also removed from the dataBase.
     */
    public void updateModel(List<Item> itemsToBeRemovedFromModel) {
        // Items are sorted and renumbered before listeners see them and before they are written.
        updateItemLocations();
        notifyOnModelChanged();
        // update and sync the model (including the deleted items) to the database
        writeModelToStorage("apptray", itemsToBeRemovedFromModel);
    }

    /**
     * Updates the model and its items. Also updates the model index to the database.
     *
     * @param items Items that represent the new model items.
     * @param deletedItems Items that should be deleted from the database.
     */
    public void updateModelAndItems(List<Item> items, List<Item> deletedItems) {
        // The list is replaced as given, with no sorting or renumbering of locations.
        mItems.clear();
        mItems.addAll(items);
        notifyOnModelChanged();
        updateModelToStorage("apptray", deletedItems);
    }

    @Override
    protected void removeEmptyFolder(FolderItem folderItem, long folderId) {
        // The folder's resource is released and the item destroyed before it leaves the list; it
        // is also passed in the delete list so storage drops it too.
        mResourceHandler.deleteResource(folderItem);
        mItemCreator.destroyItem(folderItem);
        removeItemWithId(folderId);
        updateItemLocations();
        notifyOnModelChanged();
        List<Item> itemToRemove = new ArrayList<Item>();
        itemToRemove.add(folderItem);
        writeModelToStorage(mPageViewName, itemToRemove);
    }

    /**
     * Sorts the list and updates the item locations according to indices in the sorted list.
     * @return true if the list was modified
     */
    private boolean updateItemLocations() {
        // Orders by page, then by position, and returns 0 only for an identical location.
        // Collections.sort is stable, so items sharing a location keep their current relative
        // order.
        Comparator<Item> comp = new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                ItemLocation lhsLocation = lhs.getLocation();
                ItemLocation rhsLocation = rhs.getLocation();
                return (lhsLocation.page < rhsLocation.page
                        || (lhsLocation.page == rhsLocation.page
                        && lhsLocation.position < rhsLocation.position)) ?
                        -1 : (lhsLocation.page == rhsLocation.page
                        && lhsLocation.position == rhsLocation.position) ? 0 : 1;
            }
        };
        Collections.sort(mItems, comp);
        return removeGapsAndEmptyPages(mItems);
    }

    /**
     * Expects items sorted by page and then position. Pages are renumbered from 0 with positions
     * 0..n-1, and a page is split once it reaches sMaxPageItemCount. For example, pages 0, 0, 2 at
     * positions 0, 3, 5 become (0,0), (0,1), (1,0). With a limit of 20, 25 items on page 0
     * followed by one item on page 1 give 20 items on page 0, 5 on page 1 and the last item on
     * page 2. An empty list returns false.
     */
    private boolean removeGapsAndEmptyPages(List<Item> items) {
        boolean hasChanged = false;
        int position = 0;
        // The -1 sentinels make the first item open page 0, provided no item is stored on page -1.
        int newPage = -1;
        int oldPage = -1;
        for (Item item : items) {
            ItemLocation loc = item.getLocation();
            if (loc.page != oldPage || position >= sMaxPageItemCount) {
                oldPage = loc.page;
                newPage++;
                position = 0;
            }
            // The comparison is made before the location is overwritten, so it reports whether
            // this item actually moved.
            hasChanged |= newPage != loc.page || position != loc.position;
            loc.page = newPage;
            loc.position = position;
            position++;
        }
        return hasChanged;
    }

    private int getLastPage() {
        // An empty model reports page 0, and the result is never below 0.
        int lastPage = 0;
        for (Item item : mItems) {
            if (item.getLocation().page > lastPage) {
                lastPage = item.getLocation().page;
            }
        }
        return lastPage;
    }

    private int getPageItemCount(int page) {
        int count = 0;
        for (Item item : mItems) {
            if (item.getLocation().page == page) {
                count++;
            }
        }
        return count;
    }

    /**
     * The count of the last page is used as the next position, which assumes that page is already
     * packed from 0. For example, a last page 2 holding 7 items gives (2,7); holding 20 items with
     * a limit of 20 it gives (3,0).
     */
    private ItemLocation getNewLocation() {
        int page = getLastPage();
        int index = getPageItemCount(page);
        if (index >= sMaxPageItemCount) {
            page++;
            index = 0;
        }
        return new ItemLocation(page, index);
    }

    /**
     * Notify listeners about package statistic changes.
     *
     * @param totalNumberOfApps The number of installed apps in the app tray.
     * @param totalNumberOfDownloadedApps The number of downloaded apps in the app tray that
     *                                    should be notified to listeners
     */
    private void notifyAppTrayModelAppListener(int totalNumberOfApps,
            int totalNumberOfDownloadedApps) {
        // A listener must not add or remove listeners inside the callback, because the ArrayList
        // iterator would throw ConcurrentModificationException.
        for (AppTrayModelAppStatListener listener : mAppTrayModelAppListeners) {
            listener.onAppTrayModelStatChanged(totalNumberOfApps, totalNumberOfDownloadedApps);
        }
    }

    /**
     * Checks whether any folder exists in the current apptray model.
     * @return true if any folder exists in the apptray
     */
    public boolean hasFolders() {
        for (Item item : mItems) {
            if (item instanceof FolderItem) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected List<Item> doLoadModel() {
        // Preferences, statistics and badges are read before the stored items are returned, ahead
        // of the package sync that uses them.
        readPreferences();
        initPreconditions();
        return mStorage.getPageViewItems(mPageViewName);
    }

    @Override
    protected void doStoreModel(List<Item> itemsToAdd, List<Item> itemsToDelete) {
        // Preferences are persisted together with every model write.
        storePreferences();
        mStorage.syncPageViewItems(mPageViewName, itemsToAdd, itemsToDelete);
    }

    final private RemoveSyncable mRemoveSyncable = new RemoveSyncable() {

        @Override
        public boolean removeDuringSync(Item item) {
            return mItems.remove(item);
        }
    };

    final private AddSyncable mAddSyncable = new AddSyncable() {

        @Override
        public boolean addDuringSync(Item item) {
            // Only activities are ever added during a sync. A fresh ActivityItem built from the
            // package and name gets its own tray location, and it is skipped when an equal item
            // already lives in a folder.
            if (item instanceof ActivityItem) {
                ActivityItem itemToAdd = new ActivityItem(
                        item.getPackageName(), ((ActivityItem)item).getName());
                boolean existsInFolder = existsInFolder(itemToAdd);
                if (!existsInFolder) {
                    addItemLast(itemToAdd);
                    return true;
                }
            }
            return false;
        }

        private List<FolderItem> getFolders() {
            List<FolderItem> folders = new ArrayList<FolderItem>();
            for (Item item : mItems) {
                if (item instanceof FolderItem) {
                    folders.add((FolderItem)item);
                }
            }
            return folders;
        }

        private boolean existsInFolder(Item item) {
            List<FolderItem> folders = getFolders();
            for (FolderItem folder : folders) {
                List<Item> itemsInFolder = mFolderManager.getFolderItems(folder);
                for (Item itemInFolder : itemsInFolder) {
                    if (item.equals(itemInFolder)) {
                        return true;
                    }
                }
            }
            return false;
        }
    };

}
