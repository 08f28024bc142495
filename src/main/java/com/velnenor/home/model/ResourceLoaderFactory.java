package com.velnenor.home.model;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class for defining which resource loaders the resource handler will be able to use for loading
 * resources.
 */
public final class ResourceLoaderFactory {

    /**
     * Process-wide singleton created lazily; getFactory is synchronized so only one instance is
     * ever made.
     */
    private static ResourceLoaderFactory sFactory = null;

    /**
     * Concurrent map because loader threads look up loaders while registrations may change from
     * other threads.
     */
    private ConcurrentHashMap<Class<?>, ResourceLoader> mLoaders =
            new ConcurrentHashMap<Class<?>, ResourceLoader>();

    private ResourceLoaderFactory() {
        super();
    }

    /**
     * Used for getting a ResourceLoaderFactory.
     * @return The ResourceLoaderFactory.
     */
    public synchronized static ResourceLoaderFactory getFactory() {
        if (sFactory == null) {
            sFactory = new ResourceLoaderFactory();
        }
        return sFactory;
    }

    /**
     * Registers a ResourceLoader for a specific item type. If there is already a ResourceLoader
     * registered for this item type the registered ResourceLoader will be replaced.
     * @param clazz The item class that the resource loader shall handle resources for.
     * @param loader The resource loader that will handle loading resources for the specific item
     *               class.
     */
    public void registerLoader(Class<?> clazz, ResourceLoader loader) {
        mLoaders.put(clazz, loader);
    }

    /**
     * Unregisters a ResourceLoader for a specific item.
     * @param clazz The item type to remove the ResourceLoader for.
     */
    public void unregisterLoader(Class<?> clazz) {
        mLoaders.remove(clazz);;
    }

    /**
     * Unregisters all ResourceLoaders for all items.
     */
    public void unregisterAllLoaders() {
        mLoaders.clear();
    }

    /**
     * Gets a ResourceLoader for a specific item type.
     * @param clazz The type of item to get the resource loader for.
     * @return The resource loader that loads resources for the passed item type or null if no
     * ResourceLoader exist for the item.
     */
    public ResourceLoader getResourceLoader(Class<?> clazz) {
        return mLoaders.get(clazz);
    }

    /**
     * Gets a ResourceLoader by id.
     * @param itemLoaderId The id to get a loader from.
     * @return The resource loader with the loader id or null if no ResourceLoader exist with the
     * specified id.
     */
    public ResourceLoader getResourceLoader(int itemLoaderId) {
        // Linear search over the registered loaders. If several loaders share an id, whichever the
        // map iterates first is returned, so ids need to be unique. Returns null once the loader
        // is unregistered, which makes release and delete calls for its cached items do nothing.
        ResourceLoader loader = null;
        Collection<ResourceLoader> loaders = mLoaders.values();
        for (ResourceLoader currentLoader : loaders) {
            if (currentLoader.getLoaderId() == itemLoaderId) {
                loader = currentLoader;
                break;
            }
        }

        return loader;
    }
}
