package com.velnenor.home.stage;

import android.os.Handler;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.RemoveSyncable;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Stage Model.
 * This model handles the items found in Stage: activities, shortcuts and folders.
 * Once the packages have been loaded, the stored items are synchronized with them
 * and the model becomes loaded.
 */
public class StageModel extends Model {

    /**
     * Object which will handle the deletion for not available items.
     */
    private final RemoveSyncable mRemoveSyncable = new RemoveSyncable() {
        @Override
        public boolean removeDuringSync(Item item) {
            // Items from the "com.android.stk" package are never removed by sync; returning false
            // leaves them in mItems even when their package is unavailable.
            if ("com.android.stk".equals(item.getPackageName())) {
                return false;
            } else {
                // Returns true only if the item was actually present in mItems and has now been
                // removed.
                return mItems.remove(item);
            }
        }
    };

    @Override
    protected List<Item> doLoadModel() {
        return mStorage.getPageViewItems(mPageViewName);
    }

    @Override
    protected void doStoreModel(List<Item> toAdd, List<Item> toDelete) {
        mStorage.syncPageViewItems(mPageViewName, toAdd, toDelete);
    }

    /**
     * Constructor for the model class.
     * @param handler A handler to use.
     * @param storage A storage class to load and store items.
     * @param packageHandler The handler which holds the packages to sync with.
     * @param resourceHandler A handler for loading resources for items.
     * @param badgeManager The manager of badges.
     * @param folderManager Manager of folders.
     * @param itemCreator Class which creates info instances.
     */
    public StageModel(Handler handler, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler,
            BadgeManager badgeManager, FolderManager folderManager, ItemCreator itemCreator) {
        super("stage", handler, storage, packageHandler,
                resourceHandler, badgeManager, folderManager, itemCreator);
        // The listeners are assigned after super() because their anonymous classes read this
        // model's fields.
        mOnPackagesLoadedListener = createOnPackagesLoadedListener();
        mOnPackageChangedListener = createOnPackageChangeListener();
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
    }

    protected ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {
            @Override
            public void onResourceLoaded(Item item, ResourceItem resource) {
                notifyOnModelItemChanged(item);
            }
        };
    }

    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {
            @Override
            public void onPackagesLoaded() {
                // Collects the items the sync removes, so that they are also deleted from storage.
                List<Item> removeAsync = new ArrayList<Item>();
                boolean updated = SyncHelper.sync(mRemoveSyncable, null, mItems, mPackageHandler,
                        mFolderManager, removeAsync);
                // The callback is registered before loadResources() so that no resource loaded by
                // that call goes unnotified.
                mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                        mMainThreadHandler);
                // The loader gets a snapshot of the items that survived the sync, independent of
                // later changes to mItems.
                mResourceHandler.loadResources(new ArrayList<Item>(mItems));
                // The model is marked loaded before listeners are notified, so they see it as
                // loaded when they query it.
                setModelLoaded();
                mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);
                notifyOnModelChanged();
                // Storage is written only when the sync reports a change.
                if (updated) {
                    writeModelToStorage("stage", removeAsync);
                }
            }
        };
    }

    protected OnPackageChangeListener createOnPackageChangeListener() {
        return new OnPackageChangeListener() {
            @Override
            public void onPackageRemoved(String name) {
                List<Item> removeAsync = new ArrayList<Item>();
                boolean updated = SyncHelper.syncPackageRemoved(mRemoveSyncable,
                        mItems, name, removeAsync);
                notifyOnModelChanged();
                if (updated) {
                    // Only written when the removal actually changed the model.
                    writeModelToStorage("stage", removeAsync);
                }
            }
            @Override
            public void onPackageChanged(String name) {
                Set<ActivityItem> activities = mPackageHandler.getActivityItemSet(name);
                Collection<String> componentNotAvailable = mPackageHandler.getUnavailableApps();
                List<Item> removeAsync = new ArrayList<Item>();
                boolean updated = SyncHelper.syncPackageChanged(mRemoveSyncable,
                        null, mItems, activities, componentNotAvailable, new HashSet<>(),
                        new HashSet<>(), name, removeAsync);
                notifyOnModelChanged();
                // Only written when the sync reports a change.
                if (updated) {
                    writeModelToStorage("stage", removeAsync);
                }
            }
            // A newly added package never puts items on the stage by itself.
            @Override
            public void onPackageAdded(String name) {
            }
        };
    }

    /**
     * Add an item to stage model.
     * @param item The item to add.
     * @return true if the item was added.
     */
    public boolean addItemToStage(Item item) {
        boolean added = addItem(item);
        // Listeners and storage are touched only when addItem() accepted the item; a rejected item
        // changes nothing.
        if (added) {
            notifyOnModelChanged();
            writeModelToStorage("stage");
        }
        return added;
    }

    @Override
    public Item getItemAtLocation(ItemLocation location) {
        // Returns the first item with the same page and position, or null if there is none. Every
        // item must have a non-null location.
        Item toReturn = null;
        int size = mItems.size();
        for (int i = 0; i < size; ++i) {
            Item item = mItems.get(i);
            ItemLocation itemLocation = item.getLocation();
            if (isLocationEqual(itemLocation, location)) {
                toReturn = item;
                break;
            }
        }
        return toReturn;
    }

    /**
     * Compares if two locations are equal.
     * @param source The first location.
     * @param target The second location.
     * @return True if both locations are equal, false otherwise.
     */
    private boolean isLocationEqual(ItemLocation source, ItemLocation target) {
        // Only page and position are compared; any other location fields are ignored.
        if (source.page != target.page) {
            return false;
        }
        if (source.position != target.position) {
            return false;
        }
        return true;
    }

    @Override
    public boolean acceptItem(Item item) {
        // Only activities, shortcuts and folders are accepted; any other item type is rejected.
        if (item instanceof ActivityItem || item instanceof ShortcutItem
                || item instanceof FolderItem) {
            return true;
        }
        return false;
    }
}
