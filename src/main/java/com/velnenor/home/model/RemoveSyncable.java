package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Interface should be implemented to give the capabilities to remove items that has been removed
 * during a sync from model.
 */
public interface RemoveSyncable {

    /**
     * Tries to remove the item from the model.
     * @param item item to remove
     * @return true if successfully removed
     */
    boolean removeDuringSync(Item item);
}
