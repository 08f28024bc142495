/*
 * Holds a mutable page-and-grid position, pooled through a static list. obtain takes the most
 * recently recycled instance or makes a new one; recycle zeroes every field and puts the instance
 * back.
 */
package com.velnenor.home.ui.pageview;

import java.util.ArrayList;

public class PageLocation {

    /**
     * The pool is shared by all callers and grows with every recycle, with no upper limit.
     */
    private static ArrayList<PageLocation> mRecycledLocations = new ArrayList<PageLocation>();

    public int zOrder = 0;
    public int page = 0;
    public int col = 0;
    public int row = 0;
    public int colSpan = 0;
    public int rowSpan = 0;

    /**
     * Get an empty location instance.
     *
     * @return New location or reused instance.
     */
    public static PageLocation obtain() {
        // This is last in, first out: after recycling A then B, the next obtain returns B with all
        // fields zero.
        return mRecycledLocations.isEmpty() ? new PageLocation() : mRecycledLocations.remove(mRecycledLocations.size() - 1);
    }

    private PageLocation() {

    }

    /**
     * Recycle this PageLocation instance and return it back to
     * the pool.
     */
    public void recycle() {
        // Callers must not keep using an instance after recycling it, since a later obtain hands
        // the same object out again.
        init();
        mRecycledLocations.add(this);
    }

    @Override
    public int hashCode() {
        // Instances cannot serve as hash keys, because this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object o) {
        // Two locations are equal only when all six fields match, including zOrder.
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        PageLocation other = (PageLocation) o;
        if (zOrder != other.zOrder) {
            return false;
        }
        if (page != other.page) {
            return false;
        }
        if (col != other.col) {
            return false;
        }
        if (colSpan != other.colSpan) {
            return false;
        }
        if (row != other.row) {
            return false;
        }
        if (rowSpan != other.rowSpan) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // zOrder is left out of the text, so two unequal locations can print the same.
        return "Page " + page + " (" + col + "," + row + "," + colSpan + "," + rowSpan + ")";
    }

    private void init() {
        zOrder = 0;
        page = 0;
        col = 0;
        row = 0;
        colSpan = 0;
        rowSpan = 0;
    }
}
