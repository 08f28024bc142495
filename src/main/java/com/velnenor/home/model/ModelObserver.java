package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * An observer for a model to get model changed events.
 */
public interface ModelObserver {

    /**
     * Callback when the model has changed.
     */
    void onModelChanged();

    /**
     * Callback when an item has changed.
     * @param item the item that has changed
     */
    void onModelItemChanged(Item item);
}
