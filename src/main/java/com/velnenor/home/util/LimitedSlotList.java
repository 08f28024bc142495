package com.velnenor.home.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A limited list meant to be used as slots for elements. A list of elements that has a fixed
 * amount of available slots to be filled. The slots can be indexed and null values are allowed.
 *
 * @param <V> the type of the value being held
 */
public class LimitedSlotList<V> implements Iterable<V> {

    private ArrayList<V> mList;
    private final int mMaxSize;

    /**
     * Create a new slot list that can contain a maximum number of elements.
     *
     * @param maxSize the max number of elements allowed.
     */
    public LimitedSlotList(int maxSize) {
        mMaxSize = maxSize;
        // Every slot starts out as null, so the backing list always holds exactly maxSize entries
        // and get and set never need to grow it.
        mList = new ArrayList<>(maxSize);
        for (int i = 0; i < maxSize; i++) {
            mList.add(null);
        }
    }

    /**
     * Get the value from the supplied slot.
     *
     * @param slot the slot to get value from.
     * @return value from supplied slot.
     */
    public V get(int slot) {
        // Out-of-range slots return null instead of throwing, so callers cannot tell an invalid
        // slot from an empty one.
        if (slot < 0 || slot >= mMaxSize) {
            return null;
        } else {
            return mList.get(slot);
        }
    }

    /**
     * Add an element to the slot list. The first available slot will be used.
     *
     * @param value the value to set.
     * @return true if there was an available slot to add the value in.
     */
    public boolean add(V value) {
        int slot = getAvailableIndex();
        if (slot == -1) {
            return false;
        } else {
            // A null value can be added, but it leaves the slot looking empty, so the next add
            // reuses that slot.
            return set(slot, value);
        }
    }

    /**
     * Set a value to the supplied slot.
     *
     * @param slot  the slot to set value in.
     * @param value the value to set.
     * @return true if valid slot was supplied and the value was set successfully, false otherwise.
     */
    public boolean set(int slot, V value) {
        if (slot >= 0 && slot < mMaxSize) {
            mList.set(slot, value);
            return true;
        }
        return false;
    }

    /**
     * Remove supplied value.
     *
     * @param value the value to remove.
     * @return true if the value was removed successfully, false otherwise.
     */
    public boolean remove(V value) {
        // Only the first matching slot is cleared, comparing by equals. Other slots holding the
        // same value keep it.
        int slot = getIndex(value);
        if (slot != -1) {
            mList.set(slot, null);
            return true;
        }
        return false;
    }

    /**
     * Removes the value from slot.
     *
     * @param slot the slot to remove the value from.
     * @return the value that was removed, or null if no value existed at supplied slot.
     */
    public V remove(int slot) {
        if (slot >= 0 && slot < mMaxSize) {
            // ArrayList.set returns the value it replaced, which becomes the removed value.
            return mList.set(slot, null);
        }
        return null;
    }

    /**
     * Get the size of the list as defined by how many slots the list contains. The actual number
     * of values is never more than this value.
     * <p>
     * The size that is returned is the number of slots available.
     *
     * @return the number of possible values in this list.
     */
    public int size() {
        return mMaxSize;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            // The iterator walks a snapshot of the non-null values taken when it is created. Later
            // changes to the slots are not seen, and empty slots are skipped.
            private Iterator<V> mIterator = get().iterator();

            @Override
            public boolean hasNext() {
                return mIterator.hasNext();
            }

            @Override
            public V next() {
                return mIterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Get all elements contained.
     *
     * @return all available elements as a collection.
     */
    private Collection<V> get() {
        final Collection<V> collection = new ArrayList<>();
        for (int i = 0; i < mMaxSize; i++) {
            V value = get(i);
            if (value != null) {
                collection.add(value);
            }
        }
        return collection;
    }

    /**
     * Find the first available slot.
     *
     * @return an available slot or -1 if no slots are available.
     */
    private int getAvailableIndex() {
        for (int i = 0; i < mMaxSize; i++) {
            if (get(i) == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Find the slot where supplied value exists.
     *
     * @param value the value to find.
     * @return the slot where the value is placed, if not found -1 is returned.
     */
    private int getIndex(V value) {
        // indexOf(null) finds the first empty slot, so remove(null) always reports success while
        // any slot is empty.
        return mList.indexOf(value);
    }
}
