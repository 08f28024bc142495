package com.velnenor.home.folder;

import android.os.Handler;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderManager.FolderChangeListener;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.storage.Storage;

import java.util.List;

/**
 * The open folder model.
 */
public class OpenFolderModel extends Model {

    /**
     * Folder whose contents this model holds; null until load(FolderItem) is called.
     */
    private FolderItem mClosedFolderItem;

    /**
     * Constructor.
     *
     * @param mainThreadHandler A handler for the main thread.
     * @param storage The storage.
     * @param packageHandler The package handler.
     * @param resourceHandler Provider of {@link ResourceItem resource items}.
     * @param badgeManager The badge manager.
     * @param folderManager A folder manager.
     * @param itemCreator An item creator.
     */
    public OpenFolderModel(Handler mainThreadHandler, Storage storage,
            PackageHandler packageHandler, ResourceHandler resourceHandler,
            BadgeManager badgeManager, FolderManager folderManager,
            ItemCreator itemCreator) {
        super("open_folder", mainThreadHandler, storage, packageHandler, resourceHandler,
                badgeManager, folderManager, itemCreator);
        // Created once here, then registered in load(FolderItem) and removed in unload.
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
    }

    /**
     * Load the folder model.
     * @param folderItem The folder item to show.
     */
    public void load (FolderItem folderItem) {
        // Must be set before load(), which reads this folder's items from the folder manager.
        mClosedFolderItem = folderItem;
        load();
        mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback, mMainThreadHandler);
        mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);
    }

    public void unload() {
        setModelUnloaded();
        mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        mFolderManager.removeFolderChangeListener(mFolderChangeListener);
    }

    /**
     * Add a listener for folder changes.
     * @param listener The listener to add.
     * @param handler The callback handler.
     */
    public void addFolderChangeListener(FolderChangeListener listener, Handler handler) {
        mFolderManager.addFolderChangeListener(listener, handler);
    }

    /**
     * Remove a listener for folder changes.
     * @param listener The listener to remove.
     */
    public void removeFolderChangeListener(FolderChangeListener listener) {
        mFolderManager.removeFolderChangeListener(listener);
    }

    /**
     * Get the {@link com.velnenor.home.data.FolderItem} that is shown in the closed state.
     * @return The closed folder.
     */
    public FolderItem getClosedFolderItem() {
        return mClosedFolderItem;
    }

    /**
     * Get a callback for when a resource is loaded.
     * @return A {@link ResourceHandler.OnResourceLoadedCallback}.
     */
    protected ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {

            @Override
            public void onResourceLoaded(Item item, ResourceItem resourceItem) {
                // Every loaded resource is passed on as an item change.
                notifyOnModelItemChanged(item);
            }

        };
    }

    @Override
    protected void createFolderChangeListener() {
        mFolderChangeListener = new FolderChangeListener() {

            @Override
            public void onFolderChanged(long folderId) {
                // Changes to other folders are ignored; a match replaces the whole item list with
                // the folder manager's copy.
                if(folderId == mClosedFolderItem.getUniqueId()) {
                    List<Item> folderItems = mFolderManager.getFolderItems(mClosedFolderItem);
                    mItems.clear();
                    mItems.addAll(folderItems);
                    notifyOnModelChanged();
                }
            }

            @Override
            public void onFolderAdded(String pageViewName) {}

            @Override
            public void onFolderNameChanged(long folderId, String name) {}

        };
    }

    @Override
    public void load() {
        List<Item> mFolderItems = mFolderManager.getFolderItems(mClosedFolderItem);
        mItems.clear();
        // An empty folder leaves the item list empty and the model not marked loaded.
        if (!mFolderItems.isEmpty()) {
            mItems.addAll(mFolderItems);
            setModelLoaded();
        }
    }

    @Override
    public ResourceItem getResource(int position) {
        Item item = mItems.get(position);
        return (item != null) ? mResourceHandler.getResource(item) : null;
    }

    @Override
    public ResourceItem getResource(Item item) {
        return mResourceHandler.getResource(item);
    }

    @Override
    public boolean hasResource(Item item) {
        return mResourceHandler.hasResource(item);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    String getFolderName() {
        return mClosedFolderItem.getName();
    }

    /**
     * Set the name of this folder.
     * @param folderName The new folder name.
     */
    public void setFolderName(String folderName) {
        mFolderManager.setFolderName(mClosedFolderItem, folderName);
    }

    @Override
    protected List<Item> doLoadModel() {
        // Items come from the folder manager in load(), not from this storage path.
        return null;
    }

    @Override
    protected void doStoreModel(List<Item> additions, List<Item> deletions) {
        // Storage is handled through the folder manager instead
    }

    /**
     * Updates the backing model for the folder and overwrites everything inside it.
     *
     * @param items The items in the new order.
     */
    public void updateModelAndItems(List<Item> items) {
        mItems.clear();
        mItems.addAll(items);
        // Persists the new order through the folder manager; no model-changed notification is sent
        // here.
        mFolderManager.writeModelToStorage(mClosedFolderItem.getUniqueId(), items, null);
    }

    @Override
    public boolean removeItemWithId(Long id) {
        // The folder manager is updated and listeners notified only if the item was found and
        // removed locally.
        if (super.removeItemWithId(id)) {
            mFolderManager.removeFolderItem(mClosedFolderItem, id);
            notifyOnModelChanged();
            return true;
        }
        return false;
    }

}
