package com.velnenor.home.resources;

/**
 * Interface for different resource configurations .
 */
public interface ResourceConfiguration {

    /**
     * Applies resource configuration to a ResourceManager.
     *
     * @param res The resource manager.
     */
    public void applyConfiguration(ResourceManager res);
}
