package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * A callback interface that can be used for preload resource that needs to be loaded before a
 * specific resource is loaded.
 */
public interface ResourcePreloader {

    /**
     * Get the specified resource for the passed item. If the resource is not
     * yet loaded it will be loaded.
     * @param item The specified item.
     * @return The loaded resource or a default resource if no resource is found for the item.
     */
    public ResourceItem getResource(Item item);

    /**
     * Used to notify the preloader that the resource loaded for the passed item is no longer in
     * use.
     * @param forceRemove Always remove the resource connected to this Item.
     *                    Do not ask loader for permission.
     * @param item The item to release the resource for.
     */
    public void releaseResource(boolean forceRemove, Item item);
}
