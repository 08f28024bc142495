package com.velnenor.home.data;

import android.content.Intent;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract class for items that can exist in the grid.
 */
public abstract class Item {

    /**
     * Counts down from -1, so unique ids are negative and never repeat within the process. Atomic,
     * so concurrent construction is safe.
     */
    private static final AtomicLong sIdCounter = new AtomicLong(-1);

    private long mUniqueId = -1;
    // Marks an item that is not stored yet
    private long mStorageId = -2147483648L;
    private ItemLocation mLocation = null;
    private String mPageViewName = null;

    public Item() {
        mUniqueId = sIdCounter.getAndDecrement();
    }

    /**
     * {@link Item} copy constructor, does not copy the unique id @see {@link #getUniqueId()}.
     * @param item the item to copy
     */
    protected Item(Item item) {
        // A copy always draws a new unique id. The location is copied deeply, so moving the copy
        // does not move the original.
        mUniqueId = sIdCounter.getAndDecrement();
        mLocation = ItemLocation.copy(item.mLocation);
        mPageViewName = item.mPageViewName;
    }

    /**
     * @return the unique id of this object
     */
    public final long getUniqueId() {
        return mUniqueId;
    }

    /**
     * @return the ID of this object in the storage, a negative value if it is not stored.
     */
    public final long getStorageId() {
        return mStorageId;
    }

    /**
     * Set the ID of this object in the storage.
     * @param storageId the storage ID to set.
     */
    public void setStorageId(long storageId) {
        mStorageId = storageId;
    }

    /**
     * @return true if this item exists in the storage
     */
    public boolean isStored() {
        // Zero counts as a valid storage id. Only negative values mean the item is not stored.
        return mStorageId >= 0;
    }

    /**
     * Get the pageview name associated to this item.
     */
    public String getPageViewName(){
        return mPageViewName;
    }

    /**
     * Set the pageview name associated to this item.
     * @param name pageview name.
     */
    public void setPageViewName(String name){
        mPageViewName = name;
    }

    /**
     * @return the current location of this item, may return <code>null</code>
     */
    public ItemLocation getLocation() {
        return mLocation;
    }

    /**
     * Updates the current location of this item.
     */
    public void setLocation(ItemLocation location) {
        mLocation = location;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + mUniqueId + " @" +
                (mLocation != null ? mLocation.toString() : " null ") + "]";
    }

    /**
     * @return an intent which can be used to start an application
     */
    public abstract Intent getIntent();

    /**
     * @return the package name of the application this item represents
     */
    public abstract String getPackageName();
}
