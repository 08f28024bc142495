package com.velnenor.home.model;

import com.velnenor.home.data.Item;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceCacheImpl implements ResourceCache {

    private ConcurrentHashMap<Item, ResourceCacheItem> mResources;

    /**
     * Creates an instance of the ResouceCache
     * @param capacity the initial capacity of the Cache. Will be dynamically increased by the
     * underlying implementation when number of entities grow.
     */
    ResourceCacheImpl(int capacity) {
        // A concurrent map, so resources can be added, read and removed from loader threads while
        // the main thread uses the cache.
        mResources = new ConcurrentHashMap<Item, ResourceCacheItem>(capacity);
    }

    /**
     * Add a resource for an item to the cache
     *
     * @param item the item that is associated with a ResourceCacheItem
     * @param cacheItem the ResourceCacheItem to be related to the item.
     *
     * @return true if there were a previous ResourceCacheItem related to the Item in the cache.
     *         False otherwise
     */
    public boolean addResource(Item item, ResourceCacheItem cacheItem) {
        // Replaces any earlier resource for the same item; the return value tells whether one was
        // replaced.
        return mResources.put(item, cacheItem) != null;
    }

    /**
     * Remove a resource from the cache.
     *
     * @param item item the item for which to remove the resource
     *
     * @return the previous ResourceCacheItem if any or null i none was related to the item
     */
    public ResourceCacheItem removeResource(Item item) {
        return mResources.remove(item);
    }

    /**
     * Clears the resource cache. Performs correctly even if the cache is already empty.
     */
    public void clear() {
        mResources.clear();
    }

    /**
     * Retrieve a resource from the cache
     *
     * @param item the item for which to retrieve the ResourceCacheItem
     * @return The ResourceCacheItem for the item. null if no resource is found.
     */
    public ResourceCacheItem getResource(Item item) {
        return mResources.get(item);
    }

    /**
     * Check if a resource exists for a given Item
     *
     * @param item the item to be checked for resource
     * @return true if there is a resource related to the item, false otherwise
     */
    public boolean containsResource(Item item) {
        return mResources.containsKey(item);
    }

    /**
     * Iterates through the resource cache and execute the IteratorAction
     * on each element in the resource cache
     *
     * @param action An action to be executed
     */
    public void iterate(IteratorAction action) {
        // The key enumeration is weakly consistent: entries changed during the loop may or may not
        // be visited, and no ConcurrentModificationException is thrown.
        Enumeration<Item> items = mResources.keys();

        while (items.hasMoreElements()) {
            Item item = items.nextElement();
            action.executeAction(item);
        }
    }

}
