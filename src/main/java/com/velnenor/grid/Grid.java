package com.velnenor.grid;

/**
 * Grid class holding the calculations to handle
 * the matrix cells (grid) that your widgets lives in.
 * */
public class Grid {

    private final int mCellWidth;
    private final int mCellHeight;
    private final int mRows;
    private final int mCols;

    /**
     * Constructor
     * @param numRows num rows in the matrix
     * @param numCols num columns in the matrix
     * @param cellWidth cell width in the matrix
     * @param cellHeight cell height in the matrix
     * */
    public Grid(int numRows, int numCols, int cellWidth, int cellHeight) {
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
        mRows = numRows;
        mCols = numCols;
    }

    /**
     * Get the size of the matrix in vertical direction.
     * @return number of rows
     * */
    public int getNumRows() {
        return mRows;
    }

    /**
     * Get the size of the matrix in horizontal direction.
     * @return number of columns
     * */
    public int getNumCols() {
        return mCols;
    }

    /**
     * Get the cell width for the matrix.
     * @return cell width
     * */
    public int getCellWidth() {
        return mCellWidth;
    }

    /**
     * Get the cell height for the matrix.
     * @return cell height
     * */
    public int getCellHeight() {
        return mCellHeight;
    }

    /**
     * Calculate the distance from a point in the screen space
     * to the center of a cell/grid (centerX, centerY).
     * You will create, from a position in the screen/context
     * of your widget/group, a virtual grid with same dimensions
     * as your layout (row, col, cellWidth and cellHeight).
     * For each cell, you should use this method to calculate its
     * distance to (x,y) in your context. With the position of the
     * drop, your context should go through all cells to check their
     * 'closeness' to the drop point so the smallest distance is what
     * you are looking for. Assuming that the previously mentioned
     * virtual grid has (0,0) as origin and coordinates growing right
     * and down, if you calculate the distances for e.g. cell1 (0,0),
     * cell2 (0,1), cell3 (1,0) and cell4 (1,1) to the same (x,y)
     * coordinate, the smallest distance will give you the cell where
     * the drop position had its origin. In this specific example, if
     * cell1 had the smallest distance to the drop (x,y) then this is
     * where the drop occurred.
     *
     * The returned value is the squared distance; no square root is
     * taken since it is not needed when comparing distances.
     *
     * @param x the x coordinate (of the virtual context)
     * @param y the y coordinate (of the virtual context)
     * @param col the column in the matrix
     * @param row the row in the matrix
     * @param colSpan the number of columns
     * @param rowSpan the number of rows
     * @return the squared distance from (x, y) to the center of the cell area.
     * */
    public int calculateDistance(int x, int y, int col, int row, int colSpan, int rowSpan) {
        // Doubling the column before adding the span keeps the center exact until the single final
        // division. For example, col 1, colSpan 2, cellWidth 100 gives (2 + 2) * 100 / 2 = 200,
        // the middle of columns 1 and 2.
        int centerX = (col * 2 + colSpan) * mCellWidth / 2;
        // Same rule as the horizontal center. An odd span with an odd cell height loses the half
        // pixel in the integer division.
        int centerY = (row * 2 + rowSpan) * mCellHeight / 2;
        int dx = centerX - x;
        int dy = centerY - y;
        // Squaring keeps the result non-negative, so callers can pick the smallest value without a
        // square root. Large coordinates or cell sizes can overflow int here.
        return dx * dx + dy * dy;
    }

    /**
     * Calculate the distance from the center of one grid rect
     * to the center of another grid rect.
     *
     * @param p GridRect representing the position
     * @param gridRect GridRect to calculate the distance to
     * @return the squared distance between the centers of the two grid rects
     * */
    public int calculateDistance(GridRect p, GridRect gridRect) {
        // The center of p is found with the same formula as above. That makes the distance zero
        // when both rects have the same position and span.
        int centerX = (p.col * 2 + p.colSpan) * mCellWidth / 2;
        int centerY = (p.row * 2 + p.rowSpan) * mCellHeight / 2;
        // Only the center of gridRect enters the comparison here. Its span counts only through
        // that center.
        return calculateDistance(centerX, centerY, gridRect.col, gridRect.row, gridRect.colSpan, gridRect.rowSpan);
    }

}
