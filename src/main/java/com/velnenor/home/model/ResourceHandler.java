package com.velnenor.home.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.velnenor.home.data.Item;
import com.velnenor.home.util.NamingThreadFactory;
import com.velnenor.home.util.ObserverList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Responsible for handling resources for items. A resources can be any icon or
 * title of an item. Components using the ResourceHandler will be able to get
 * the resources it's interested in and by doing so instructing the handler that
 * those resources should be kept in memory.
 * The resource handler will receive information on what resources that needs to
 * be kept in memory and makes sure that the available resources are kept
 * within a specific range.
 */
public class ResourceHandler implements PackageHandler.OnPrepareForPackageChangeListener {

    private static final String LOG_TAG = "Home#ResourceHandler";

    private static final int NUMBER_OF_PARALLEL_LOADING_THREADS = 3;

    private Context mContext;
    private final ResourceLoaderFactory mFactory;
    private final ObserverList<OnResourceLoadedCallback> mResourceLoadedCallbacks =
        new ObserverList<OnResourceLoadedCallback>();
    /**
     * Holds at most 100 entries; the limit is enforced inside the cache, so loaded resources
     * beyond it may be evicted and reloaded on the next getResource call.
     */
    private final ResourceCacheImpl mResourceCache = new ResourceCacheImpl(100);
    private final ThreadPoolExecutor mExecutor;
    /**
     * Integer.MIN_VALUE means no loader is being released. While another id is stored here, doLoad
     * and updateDynamicResource drop results from that loader instead of caching them.
     */
    private int mDirtyLoaderId = Integer.MIN_VALUE;
    private Object mDirtyLock = new Object();
    /**
     * Maps each request to the items still waiting for a load. A request whose list becomes empty
     * is removed and its batch callback is posted. One item is listed under at most one request,
     * because addPendingItems strips items that are already pending.
     */
    private final ConcurrentMap<LoadRequest, List<Item>> mPendingItems =
            new ConcurrentHashMap<LoadRequest, List<Item>>();
    private final ResourcePreloader mPreloader = new ResourceHandlerPreloader();

    /**
     * Creates a ResourceHandler.
     * @param context The Context.
     * @param factory The ResourceLoaderFactory.
     */
    public ResourceHandler(Context context, ResourceLoaderFactory factory) {
        mContext = context;
        mFactory = factory;
        // Core and maximum size are equal, so the pool stays at three threads and extra work waits
        // in the unbounded queue. The 120 second keep-alive only matters if core thread timeout is
        // enabled.
        mExecutor = new ThreadPoolExecutor(NUMBER_OF_PARALLEL_LOADING_THREADS,
                NUMBER_OF_PARALLEL_LOADING_THREADS,
                120000, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamingThreadFactory("ResourceHandler"));
    }

    /**
     * Used to release the resources that the resource handler have created. Should only be
     * called when the resource handler is not needed anymore.
     */
    public void onDestroy() {
        mResourceCache.clear();
        mResourceLoadedCallbacks.unregisterAll();

        // Interrupts running loaders; ResourceItemsLoader checks the interrupt flag between items
        // and drops the rest from the pending lists.
        mExecutor.shutdownNow();
        mContext = null;

        Set<LoadRequest> loadRequests = mPendingItems.keySet();
        for (LoadRequest loadRequest : loadRequests) {
            if (loadRequest.mHandler != null) {
                // Removes batch callbacks already posted for requests still pending, so none of
                // them runs after destroy.
                loadRequest.mHandler.removeCallbacksAndMessages(null);
            }
        }
        mPendingItems.clear();
    }

    /**
     * Used for getting a resource for an item. If there is no resource this should return a
     * default resource. Calling this should imply that the resource is loaded and in use and
     * needs to be kept in memory.
     * @param item The item to get the resource for.
     * @return The resource for the item, or a default resource of the wanted type if the resource
     *         is not available.
     */
    public ResourceItem getResource(Item item) {
        ResourceItem result = null;
        if (item != null) {
            ResourceCacheItem resourceCacheItem = mResourceCache.getResource(item);
            if (resourceCacheItem != null) {
                result = resourceCacheItem.getResource();
            }

            if (result == null) {
                result = getDefaultResource(item);
                // Without this check, every draw of an item that is still loading would queue
                // another load; the caller keeps the default until the load finishes.
                if (!hasItemPendingResourceLoad(item)) {
                    loadResources(item);
                }
            }
        }

        return result;
    }

    /**
     * Used to get a resource. The resource is returned but not kept as loaded in the resource
     * cache.
     * @param item The item to load the resource for.
     * @return The loaded resource.
     */
    public ResourceItem fetchResource(Item item) {
        ResourceItem result = null;
        if (item != null) {
            ResourceCacheItem resourceCache = mResourceCache.getResource(item);
            boolean needFetch = true;
            if (resourceCache != null) {
                synchronized (resourceCache) {
                    result = resourceCache.getResource();
                    // A default resource in the cache counts as missing, so the real resource is
                    // loaded synchronously on the calling thread.
                    if (result == null || result.isDefault()) {
                        needFetch = true;
                    }
                    else {
                        needFetch = false;
                    }
                }
            }
            if (needFetch) {
                try {
                    // doLoad also caches the result if the item was pending, which can make this
                    // call cache the resource despite the method comment.
                    result = doLoad(item);
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "Couldn't fetch item:" + item.getStorageId());
                }
            }
        }
        return result;
    }

    /**
     * Gets all resources currently loaded.
     * @return The currently loaded resources.
     */
    public Map<Item, ResourceItem> getResources() {
        final Map<Item, ResourceItem> resources = new HashMap<Item, ResourceItem>();
        mResourceCache.iterate(new ResourceCache.IteratorAction() {
            @Override
            public void executeAction(Item item) {
                if (item != null) {
                    ResourceItem resource = null;
                    ResourceCacheItem resourceCacheItem = mResourceCache.getResource(item);
                    if (resourceCacheItem != null) {
                        resource = resourceCacheItem.getResource();
                    }

                    if (resource == null) {
                        resource = getDefaultResource(item);
                    }

                    resources.put(item, resource);
                }
            }
        });

        return resources;
    }

    /**
     * Used for releasing all resources within the storage with packageName.
     * @param packageName The package name that the resources has to belong to to get released.
     */
    public void releaseResources(final String packageName) {
        final List<Item> itemsToRemove = new ArrayList<Item>();
        mResourceCache.iterate(new ResourceCache.IteratorAction() {
            @Override
            public void executeAction(Item item) {
                if (packageName.equals(item.getPackageName())) {
                    itemsToRemove.add(item);
                }
            }
        });
        if (!itemsToRemove.isEmpty()) {
            stopLoadingIfNeeded(itemsToRemove);
            for (Item item : itemsToRemove) {
                releaseResource(item, true);
            }
        }
    }

    /**
     * Informs the resource handler that a specific resource is not needed anymore. This should
     * only be called in cases where you are really sure that the item will never be needed again.
     * If we would be wrong and the followed by a context where the resource is needed, it will
     * imply that we have to load the item again.
     * @param item The item to remove the resource for.
     */
    public void releaseResource(Item item) {
        releaseResource(item, false);
    }

    /**
     * Used for releasing all resources from a specific loader.
     * @param loaderId The loader id.
     */
    public void releaseAllResourcesForLoader(final int loaderId) {
        // Set before collecting items so that loads finishing during the release are not cached
        // again under this loader.
        synchronized (mDirtyLock) {
            mDirtyLoaderId = loaderId;
        }

        final List<Item> itemsToRemove = new ArrayList<Item>();
        mResourceCache.iterate(new ResourceCache.IteratorAction() {
            @Override
            public void executeAction(Item item) {
                ResourceCacheItem resourceCache = mResourceCache.getResource(item);
                if (resourceCache != null
                        && resourceCache.getLoaderId() == loaderId) {
                    itemsToRemove.add(item);
                }
            }
        });
        if (!itemsToRemove.isEmpty()) {
            // Pending entries are cleared first so in-flight loads for these items find no request
            // in doLoad and skip caching them.
            stopLoadingIfNeeded(itemsToRemove);
            for (Item item : itemsToRemove) {
                releaseResource(item);
            }
        }

        // Lifted only after the release, so later loads from this loader are cached again.
        synchronized (mDirtyLock) {
            mDirtyLoaderId = Integer.MIN_VALUE;
        }
    }

    /**
     * Used to add (register) an observer that will be called when a resource for an item has
     * been loaded. Will be called on the handler thread.
     * @param callback The observer to add.
     * @param handler The Handler on which the callback will be run on. If null the callback will be
     * run on the same thread as the loader.
     */
    public void addOnResourceLoadedCallback(OnResourceLoadedCallback callback, Handler handler) {
        mResourceLoadedCallbacks.registerObserver(callback, handler);
    }

    /**
     * Remove (unregister) an on resource loaded observer.
     * @param callback The observer to remove.
     */
    public void removeOnResourceLoadedCallback(OnResourceLoadedCallback callback) {
        mResourceLoadedCallbacks.unregisterObserver(callback);
    }

    /**
     * Checks if there's a loaded resource for the passed item.
     * @param item The item.
     * @return true if a resource was found.
     */
    public boolean hasResource(Item item) {
        return mResourceCache.containsResource(item);
    }

    /**
     * Load resources for the provided item asynchronously.
     * @param item The item.
     * @return A handle of the load request.
     */
    public LoadRequest loadResources(Item item) {
        List<Item> items = new ArrayList<Item>(1);
        items.add(item);
        return startLoading(items);
    }

    /**
     * Load resources for the provided items asynchronously.
     * @param items The items.
     * @return A handle of the load request.
     */
    public LoadRequest loadResources(Collection<Item> items) {
        return startLoading(items);
    }

    /**
     * Load resources for the provided items asynchronously.
     * @param items The items.
     * @param callback The callback to be called when the load is completed. Will be called on the
     * Handler.
     * @param handler The Handler on which the callback will be run on. If null the callback will
     * not be called.
     * @return A handle of the load request.
     */
    public LoadRequest loadResources(Collection<Item> items, OnResourceBatchLoadedCallback callback,
            Handler handler) {
        return startLoading(items, callback, handler);
    }

    /**
     * Discards all resources for the provided items and loads them again. The methods starts by
     * discarding all resources for the items and then loads them. The method itself is not
     * blocking.
     * @param items The items.
     * @param callback The callback to be called when the load is completed. Will be called on the
     * Handler.
     * @param handler The Handler on which the callback will be run on. If null the callback will
     * not be called.
     * @return A handle of the load request.
     */
    public LoadRequest updateResources(Collection<Item> items, OnResourceBatchLoadedCallback callback,
            Handler handler) {
        for (Item item : items) {
            releaseResource(item, true);
        }
        return startLoading(items, callback, handler);
    }

    /**
     * Force a load of resources for the specified Item. The resource will be rebuild, ignoring
     * if it already exists.
     * @param item The {@link Item} which resources will be loaded.
     * @return A handle of the load request.
     */
    public LoadRequest updateResources(Item item) {
        releaseResource(item,true);
        return loadResources(item);
    }

    /**
     * Update loaded resources for an item. This call will adapt the current resource for the
     * item to alter the item state (eventually even saving the state).
     * @param item The specified object.
     */
    public void updateDynamicResource(Item item) {
        ResourceLoader loader = mFactory.getResourceLoader(item.getClass());
        ResourceCacheItem resourceCacheItem = mResourceCache.getResource(item);
        ResourceItem resource = null;
        if (resourceCacheItem != null) {
            resource = resourceCacheItem.getResource();
        }
        if (loader != null && resource != null) {
            ResourceItem updatedResource = loader.updateResource(mContext, item, resource);
            synchronized (mDirtyLock) {
                int loaderId = loader.getLoaderId();
                // Re-caching is skipped while this loader's resources are being released; the lock
                // keeps the check and the cache write together.
                if (updatedResource != null && mDirtyLoaderId != loaderId) {
                    boolean doNotify = updateResourceCache(item, updatedResource, loaderId);
                    if (doNotify) {
                        notifyResourceLoaded(item, updatedResource);
                    }
                }
            }
        }
    }

    /**
     * Remove the specified resource internally stored and trigger a cleanup. Application is
     * responsible for doing the cleanup.
     * @param item The Item for which the resource must be removed.
     */
    public void deleteResource(Item item) {
        ResourceCacheItem resourceCacheItem = mResourceCache.getResource(item);
        if (resourceCacheItem != null) {
            ResourceLoader loader = mFactory.getResourceLoader(resourceCacheItem.getLoaderId());
            if (loader != null) {
                if (loader.deleteResource(item,resourceCacheItem.getResource(),
                        mPreloader)) {
                    mResourceCache.removeResource(item);
                }
            }
        } else {
            ResourceLoader loader = mFactory.getResourceLoader(item.getClass());
            if (loader != null) {
                loader.deleteResource(item, null, mPreloader);
            }
        }
    }

    /**
     * Used to release the resources that are loaded for a specific item.
     * @param item The item to release the resources for.
     * @param forceRemove Always remove/release for this Item.
     */
    private void releaseResource(Item item, boolean forceRemove) {
        ResourceCacheItem resourceCache = mResourceCache.getResource(item);
        if (resourceCache != null) {
            ResourceLoader loader = mFactory.getResourceLoader(resourceCache.getLoaderId());
            if (loader != null) {
                if (loader.releaseResource(forceRemove, item,
                        resourceCache.getResource(), mPreloader)) {
                    mResourceCache.removeResource(item);
                }
            }
        }
    }

    private ResourceItem getDefaultResource(Item item) {
        ResourceItem result = null;
        ResourceLoader loader = mFactory.getResourceLoader(item.getClass());
        if (loader != null) {
            result = loader.getDefaultResource(mContext, item);
        }
        return result;
    }

    private LoadRequest startLoading(Collection<Item> items) {
        return startLoading(items, null, null);
    }

    private LoadRequest startLoading(Collection<Item> items, OnResourceBatchLoadedCallback callback,
            Handler handler) {
        LoadRequest request = new LoadRequest(callback, handler);
        List<Item> pendingItems = addPendingItems(items, request);

        int offset = 0;
        int nbrOfItems = pendingItems.size();
        int blockSize = nbrOfItems / NUMBER_OF_PARALLEL_LOADING_THREADS;
        // The sublists are views, but ResourceItemsLoader copies them, so later changes to
        // pendingItems do not affect running tasks.
        if (blockSize > 0) {
            for (int i = 0; i < NUMBER_OF_PARALLEL_LOADING_THREADS; i++) {
                List<Item> part = pendingItems.subList(offset, offset + blockSize);
                offset += blockSize;
                startLoading(new ResourceItemsLoader(part));
            }
        }

        if (offset < nbrOfItems) {
            List<Item> part = pendingItems.subList(offset, nbrOfItems);
            startLoading(new ResourceItemsLoader(part));
        }

        return request;
    }

    private void startLoading(ResourceItemsLoader resourceItemsLoader) {
        try {
            mExecutor.execute(resourceItemsLoader);
        } catch (Exception e) {
            // A rejected task, for example after shutdownNow, would leave its items pending
            // forever and block any later getResource call from reloading them.
            removePendingItems(resourceItemsLoader.mItems);
        }
    }

    private void stopLoadingIfNeeded(List<Item> items) {
        removePendingItems(items);
    }

    private synchronized List<Item> addPendingItems(Collection<Item> items, LoadRequest request) {
        List<Item> pendingItems = new ArrayList<Item>();
        for (Item item : items) {
            if (!mResourceCache.containsResource(item)) {
                pendingItems.add(item);
            }
        }
        // Items already cached or already pending under another request are not loaded twice. If
        // every item is cached, the batch callback is posted at once.
        if (!pendingItems.isEmpty()) {
            pendingItems.removeAll(getPendingItems());
            if (!pendingItems.isEmpty()) {
                mPendingItems.put(request, new ArrayList<Item>(pendingItems));
            } else if (request.mCallback != null && request.mHandler != null) {
                mPendingItems.put(request, new ArrayList<Item>(pendingItems));
            }
        } else {
            notifyResourceBatchLoaded(request);
        }

        return pendingItems;
    }

    private synchronized void removePendingItems(List<Item> items) {
        for (Item item : items) {
            removePendingItem(item);
        }
    }

    private synchronized boolean removePendingItem(Item item) {
        Set<LoadRequest> requestToRemove = new HashSet<ResourceHandler.LoadRequest>();
        Set<Map.Entry<LoadRequest, List<Item>>> entrySet = mPendingItems.entrySet();
        boolean ret = false;
        for (Map.Entry<LoadRequest, List<Item>> entry : entrySet) {
            List<Item> items = entry.getValue();
            // Each emptied request posts its batch callback once and is removed.
            ret |= items.remove(item);
            if (items.isEmpty()) {
                requestToRemove.add(entry.getKey());
            }
        }

        for (LoadRequest loadRequest : requestToRemove) {
            notifyResourceBatchLoaded(loadRequest);
            mPendingItems.remove(loadRequest);
        }

        return ret;
    }

    private synchronized List<Item> getPendingItems() {
        List<Item> items = new ArrayList<Item>();
        Collection<List<Item>> values = mPendingItems.values();
        for (List<Item> pendingItems : values) {
            items.addAll(pendingItems);
        }
        return items;
    }

    private synchronized boolean hasItemPendingResourceLoad(Item item) {
        Collection<List<Item>> values = mPendingItems.values();
        boolean ret = false;
        for (List<Item> pendingItems : values) {
            if (pendingItems.contains(item)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private ResourceItem doLoad(Item item) {
        ResourceLoader loader = mFactory.getResourceLoader(item.getClass());
        ResourceItem resource = null;
        if (loader != null) {
            resource = loader.getResource(mContext, item, mPreloader);
            // The result is cached only if this item was still pending. Items released or
            // cancelled while loading are returned but not kept. A synchronous fetchResource of an
            // item that is not pending therefore caches nothing.
            boolean requestWasRemoved = removePendingItem(item);
            synchronized (mDirtyLock) {
                int loaderId = loader.getLoaderId();
                if (requestWasRemoved && resource != null) {
                    if (mDirtyLoaderId != loaderId) {
                        updateResourceCache(item, resource, loaderId);
                        notifyResourceLoaded(item, resource);
                    }
                }
            }
        } else {
            removePendingItem(item);
        }

        return resource;
    }

    private void notifyResourceLoaded(Item item, ResourceItem resource) {
        final Item notifyItem = item;
        final ResourceItem notifyResource = resource;
        ObserverList.DispatchRunnable<OnResourceLoadedCallback> r =
                new ObserverList.DispatchRunnable<ResourceHandler.OnResourceLoadedCallback>() {
            @Override
            public void run(OnResourceLoadedCallback listener) {
                listener.onResourceLoaded(notifyItem, notifyResource);
            }
        };
        mResourceLoadedCallbacks.notifyObservers(r);
    }

    private boolean updateResourceCache(Item item, ResourceItem resource, int loaderId) {
        ResourceCacheItem resourceCacheItem = new ResourceCacheItem(resource, loaderId);
        return mResourceCache.addResource(item, resourceCacheItem);
    }

    private void notifyResourceBatchLoaded(LoadRequest request) {
        final OnResourceBatchLoadedCallback callback = request.mCallback;
        Handler handler = request.mHandler;
        if (callback != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResourceBatchLoaded();
                }
            });
        }
    }

    /**
     * Used as callback when a resource has been loaded. The callback will be called on the
     * ResourceHandlers Handler.
     */
    public interface OnResourceLoadedCallback {

        /**
         * Invoked when a resource has been loaded.
         * @param item The item which the resource have been loaded for.
         * @param resource The loaded resource.
         */
        void onResourceLoaded(Item item, ResourceItem resource);
    }

    private class ResourceItemsLoader implements Runnable {

        private final List<Item> mItems = new ArrayList<Item>();

        public ResourceItemsLoader(List<Item> items) {
            mItems.addAll(items);
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void run() {
            for (Item item : mItems) {
                // An interrupt from shutdownNow skips the remaining items but still removes them
                // from pending, so waiting batch requests complete.
                if (!Thread.currentThread().isInterrupted()) {
                    try {
                        doLoad(item);
                    } catch (Throwable e) {
                        // Allow a later request to load this resource again.
                        removePendingItem(item);
                        Log.w(LOG_TAG, "Couldn't load item " + item.getPackageName() + " - "
                                + e.toString());
                    }
                } else {
                    removePendingItem(item);
                }
            }
        }
    }

    private class ResourceHandlerPreloader implements ResourcePreloader {

        @Override
        public ResourceItem getResource(Item item) {
            // Loads on the current loader thread, so a loader's dependencies are resolved before
            // its own resource is built.
            ResourceItem resource = fetchResource(item);
            if (resource == null) {
                resource = getDefaultResource(item);
            }
            return resource;
        }

        @Override
        public void releaseResource(boolean forceRemove, Item item) {
            ResourceCacheItem resourceCache = mResourceCache.getResource(item);
            if (resourceCache == null) {
                return;
            }
            boolean remove = false;
            synchronized (resourceCache) {
                ResourceLoader loader = mFactory.getResourceLoader(resourceCache.getLoaderId());
                // A forced release removes the entry without asking the loader. Otherwise the
                // loader is asked and passed this preloader so it can release related resources
                // too.
                if (forceRemove) {
                    remove = true;
                } else if (loader != null) {
                    remove = loader.releaseResource(forceRemove, item,
                            resourceCache.getResource(), this);
                }
            }
            if (remove) {
                mResourceCache.removeResource(item);
            }
        }
    }

    /**
     * Class responsible for keeping track of a load request with an interested callback.
     */
    public static class LoadRequest {

        private final OnResourceBatchLoadedCallback mCallback;
        private final Handler mHandler;

        /**
         * Creates a LoadRequest.
         * @param callback The callback to call when the load request if finished.
         * @param handler The Handler which the callback will be called on.
         */
        public LoadRequest(OnResourceBatchLoadedCallback callback, Handler handler) {
            mCallback = callback;
            mHandler = handler;
        }
    }

    /**
     * Used as callback when a resource batch has been loaded. The callback will be called on the
     * passed Handler. Never called on the handlers internal Handler.
     */
    public interface OnResourceBatchLoadedCallback {

        /**
         * Called when a resource batch is loaded.
         */
        void onResourceBatchLoaded();
    }

    @Override
    public void onPrepareForPackageChange(String packageName) {
        releaseResources(packageName);
    }
}
