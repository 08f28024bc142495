package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Container used to group all resources. The resource container maps all Items to ResourceItems.
 */
public interface ResourceCache {

    /**
     * An action to be executed on each item in the resource cache during an iteration
     */
    public interface IteratorAction {

        /**
         * Execute the action on an item
         *
         * @param item the item on which the action is executed
         */
        void executeAction(Item item);
    }

}
