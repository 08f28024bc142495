package com.velnenor.home.model;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Model that provides a general model that represents some kind of connection between view and
 * data access where data access is done asynchronously and the views are updated when they receive
 * the information.
 */
public abstract class Model {

    protected String mPageViewName;

    protected FolderManager mFolderManager;

    protected Storage mStorage;

    protected ResourceHandler mResourceHandler;

    protected PackageHandler mPackageHandler;

    protected Handler mMainThreadHandler;

    protected List<ModelObserver> mModelObservers = new ArrayList<ModelObserver>();

    private final AtomicBoolean mIsLoaded = new AtomicBoolean(false);

    private ArrayList<Runnable> mOnLoadedRunnables;

    protected boolean mIsDestroyed = false;

    protected List<Item> mItems;

    /** Whether or not we are in safe-mode.
     * In Safe-mode, we are not allowed to write to the database, but has to keep all needed data
     * updated by other means
     */
    protected final boolean mIsSafeMode;

    protected BadgeManager mBadgeManager;

    private BadgeManager.OnBadgeChangeListener mOnBadgeChangeListener;

    protected FolderManager.FolderChangeListener mFolderChangeListener;

    protected PackageHandler.OnPackagesLoadedListener mOnPackagesLoadedListener;

    protected OnPackageChangeListener mOnPackageChangedListener;

    protected ResourceHandler.OnResourceLoadedCallback mOnResourceLoadedCallback;

    protected ItemCreator mItemCreator;

    /**
     * Creates a new instance of Model. A model is a connection between views and dataaccess. It
     * provides methods for adding, removing and observing changes in the model (list of items).
     *
     * Subclasses should implement doLoad and doStore.
     *
     * The only method which is thread safe in the Model is the isLoaded method.
     * @param pageViewName Name of the page view where the model is located.
     * @param threadedHandler Handler used to post work to the main thread
     * @param storage the database controller.
     * @param packageHandler Handler for installed apps
     * @param resourceHandler Object that maintains a cache of loaded resource for items
     * @param badgeManager Object that maintains badge attached to the items
     * @param folderManager Keeps track of folders created in this model
     */
    public Model(String pageViewName, Handler threadedHandler, Storage storage,
        PackageHandler packageHandler, ResourceHandler resourceHandler,
        BadgeManager badgeManager, FolderManager folderManager, ItemCreator itemCreator) {
        mMainThreadHandler = threadedHandler;
        mPackageHandler = packageHandler;
        mStorage = storage;
        mResourceHandler = resourceHandler;
        mFolderManager = folderManager;
        mItems = new ArrayList<Item>();
        mBadgeManager = badgeManager;
        mItemCreator = itemCreator;
        mPageViewName = pageViewName;

        // Read once; a later change in safe mode is not seen by this model.
        mIsSafeMode = packageHandler.isSafeMode();

        // Listeners use mMainThreadHandler and mBadgeManager, so these fields must be set before
        // this call.
        createBadgeListener();
        createFolderChangeListener();
    }

    /**
     * Removes all the package handler listeners and the observers.
     */
    public void onDestroy() {
        // Listeners are removed before the handler reference is cleared; after this the model must
        // not be used again.
        if (mOnPackageChangedListener != null) {
            mPackageHandler.removeOnPackageChangeListener(mOnPackageChangedListener);
        }
        if (mOnPackagesLoadedListener != null) {
            mPackageHandler.removeOnPackagesLoadedListener(mOnPackagesLoadedListener);
        }
        mPackageHandler = null;
        if (mResourceHandler != null) {
            if (null != mOnResourceLoadedCallback) {
                mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
            }
        }
        // Drops pending runnables, including a queued runOnLoadedRunnables post.
        mMainThreadHandler.removeCallbacksAndMessages(null);
        mModelObservers.clear();
        mItems.clear();
        mBadgeManager.removeOnBadgeChangeListener(mOnBadgeChangeListener);
        mBadgeManager = null;
        mFolderManager.removeFolderChangeListener(mFolderChangeListener);
        mFolderManager = null;
        mIsDestroyed = true;
    }


    /**
     * Check to if a model is currently loaded.
     *
     * @return true if loaded, false otherwise
     */
    public boolean isLoaded() {
        return mIsLoaded.get();
    }

    /**
     * Sets the model to loaded and called post load.
     *
     * THREAD SAFE.
     */
    protected void setModelLoaded() {
        // The flag is set before the post, so isLoaded() already reports true from any thread
        // while the queued runnables are still waiting for the main thread.
        mIsLoaded.set(true);
        // Queued runnables run on the main thread, whichever thread marks the model loaded.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                runOnLoadedRunnables();
            }
        });
    }

    /**
     * Sets the model to unloaded.
     *
     * THREAD SAFE.
     */
    protected void setModelUnloaded() {
        mIsLoaded.set(false);
    }

    /**
     * Add an item to the model without return check to see if the model can accept the item.
     * @return true if the item was added to the model, false if it was not able
     */
    public boolean addItem(Item item) {
        final boolean isAdded;
        // Rejects the item when its location is null or overlaps any current item, so the list
        // never holds two overlapping locations.
        if (isVacant(item.getLocation(), mItems)) {
            mItems.add(item);
            isAdded = true;
        } else {
            isAdded = false;
        }
        return isAdded;
    }

    /**
     * Add items to the model without return check to see if the model can accept the item.
     * @param items this list will be iterated and all its items added
     * @return a list of all the items that could not be added.
     */
    public List<Item> addItems(List<Item> items) {
        List<Item> notAdded = new ArrayList<Item>();
        for (Item item : items) {
            boolean added = addItem(item);
            if (!added) {
                notAdded.add(item);
            }
        }
        return notAdded;
    }

    private void removeItemAtIndex(int index) {
        // getCount() returns 0 while unloaded, so before loading this silently removes nothing
        // even for a valid index.
        if (index >= 0 && index < getCount()) {
            mItems.remove(index);
        }
    }

    /**
     * Removes the item from the model.
     * @param item item that is to be removed
     * @return true if item was removed, false otherwise.
     */
    public boolean removeAllItems(Item item) {
        boolean itemRemoved = false;
        // List.remove drops one equal element per call, so the loop removes every duplicate;
        // equality is decided by Item.equals.
        while (mItems.remove(item)) {
            itemRemoved = true;
        }
        return itemRemoved;
    }

    /**
     * Remove item from the model.
     * @param id id of item
     * @return true if successfully removed.
     */
    public boolean removeItemWithId(Long id) {
        boolean removed = false;
        // Only the first item whose unique id matches is removed; the break also keeps the cached
        // size valid after removal.
        for (int i = 0, size = mItems.size(); i < size; i++) {
            Item item = mItems.get(i);
            if (id.equals(item.getUniqueId())) {
                removeItemAtIndex(i);
                removed = true;
                break;
            }
        }
        return removed;
    }

    /**
     * Removes an item and updates the storage (if allowed).
     * @param pageViewName The page view name of model.
     * @param itemToRemove Item to remove.
     */
    public void removeItemAndUpdate(String pageViewName, Item itemToRemove) {
        boolean removed = removeAllItems(itemToRemove);
        if (removed) {
            List<Item> itemsToRemove = new ArrayList<Item>();
            itemsToRemove.add(itemToRemove);
            writeModelToStorage(pageViewName, itemsToRemove);
            notifyOnModelChanged();
        }
    }

    /**
     * Delete an item from the model together with its resources.
     * @param item item to delete
     */
    public void deleteItem(Item item) {
        // The resource, or the item itself when there is no resource handler, is released even if
        // no item with that id was in the model.
        removeItemWithId(item.getUniqueId());
        // delete the data for the item,
        // if there is a resource available/cached for this item
        if (mResourceHandler != null) {
            mResourceHandler.deleteResource(item);
        } else {
            mItemCreator.destroyItem(item);
        }
    }

    /**
     * Returns if this exact instance of the item exists in the model
     * @return true if the item <strong>instance</strong> is in the model
     */
    public boolean contains(Item item) {
        return mItems.contains(item);
    }

    /**
     * Get the description of item data from model.
     * @param index index to item
     * @return item on given index
     */
    public Item getItem(int index) {
        return mItems.get(index);
    }

    /**
     * Get an unmodifiable list containing all items of this model.
     * @return item list
     */
    public List<Item> getItems() {
        // A read-only view backed by mItems, so later model changes show through it.
        return Collections.unmodifiableList(mItems);
    }

    /**
     * Get the items located on a given page.
     * @param page the page to look for items on
     * @return a list containing all items located on the given page.
     */
    public List<Item> getItemsOnPage(int page) {
        List<Item> itemsOnPage = new ArrayList<Item>();
        for (Item item : mItems) {
            ItemLocation itemLocation = item.getLocation();
            if (itemLocation.page == page) {
                itemsOnPage.add(item);
            }
        }
        return itemsOnPage;
    }

    /**
     * Look for the item located on a given location in this model
     * @param itemLocation the location to get the item from
     * @return The item on the given location or null if no item was found (or other error)
     */
    public Item getItemAtLocation(ItemLocation itemLocation) {
        if (null != itemLocation) {
            for (int i = 0, size = mItems.size(); i < size; i++) {
                Item item = mItems.get(i);
                if (itemLocation.equals(item.getLocation())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Get the resource description for a given item
     * @param index The index of the item
     * @return the resource item describing the resource.
     */
    public ResourceItem getResource(int index) {
        // Returns null until loaded; mItems.get still throws for an index out of range.
        if (isLoaded() && mResourceHandler != null) {
            Item item = mItems.get(index);

            if (item != null) {
                return mResourceHandler.getResource(item);
            }
        }

        return null;
    }

    /**
     * Get the resource description for a given item
     * @param item the item to get the resource from
     * @return the resource item describing the resource or null if there are no resource
     */
    public ResourceItem getResource(Item item) {
        if (isLoaded() && mResourceHandler != null) {
            return mResourceHandler.getResource(item);
        }
        return null;
    }

    /**
     * Check if a resource is present for a given item
     * @param item the item to check if it is present
     * @return true if the resource for the given time is present, false otherwise
     */
    public boolean hasResource(Item item) {
        if (isLoaded() && mResourceHandler != null) {
            return mResourceHandler.hasResource(item);
        }

        return false;
    }

    /**
     * Add a model observer.
     * @param modelObserver model observer to listen to model changes
     */
    public void addModelObserver(ModelObserver modelObserver) {
        mModelObservers.add(modelObserver);
    }

    /**
     * Removes model observer.
     * @param modelObserver model observer to remove
     */
    public void removeModelObserver(ModelObserver modelObserver) {
        mModelObservers.remove(modelObserver);
    }

    /**
     * Subclasses should notify this class that something has changed about the model so that the
     * observers can be notified.
     */
    protected void notifyOnModelChanged() {
        for (ModelObserver modelObserver : mModelObservers) {
            modelObserver.onModelChanged();
        }
    }

    /**
     * Subclasses should notify this class that an item has changed about the model so that the
     * observers can be notified.
     *
     * @param item the item that has changed
     */
    protected void notifyOnModelItemChanged(Item item) {
        // Items no longer in the model are not reported, so observers only hear about items they
        // can show.
        if (contains(item)) {
            for (ModelObserver modelObserver : mModelObservers) {
                modelObserver.onModelItemChanged(item);
            }
        }
    }

    /**
     * Load the model. This will be performed asynchronously.
     */
    public void load() {
        AsyncTask<Void, Void, List<Item>> readModelAsyncTask = new AsyncTask<Void, Void, List<Item>>() {

            @Override
            protected List<Item> doInBackground(Void... params) {
                return doLoadModel();
            }

            @Override
            protected void onPostExecute(List<Item> items) {
                // The task may finish after onDestroy; then the loaded items are dropped and no
                // listeners are registered on the handler.
                if (!mIsDestroyed) {
                    // A null load result is treated as an empty model.
                    if (null == items) {
                        items = new ArrayList<Item>();
                    }
                    // Items that overlap ones already added are not kept; they are deleted from
                    // storage and their resources released.
                    List<Item> notAddedItems = addItems(items);
                    if (notAddedItems.size() > 0) {
                        clearItemsFromModel(notAddedItems);
                    }
                    // Package listeners are registered only after the items are in the model, so
                    // their callbacks see the loaded items.
                    if (null != mOnPackagesLoadedListener) {
                        mPackageHandler.addOnPackagesLoadedListener(mOnPackagesLoadedListener, mMainThreadHandler);
                    }

                    if (null != mOnPackageChangedListener) {
                        mPackageHandler.addOnPackageChangeListener(mOnPackageChangedListener, mMainThreadHandler);
                    }
                }
            }
        };

        readModelAsyncTask.execute();
    }

    /**
     * Deletes all model items from storage and removes them from the model as well.
     */
    public void clear() {
        // Copy first: clearItemsFromModel removes from mItems and then iterates its argument on a
        // background thread.
        List<Item> itemsListCopy = new ArrayList<Item>(mItems);
        clearItemsFromModel(itemsListCopy);
    }

    private void clearItemsFromModel(final List<Item> itemsToClear) {
        // The model is updated at once on the calling thread; storage deletion happens later on a
        // background thread.
        mItems.removeAll(itemsToClear);
        AsyncTask<Void, Void, Void> removeTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                for (Item item : itemsToClear) {
                    // A failure on one item is logged and the loop continues with the rest.
                    try {
                        mStorage.deletePageViewItem(item);
                    } catch (Throwable e) {
                        Log.e("Model", "Problem cleaning item: " + item);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // Resources are released on the main thread after storage deletion, and skipped if
                // the model was destroyed meanwhile.
                if (!mIsDestroyed) {
                    for (Item item : itemsToClear) {
                        if (mResourceHandler != null) {
                            mResourceHandler.deleteResource(item);
                        } else {
                            mItemCreator.destroyItem(item);
                        }
                    }
                }
            }

        };

        removeTask.execute();
    }

    /**
     * Stores the model to the storage but does not require write permission to the database.
     *
     * @param pageViewName The page view name of the model.
     * @param itemsToDelete A list of items to remove from the storage.
     */
    public void updateModelToStorage(final String pageViewName, final List<Item> itemsToDelete) {
        // In safe mode nothing is written at all.
        if (!mIsSafeMode) {
            // Snapshots taken on the calling thread so later model changes do not race with the
            // background write.
            final List<Item> itemsInModel = new ArrayList<Item>(mItems);
            final List<Item> deleteItems = new ArrayList<Item>(itemsToDelete);

            AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    for (Item item : deleteItems) {
                        mStorage.deletePageViewItem(item);
                    }
                    mStorage.insertPageViewItems(pageViewName, itemsInModel);
                    return null;
                }
            };

            updateTask.execute();
        }
    }

    /**
     * Store the model to storage. Generally done in background.
     * @param pageViewName the page view name related to this model
     */
    public void writeModelToStorage(final String pageViewName) {
        writeModelToStorage(pageViewName, new ArrayList<Item>(), null);
    }

    /**
     * Store the model to storage. Generally done in background.
     * @param pageViewName the page view name related to this model
     * @param itemsRemovedFromModel a list containing all items that should also be removed from
     *        storage.
     */
    public void writeModelToStorage(final String pageViewName, final List<Item> itemsRemovedFromModel) {
        writeModelToStorage(pageViewName, itemsRemovedFromModel, null);
    }

    /**
     * Store the model to storage. Generally done in background.
     * @param pageViewName the page view name related to this model
     * @param callback a callback to get notified when the write has completed. The callback will be
     * run on the main thread. The callback can be null if no callback is wanted.
     */
    public void writeModelToStorage(final String pageViewName, OnWriteCompletedCallback callback) {
        writeModelToStorage(pageViewName, new ArrayList<Item>(), callback);
    }

    /**
     * Store model to storage and update the model.
     * @param pageViewName the PageViewName of the model
     * @param itemsRemovedFromModel a list containing all items that should also be removed from
     *        storage.
     */
    public void writeToStorageAndUpdate(final String pageViewName, List<Item> itemsRemovedFromModel) {

        writeModelToStorage(pageViewName, itemsRemovedFromModel, new OnWriteCompletedCallback() {
            @Override
            public void onWriteCompleted() {
                // The write can finish after onDestroy, when observers are already cleared.
                if (!mIsDestroyed) {
                    notifyOnModelChanged();
                }
            }
        });
    }

    /**
     * Store the model to storage. Generally done in background.
     * @param pageViewName the page view name related to this model
     * @param itemsRemovedFromModel a list containing all items that should also be removed from
     *        storage. Except when in safe mode; then only persist items that are related to the
     *        safe mode. The other items should not be permanently removed but only updated.
     * @param callback a callback to get notified when the write has completed. The callback will be
     * run on the main thread. The callback can be null if no callback is wanted.
     */
    public void writeModelToStorage(final String pageViewName, final List<Item> itemsRemovedFromModel, final OnWriteCompletedCallback callback) {
        // Snapshot taken before the task starts; the write stores the model as it was at call
        // time.
        final List<Item> itemsInModel = new ArrayList<Item>(mItems);

        AsyncTask<Void, Void, Void> writeToStorageTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                List<Item> itemsToRemoveFromStorage = getItemsToRemoveFromStorage(itemsRemovedFromModel, mIsSafeMode);
                // In safe mode storage is written only when some widget, advanced widget or tip
                // item must be removed; otherwise the write is skipped, yet the callback still
                // runs.
                if (!mIsSafeMode || itemsToRemoveFromStorage.size() > 0) {
                    doStoreModel(itemsInModel, itemsToRemoveFromStorage);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (null != callback) {
                    callback.onWriteCompleted();
                }
            }

            private List<Item> getItemsToRemoveFromStorage(List<Item> itemsRemovedFromModel,
                    boolean safeMode) {
                List<Item> itemsToRemoveFromStorage;
                // In safe mode only widget, advanced widget and tip items are removed from
                // storage; other removed items stay stored.
                if (safeMode) {
                    itemsToRemoveFromStorage = new ArrayList<Item>();
                    for (Item item : itemsRemovedFromModel) {
                        // TODO: Should probably be handled using an interface available on the persistent items
                        if (item instanceof WidgetItem
                                || item instanceof AdvWidgetItem
                                || item instanceof TipItem) {
                            itemsToRemoveFromStorage.add(item);
                        }
                    }
                } else {
                    // Outside safe mode the caller's list is used as is, not copied.
                    itemsToRemoveFromStorage = itemsRemovedFromModel;
                }

                return itemsToRemoveFromStorage;
            }
        };

        writeToStorageTask.execute();
    }

    /**
     * Updates an existing item in the storage.
     *
     * @param item Item to update.
     */
    protected void updateStorage(final Item item) {
        AsyncTask<Void, Void, Void> writeToStorageTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                    mStorage.updateItem(item);
                return null;
            }

        };

        writeToStorageTask.execute();
    }

    /**
     * Do the actual load of the model and return some kind of list of items to be added.
     * <b>This method should NOT be run on the UI thread.</b>
     *
     * @return list of item to be added to the model
     */
    protected abstract List<Item> doLoadModel();

    /**
     * Configures this object to receive information from the badge
     * manager when badges are changed.
     */
    private void createBadgeListener() {
        mOnBadgeChangeListener = new BadgeManager.OnBadgeChangeListener() {
            @Override
            public void onBadgeChanged(Item item) {
                if (contains(item)) {
                    if (mResourceHandler != null) {
                        mResourceHandler.updateDynamicResource(item);
                    }
                    notifyOnModelItemChanged(item);
                }
            }
        };
        mBadgeManager.addOnBadgeChangeListener(mOnBadgeChangeListener, mMainThreadHandler);
    }

    /**
     * Configures the mFolderChangeListener
     */
    protected void createFolderChangeListener() {

        mFolderChangeListener = new FolderManager.FolderChangeListener() {
            @Override
            public void onFolderChanged(long id) {

                // Assumes the item with this id is a FolderItem; the cast throws otherwise.
                for (Item item : mItems) {
                    if (item.getUniqueId() == id) {
                        if (mFolderManager.isFolderEmpty((FolderItem) item)) {
                            // The model is iterated here, but the loop breaks right after the
                            // removal.
                            removeEmptyFolder((FolderItem) item, id);
                        } else {
                            if (mResourceHandler != null) {
                                mResourceHandler.updateResources(item);
                            }
                        }
                        break;
                    }
                }
            }

            @Override
            public void onFolderNameChanged(long id, String name) {
                for (Item item : mItems) {
                    if (item.getUniqueId() == id) {
                        FolderItem folderItem = (FolderItem) item;
                        folderItem.setName(name);
                        notifyOnModelItemChanged(item);
                        // In safe mode the rename shows in the model only and is not stored.
                        if (!mIsSafeMode) {
                            updateStorage(item);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onFolderAdded(String pageViewName) {
                // Only folders added to this model's own page view trigger a change notification.
                if (mPageViewName.equals(pageViewName)) {
                    notifyOnModelChanged();
                }
            }
        };
    }

    /**
     * Remove the empty folder from the model and remove data from resourceHandler.
     * @param folderItem the folderItem to be removed
     * @param itemId the id of the folder
     */
    protected void removeEmptyFolder(FolderItem folderItem, long itemId) {
        // Resources are released before the item leaves the model, then observers are told, then
        // storage drops the folder.
        if (mResourceHandler != null) {
            mResourceHandler.deleteResource(folderItem);
        } else {
            mItemCreator.destroyItem(folderItem);
        }
        removeItemWithId(itemId);
        notifyOnModelChanged();

        List<Item> itemToRemove = new ArrayList<Item>();
        itemToRemove.add(folderItem);

        writeModelToStorage(mPageViewName, itemToRemove);
    }

    /**
     * Return the number of items within the folder
     * @param item identifier of the folder to examine
     * @return the number of items within that folder
     */
    public int getNumberOfItemsInFolder(FolderItem item) {
        if (mFolderManager != null) {
            return mFolderManager.getNumberOfItemsInFolder(item);
        } else {
            return 0;
        }
    }

    /**
     * Subclasses should store the model.
     *
     * THREAD SAFE.
     * @param itemsInModel a number of items which has been in the model to compare with the storage
     * @param itemsRemovedFromStorage a list containing all items that should also be removed from storage
     */
    protected abstract void doStoreModel(List<Item> itemsInModel, List<Item> itemsRemovedFromStorage);

    /**
     * Checks if an item location can be inserted without overlapping any items in the list.
     * @param location Item location to insert
     * @param items List of items to check against
     * @return true if there is no overlap between items and the location otherwise false.
     */
    public static boolean isVacant(ItemLocation location,List<Item> items) {
        boolean vacant = false;
        // A null location or a null list is never vacant; an empty list always is; items without a
        // location never block.
        if (location != null && items != null) {
            if (items.size() == 0) {
                vacant = true;
            } else {
                vacant = true;
                for (Item item : items) {
                    ItemLocation iLoc = item.getLocation();
                    if (iLoc != null && location.overlaps(iLoc)) {
                        vacant = false;
                        break;
                    }
                }
            }
        }
        return vacant;
    }

    /**
     * Check if the item location is vacant within the model.
     * @param location Item location to insert
     * @return true if there is no overlap between items and the location otherwise false.
     */
    public boolean isVacant(ItemLocation location) {
        return isVacant(location, mItems);
    }

    /**
     * Gets how many items that are stored in the model.
     * @return amount of items in the model
     */
    public int getCount() {
        // Reports 0 until loaded, even if mItems already holds items.
        return isLoaded() ? mItems.size() : 0;
    }

    /**
     * Checks whether the model could accept an item.
     * @param item item to accept or not.
     */
    public boolean acceptItem(Item item) {
        return item != null;
    }

    /**
     * Check if two items can form a container.
     * This will not actually create the container, but will only check if it would be possible with the two items.
     * @param item1 the first item to form a container with
     * @param item2 the second item to form a container with
     * @return true if these two items can form a container, otherwise false
     */
    public boolean canCreateContainer(Item item1, Item item2) {
        // Only activity and shortcut items can be combined into a container, in either order.
        return item1 != null && item2 != null && (item1 instanceof ActivityItem || item1 instanceof ShortcutItem) && (item2 instanceof ActivityItem || item2 instanceof ShortcutItem);
    }

    /**
     * Checks whether it is possible to store item in a specific slot on the current view.
     * @param slot desired location to store item
     * @param item item wanted to add to the model
     * @return true if possible to add the item into the model.
     */
    public boolean acceptItem(Item slot, Item item) {
        // Only activity and shortcut items can be dropped onto a folder item.
        return slot != null && item != null && slot instanceof FolderItem && (item instanceof ActivityItem || item instanceof ShortcutItem);
    }

    /**
     * Add a runnable to be run when the model have been loaded or directly if the model is already
     * loaded. Note, the order of the added runnables will be preserved.
     *
     * @param onLoadedRunnable the runnable that should be run when the model is loaded.
     */
    public void addOnLoadedRunnable(Runnable onLoadedRunnable) {
        // Runs at once on the caller's thread when already loaded; otherwise the runnable waits in
        // the list until runOnLoadedRunnables drains it in insertion order.
        if (mIsLoaded.get()) {
            onLoadedRunnable.run();
        } else {
            if (mOnLoadedRunnables == null) {
                mOnLoadedRunnables = new ArrayList<Runnable>();
            }
            mOnLoadedRunnables.add(onLoadedRunnable);
        }
    }

    /**
     * Run on loaded runnables.
     */
    private void runOnLoadedRunnables() {
        // A destroyed model drops pending runnables without running them, and the list is nulled
        // so a later load starts a fresh one.
        if (!mIsDestroyed && mOnLoadedRunnables != null) {
            for (Runnable onLoadedRunnable : mOnLoadedRunnables) {
                onLoadedRunnable.run();
            }
            mOnLoadedRunnables.clear();
            mOnLoadedRunnables = null;
        }
    }
}
