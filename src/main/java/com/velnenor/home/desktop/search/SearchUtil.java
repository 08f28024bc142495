package com.velnenor.home.desktop.search;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

/**
 * Utility class providing search methods for empty areas in desktop.
 */
public final class SearchUtil {

    /**
     * Searches for the first vacant location.
     *
     * @param spanX the horizontal span of the vacant area to find
     * @param spanY the vertical span of the vacant area to find
     * @param items the items to search.
     * @param startPageId the start pageId at which to start the search
     * @param pageArray an array of page ids for the desktop
     * @param grid the dimensions of the desktop
     * @return the first available location from the start page, if not
     * found return null
     */
    public static ItemLocation getFirstVacantLocation(int spanX, int spanY, List<Item> items,
                                                int startPageId, int[] pageArray, Grid grid) {

        if (pageArray.length == 0) {
            return null;
        }

        // If the start page id is not in the array, the search starts from index 0.
        int pageIdIndex = 0;
        for (int pageIndex = 0; pageIndex < pageArray.length; pageIndex++) {
            if (pageArray[pageIndex] == startPageId) {
                pageIdIndex = pageIndex;
                break;
            }
        }

        // A sign of -1 makes the search try the page before the start page first, then the page
        // after, and so on outward.
        PageIterator pageIterator = new DistanceBasedPageIterator(pageIdIndex, pageArray, -1);
        FirstVacantLocationSearcher locationSearcher = new FirstVacantLocationSearcher(grid, items,
                spanX, spanY, pageIterator);
        return locationSearcher.getVacantLocation();
    }

    /**
     * Searches for the first vacant location.
     *
     * @param spanX the horizontal span of the vacant area to find
     * @param spanY the vertical span of the vacant area to find
     * @param items the items to search.
     * @param startPageId the start pageId at which to start the search
     * @param pageArray an array of page ids for the desktop
     * @param searchArea the area to fit into
     * @param grid the dimensions of the desktop
     * @return the first available location from the start page, if not
     * found return null
     */
    public static ItemLocation getFirstVacantLocation(int spanX, int spanY, List<Item> items,
                                int startPageId, int[] pageArray, GridRect searchArea, Grid grid) {

        if (pageArray.length == 0) {
            return null;
        }

        int pageIdIndex = 0;
        for (int pageIndex = 0; pageIndex < pageArray.length; pageIndex++) {
            if (pageArray[pageIndex] == startPageId) {
                pageIdIndex = pageIndex;
                break;
            }
        }

        PageIterator pageIterator = new DistanceBasedPageIterator(pageIdIndex, pageArray, -1);
        // The searcher clamps searchArea to the grid in place, so the caller's rectangle changes.
        ConstrainedFirstVacantLocationSearcher locationSearcher =
                new ConstrainedFirstVacantLocationSearcher(items, spanX, spanY,
                        pageIterator, searchArea, grid);
        return locationSearcher.getVacantLocation();
    }
}
