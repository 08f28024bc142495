package com.velnenor.home.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A list of items grouped into pages and with indexing for easy access.
 * <p>
 * The list is initially empty and new pages can be added last in the list. The maximum number of
 * items per page is set on creation and cannot be changed. Adding new items can then be done
 * using either a reference to a certain page or by specifying a location within the entire list.
 * Null values are treated as gaps that may be filled by new items.
 * <p>
 * Most methods throw {@link IndexOutOfBoundsException} if a page or location out of bounds is
 * supplied. All methods that add new items check the current number of items on the page and if
 * the page is full no items can be added and then {@link IllegalStateException} is thrown.
 *
 * @param <V> the type of item
 */
public class PagedList<V> implements Iterable<V> {

    private final ArrayList<ArrayList<V>> mPages = new ArrayList<>();
    private int mMaxPageSize;

    /**
     * Create a paged list, a structure which places all elements in pages.
     *
     * @param pageMaxSize the maximum number of elements allowed in each page.
     */
    public PagedList(int pageMaxSize) {
        mMaxPageSize = pageMaxSize;
    }

    /**
     * Create a paged list with pages that can hold Integer.MAX_VALUE elements.
     */
    public PagedList() {
        this(Integer.MAX_VALUE);
    }

    /**
     * Get the max number of items per page.
     *
     * @return max number of items per page.
     */
    public int getMaxPageSize() {
        return mMaxPageSize;
    }

    /**
     * Get the number of pages in the list.
     *
     * @return size of the list as the number of pages.
     */
    public int getNumberOfPages() {
        return mPages.size();
    }

    /**
     * Get the total size of all pages. Calculates the total number of items added to the list.
     *
     * @return the number of items added to the list.
     */
    public int size() {
        int size = 0;
        final int nPages = mPages.size();
        for (int i = 0; i < nPages; i++) {
            size += mPages.get(i).size();
        }
        return size;
    }

    /**
     * Add a page last in the list.
     *
     * @return index of the created page.
     */
    public int addPageLast() {
        int pageIndex = mPages.size();
        mPages.add(new ArrayList<V>());
        return pageIndex;
    }

    /**
     * Get the number of items available in a page.
     *
     * @param pageIndex page index to get number of items from.
     * @return the number of items on the page.
     * @throws IndexOutOfBoundsException if page index is not corresponding to an existing page.
     */
    public int getPageSize(int pageIndex) {
        return mPages.get(pageIndex).size();
    }

    /**
     * Find out if a page can hold any more items.
     *
     * @param pageIndex page index to check if its full.
     * @return true if the page is full, false otherwise.
     * @throws IndexOutOfBoundsException if page index is not corresponding to an existing page.
     */
    public boolean isPageFull(int pageIndex) {
        // The check uses the item count including null gaps, so a page padded with nulls can count
        // as full.
        return mPages.get(pageIndex).size() == mMaxPageSize;
    }

    /**
     * Get the page list containing items for the supplied index.
     *
     * @param pageIndex page index to get.
     * @return the page list.
     * @throws IndexOutOfBoundsException if page index is not corresponding to an existing page.
     */
    public List<V> getPage(int pageIndex) {
        return mPages.get(pageIndex);
    }

    /**
     * Remove the supplied page.
     *
     * @param pageIndex the page index to remove.
     * @return removed page.
     * @throws IndexOutOfBoundsException if page index is not corresponding to an existing page.
     */
    public List<V> removePage(int pageIndex) {
        return mPages.remove(pageIndex);
    }

    /**
     * Add item to a page on supplied location.
     *
     * @param pageIndex    the index of the page in which the item should be added.
     * @param pageLocation on the supplied page the location to add the item
     * @param value        the value to add
     * @throws IndexOutOfBoundsException if page index or page location is not corresponding to an
     *                                   existing page.
     * @throws IllegalStateException     if the page is full
     */
    public void add(int pageIndex, int pageLocation, V value) {
        if (isPageFull(pageIndex)) {
            throw new IllegalStateException("page is full");
        }
        // ArrayList.add accepts any position from 0 up to the current size, so adding at the end
        // of the page is allowed.
        mPages.get(pageIndex).add(pageLocation, value);
    }

    /**
     * Add and item last in a page.
     *
     * @param pageIndex the index of the page in which the item should be added.
     * @param value     the value to add
     * @throws IndexOutOfBoundsException if page index is not corresponding to an existing page.
     * @throws IllegalStateException     if the page is full
     */
    public void addToPage(int pageIndex, V value) {
        if (isPageFull(pageIndex)) {
            throw new IllegalStateException("page is full");
        }
        mPages.get(pageIndex).add(value);
    }

    /**
     * Add a item to the first spot available in the list. This will search for null indexes first
     * and also if a page is available for any more items.
     *
     * @param value the value to add
     */
    public void addInFirstAvailableLocation(V value) {
        boolean placed = false;

        final int nPages = mPages.size();
        for (int i = 0; i < nPages && !placed; i++) {
            final ArrayList<V> page = mPages.get(i);
            // A null gap on an earlier page is filled before any free space on later pages is
            // used.
            final int firstNullLocation = page.indexOf(null);
            if (firstNullLocation != -1) {
                page.set(firstNullLocation, value);
                placed = true;
            }

            if(!placed) {
                if(page.size() < getMaxPageSize()) {
                    page.add(value);
                    placed = true;
                }
            }
        }

        if (!placed) {
            addLast(value);
        }
    }

    /**
     * Get the value for a specific page and page location
     *
     * @param pageIndex    the index of the page.
     * @param pageLocation the location on the supplied page
     * @return the requested value
     * @throws IndexOutOfBoundsException if page index or page location is not corresponding to an
     *                                   existing page.
     */
    public V get(int pageIndex, int pageLocation) {
        return mPages.get(pageIndex).get(pageLocation);
    }

    /**
     * Set the value for a specific page and page location
     *
     * @param pageIndex    the index of the page.
     * @param pageLocation the location on the supplied page
     * @param value        the value to set
     * @throws IndexOutOfBoundsException if page index or page location is not corresponding to an
     *                                   existing page.
     */
    public void set(int pageIndex, int pageLocation, V value) {
        mPages.get(pageIndex).set(pageLocation, value);
    }

    /**
     * remove the value for a specific page and page location
     *
     * @param pageIndex    the index of the page.
     * @param pageLocation the location on the supplied page
     * @return the removed value
     * @throws IndexOutOfBoundsException if page index or page location is not corresponding to an
     *                                   existing page.
     */
    public V remove(int pageIndex, int pageLocation) {
        return mPages.get(pageIndex).remove(pageLocation);
    }

    /**
     * Remove value at an arbitrary location in the list
     *
     * @param value the value to remove
     * @return {@code true} if the value was removed, {@code false} if not found
     */
    public boolean remove(V value) {
        final int nPages = mPages.size();
        for (int page = 0; page < nPages; page++) {
            if (mPages.get(page).remove(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove all null values from the list.
     */
    public void removeGaps() {
        final int nPages = mPages.size();
        for (int pageIndex = 0; pageIndex < nPages; pageIndex++) {
            final ArrayList<V> page = mPages.get(pageIndex);
            // Each pass removes one null and the loop stops when none are left. The items after
            // each gap shift left, so their locations change.
            while (page.remove(null)) {
            }
        }
    }

    /**
     * Map a flat index to pageIndex and pageLocation
     *
     * @param index           the index to map
     * @param outMappedResult Object that will contain the result
     */
    public void mapLocation(int index, Location outMappedResult) {
        // Gaps count as items here. If the index is past the last item, pageIndex ends up equal to
        // the number of pages and loc holds the leftover count.
        int loc = index;
        int pageIndex = 0;
        final int nPages = mPages.size();
        for (int i = 0; i < nPages; i++) {
            int size = mPages.get(i).size();
            if (loc >= size) {
                loc -= size;
                pageIndex++;
            } else {
                break;
            }
        }

        outMappedResult.pageIndex = pageIndex;
        outMappedResult.pageLocation = loc;
    }

    /**
     * A mapped location
     */
    public static final class Location {

        public int pageIndex;
        public int pageLocation;

        @Override
        public String toString() {
            return "Location [pageIndex=" + pageIndex + ", pageLocation=" + pageLocation + "]";
        }
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            Iterator<ArrayList<V>> pageIterator = mPages.iterator();
            Iterator<V> elementIterator;

            @Override
            public boolean hasNext() {
                // This loop skips empty pages. Null gaps are still returned as items.
                while (elementIterator == null || !elementIterator.hasNext()) {
                    if (!pageIterator.hasNext()) {
                        return false;
                    } else {
                        elementIterator = pageIterator.next().iterator();
                    }
                }
                return elementIterator.hasNext();
            }

            @Override
            public V next() {
                while (elementIterator == null || !elementIterator.hasNext()) {
                    if (!pageIterator.hasNext()) {
                        throw new NoSuchElementException();
                    } else {
                        elementIterator = pageIterator.next().iterator();
                    }
                }
                return elementIterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Clear the list of items.
     */
    public void clear() {
        int nPages = mPages.size();
        for (int pageIndex = 0; pageIndex < nPages; pageIndex++) {
            mPages.get(pageIndex).clear();
        }
        mPages.clear();
    }

    /**
     * Add the item last on the page (and if no pages exists create one and add). If the last page
     * is full a new page will be created and the item be added to it.
     *
     * @param item item to add.
     */
    public void addLast(V item) {
        int pageIndex = getNumberOfPages() - 1;
        if (pageIndex == -1 || isPageFull(pageIndex)) {
            addPageLast();
            // pageIndex starts at -1 when there are no pages, so the increment gives the index of
            // the new page in both cases.
            pageIndex++;
        }
        addToPage(pageIndex, item);
    }

    /**
     * Insert an item on a page in a specific location. If the location is already occupied it
     * will place the element in that location and push all items from the location and
     * forwards.
     * <p>
     * If the page is full its last item is moved to the start of the next page (a new page is
     * added last if needed), and the same thing is applied if that page is full.
     * <p>
     * Throws {@link IndexOutOfBoundsException} if the page index is greater than or equal to the
     * number of pages or negative, or if page location is outside the page.
     *
     * @param pageIndex    index of the page.
     * @param pageLocation location on the page.
     * @param item         item to add.
     */
    public void insert(int pageIndex, int pageLocation, V item) {
        if (pageIndex >= getNumberOfPages() || pageIndex < 0) {
            throw new IndexOutOfBoundsException();
        } else if (isPageFull(pageIndex)) {
            // The last item of a full page is moved to the front of the next page, which may be
            // full too, so the recursion can cascade across pages. For example, with pages of size
            // 2 holding [a,b][c,d], inserting x at 0,0 gives [x,a][b,c][d].
            V movingItem = remove(pageIndex, getMaxPageSize() - 1);
            if (pageIndex + 1 >= getNumberOfPages()) {
                addPageLast();
            }
            insert(pageIndex + 1, 0, movingItem);
        }
        // The page-full check in add passes because the recursion above has freed one place. A
        // pageLocation past the end of the page still throws here, after items have already been
        // moved.
        add(pageIndex, pageLocation, item);
    }


    /**
     * Inserts an object in the position specified, if the page specified is outside the size of the
     * paged list new pages are added. If the location exceeds the current page length a number of
     * null values will be added to fill in the space.
     * <p/>
     * If the specified position is already occupied, an insert operation will be made instead.
     *
     * @param pageIndex    The index of the page.
     * @param pageLocation The location on the page.
     * @param item         The item to be inserted.
     */
    public void expandInsert(int pageIndex, int pageLocation, V item) {
        while (pageIndex >= getNumberOfPages()) {
            addPageLast();
        }
        final int maxPageSize = getMaxPageSize();
        if (pageLocation >= maxPageSize) {
            // An out-of-range location is clamped instead of rejected, so inserting at location 10
            // with pages of size 4 puts the item at location 3.
            pageLocation = maxPageSize - 1;
        } else if (pageLocation < 0) {
            pageLocation = 0;
        }

        int oldPageSize = getPageSize(pageIndex);
        if (pageLocation > oldPageSize) {
            // The page is padded with nulls up to pageLocation so the item lands exactly there.
            // With 2 items and location 4, nulls go into 2 and 3, and the item into 4.
            for(int ix = oldPageSize; ix <= pageLocation-1; ix++) {
                addToPage(pageIndex, null);
            }
            addToPage(pageIndex, item);
        } else {
            // An existing null gap is filled in place. An occupied location shifts the following
            // items via insert.
            if (pageLocation < oldPageSize && get(pageIndex, pageLocation) == null) {
                set(pageIndex, pageLocation, item);
            } else {
                insert(pageIndex, pageLocation, item);
            }
        }
    }
}
