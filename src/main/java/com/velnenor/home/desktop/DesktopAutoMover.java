package com.velnenor.home.desktop;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

/**
 * Helper class for moving items during drag operations.
 */
public class DesktopAutoMover {

    /**
     * Order matters: move() tries these strategies in this sequence and stops at the first one
     * that finds a vacant spot, so bumping is preferred and a full-grid scan for the nearest
     * vacant spot is the last resort.
     */
    private static final AutoMoveStrategy[] AUTOMOVE_STRATEGIES = {
        AutoMoveStrategy.BUMP, AutoMoveStrategy.YIELD, AutoMoveStrategy.SWAP,
        AutoMoveStrategy.NEAREST };

    /**
     * List of strategies to use movement algorithm.
     */
    private enum AutoMoveStrategy {
        BUMP, YIELD, SWAP, NEAREST
    }

    /**
     * Grid bounds used for every inside-grid check and for the distance measure in nearest().
     */
    private final Grid mGrid;

    /**
     * Creates a new instance of DesktopAutoMover
     * @param grid The grid this helper class operating on.
     */
    public DesktopAutoMover(final Grid grid) {
        mGrid = grid;
    }

    /**
     * Try to find a vacant location for a selection of items.
     * @param dragTarget the item that the selection is dragged over.
     * @param dragDirection direction used when entering target location.
     * @param occupiedLocations list of all locations that are occupied.
     * @param locationsToMove list of item locations that needs to be moved.
     * @return true if a new location was found for the selection.
     */
    public boolean move(final ItemLocation dragTarget,
            final DesktopAutoMoveManager.DragDirection dragDirection,
            final List<ItemLocation> occupiedLocations, final List<ItemLocation> locationsToMove) {
        // An empty selection returns false and leaves every location untouched.
        boolean success = false;
        if (!locationsToMove.isEmpty()) {
            // The selection is handled as one block, the union of all selected locations.
            // Strategies move only this block, and each item is then shifted by the same offset,
            // so the items keep their layout relative to each other.
            ItemLocation unionItemLocationBeforeMove =
                    ItemLocation.copy(locationsToMove.get(0));
            // calculate union
            for (ItemLocation itemLocation : locationsToMove) {
                unionItemLocationBeforeMove.union(itemLocation);
            }
            ItemLocation unionItemLocationAfterMove =
                    ItemLocation.copy(unionItemLocationBeforeMove);

            success =
                    move(unionItemLocationAfterMove, dragTarget, dragDirection, occupiedLocations,
                            locationsToMove);

            if (success) {
                // set new location of all items in locationsToMove
                for (ItemLocation itemLocation : locationsToMove) {
                    // Example: the union was at col 2, row 1 and ends up at col 5, row 1, so every
                    // item gets col += 3 and row += 0.
                    itemLocation.grid.col += unionItemLocationAfterMove.grid.col
                            - unionItemLocationBeforeMove.grid.col;
                    itemLocation.grid.row += unionItemLocationAfterMove.grid.row
                            - unionItemLocationBeforeMove.grid.row;
                }
            }
        }
        return success;
    }

    /**
     *
     * Try to find a vacant location for target item surrounded by its neighbours.
     * @param blockLocationToMove the place where target item originally is
     * @param dragTarget the item that the selection is dragged over.
     * @param dragDirection direction used when entering target location.
     * @param occupiedLocations list of all locations that are occupied.
     * @param locationsToMove list of item locations that needs to be moved.
     * @return true if a new location was found for the selection.
     */
    public boolean move(final ItemLocation blockLocationToMove, final ItemLocation dragTarget,
            final DesktopAutoMoveManager.DragDirection dragDirection,
            final List<ItemLocation> occupiedLocations,
            final List<ItemLocation> locationsToMove) {

        boolean success = false;
        // Each strategy changes blockLocationToMove in place and restores it on failure (nearest
        // only writes on success), so every strategy starts from the original position.
        for (final AutoMoveStrategy strategy : AUTOMOVE_STRATEGIES) {
            switch (strategy) {
                case BUMP:
                    success =
                            bump(blockLocationToMove, dragTarget, dragDirection,
                                    occupiedLocations, locationsToMove);
                    break;
                case YIELD:
                    success =
                            yield(blockLocationToMove, dragTarget, dragDirection,
                                    occupiedLocations, locationsToMove);
                    break;
                case SWAP:
                    success =
                            swap(blockLocationToMove, dragTarget, dragDirection,
                                    occupiedLocations, locationsToMove);
                    break;
                case NEAREST:
                    success =
                            nearest(blockLocationToMove, dragTarget, dragDirection,
                                    occupiedLocations, locationsToMove);
                    break;
                default:
                    break;
            }

            if (success) {
                // block has new location
                break;
            }
        }
        return success;
    }

    /**
     * Try to find a vacant location for the selection by setting it adjacent to dragTarget in
     * dragDirection.
     * @param blockLocationToMove selected item
     * @param dragTarget the item that the selection is dragged over.
     * @param dragDirection direction used when entering target location.
     * @param occupiedLocations list of all locations that are occupied.
     * @param locationsToMove list of item locations that needs to be moved.
     * @return true if a new location was found for the selection.
     */
    private boolean bump(final ItemLocation blockLocationToMove, final ItemLocation dragTarget,
            final DesktopAutoMoveManager.DragDirection dragDirection,
            final List<ItemLocation> occupiedLocations,
            final List<ItemLocation> locationsToMove) {
        final GridRect gridRectToMove = blockLocationToMove.grid;
        final GridRect gridRectDragged = dragTarget.grid;

        // store is written only for the four directions. For any other value the rect is not
        // changed and the restore switch below also does nothing.
        int store = -1;
        switch (dragDirection) {

            case UP:
                store = gridRectToMove.row;
                // Places the block directly above the target so its bottom edge meets the target's
                // top. Example: target row 4, block rowSpan 2 gives row 2. A negative result is
                // rejected by the vacancy check.
                gridRectToMove.row = gridRectDragged.row - gridRectToMove.rowSpan;
                break;
            case DOWN:
                store = gridRectToMove.row;
                // Places the block directly below the target. Example: target row 4, rowSpan 1
                // gives row 5.
                gridRectToMove.row = gridRectDragged.row + gridRectDragged.rowSpan;
                break;

            case LEFT:
                store = gridRectToMove.col;
                gridRectToMove.col = gridRectDragged.col - gridRectToMove.colSpan;
                break;
            case RIGHT:
                store = gridRectToMove.col;
                gridRectToMove.col = gridRectDragged.col + gridRectDragged.colSpan;
                break;

            default:
                break;
        }

        final boolean success =
                isLocationVacant(blockLocationToMove, occupiedLocations, locationsToMove, mGrid);

        if (!success) {
            // restore value
            switch (dragDirection) {
                case UP:
                case DOWN:
                    gridRectToMove.row = store;
                    break;

                case LEFT:
                case RIGHT:
                    gridRectToMove.col = store;
                    break;

                default:
                    break;
            }
        }

        return success;
    }

    /**
     * Try to find a vacant location for the selection by setting it adjacent to dragTarget in an
     * orthogonal direction.
     * @param blockLocationToMove selected item
     * @param dragTarget the item that the selection is dragged over.
     * @param dragDirection direction used when entering target location.
     * @param occupiedLocations list of all locations that are occupied.
     * @param locationsToMove list of item locations that needs to be moved.
     * @return true if a new location was found for the selection.
     */
    private boolean yield(final ItemLocation blockLocationToMove, final ItemLocation dragTarget,
            final DesktopAutoMoveManager.DragDirection dragDirection,
            final List<ItemLocation> occupiedLocations,
            final List<ItemLocation> locationsToMove) {
        final GridRect gridRectToMove = blockLocationToMove.grid;
        final GridRect gridRectDragged = dragTarget.grid;

        boolean success = false;
        switch (dragDirection) {
            case LEFT:
            case RIGHT:
                final int store = gridRectToMove.row;

                final int up = gridRectDragged.row - gridRectToMove.rowSpan;
                final int down = gridRectDragged.row + gridRectDragged.rowSpan;
                final int tu = Math.abs(up - gridRectToMove.row);
                final int td = Math.abs(down - gridRectToMove.row);

                // On a tie the lower placement is tried first. Example: block and target both at
                // row 3 with rowSpan 1 give up=2, down=4, tu=td=1, so down is tried first.
                final boolean first = tu < td;

                gridRectToMove.row = first ? up : down;
                success =
                        isLocationVacant(blockLocationToMove, occupiedLocations, locationsToMove,
                                mGrid);
                if (!success) {
                    gridRectToMove.row = first ? down : up;
                    success =
                            isLocationVacant(blockLocationToMove, occupiedLocations,
                                    locationsToMove, mGrid);
                }
                // Both sides failed, so the row is restored for the next strategy.
                if (!success) {
                    gridRectToMove.row = store;
                }
                break;

            case UP:
            case DOWN:
                // try to move either left or right whichever closes to original
                // position
                final int store1 = gridRectToMove.col;

                final int left = gridRectDragged.col - gridRectToMove.colSpan;
                final int right = gridRectDragged.col + gridRectDragged.colSpan;
                final int tl = Math.abs(left - gridRectToMove.col);
                final int tr = Math.abs(right - gridRectToMove.col);

                // On a tie the right side is tried first, for the same reason as the row case
                // above.
                final boolean first1 = tl < tr;

                gridRectToMove.col = first1 ? left : right;
                success =
                        isLocationVacant(blockLocationToMove, occupiedLocations, locationsToMove,
                                mGrid);
                if (!success) {
                    gridRectToMove.col = first1 ? right : left;
                    success =
                            isLocationVacant(blockLocationToMove, occupiedLocations, locationsToMove,
                                    mGrid);
                }
                if (!success) {
                    gridRectToMove.col = store1;
                }

                break;

            default:
                break;
        }

        return success;
    }

    /**
     * Try to find a vacant location for the selection by setting it adjacent to dragTarget in a
     * the opposite direction.
     * @param blockLocationToMove selected item
     * @param dragTarget the item that the selection is dragged over.
     * @param dragDirection direction used when entering target location.
     * @param occupiedLocations list of all locations that are occupied.
     * @param locationsToMove list of item locations that needs to be moved.
     * @return true if a new location was found for the selection.
     */
    private boolean swap(final ItemLocation blockLocationToMove, final ItemLocation dragTarget,
            final DesktopAutoMoveManager.DragDirection dragDirection,
            final List<ItemLocation> occupiedLocations,
            final List<ItemLocation> locationsToMove) {

        // Same mechanics as bump() but on the side of the target opposite to the drag direction.
        // For example, dragging UP places the block below the target.
        final GridRect gridRectToMove = blockLocationToMove.grid;
        final GridRect gridRectDragged = dragTarget.grid;

        int store = -1;
        switch (dragDirection) {

            case UP:
                store = gridRectToMove.row;
                gridRectToMove.row = gridRectDragged.row + gridRectDragged.rowSpan;
                break;
            case DOWN:
                store = gridRectToMove.row;
                gridRectToMove.row = gridRectDragged.row - gridRectToMove.rowSpan;
                break;

            case LEFT:
                store = gridRectToMove.col;
                gridRectToMove.col = gridRectDragged.col + gridRectDragged.colSpan;
                break;
            case RIGHT:
                store = gridRectToMove.col;
                gridRectToMove.col = gridRectDragged.col - gridRectToMove.colSpan;
                break;

            default:
                break;
        }

        final boolean success =
                isLocationVacant(blockLocationToMove, occupiedLocations, locationsToMove, mGrid);

        if (!success) {
            // restore value
            switch (dragDirection) {
                case UP:
                case DOWN:
                    gridRectToMove.row = store;
                    break;

                case LEFT:
                case RIGHT:
                    gridRectToMove.col = store;
                    break;

                default:
                    break;
            }
        }

        return success;
    }

    /**
     * Try to find a vacant location for the selection by scanning the grid for an empty place
     * closest to the original position.
     * @param blockLocationToMove selected item
     * @param dragTarget the item that the selection is dragged over.
     * @param dragDirection direction used when entering target location.
     * @param occupiedLocations list of all locations that are occupied.
     * @param locationsToMove list of item locations that needs to be moved.
     * @return true if a new location was found for the selection.
     */
    private boolean nearest(final ItemLocation blockLocationToMove, final ItemLocation dragTarget,
            final DesktopAutoMoveManager.DragDirection dragDirection,
            final List<ItemLocation> occupiedLocations,
            final List<ItemLocation> locationsToMove) {

        // Largest origin at which the block still fits. Example: 4 columns and colSpan 2 allow x
        // from 0 to 2.
        final int MAX_CELL_X = mGrid.getNumCols() - blockLocationToMove.grid.colSpan;
        final int MAX_CELL_Y = mGrid.getNumRows() - blockLocationToMove.grid.rowSpan;

        // Starts invalid but is copied back only when success is true, so the invalid value never
        // reaches the caller.
        final ItemLocation candidateLocation =
                ItemLocation.copy(DesktopAutoMoveManager.INVALID_ITEM_LOCATION);
        // The scan moves a copy so that blockLocationToMove keeps its original position as the
        // reference for distance.
        final ItemLocation locationToMoveCopy = ItemLocation.copy(blockLocationToMove);

        int distance = Integer.MAX_VALUE;
        boolean success = false;

        for (int y = 0; y <= MAX_CELL_Y; y++) {
            for (int x = 0; x <= MAX_CELL_X; x++) {

                locationToMoveCopy.grid.col = x;
                locationToMoveCopy.grid.row = y;

                if (isLocationVacant(locationToMoveCopy, occupiedLocations, locationsToMove, mGrid)) {

                    final int d = mGrid.calculateDistance(blockLocationToMove.grid,
                            locationToMoveCopy.grid);
                    // Strict comparison keeps the first of several equally near spots. The scan is
                    // row by row, so ties go to the lowest row, then the lowest column.
                    if (distance > d) {
                        distance = d;
                        candidateLocation.set(locationToMoveCopy);
                        success = true;
                    }

                }

            }
        }

        if (success) {
            blockLocationToMove.set(candidateLocation);
        }
        return success;
    }

    /**
     * Checks whether a location is vacant. The location is specified by a ItemLocation with
     * origin, rowSpan and colSpan. RowSpan and colSpan must be greater than zero.
     * @param blockLocationToCheck the location to be checked if vacant or not.
     * @param occupiedLocations the locations of all the items.
     * @param originalLocationsToCheck the original location or if several items are supposed to be
     *        placed on the new location. With at most one item, only the block location is
     *        checked.
     * @param grid the current grid
     * @return true if the grid is vacant in the location <code>blockLocationToCheck</code>.
     */
    public static boolean isLocationVacant(final ItemLocation blockLocationToCheck,
            final List<ItemLocation> occupiedLocations,
            final List<ItemLocation> originalLocationsToCheck, final Grid grid) {
        // A location outside the grid is rejected before any occupied location is looked at.
        if (isLocationInsideGrid(blockLocationToCheck, grid)) {

            ItemLocation originalBlockLocationToCheck = null;

            // With zero or one item, any overlap with the block rejects it. With several items,
            // the union block can cover cells that no selected item covers, so an overlap only
            // rejects when it hits an item at its shifted position.
            final boolean checkInsideItems =
                    originalLocationsToCheck != null && originalLocationsToCheck.size() > 1;
            if (checkInsideItems) {
                // get union of the locations that needs to be checked
                originalBlockLocationToCheck = ItemLocation.copy(originalLocationsToCheck.get(0));
                for (ItemLocation itemLocationToCheck : originalLocationsToCheck) {
                    originalBlockLocationToCheck.union(itemLocationToCheck);
                }
            }
            for (ItemLocation occupiedItemLocation : occupiedLocations) {
                if (occupiedItemLocation.overlaps(blockLocationToCheck)) {

                    if (!checkInsideItems) {
                        return false;
                    }

                    // check each item of the selection at its position within the moved block
                    for (ItemLocation originalLocationToCheck : originalLocationsToCheck) {
                        final ItemLocation originalLocationToCheckCopy =
                                ItemLocation.copy(originalLocationToCheck);
                        // set item location
                        originalLocationToCheckCopy.grid.col += blockLocationToCheck.grid.col
                                - originalBlockLocationToCheck.grid.col;
                        originalLocationToCheckCopy.grid.row += blockLocationToCheck.grid.row
                                - originalBlockLocationToCheck.grid.row;

                        if (occupiedItemLocation.overlaps(originalLocationToCheckCopy)) {
                            return false;
                        }
                    }

                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if the <code>locationToCheck</code> is inside the given <code>grid</code>.
     * @param locationToCheck the location to check. The page field is ignored.
     * @param grid the current grid
     * @return true if the location <code>locationToCheck</code> is inside the grid.
     */
    private static boolean isLocationInsideGrid(final ItemLocation locationToCheck,
            final Grid grid) {
        // verify x
        final int MAX_CELL_X = grid.getNumCols() - locationToCheck.grid.colSpan;
        // verify y
        final int MAX_CELL_Y = grid.getNumRows() - locationToCheck.grid.rowSpan;
        // Spans must be at least 1. Example: 4 rows and rowSpan 2 allow rows 0 to 2.
        return locationToCheck.grid.col >= 0 && locationToCheck.grid.col <= MAX_CELL_X
                && locationToCheck.grid.row >= 0 && locationToCheck.grid.row <= MAX_CELL_Y;
    }

}
