package com.velnenor.home.model;

import android.content.Context;

import com.velnenor.home.data.Item;

/**
 * Interface to use when to load and construct a resource used as the visual representation for a
 * specific item type.
 */
public interface ResourceLoader {

    /**
     * Loads the resource for an item. The ResourceHandler will call this method if it isn't keeping
     * track of a specific resource for an item. The default resource will be returned instead.
     * @param context The Context.
     * @param item The item to get the resource for.
     * @param preloader A preloader that preloads resources that needs to be loaded before this
     * resource is loaded.
     * @return The loaded resource.
     */
    ResourceItem getResource(Context context,
            Item item, ResourcePreloader preloader);

    /**
     * Returns a default resource that can be used when an item would like to present its resource
     * but there is no resource available at the moment.
     * @param context The Context.
     * @param item The item to get the default resource for.
     * @return The default resource that can be used by the item.
     */
    ResourceItem getDefaultResource(Context context, Item item);

    /**
     * Get a unique id for this loader.
     * @return The unique loader id. Should be a constant value.
     */
    int getLoaderId();

    /**
     * Update the resource for an item. If no resource is available, null can be returned.
     * @param context The Context.
     * @param item The item associated with the resource.
     * @param resource The resource.
     * @return The updated resource. Return null if no resource should be stored.
     */
    ResourceItem updateResource(Context context, Item item, ResourceItem resource);

    /**
     * Used to notify the loader that the resource loaded for the passed item is no longer in use.
     * @param forceRelease Always release the resource.
     * @param item The item to release the resource for.
     * @param resource The resource that should be released.
     * @param preloader Can preload additional resources that is related to the specified resource
     *                    to be able to free those resources as well.
     * @return true if the resource can be removed from the resource cache.
     */
    boolean releaseResource(boolean forceRelease, Item item,
            ResourceItem resource, ResourcePreloader preloader);

    /**
     * Check if a resource can be safely deleted.
     * @param item The associated Item.
     * @param resource The specified {@link ResourceItem}.
     * @param preloader Can preload additional resources that is related to the specified resource
     *                    to be able to free those resources as well.
     * @return True if the resource can be safely removed.
     */
    boolean deleteResource(Item item, ResourceItem resource,
            ResourcePreloader preloader);

}
