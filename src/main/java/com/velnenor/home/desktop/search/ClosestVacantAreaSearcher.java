package com.velnenor.home.desktop.search;

import com.velnenor.grid.Grid;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

/**
 * Searches for a vacant area in a desktop near a given location.
 */
public class ClosestVacantAreaSearcher {

    private final Grid mGrid;
    private final List<Item> mItems;
    private final int mSpanX;
    private final int mSpanY;
    private final PageIterator mPageIterator;

    /**
     * Creates a new instance.
     *
     * @param grid the desktop grid
     * @param items the items on the desktop
     * @param spanX the horizontal span of the vacant area
     * @param spanY the vertical span of the vacant area
     * @param pageIterator a {@link PageIterator} holding prioritized pages
     */
    public ClosestVacantAreaSearcher(Grid grid, List<Item> items,
                                     int spanX, int spanY, PageIterator pageIterator) {
        mGrid = grid;
        mItems = items;
        mSpanX = spanX;
        mSpanY = spanY;
        mPageIterator = pageIterator;
    }

    /**
     * Returns the number of items to search for vacant space.
     *
     * @return the item count
     */
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Searches a page by its page id.
     *
     * @param pageId the id of the page to search
     * @return <code>true</code> if searched, <code>false</code> if no such page
     */
    public boolean searchPage(int pageId) {
        return mPageIterator.searchPage(pageId);
    }

    /**
     * Attempts to find a vacant location.
     *
     * @param x the page x coordinate where to start searching
     * @param y the page y coordinate where to start searching
     * @param resultLocation the found location, if any
     * @return {@code true} if a location was found, else {@code false}
     */
    public boolean getVacantLocation(int x, int y, ItemLocation resultLocation) {
        // Each call searches again from the start page.
        mPageIterator.reset();
        // The result is zeroed first, so its contents are meaningful only when the method returns
        // true.
        resultLocation.set(0, 0, 0, 0, 0, 0);

        boolean foundSpace = false;
        while (mPageIterator.hasNext()) {
            int pageId = mPageIterator.next();

            foundSpace = calculateNearestLocation(x, y, mGrid, pageId, mSpanX, mSpanY,
                      resultLocation);

            // Pages are tried in iterator order, and the first page with any fit wins, even if a
            // later page has a closer spot.
            if (foundSpace) {
                break;
            }
        }

        return foundSpace;
    }

    /**
     * Attempts to find the location on the desktop where the distance to the given location
     * is minimal. If a minimal location is found, the input parameter locationToStore will be
     * updated with the minimal location.
     *
     * @param x the horizontal coordinate
     * @param y the vertical coordinate
     * @param grid the grid
     * @param page the page
     * @param colSpan the number of columns the location must cover
     * @param rowSpan the number of rows the location must cover
     * @param locationToStore the {@link ItemLocation} to update with the minimal location (if
     *                        one is found).
     * @return True if a location is found, else false.
     */
    private boolean calculateNearestLocation(int x, int y, Grid grid, int page, int colSpan,
                                               int rowSpan, ItemLocation locationToStore) {
        // Highest start column at which the span still fits. If the span is wider than the grid,
        // this is negative and the loop does not run.
        final int MAX_CELL_X = grid.getNumCols() - colSpan;
        final int MAX_CELL_Y = grid.getNumRows() - rowSpan;

        ItemLocation workLocation = null;
        boolean foundSpace = false;

        int deltaX = Integer.MAX_VALUE;
        boolean overlapped;

        for (int cellY = 0; cellY <= MAX_CELL_Y; cellY++) {
            for (int cellX = 0; cellX <= MAX_CELL_X; cellX++) {
                overlapped = true;

                // A single work location is reused for every cell, so the loop creates only one
                // object.
                if (workLocation == null) {
                    workLocation = new ItemLocation(page, cellX, cellY, colSpan, rowSpan);
                } else {
                    workLocation.grid.col = cellX;
                    workLocation.grid.row = cellY;
                    workLocation.grid.colSpan = colSpan;
                    workLocation.grid.rowSpan = rowSpan;
                    workLocation.page = page;
                }

                for (Item item: mItems) {
                    if (item.getLocation().overlaps(workLocation)) {
                        // Despite its name, this flag is true when the cell is free; it becomes
                        // false as soon as any item overlaps.
                        overlapped = false;
                        break;
                    }
                }

                if (overlapped) {
                    int tmpDeltaX = grid.calculateDistance(x, y, workLocation.grid.col,
                            workLocation.grid.row, workLocation.grid.colSpan,
                            workLocation.grid.rowSpan);
                    // The comparison is strict, so on a tie the first free cell in row-major order
                    // is kept.
                    if (deltaX > tmpDeltaX) {
                        deltaX = tmpDeltaX;
                        locationToStore.set(workLocation);
                        foundSpace = true;
                    }

                }
            }
        }

        return foundSpace;
    }
}
