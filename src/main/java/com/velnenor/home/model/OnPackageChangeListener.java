package com.velnenor.home.model;

/**
 * Callback interface for handling package changes.
 */
public interface OnPackageChangeListener {

    /**
     * Callback for when a package has been removed.
     * @param componentName
     *            the removed component name
     */
    void onPackageRemoved(String componentName);

    /**
     * Callback for when a new package is added.
     * @param componentName
     *            the added component name
     */
    void onPackageAdded(String componentName);

    /**
     * Callback for when a new package is changed.
     * @param componentName
     *            the changed component name
     */
    void onPackageChanged(String componentName);
}
