package com.velnenor.grid;

/**
 * Represents a rectangle of cells.
 */
public class GridRect {

    /**
     * Column position.
     */
    public int col;

    /**
     * Row position.
     */
    public int row;

    /**
     * Number of columns.
     */
    public int colSpan;

    /**
     * Number of rows.
     */
    public int rowSpan;

    /**
     * Constructor
     */
    public GridRect() {
    }

    /**
     * Copy constructor
     * @param source Rectangle to copy
     */
    public GridRect(GridRect source) {
        set(source);
    }

    /**
     * Check if rectangles intersect.
     * @param that Other rectangle
     * @return True if this rectangle intersects with that rectangle
     */
    public boolean overlaps(GridRect that) {
        // Edges are half-open, so rects that only touch share no cell and do not overlap. A rect
        // with zero span never overlaps anything.
        return that.col < col + colSpan && col < that.col + that.colSpan &&
                that.row < row + rowSpan && row < that.row + that.rowSpan;
    }

    /**
     * Copy values of another rectangle to this rectangle.
     * @param source Other rectangle
     */
    public void set(GridRect source) {
        col = source.col;
        row = source.row;
        colSpan = source.colSpan;
        rowSpan = source.rowSpan;
    }

    /**
     * Make this rectangle the union between itself and another rectangle.
     * A zero-sized rectangle will be ignored.
     *
     * @param that Other rectangle
     */
    public void union(GridRect that) {
        // An empty argument leaves this rect unchanged, even if this rect is itself empty.
        if (that.colSpan == 0 || that.rowSpan == 0) {
            return;
        }
        // An empty receiver takes the other rect as it is, so its stale col and row do not stretch
        // the result.
        if (colSpan == 0 || rowSpan == 0) {
            set(that);
            return;
        }
        // The right and bottom edges must be taken before col and row are moved below. They are
        // exclusive, one past the last cell.
        int r1 = that.col + that.colSpan;
        int b1 = that.row + that.rowSpan;
        int r2 = col + colSpan;
        int b2 = row + rowSpan;
        if (col > that.col) {
            col = that.col;
        }
        if (row > that.row) {
            row = that.row;
        }
        if (r2 < r1) {
            r2 = r1;
        }
        if (b2 < b1) {
            b2 = b1;
        }
        // For example, (0,0)+(2,1) united with (3,2)+(1,1) gives right edge 4 and bottom edge 3,
        // so the result is (0,0)+(4,3).
        colSpan = r2 - col;
        rowSpan = b2 - row;
    }

    @Override
    public String toString() {
        return "(" + col + ", " + row + ") + (" + colSpan + ", " + rowSpan + ")";
    }

    @Override
    public int hashCode() {
        // This uses the same four fields that equals compares, so rects that are equal always get
        // the same hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + col;
        result = prime * result + colSpan;
        result = prime * result + row;
        result = prime * result + rowSpan;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes keeps equals symmetric when a subclass is involved.
        if (getClass() != obj.getClass()) {
            return false;
        }
        GridRect other = (GridRect) obj;
        if (col != other.col) {
            return false;
        }
        if (colSpan != other.colSpan) {
            return false;
        }
        if (row != other.row) {
            return false;
        }
        if (rowSpan != other.rowSpan) {
            return false;
        }
        return true;
    }
}
