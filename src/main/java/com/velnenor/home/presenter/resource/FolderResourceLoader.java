/*
 * Builds the display resource for a folder from its miniature child items. It asks the folder
 * manager for the miniatures, gets each child's resource through the preloader, keeps the bitmaps
 * of activity and shortcut children, and wraps them with the folder name and badge in a
 * FolderResource. A default resource pairs the name with one icon that the constructor loads.
 * Releasing walks the children stored in the resource and releases each through the preloader.
 * Deleting does the same, then drops the folder from the folder manager's cache.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.sahaab.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.resources.ResourceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a FolderResource from a FolderItem.
 */
public class FolderResourceLoader implements ResourceLoader {

    /**
     * Loaded once in the constructor and shared by every default resource this loader returns.
     */
    private Bitmap mFolderDefaultIcon;

    private FolderManager mFolderManager;

    /**
     * Constructs a FolderResourceLoader.
     * @param context the context
     * @param folderManager the FolderManager
     */
    public FolderResourceLoader(Context context, FolderManager folderManager) {
        ResourceManager resourceManager = HomeApplication.getResourceManager(context);
        Bitmap folderIcon = resourceManager
                .getBitmap(R.drawable.home_folder_folder_v2);

        mFolderManager = folderManager;
        mFolderDefaultIcon = folderIcon;
    }

    @Override
    public ResourceItem getResource(Context context, Item item,
            ResourcePreloader preLoader) {

        // Assumes every item routed here is a FolderItem; any other type throws
        // ClassCastException.
        FolderItem folderItem = (FolderItem)item;
        List<Item> folderItems = mFolderManager.getFolderItemMiniatures(folderItem);
        List<Bitmap> bitmaps = null;
        List<ResourceItem> folderItemResources = new ArrayList<ResourceItem>();

        // For a null or empty miniature list, bitmaps stays null, and that null goes into the
        // FolderResource.
        if (folderItems != null && folderItems.size() > 0) {
            for (Item folderChild : folderItems) {
                // Children with no resource are skipped, so the resource list can be shorter than
                // folderItems; for example, four miniatures with one null resource give three
                // entries.
                ResourceItem resourceItem = preLoader.getResource(folderChild);
                if (resourceItem != null) {
                    folderItemResources.add(resourceItem);
                }
            }

            bitmaps = getBitmaps(context, folderItemResources);
        }

        // The badge is looked up whether or not the folder has children.
        String badge = mFolderManager.getBadge(item.getUniqueId());

        // The unfiltered folderItems list is stored, so releaseResource later releases every
        // miniature, including those that had no resource.
        ResourceItem folderResource = new FolderResource(
                context, ((FolderItem)item).getName(), bitmaps, folderItems, badge);
        return folderResource;
    }

    @Override
    public ResourceItem updateResource(Context context, Item item,
            ResourceItem resourceItem) {

        if (resourceItem instanceof FolderResource) {
            FolderResource folderResource = (FolderResource) resourceItem;

            // Only resources whose isDefault() is false get a fresh badge; the same object is
            // changed in place and returned.
            if (!resourceItem.isDefault()) {
                String badge = mFolderManager.getBadge(item.getUniqueId());
                folderResource.setBadge(badge);
            }
        }

        return resourceItem;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        ResourceItem folderResource = new FolderResource(((FolderItem)item).getName(),
                mFolderDefaultIcon);
        return folderResource;
    }

    @Override
    public int getLoaderId() {
        return R.id.folder_resource_loader;
    }

    @Override
    public boolean releaseResource(boolean cancelUpdate, Item item,
            ResourceItem resourceItem, ResourcePreloader preloader) {
        // Assumes a non-null resource is a FolderResource; a null resource skips releasing the
        // children.
        List<Item> folderItems = resourceItem != null
                ? ((FolderResource)resourceItem).getFolderItems()
                : null;

        if (folderItems != null) {
            for (Item folderItem : folderItems) {
                // Children are always released with cancelUpdate false, whatever flag the caller
                // passed.
                preloader.releaseResource(false, folderItem);
            }
        }

        return true;
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resourceItem, ResourcePreloader
            preloader) {

        FolderItem folderItem = (FolderItem) item;
        // The children are released before the cached folder is removed; the result of the release
        // is ignored.
        releaseResource(true, folderItem, resourceItem, preloader);
        mFolderManager.removeCachedFolder(folderItem);
        return true;
    }

    /**
     * Keeps bitmaps only from ActivityResource and ShortcutResource entries, in list order, and
     * drops null bitmaps; for example, [activity, tip, shortcut] gives two bitmaps.
     */
    private List<Bitmap> getBitmaps(Context context, List<ResourceItem> folderItemResources) {
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        if (folderItemResources != null) {
            for (ResourceItem resourceItem : folderItemResources) {
                Bitmap bitmap = null;
                if (resourceItem instanceof ActivityResource) {
                    bitmap = ((ActivityResource)resourceItem).getBitmap();
                } else if (resourceItem instanceof ShortcutResource) {
                    bitmap = ((ShortcutResource)resourceItem).getBitmap();
                }

                if (bitmap != null) {
                    bitmaps.add(bitmap);
                }
            }
        }

        return bitmaps;
    }
}
