package com.velnenor.home.apptray;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.util.MathUtil;
import com.velnenor.home.util.PagedList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains the model data for the app tray.
 *
 * This unit includes a lot of code for doing hole logics. That maps to nothing for a regular page
 * view, the pages are always uniformly filled and so forth. The hole concept is used both for to
 * be able to have a natural empty position when dragging an item, as well as supporting dropping
 * items in an empty space (page view would put them automatically on the top corner).
 */
public class AppTrayAdapter extends PageViewBaseAdapter {

    /**
     * Checks if an app tray container can be enabled (if it can be long pressed and uninstalled).
     *
     */
    public interface AdapterEnabledChecker {

        /**
         * Status if an app tray item can be uninstalled.
         *
         * @param item The {@link Item} to check.
         * @return <code>true</code> The item can be uninstalled,
         * <code>false</code> it is default or a system application.
         */
        boolean isEnabled(Item item);
    }

    /**
     * The current page on which the hole is located.
     */
    private int mHolePage = -1;

    /**
     * The current position within the current page where the hole is located.
     */
    private int mHolePosition = -1;

    /**
     * The original page of where the currently picked item is coming from (i.e. where the hole
     * will be put if the drag operation is aborted). Invalid (-1) when no item is picked.
     */
    private int mOriginalPage = -1;

    /**
     * The original position within the page of where the currently picked item is coming from (i.e.
     * where the hole will be put if the drag operation is aborted). Invalid (-1) when no item is
     * picked.
     */
    private int mOriginalPosition = -1;

    /**
     * The item which is currently picked up (being dragged), or <code>null</code> if no item is
     * being dragged.
     */
    private Item mPickedUpItem = null;

    private PagedList<Item> mPagedList;

    /**
     * The amount of columns that we have on one page.
     */
    private int mCols;

    /**
     * The amount of rows that we have on one page.
     */
    private int mRows;

    /**
     * Holds the original data set (i.e. the mPagedList if it would contain no holes).
     */
    private final List<Item> mOriginalItems;

    /**
     * The Flix scene.
     */
    private final Scene mScene;

    /**
     * The underlying data model.
     */
    private final AppTrayModel mModel;

    /**
     * The listener for view events on a single {@link PageItemView}.
     */
    private final PageItemViewListener mPageItemViewListener;

    private AppTrayUninstallStateEnabledChecker mUninstallEnabledChecker;

    /**
     * Constructs the adapter.
     *
     * @param scene The Flix scene.
     * @param model The underlying data model.
     * @param grid  Contains the number of rows and columns the grid has.
     * @param pageItemViewListener  The listener for view events on page items.
     */
    public AppTrayAdapter(Scene scene, AppTrayModel model, Grid grid,
            PageItemViewListener pageItemViewListener) {
        mOriginalItems = new ArrayList<Item>();
        mScene = scene;
        mModel = model;
        updateConfiguration(grid);
        mPageItemViewListener = pageItemViewListener;
        // The page capacity is fixed here from the grid given at construction; a later
        // updateConfiguration changes mCols and mRows but not this list's page size.
        mPagedList = new PagedList<Item>(mCols * mRows);
    }

    /**
     * Updates the list of items.
     *
     * @param items All {@link Item}s that we have in the model, <code>null</code> if there are no
     *              items.
     */
    public void setModelItems(List<Item> items, boolean ignoreLocation) {
        mPagedList.clear();
        mOriginalItems.clear();
        if (items != null) {
            mOriginalItems.addAll(items);
            if (ignoreLocation) {
                for (Item listItem : items) {
                    mPagedList.addLast(listItem);
                }
            } else {
                for (Item listItem : items) {
                    ItemLocation location = listItem.getLocation();
                    // Pages are padded with null slots up to the item's page so that set() can
                    // address any stored position; removeGaps then compacts the nulls away,
                    // keeping each item's page but not its exact slot.
                    while (mPagedList.getNumberOfPages() <= location.page) {
                        int page = mPagedList.addPageLast();
                        for (int i = 0; i < mPagedList.getMaxPageSize(); i++) {
                            mPagedList.addToPage(page, null);
                        }
                    }
                    mPagedList.set(location.page, location.position, listItem);
                }
                // After this the paged list holds no null entries, which removeHoles, getItemView
                // and onModelItemChanged rely on.
                mPagedList.removeGaps();
            }
        }
        // A model refresh during a drag must not bring back the dragged item, since dropItem
        // inserts it again; otherwise it would appear twice.
        if (mPickedUpItem != null) {
            mPagedList.remove(mPickedUpItem);
        }
    }

    /**
     * Returns the original model items (i.e. no holes).
     *
     * @return The original model items.
     */
    public List<Item> getModelItems() {
        return Collections.unmodifiableList(mOriginalItems);
    }

    /**
     * Removes the visual gaps inside the current pages and creates a new list with the items,
     * retaining their page indices but updating their positions inside the pages.
     *
     * @return The list of current items, with the correct paged locations.
     */
    public List<Item> removeHoles() {
        int pageCount = mPagedList.getNumberOfPages();
        List<Item> allItems = new ArrayList<Item>(mPagedList.size());
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            int pageItemCount = mPagedList.getPageSize(pageIndex);
            for (int itemIndex = 0; itemIndex < pageItemCount; itemIndex++) {
                Item item = mPagedList.get(pageIndex, itemIndex);
                // This writes into each item's own location object, so the items shared with
                // mOriginalItems and the model are updated in place, not copied.
                item.getLocation().page = pageIndex;
                item.getLocation().position = itemIndex;
                allItems.add(item);
            }
        }
        return allItems;
    }

    /**
     * Updates the adapter configuration.
     *
     * @param grid  Contains the number of rows and columns the grid has.
     */
    public void updateConfiguration(Grid grid) {
        mCols = grid.getNumCols();
        mRows = grid.getNumRows();
    }

    /**
     * Checks if the page is empty (ignoring the hole).
     *
     * @param page The page index to check.
     * @return <code>true</code> if the page is empty, <code>false</code> otherwise.
     */
    public boolean isPageEmpty(int page) {
        int count = itemsOnPage(page);
        return count == 0;
    }

    /**
     * Checks if the page is full (ignoring the hole).
     *
     * @param page The page index to check.
     * @return <code>true</code> if the page is full, <code>false</code> otherwise.
     */
    public boolean isPageFull(int page) {
        int count = itemsOnPage(page);
        return count == getMaxItems();
    }

    /**
     * Picks up an item inside the adapter, putting a hole on its position, and notifies that the
     * content changed.
     *
     * @param item The item to pick up.
     */
    public void pickup(Item item) {
        // Temporarily move the hole
        mHolePage = item.getLocation().page;
        // The hole starts at the slot the item occupied, so the remaining icons keep their places
        // while it is dragged.
        mHolePosition = item.getLocation().position;

        // Save original position where the hole is put until the item is re-dropped.
        mOriginalPage = mHolePage;
        mOriginalPosition = mHolePosition;

        mPickedUpItem = item;

        // Make the item disappear
        mPagedList.remove(item);
        // Removing the item shifts later items on the page down by one; getLocation adds the hole
        // back in, so they still draw at their old cells.
        notifyContentChanged();
    }

    /**
     * Drops the picked up item from the adapter. If the destination hole has been moved off of the
     * picked up item, it will be added on the new destination position, otherwise it will return
     * to its original position (the one when pickup was called).
     *
     * Does not notify the listeners.
     *
     * @param item The item to drop.
     * @return <code>true</code> if the item was moved from its original position,
     * <code>false</code> otherwise.
     *
     * @see #pickup(Item)
     */
    public boolean dropItem(Item item) {
        int page = getHolePage();
        int position = getHolePosition();
        // A hole of -1/-1 means clearPickup or nothing else has set it, so the item goes back to
        // where pickup took it from.
        if (page == -1 && position == -1) {
            page = mOriginalPage;
            position = mOriginalPosition;
        }

        // The hole may sit on one page past the last, which exists only after addPage; the page is
        // created here so insert has a target.
        if (mPagedList.getNumberOfPages() == page) {
            mPagedList.addPageLast();
        }
        // Positions past the end of the page are pulled in to the end, so a drop on empty space
        // after the last icon appends, e.g. position 9 on a page of 5 becomes 5.
        if (position > mPagedList.getPageSize(page)) {
            position = mPagedList.getPageSize(page);
        }

        // Both page and position are compared, so a move to another page counts as moved.
        boolean moved = (page != mOriginalPage || position != mOriginalPosition);
        mPagedList.insert(page, position, item);
        mPagedList.removeGaps();
        // Running this after insert lets the item's old page go away if it was the last item
        // there.
        removeEmptyPages();
        clearPickup();
        return moved;
    }

    /**
     * Clears a previous pickup operation from the adapter if there is a pickup open (removes the
     * hole and such). Does not notify the listeners.
     *
     * @see #pickup(Item)
     */
    public void clearPickup() {
            // mOriginalPage and mOriginalPosition are left as they are; pickup overwrites them on
            // the next drag.
            mHolePage = -1;
            mHolePosition = -1;
            mPickedUpItem = null;
    }

    /**
     * Checks if the currently picked up item (set by #pickup) matches the given item.
     *
     * @param item The item to check.
     * @return <code>true</code> if the item matches the picked up item, <code> false</code>
     * otherwise.
     */
    @Override
    public boolean isItemPickedUp(Item item) {
        return mPickedUpItem != null && mPickedUpItem.equals(item);
    }

    /**
     * Tries to make room for an item on the given location by moving the hole there. Notifies
     * that the content changed if the hole moved.
     *
     * @param page The page index where to make the room.
     * @param position The position on the page where to make the room.
     * @return The item that has been bumped off from the row, or <code>null</code> if there is
     * still room in the row.
     */
    public Item makeRoom(int page, int position) {
        Item spillOver = null;
        // Fullness is read before the hole moves; on a full page the hole pushes the last item
        // out, and that item is returned so the caller can move it to another page.
        boolean isFull = isPageFull(page);
        boolean updated = setHole(page, position);
        if (updated) {
            if (isFull) {
                // With the dragged item removed, a full page here means it holds getMaxItems()
                // stored items, so the last one, index getMaxItems() - 1, is the one shifted past
                // the grid.
                spillOver = mPagedList.get(page, getMaxItems() - 1);
            }
            notifyContentChanged();
        }
        return spillOver;
    }

    /**
     * Adds a page to the end of the adapter.
     *
     * @return Index of the newly added page.
     */
    public int addPage() {
        int pageIndex = mPagedList.addPageLast();
        return pageIndex;
    }

    /**
     * Removes the specified page if it is empty, has no effect if the page is not empty.
     *
     * @param page Index of the page that should be removed if it is empty.
     */
    public void removeEmptyPage(int page) {
        if (isPageEmpty(page)) {
            mPagedList.removePage(page);
        }
    }

    /**
     * Removes the empty pages.
     */
    public void removeEmptyPages() {
        // The size is read again each pass, but after a removal the next page slides into index i
        // and is skipped, so two empty pages in a row leave one behind.
        for (int i = 0; i < mPagedList.getNumberOfPages(); i++) {
            removeEmptyPage(i);
        }
    }

    /**
     * Gets the number of defined items at a given page.
     *
     * @param page The index to check.
     * @return The amount of items at the page.
     */
    public int getItemsOnPage(int page) {
        return itemsOnPage(page);
    }

    /**
     * Sets the hole position.
     *
     * @param page The page index where the hole will be put.
     * @param position The position within the page where the hole will be put.
     * @return <code>true</code> If the hole position changed.
     */
    public boolean setHole(int page, int position) {
        boolean changed = false;
        // The page is clamped to existing pages and the position to 0..page size, so the hole is
        // never beyond the first free slot; e.g. a request for slot 12 on a page of 7 gives slot
        // 7.
        int holePane = MathUtil.clamp(page, 0, mPagedList.getNumberOfPages() - 1);
        int holePaneLocation = MathUtil.clamp(position, 0, mPagedList.getPageSize(holePane));
        if (holePane != mHolePage || holePaneLocation != mHolePosition) {
            mHolePage = holePane;
            mHolePosition = holePaneLocation;
            changed = true;
        }

        return changed;
    }

    /**
     * Gets the item at the given location.
     *
     * @param page The page index containing requested item.
     * @param pos The position of the requested item.
     * @return The item at the given location, or <code>null</code>.
     */
    public Item getItemAtLocation(int page, int pos) {
        Item item = null;
        // The hole slot itself is empty and gives null.
        if (page != mHolePage || pos != mHolePosition) {
            // Visual slots after the hole map to one lower stored index, since the hole takes no
            // slot in the paged list.
            if (page == mHolePage && pos >= mHolePosition) {
                pos--;
                // The clamp has upper bound pos itself, so it only lifts -1 to 0.
                pos = MathUtil.clamp(pos, 0, pos);
            }
            if (mPagedList.getNumberOfPages() > page && mPagedList.getPageSize(page) > pos) {
                item = mPagedList.get(page, pos);
            }
        }

        return item;
    }

    /**
     * Get the current hole page.
     *
     * @return The item page position.
     */
    public int getHolePage() {
        return mHolePage;
    }

    /**
     * Get the current hole position.
     *
     * @return The item position within the page.
     */
    public int getHolePosition() {
        return mHolePosition;
    }

    @Override
    public void onModelItemChanged(Item item) {
        for (Item itemInModel : mPagedList) {
            if (itemInModel.equals(item)) {
                notifyPageItemChanged(itemInModel.getUniqueId());
            }
        }
    }

    @Override
    public void onModelChanged() {
        notifyContentChanged();
    }

    @Override
    public int getItemCount() {
        return mPagedList.size();
    }

    @Override
    public int getPageCount() {
        return mPagedList.getNumberOfPages();
    }

    @Override
    public int getMinimumNumberOfPages() {
        return AppTrayModel.getMinimumNumberOfPages();
    }

    @Override
    public int getMaximumNumberOfPages() {
        return Integer.MAX_VALUE;
    }

    @Override
    public PageItemView getItemView(int index) {
        PageItemView view;

        if (index >= 0 && index < getItemCount()) {
            PagedList.Location outLocation = new PagedList.Location();
            mPagedList.mapLocation(index, outLocation);
            Item item = mPagedList.get(outLocation.pageIndex, outLocation.pageLocation);
            ResourceItem resourceItem = mModel.getResource(item);
            view = PageItemViewFactory.getFactory()
                    .createPageItemView(item, resourceItem, mScene, mPageItemViewListener);
            refreshItemViewEnabledCheckerOptions(view, isEnabled(item));
        } else {
            view = null;
        }

        return view;
    }

    @Override
    public void updateItemView(PageItemView pageItemView, int index) {
        if (index >= 0 && index < getItemCount()) {
            PagedList.Location outLocation = new PagedList.Location();
            mPagedList.mapLocation(index, outLocation);
            Item item = mPagedList.get(outLocation.pageIndex, outLocation.pageLocation);
            ResourceItem resourceItem = mModel.getResource(item);
            PageItemViewFactory.getFactory().updatePageItemView(pageItemView, item, resourceItem);
            refreshItemViewEnabledCheckerOptions(pageItemView, isEnabled(item));
        }

    }

    private void refreshItemViewEnabledCheckerOptions(PageItemView pageItemView, boolean enabled) {
        if (pageItemView != null) {
            // Removes the current color filters and delete badge.
            pageItemView.removeColorFilters();
            pageItemView.removeDeleteBadge();
            // Default behavior for all items
            pageItemView.setAnimateClick(true);
            // The delete badge and greyed-out look are shown only once an uninstall checker is
            // set; otherwise every item keeps the plain click animation.
            if (mUninstallEnabledChecker != null) {
                if (enabled) {
                    pageItemView.addDeleteBadge();
                } else {
                    pageItemView.addColorFilters();
                    pageItemView.setAnimateClick(false);
                }
            }
        }
    }

    @Override
    public void releaseItem(PageItemView item) {
        if (item != null) {
            item.release();
        }
    }

    @Override
    public void getLocation(int index, PageLocation location) {
        PagedList.Location loc = new PagedList.Location();
        mPagedList.mapLocation(index, loc);
        int page = loc.pageIndex;
        int pos = loc.pageLocation;
        // This is the inverse of the shift in getItemAtLocation: stored items at or after the hole
        // draw one cell later, e.g. with the hole at 2, stored index 2 is drawn in cell 3.
        if (page == mHolePage && pos >= mHolePosition) {
            pos++;
        }
        location.page = page;
        // Cells fill row by row; with 4 columns, position 6 is column 2, row 1.
        location.col = pos % mCols;
        location.row = pos / mCols;
        location.colSpan = 1;
        location.rowSpan = 1;
    }

    @Override
    public int getDefaultPage() {
        return 0;
    }

    @Override
    public int getHomePage() {
        return 0;
    }

    @Override
    public int[] getPages() {
        int count = getPageCount();
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = i;
        }
        return result;
    }

    @Override
    public long getItemId(int index) {
        PagedList.Location outLocation = new PagedList.Location();
        mPagedList.mapLocation(index, outLocation);
        Item item = mPagedList.get(outLocation.pageIndex, outLocation.pageLocation);
        // Integer.MIN_VALUE is the id returned when no item is stored at that index.
        return item != null ? item.getUniqueId() : (long) Integer.MIN_VALUE;
    }

    private int getMaxItems() {
        return mCols * mRows;
    }

    private int itemsOnPage(int page) {
        return mPagedList.getPageSize(page);
    }

    @Override
    public int getIndex(long uniqueId) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == uniqueId) {
                return i;
            }
        }

        return -1;
    }

    public boolean isEnabled(int index) {
        boolean enabled = true;
        // Indices past the end count as enabled.
        if (index < mPagedList.size()) {
            PagedList.Location location = new PagedList.Location();
            mPagedList.mapLocation(index, location);
            Item item = mPagedList.get(location.pageIndex, location.pageLocation);
            enabled = isEnabled(item);
        }
        return enabled;
    }

    /**
     * Checks if an item is enabled.
     *
     * @param item An item in the model.
     * @return true if enabled, false otherwise.
     */
    public boolean isEnabled(Item item) {
        boolean isEnabled = true;
        if (mUninstallEnabledChecker != null) {
            isEnabled = mUninstallEnabledChecker.isEnabled(item);
        }
        return isEnabled;
    }

    /**
     * Set a custom enabled checker for the app data.
     *
     * @param enabledChecker The new {@link AppTrayUninstallStateEnabledChecker}.
     */
    public void setUninstallEnabledChecker(AppTrayUninstallStateEnabledChecker enabledChecker) {
        mUninstallEnabledChecker = enabledChecker;
        // This refreshes all item views so that badges and filters follow the new checker.
        onModelChanged();
    }
}
