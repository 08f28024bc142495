package com.velnenor.home.folder;

import android.os.Handler;
import android.os.Looper;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.RemoveSyncable;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.MathUtil;
import com.velnenor.home.util.ObserverList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The manager for storing and retrieving, modifying folder content, for
 * the items in a folder, and listening for changes related to the folder
 * items.
 */
public class FolderManager {
    private ObserverList<FolderChangeListener> mFolderChangeListeners = new ObserverList<FolderChangeListener>();
    private Storage mStorage;
    /**
     * Cache keyed by folder unique id. The map is concurrent but the lists are not, so every read
     * or write of a list is synchronized on that list.
     */
    private ConcurrentMap<Long, List<Item>> mFolderList = new ConcurrentHashMap<>();
    private Handler mMainThreadHandler;
    private PackageHandler mPackageHandler;
    private Worker mWorker;
    private int mMaxNumberOfMiniatures;
    private OnPackageChangeListener mOnPackageChangeListener;
    private BadgeManager.OnBadgeChangeListener mOnBadgeChangeListener;
    private BadgeManager mBadgeManager;

    /**
     * Constructor for the FolderManager.
     * @param storage The storage for reading folders items.
     * @param packageHandler The package handler.
     * @param worker The worker.
     * @param badgeManager The badgeManager.
     * @param maxNumberOfMiniatures The maximum number of miniatures for folder items.
     */
    public FolderManager(final Storage storage, PackageHandler packageHandler,
                         Worker worker, BadgeManager badgeManager, int maxNumberOfMiniatures) {
        // Package and badge callbacks are delivered on the main looper.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mStorage = storage;
        mPackageHandler = packageHandler;
        mWorker = worker;
        mBadgeManager = badgeManager;
        mMaxNumberOfMiniatures = maxNumberOfMiniatures;

        mOnPackageChangeListener = new OnPackageChangeListener() {

            @Override
            public void onPackageRemoved(String packageName) {
                // Only cached folders are synced here. Folders not yet cached are synced when
                // first loaded through getFolderContent.
                for (Map.Entry<Long, List<Item>> entry : mFolderList.entrySet()) {
                    long folderId = entry.getKey();
                    List<Item> items = entry.getValue();
                    syncFolderItemsPackageRemoved(folderId, items, packageName);
                }
            }

            @Override
            public void onPackageChanged(String packageName) {
                for (Map.Entry<Long, List<Item>> entry : mFolderList.entrySet()) {
                    long folderId = entry.getKey();
                    List<Item> items = entry.getValue();
                    syncFolderItemsPackageChanged(folderId, items, packageName);
                }
            }

            // Adding a package does not change any folder's content.
            @Override
            public void onPackageAdded(String packageName) {

            }
        };
        mPackageHandler.addOnPackageChangeListener(mOnPackageChangeListener,
                mMainThreadHandler);

        createBadgeListener();
    }

    /**
     * Returns the first limited list of items inside a folder. The limit is
     * defined by mMaxNumberOfMiniatures, the FolderManager's constructor
     * parameter number.
     *
     * @param folder The folder item instance.
     * @return the items inside a folder limited or the empty list if the folder
     * contains no items.
     */
    public List<Item> getFolderItemMiniatures(FolderItem folder) {
        List<Item> items = getFolderItems(folder);
        // Works on a copy, so the returned view is detached from the cache. With 7 items and a
        // maximum of 4, the first 4 are returned; with 2 items, both are.
        return items.subList(0, Math.min(items.size(), mMaxNumberOfMiniatures));
    }

    /**
     * Returns a list of items contained in the specified folder.
     *
     * @param folder The folder item.
     * @return All items tied to the folder item; an empty list if folder is
     * empty or does not exist.
     */
    public List<Item> getFolderItems(FolderItem folder) {
        //Clone to avoid ConcurrentModificationException caused by synchronization
        List<Item> items = getFolderContent(folder);
        // The copy is made under the list lock so a concurrent sync cannot change the list
        // mid-copy.
        synchronized (items) {
            return new ArrayList<Item>(items);
        }
    }

    /**
     * Returns whether this folder is empty or not
     *
     * @param folder The folder item instance.
     * @return True if the folder contains no items
     */
    public boolean isFolderEmpty(FolderItem folder) {
        List<Item> folderList = getFolderContent(folder);
        synchronized (folderList) {
            return folderList.size() == 0;
        }
    }

    /**
     * Returns the amount of items in a folder.
     *
     * @param folder The folder item instance.
     * @return the amount of items in the folder
     */
    public int getNumberOfItemsInFolder(FolderItem folder) {
        List<Item> folderList = getFolderContent(folder);
        synchronized (folderList) {
            return folderList.size();
        }
    }

    /**
     * Insert a new folder including the items within it.
     *
     * @param folder      The folder item instance.
     * @param folderItems The items to be insert in the folder.
     * @param storeToDb   True if data should be stored in db.
     */
    public void insertFolder(FolderItem folder, List<Item> folderItems, boolean storeToDb) {
        // The folder is stored as an item of its page view, and its content is stored separately.
        String pageViewName = folder.getPageViewName();
        List<Item> folderList = new ArrayList<>();
        folderList.add(folder);
        if (storeToDb) {
            mStorage.insertPageViewItems(pageViewName, folderList);
            mStorage.insertFolderItems(folder, folderItems);
        }
        // The caller's list object itself becomes the cached list. This happens even when nothing
        // is stored, so in safe mode the folder exists only in memory.
        mFolderList.put(folder.getUniqueId(), folderItems);
        notifyFolderAdded(pageViewName);
    }

    /**
     * Insert a new folder including the items within it.
     *
     * @param folder      The folder item instance.
     * @param folderItems The items to be insert in the folder.
     */
    public void insertFolder(FolderItem folder, List<Item> folderItems) {
        boolean storeToDb = !mPackageHandler.isSafeMode();
        insertFolder(folder, folderItems, storeToDb);
    }

    /**
     * Remove any cached items for the folder.
     * @param folder The folder item.
     */
    public void removeCachedFolder(FolderItem folder) {
        // Only the memory cache is cleared. The next read reloads and re-syncs the folder from
        // storage.
        mFolderList.remove(folder.getUniqueId());
    }

    /**
     * Add one item to a folder.
     *
     * @param folder The folder item instance.
     * @param itemToBeAdded The item to be added in the folder.
     */
    public void addItem(FolderItem folder, Item itemToBeAdded) {
        List<Item> items = getFolderContent(folder);
        synchronized (items) {
            List<Item> itemsToBeAdded = new ArrayList<>(1);
            // Appends at the end: with 3 items, the new one gets position 3.
            itemToBeAdded.setPageViewName("folder");
            itemToBeAdded.setLocation(new ItemLocation(0, items.size()));
            itemsToBeAdded.add(itemToBeAdded);

            // In safe mode the item is added in memory only.
            if (!mPackageHandler.isSafeMode()) {
                mStorage.insertFolderItems(folder, itemsToBeAdded);
            }
            items.add(itemToBeAdded);
            // Re-puts the same list, so the entry is back even if the cache entry was removed
            // after getFolderContent returned.
            mFolderList.put(folder.getUniqueId(), items);
        }
        // Listeners are notified after the list lock is released.
        notifyFolderChanged(folder.getUniqueId());
    }

    /**
     * Change the folder item name.
     *
     * @param folderItem The folder item instance.
     * @param name       The new name of the folder.
     */
    public void setFolderName(FolderItem folderItem, String name) {
        // Only the item and the listeners see the new name; nothing is written to storage here.
        folderItem.setName(name);
        notifyFolderNameChanged(folderItem.getUniqueId(), name);
    }

    /**
     * Remove the specified item with the id from the folder.
     *
     * @param folderItem      The folder item instance.
     * @param itemUniqueId the itemUniqueId to be removed.
     */
    public void removeFolderItem(FolderItem folderItem, long itemUniqueId) {
        long folderId = folderItem.getUniqueId();

        // Reads the cache only. A folder that is not cached is left unchanged.
        List<Item> items = mFolderList.get(folderId);
        if (items == null) {
            return;
        }

        synchronized (items) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                Item anItem = items.get(i);
                if (anItem.getUniqueId() == itemUniqueId) {
                    List<Item> itemsRemoved = new ArrayList<>();
                    itemsRemoved.add(anItem);
                    // Only the first item with a matching id is removed. writeModelToStorage then
                    // renumbers the remaining positions.
                    items.remove(i);
                    writeModelToStorage(folderId, items, itemsRemoved);
                    break;
                }
            }
        }
    }

    /**
     * Register a listener for folder change events.
     *
     * @param listener The listener to be registered.
     * @param handler  The handler onto which dispatched events will be posted.
     */
    public void addFolderChangeListener(FolderChangeListener listener,
            Handler handler) {
        mFolderChangeListeners.registerObserver(listener, handler);
    }

    /**
     * Unregister a listener for folder change events.
     *
     * @param listener The listener to be removed.
     */
    public void removeFolderChangeListener(FolderChangeListener listener) {
        mFolderChangeListeners.unregisterObserver(listener);
    }

    /**
     * Remove all items from temp folder
     */
    public void clearTempFolder() {
        mStorage.clear("temp_folder");
    }

    /**
     * Returns the badge message associated to a folder. Cumulative counting is
     * used.
     * @param folderId The folder id.
     * @return The badge message associated to the folder.
     */
    public String getBadge(long folderId) {
        int folderBadgeCount = 0;
        String badgeMessage = null;
        String badge = null;

        // Numeric badges are summed and non-numeric ones ignored. Once the running sum exceeds the
        // maximum, the maximum text is returned at once. For example, with a maximum of 99, badges
        // 60 and 50 give 110, which yields the maximum text.
        int maxBadgeCount = BadgeManager.getMaximumBadgeCount();
        String maxBadgeCountText = BadgeManager.getMaximumBadgeText();

        // Uses the cache only, so an uncached folder has no badge.
        List<Item> items = mFolderList.get(folderId);
        if (items == null) {
            return null;
        }

        synchronized (items) {
            for (Item folderItem : items) {
                badgeMessage = mBadgeManager.getBadgeMessage(folderItem);
                if (badgeMessage != null) {
                    try {
                        int itemBadgeCount = Integer.parseInt(badgeMessage);
                        folderBadgeCount += itemBadgeCount;
                        if (folderBadgeCount > maxBadgeCount) {
                            return maxBadgeCountText;
                        }
                    } catch (NumberFormatException e) {
                        // Non-numeric badges are not counted.
                    }
                }
            }
        }

        // A negative total clamps to 0, and a total of 0 gives null rather than "0".
        folderBadgeCount = MathUtil.clamp(folderBadgeCount, 0, BadgeManager.getMaximumBadgeCount());
        if (folderBadgeCount > 0) {
            badge = Integer.toString(folderBadgeCount);
        }

        return badge;
    }

    /**
     * Helper to create the listener for badge updates. This will notify the UI
     * in order to redraw the folders.
     */
    private void createBadgeListener() {
        mOnBadgeChangeListener = new BadgeManager.OnBadgeChangeListener() {

            @Override
            public void onBadgeChanged(Item item) {
                //Send the listener only if the badge changed belongs to an item that is in the Folder.
                for (Map.Entry<Long, List<Item>> folderEntry : mFolderList.entrySet()) {
                    List<Item> folderItems = folderEntry.getValue();
                    final long key = folderEntry.getKey();
                    if (folderItems != null) {
                        synchronized (folderItems) {
                            // Matches via Item.equals. Each folder holding the item gets its own
                            // change notification.
                            if (folderItems.contains(item)) {
                                notifyFolderBadgeChanged(key);
                            }
                        }
                    }
                }
            }
        };
        mBadgeManager.addOnBadgeChangeListener(mOnBadgeChangeListener,
                mMainThreadHandler);
    }

    /**
     * Synchronized on the manager so two first reads of one folder load it only once. putIfAbsent
     * keeps a list that insertFolder or addItem put in meanwhile.
     */
    private synchronized List<Item> getFolderContent(FolderItem folder) {
        long folderId = folder.getUniqueId();
        List<Item> items = mFolderList.get(folderId);

        if (items == null) {
            // Loading also syncs against installed packages, which can remove items and write
            // storage on the caller's thread.
            List<Item> storageItems = getFolderItemsFromStorage(folder);
            items = mFolderList.putIfAbsent(folderId, storageItems);
            if (items == null) {
                items = storageItems;
            }
        }
        return items;
    }

    private List<Item> getFolderItemsFromStorage(FolderItem folder) {
        List<Item> items = mStorage.getFolderItems(folder);
        syncFolderItems(folder, items);
        return items;
    }

    private void notifyFolderAdded(final String pageViewName) {
        ObserverList.DispatchRunnable<FolderChangeListener> runnable = new ObserverList.DispatchRunnable<FolderManager.FolderChangeListener>() {

            @Override
            public void run(FolderChangeListener listener) {
                listener.onFolderAdded(pageViewName);
            }
        };
        mFolderChangeListeners.notifyObservers(runnable);
    }

    private void notifyFolderChanged(final long folderId) {
        ObserverList.DispatchRunnable<FolderChangeListener> runnable = new ObserverList.DispatchRunnable<FolderManager.FolderChangeListener>() {

            @Override
            public void run(FolderChangeListener listener) {
                listener.onFolderChanged(folderId);
            }
        };
        mFolderChangeListeners.notifyObservers(runnable);
    }

    private void notifyFolderBadgeChanged(final long folderId) {
        ObserverList.DispatchRunnable<FolderChangeListener> runnable = new ObserverList.DispatchRunnable<FolderManager.FolderChangeListener>() {

            @Override
            public void run(FolderChangeListener listener) {
                // Badge changes reach listeners as plain folder changes.
                listener.onFolderChanged(folderId);
            }
        };
        mFolderChangeListeners.notifyObservers(runnable);
    }

    private void notifyFolderNameChanged(final long folderId, final String name) {
        ObserverList.DispatchRunnable<FolderChangeListener> runnable = new ObserverList.DispatchRunnable<FolderManager.FolderChangeListener>() {

            @Override
            public void run(FolderChangeListener listener) {
                listener.onFolderNameChanged(folderId, name);
            }
        };
        mFolderChangeListeners.notifyObservers(runnable);
    }

    protected void syncFolderItems(final FolderItem folder,
            final List<Item> items) {
        boolean modelChanged = false;
        RemoveSyncable removeSyncable = new RemoveSyncable() {

            @Override
            public boolean removeDuringSync(Item item) {
                // SIM toolkit items are kept, except in the app tray
                return "com.android.stk".equals(item.getPackageName()) && !"apptray".equals(folder.getPageViewName()) ? false
                        : items.remove(item);
            }
        };
        List<Item> itemsRemoved = new ArrayList<>();

        modelChanged |= SyncHelper.sync(removeSyncable, null, items, mPackageHandler,
                null, itemsRemoved);
        // Storage is written only when the sync changed something.
        if (modelChanged) {
            writeModelToStorage(folder.getUniqueId(), items, itemsRemoved);
        }
    }

    private void syncFolderItemsPackageChanged(final long folderId,
            final List<Item> items, String packageName) {
        boolean modelChanged = false;
        RemoveSyncable removeSyncable = new RemoveSyncable() {

            @Override
            public boolean removeDuringSync(Item item) {
                // Unlike syncFolderItems, com.android.stk items are kept here in every page view.
                return "com.android.stk".equals(item.getPackageName()) ? false : items.remove(item);
            }
        };

        List<Item> itemsRemoved = new ArrayList<>();

        // Sync and the follow-up write or notification run under the list lock, so no other list
        // access interleaves.
        synchronized (items) {
            modelChanged |= SyncHelper
                    .syncPackageChanged(removeSyncable, null,
                            items, mPackageHandler.getActivityItemSet(packageName),
                            mPackageHandler.getUnavailableApps(), new HashSet<>(),
                            new HashSet<>(), packageName, itemsRemoved);

            if (modelChanged) {
                writeModelToStorage(folderId, items, itemsRemoved);
            } else if (containsPackage(packageName, items)) {
                notifyFolderChanged(folderId);
            }
        }
    }

    private boolean containsPackage(String packageName, List<Item> items) {
        boolean result = false;
        for (Item item : items) {
            if (packageName.equals(item.getPackageName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    private void syncFolderItemsPackageRemoved(final long folderId,
                                               final List<Item> items, String packageName) {
        boolean modelChanged = false;
        RemoveSyncable removeSyncable = new RemoveSyncable() {

            @Override
            public boolean removeDuringSync(Item item) {
                return "com.android.stk".equals(item.getPackageName()) ? false : items.remove(item);
            }
        };

        List<Item> itemsRemoved = new ArrayList<>();
        synchronized (items) {
            modelChanged |= SyncHelper
                    .syncPackageRemoved(removeSyncable, items,
                            packageName, itemsRemoved);
            if (modelChanged) {
                writeModelToStorage(folderId, items, itemsRemoved);
            }
        }
    }

    protected void writeModelToStorage(final long folderId, final List<Item> itemsToUpdate,
            List<Item> itemsToRemove) {

        // Snapshots taken so the worker task sees fixed lists while the live list keeps changing.
        final List<Item> itemsUpdateCopy = new ArrayList<>(itemsToUpdate);
        final List<Item> itemsRemoveCopy;
        if (itemsToRemove != null) {
            itemsRemoveCopy = new ArrayList<>(itemsToRemove);
        } else {
            itemsRemoveCopy = null;
        }

        // Positions are renumbered 0..n-1 only when a removal list is given. The copy is shallow,
        // so the live items' locations change too. For example, after removing position 1 of 0, 1,
        // 2, the rest become 0, 1.
        if (itemsRemoveCopy != null) {
            int position = 0;
            for (Item item : itemsUpdateCopy) {
                ItemLocation location = item.getLocation();
                location.position = position++;
            }
        }

        // replace is a no-op for a folder that is not cached.
        mFolderList.replace(folderId, itemsToUpdate);
        notifyFolderChanged(folderId);

        // Storage runs on the worker thread, with deletes before updates; it is skipped entirely
        // in safe mode.
        if (!mPackageHandler.isSafeMode()) {
            final List<Item> list = itemsRemoveCopy;
            mWorker.post(new Worker.Task() {

                @Override
                public void onExecute() {
                    if (list != null) {
                        for (Item item : list) {
                            mStorage.deleteFolderItem(item);
                        }
                    }
                    mStorage.updateFolderItems(itemsUpdateCopy);
                }
            });
        }
    }

    /**
     * Callback for folder changes.
     */
    public interface FolderChangeListener {

        /**
         * Called when a new folder item has been added.
         *
         * @param pageViewName page view name, required to differentiate between
         *                     normal folders & the temp folder
         */
        void onFolderAdded(String pageViewName);

        /**
         * Called when a folder has changes.
         *
         * @param folderId id that identifies the folder
         */
        void onFolderChanged(long folderId);

        /**
         * Called when a new folder name has been set.
         *
         * @param folderId id that identifies the folder
         * @param name     the new name of the folder
         */
        void onFolderNameChanged(long folderId, String name);
    }
}
