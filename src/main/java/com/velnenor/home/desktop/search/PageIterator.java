package com.velnenor.home.desktop.search;

/**
 * A PageIterator is a utility for iterating through pages with specific search logic. Use the
 * <code>next</code> method to get the page id for the next page to search. PageIterators include
 * some special constraints related to iteration logic. <code>next</code> will never return or find
 * an invalid page. Also, <code>next</code> will never return a single page twice per reset.
 *
 */
public abstract class PageIterator {

    protected final int mStartIndex;
    protected final int[] mPageArray;
    /**
     * This is an index into mPageArray, not a page id; next() maps the index to an id.
     */
    protected int mCurrentIndex;
    protected int mNumberOfPagesIterated;

    /**
     * Constructs a PageIterator to iterate over a set of page ids.
     *
     * @param startIndex the start index for iterating over mPageArray
     * @param pageArray the array with pages ids to iterate.
     */
    protected PageIterator(int startIndex, int[] pageArray) {
        mStartIndex = startIndex;
        mPageArray = pageArray;
        mCurrentIndex = mStartIndex;
        mNumberOfPagesIterated = 0;
    }

    /**
     *
     * @param index the index to check
     * @return true if the given index is inside the array bounds, otherwise false
     */
    protected boolean isInValidRange(int index) {
        return (index >= 0 && index < mPageArray.length);
    }

    /**
     * Resets the page iterator so that it can be used again to search from the start index.
     */
    public void reset() {
        mCurrentIndex = mStartIndex;
        mNumberOfPagesIterated = 0;
    }

    /**
     * Returns whether there is any more pages to iterate over.
     *
     * @return true if there are more pages, otherwise false
     */
    public boolean hasNext() {
        // Limits iteration to the array length, so each page can be returned at most once per
        // reset.
        return mNumberOfPagesIterated < mPageArray.length;
    }

    /**
     * Uses a linear search.
     * @param pageIdToFind the page id to find
     * @return true if the pageIdToFind exists in the mPageArray
     */
    public boolean searchPage(int pageIdToFind) {
        // Compares page ids, not indexes. The result does not depend on the iteration state.
        for (int i = 0; i < mPageArray.length; i++) {
            if (mPageArray[i] == pageIdToFind) {
                return true;
            }
        }
        return false;
    }

    /**
     * The next pageId according to the search logic of the specific PageIterator.
     */
    public abstract int next();
}
