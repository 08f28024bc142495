package com.velnenor.home.ui.pageview;

import com.velnenor.home.data.Item;

/**
 * An adapter for a data set of page items.
 */
public interface PageViewAdapter {

    /**
     * Returns the total number of items in this data set.
     *
     * @return the total number of items
     */
    int getItemCount();

    /**
     * Returns an Item Id associated with the specified position in the data set.
     *
     * @param position position of the item whose data we want within the adapter's data set
     * @return the id for the item at the given position
     */
    long getItemId(int position);

    /**
     * Returns an index associated with a Item with the specified id.
     *
     * @param id id of the item whose index we want within the adapter's data set
     * @return the index for the item with the given id
     */
    int getIndex(long id);

    /**
     * Fills the location the caller passes in instead of returning a new one. This lets callers
     * reuse an instance from PageLocation.obtain and recycle it afterwards. Position uses the same
     * indexing as getItemId and getItemView.
     */
    void getLocation(int position, PageLocation location);

    /**
     * Returns the total number of pages in this data set.
     *
     * @return the total number of pages.
     */
    int getPageCount();

    int getHomePage();

    int getDefaultPage();

    int getMinimumNumberOfPages();

    int getMaximumNumberOfPages();

    /**
     * Returns the pages in this data set.
     *
     * @return the pages.
     */
    int[] getPages();

    /**
     * Gets the view for the specified item position.
     *
     * @param position the position of the item to create a view for
     *
     * @return the pageitem containing data at the position
     */
    PageItemView getItemView(int position);

    /**
     * Update the item at a specified position.
     *
     * @param pageItemView The view being updated.
     * @param position The position of the data.
     */
    void updateItemView(PageItemView pageItemView, int position);

    /**
     * @param pageItemView The view to release.
     */
    void releaseItem(PageItemView pageItemView);

    /**
     * Register an observer that is called when changes happen to the data
     * used by this adapter.
     *
     * @param observer the object that gets notified when the data set changes.
     */
    void registerObserver(PageViewObserver observer);

    /**
     * Unregister an observer that has previously been registered.
     *
     * @param observer the object to unregister.
     */
    void unregisterObserver(PageViewObserver observer);

    boolean isItemPickedUp(Item item);
}
