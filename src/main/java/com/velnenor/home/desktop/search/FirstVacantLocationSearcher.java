/*
 * Finds the first free spot of a given span anywhere on the grid, trying pages in the order the
 * PageIterator returns them. Each page is scanned from the top-left, row by row, and the first
 * location DesktopModel.isVacant accepts wins. null is returned when no page has room.
 */
package com.velnenor.home.desktop.search;

import com.velnenor.grid.Grid;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;

import java.util.List;

/**
 * Finds the first vacant location, visiting pages in the order given by a {@link PageIterator}.
 */
public class FirstVacantLocationSearcher {

    protected final Grid mGrid;
    protected final List<Item> mItems;
    protected final int mSpanX;
    protected final int mSpanY;
    protected final PageIterator mPageIterator;

    /**
     * Instantiates a new FirstVacantLocationSearcher.
     */
    public FirstVacantLocationSearcher(Grid grid, List<Item> items,
                                       int spanX, int spanY, PageIterator pageIterator) {
        mGrid = grid;
        mItems = items;
        mSpanX = spanX;
        mSpanY = spanY;
        mPageIterator = pageIterator;
    }

    /**
     * Finds the first vacant location.
     *
     * @return the location, or null if not found
     */
    public ItemLocation getVacantLocation() {
        ItemLocation itemLocation = null;
        // The iterator is not reset, so repeated calls continue from the pages not yet visited.
        while (mPageIterator.hasNext()) {
            int pageIndex = mPageIterator.next();

            itemLocation = getVacantLocation(pageIndex);
            if (itemLocation != null) {
                break;
            }
        }

        return itemLocation;
    }

    private ItemLocation getVacantLocation(int pageIndex) {
        // The scan fills this object in. It is returned only when a vacant cell was found, and
        // null otherwise.
        ItemLocation itemLocation = new ItemLocation(pageIndex, -1);

        boolean foundSpace = getFirstVacantLocation(mSpanX, mSpanY, pageIndex, mGrid,
                mItems, itemLocation);

        if (!foundSpace) {
            itemLocation = null;
        }

        return itemLocation;
    }

    private boolean getFirstVacantLocation(int spanX, int spanY, int page, Grid grid,
            List<Item> items, ItemLocation outItemLocation) {
        // These are the last start cells at which the span still fits. For example, 4 columns with
        // spanX 2 tries columns 0 to 2. A span wider than the grid makes the maximum negative, so
        // nothing is tried and the method returns false.
        final int MAX_CELL_X = grid.getNumCols() - spanX;
        final int MAX_CELL_Y = grid.getNumRows() - spanY;

        for (int cellY = 0; cellY <= MAX_CELL_Y; cellY++) {
            for (int cellX = 0; cellX <= MAX_CELL_X; cellX++) {
                outItemLocation.grid.col = cellX;
                outItemLocation.grid.row = cellY;
                outItemLocation.grid.colSpan = spanX;
                outItemLocation.grid.rowSpan = spanY;
                outItemLocation.page = page;
                outItemLocation.position = -1;
                // The first vacant cell in row-major order wins, so upper rows are preferred over
                // closer columns in lower rows.
                if (DesktopModel.isVacant(outItemLocation, items)) {
                    return true;
                }
            }
        }

        return false;
    }

}
