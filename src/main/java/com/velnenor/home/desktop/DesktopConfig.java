/*
 * Holds a desktop layout, meaning its items and its page count, and exposes both read-only through
 * getters.
 */
package com.velnenor.home.desktop;

import com.velnenor.home.data.Item;

import java.util.Collections;
import java.util.List;

/**
 * Contains items placed on desktop.
 */
public class DesktopConfig {

    private final List<Item> mItems;

    private final int mNumberOfPages;

    public DesktopConfig(final List<Item> items, final int numberOfPages) {
        // The caller's list is wrapped in an unmodifiable view, so callers of getItems cannot add
        // or remove items, though later changes to the original list still show through.
        mItems = Collections.unmodifiableList(items);
        mNumberOfPages = numberOfPages;

    }

    public List<Item> getItems() {
        return mItems;
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    @Override
    public String toString() {
        return "DesktopConfig [numberOfPages=" + mNumberOfPages + ", items=" + mItems + "]";
    }

}
