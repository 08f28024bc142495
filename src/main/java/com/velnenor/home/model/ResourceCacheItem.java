/*
 * Pairs one resource item with an integer loader id; both are set only in the constructor and are
 * exposed through read-only getters.
 */
package com.velnenor.home.model;

public class ResourceCacheItem {

    private ResourceItem mResource;

    private final int mLoaderId;

    public ResourceCacheItem(ResourceItem resource, int loaderId) {
        mResource = resource;
        mLoaderId = loaderId;
    }

    public synchronized ResourceItem getResource() {
        return mResource;
    }

    public int getLoaderId() {
        return mLoaderId;
    }
}
