package com.velnenor.home.data;

import com.velnenor.grid.GridRect;

/**
 * Representation of the location associated to an item.
 */
public class ItemLocation {

    /**
     * Fields are public and mutable. Changing them on an instance held in a hash-based collection
     * breaks lookups, since hashCode uses all of them.
     */
    public int page;
    public int position;
    public final GridRect grid;

    /**
     * Constructor, takes the location and size in grid coordinates
     * @param page page number
     * @param col column
     * @param row row
     * @param colSpan column span
     * @param rowSpan row span
     */
    public ItemLocation(int page, int col, int row, int colSpan, int rowSpan) {
        // Grid-only location. Position -1 marks "no position", so overlaps falls back to the grid
        // comparison.
        this(page, -1, col, row, colSpan, rowSpan);
    }

    /**
     * Constructor
     * @param page page number
     * @param position item position
     */
    public ItemLocation(int page, int position) {
        // Position-only location. Every grid field is -1.
        this(page, position, -1, -1, -1, -1);
    }

    /**
     * Constructor
     * @param page page number
     * @param position item position
     * @param col column
     * @param row row
     * @param colSpan column span
     * @param rowSpan row span
     */
    public ItemLocation(int page, int position, int col, int row, int colSpan, int rowSpan) {
        this.page = page;
        this.position = position;
        // The grid is final but its fields are mutable. Set and union update it in place rather
        // than replacing it.
        this.grid = new GridRect();
        grid.col = col;
        grid.row = row;
        grid.colSpan = colSpan;
        grid.rowSpan = rowSpan;
    }

    /**
     * Sets all members to the corresponding of the <code>other</code>.
     * @param other location to get information from
     */
    public void set(ItemLocation other) {
        page = other.page;
        position = other.position;
        grid.col = other.grid.col;
        grid.row = other.grid.row;
        grid.colSpan = other.grid.colSpan;
        grid.rowSpan = other.grid.rowSpan;
    }

    /**
     * Set all members in one go, useful when reusing an instance in order to avoid GC
     * @param page
     * @param position
     * @param col
     * @param row
     * @param colSpan
     * @param rowSpan
     */
    public void set(int page, int position, int col, int row, int colSpan, int rowSpan) {
        this.page = page;
        this.position = position;
        this.grid.col = col;
        this.grid.row = row;
        this.grid.colSpan = colSpan;
        this.grid.rowSpan = rowSpan;
    }

    /**
     * Check if two locations overlap. If either location has no position, the grid areas on
     * the same page are compared instead.
     * @param other to check against
     * @return true if they do overlap, false otherwise
     */
    public boolean overlaps(ItemLocation other){
        boolean result;
        // When both sides have a position, only page and position count and the grids are ignored.
        // For example, (page 0, pos 3) overlaps (page 0, pos 3) whatever their grid spans.
        if (position != -1 && other.position != -1) {
            result = position == other.position && page == other.page;
        } else {
            result = page == other.page && other.grid.overlaps(grid);
        }
        return result;
    }

    /**
     * @return a copy of the supplied location
     */
    public static ItemLocation copy(ItemLocation location) {
        // Null in gives null out, which lets the Item copy constructor copy items without a
        // location.
        return location == null ? null :
                    new ItemLocation(location.page, location.position, location.grid.col,
                        location.grid.row, location.grid.colSpan, location.grid.rowSpan);
    }

    /**
     * Add the specified location to this location to the grid. The specified is merged with this
     * location, the union grid location is saved in this location.
     *
     * @param otherLocation
     *            the location to merge.
     */
    public void union(ItemLocation otherLocation) {
        // Locations on different pages are ignored, leaving this location unchanged.
        if (page == otherLocation.page) {
            this.grid.union(otherLocation.grid);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + grid.col;
        result = prime * result + grid.colSpan;
        result = prime * result + page;
        result = prime * result + grid.row;
        result = prime * result + grid.rowSpan;
        result = prime * result + position;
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        ItemLocation other = (ItemLocation) obj;
        if (page != other.page) {
            return false;
        }
        if (position != other.position) {
            return false;
        }
        if (grid.col != other.grid.col) {
            return false;
        }
        if (grid.colSpan != other.grid.colSpan) {
            return false;
        }
        if (grid.row != other.grid.row) {
            return false;
        }
        if (grid.rowSpan != other.grid.rowSpan) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ItemLocation [page=" + page + ", pos=" + position + ", col=" + grid.col + ", row="
                + grid.row + ", colSpan=" + grid.colSpan + ", rowSpan=" + grid.rowSpan + "]";
    }
}
