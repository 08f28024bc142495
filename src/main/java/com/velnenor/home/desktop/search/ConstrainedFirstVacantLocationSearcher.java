/*
 * Finds the first free spot of a given span inside a rectangular search area, trying pages in the
 * order the PageIterator returns them. The constructor clamps the search area to the grid in
 * place, so the caller's GridRect is changed. For each page, the area is scanned row by row, left
 * to right, and the first location DesktopModel.isVacant accepts is returned. null is returned
 * when no page has room.
 */
package com.velnenor.home.desktop.search;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;

import java.util.List;

public class ConstrainedFirstVacantLocationSearcher {

    protected final List<Item> mItems;
    protected final int mSpanX;
    protected final int mSpanY;
    protected final PageIterator mPageIterator;
    protected final GridRect mSearchArea;

    public ConstrainedFirstVacantLocationSearcher(List<Item> items, int spanX, int spanY,
                           PageIterator pageIterator, GridRect searchArea, Grid grid) {
        mItems = items;
        mSpanX = spanX;
        mSpanY = spanY;
        mPageIterator = pageIterator;
        mSearchArea = searchArea;

        int nCols = grid.getNumCols();
        // Clamp example with 4 columns: col -1 with span 6 becomes col 0 with span 4, and col 5
        // with span 2 becomes col 3 with span 1.
        mSearchArea.col = Math.max(mSearchArea.col, 0);
        mSearchArea.col = Math.min(mSearchArea.col, nCols - 1);
        mSearchArea.colSpan = Math.min(mSearchArea.colSpan, nCols - mSearchArea.col);

        int nRows = grid.getNumRows();
        mSearchArea.row = Math.max(mSearchArea.row, 0);
        mSearchArea.row = Math.min(mSearchArea.row, nRows - 1);
        mSearchArea.rowSpan = Math.min(mSearchArea.rowSpan, nRows - mSearchArea.row);
    }

    /**
     * The iterator is not reset here, so a second call only visits pages that were not returned
     * before.
     */
    public ItemLocation getVacantLocation() {
        ItemLocation itemLocation = null;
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
        // The scan below fills this object in, and it is handed back only if the scan succeeds.
        ItemLocation itemLocation = new ItemLocation(pageIndex, -1);

        boolean foundSpace = getFirstVacantLocation(mSpanX, mSpanY, pageIndex,
                mItems, itemLocation);

        if (!foundSpace) {
            itemLocation = null;
        }

        return itemLocation;
    }

    private boolean getFirstVacantLocation(int spanX, int spanY, int page,
            List<Item> items, ItemLocation outItemLocation) {
        final int MIN_CELL_X = mSearchArea.col;
        final int MIN_CELL_Y = mSearchArea.row;
        // This is the last start cell at which the span still fits in the area. For example, area
        // col 1 with colSpan 3 and spanX 2 gives columns 1 and 2. If the span is wider than the
        // area, the maximum falls below the minimum and no cell is tried.
        final int MAX_CELL_X = mSearchArea.col + mSearchArea.colSpan - spanX;
        final int MAX_CELL_Y = mSearchArea.row + mSearchArea.rowSpan - spanY;

        for (int cellY = MIN_CELL_Y; cellY <= MAX_CELL_Y; cellY++) {
            for (int cellX = MIN_CELL_X; cellX <= MAX_CELL_X; cellX++) {
                outItemLocation.grid.col = cellX;
                outItemLocation.grid.row = cellY;
                outItemLocation.grid.colSpan = spanX;
                outItemLocation.grid.rowSpan = spanY;
                outItemLocation.page = page;
                outItemLocation.position = -1;
                // The method returns on the first hit, so the out location holds that cell. On a
                // miss it holds the last cell tried, which the caller discards.
                if (DesktopModel.isVacant(outItemLocation, items)) {
                    return true;
                }
            }
        }

        return false;
    }

}
