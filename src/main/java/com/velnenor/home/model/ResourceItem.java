package com.velnenor.home.model;

/**
 * A common interface for handling loadable resources.
 */
public interface ResourceItem {

    /**
     * Checks if the resource is a default item.
     * @return true if the resource is a default item.
     */
    boolean isDefault();

    /**
     * Used for getting the label to show for the item.
     * @return the label for this item.
     */
    String getLabel();

}
