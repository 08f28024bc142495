package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Interface for allowing collections of items to be restored/synced concurrently. This is done by
 * first filling the collection using {@link AddSyncable#addDuringSync(Item)}.
 */
public interface AddSyncable {

    /**
     * Adds an item to the collection during synchronization (before the actual collection is
     * populated in normal mode). This method should be thread safe.
     *
     * @param item The item to add.
     */
    boolean addDuringSync(Item item);
}
