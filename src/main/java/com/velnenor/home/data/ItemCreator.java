package com.velnenor.home.data;

import android.os.Handler;

import java.util.List;

/**
 * Creates, copies and adds items. Results of the asynchronous operations are delivered via a
 * {@link ResultListener} on the supplied handler.
 */
public interface ItemCreator {

    /**
     * Exactly one of the two callbacks is expected per initiated operation, delivered on the
     * handler passed in.
     */
    public interface ResultListener{
        /**
         * Called when the operation succeeded.
         * @param result the resulting item
         */
        public void onResult(Item result);

        /**
         * Called when the operation failed.
         * @param errorCode the error code
         */
        public void onFailure(int errorCode);
    }

    /**
     * Copies the supplied instance. The copied item shall have a unique id,
     * @see {@link com.velnenor.home.data.Item#getUniqueId()}.
     * That means that the copied item SHOULD NOT have the same unique id as the supplied item.
     *
     * @param item          the item to copy.
     * @param listener      callback for when the operations has finished.
     * @return              true if we where able to issue the call, false otherwise.
     */
    public boolean copy(Item item, ResultListener listener, Handler handler);

    /**
     * Destroys the supplied item.
     * @param item the item to destroy.
     */
    public void destroyItem(Item item);

    /**
     * Create folder Item with a set of to the folder associated items.
     * @param list  List of items to put in the folder.
     * @return true if the operation was initiated, false otherwise.
     */
    public boolean createFolder(List<Item> list, ResultListener listener, Handler handler);

    /**
     * Create an item from the supplied item.
     * @param o the item to create.
     * @param listener callback to invoke when the operation is done.
     * @return true if the operation was initiated, false otherwise.
     */
    public boolean create(Item o, ResultListener listener, Handler handler);

    /**
     * Synchronously creates every item in the input list.
     */
    public List<Item> createItemsSync(List<Item> items);

    /**
     * Asynchronously add an item to a container. The initiated operation will be executed by the
     * Looper of the specified <code>handler</code>. If the operation is successful it will invoke
     * {@link ResultListener#onResult(Item)} otherwise
     * {@link ResultListener#onFailure(int)}.
     *
     * @param container
     *            the item container where the new item will be added.
     * @param item
     *            the new item.
     * @param listener
     *            callback to invoke when the adding of the new item is done.
     * @param handler
     *            to use.
     * @return true if the operation was initiated, false otherwise.
     */
    public boolean add(Item container, Item item, ResultListener listener, Handler handler);
}
