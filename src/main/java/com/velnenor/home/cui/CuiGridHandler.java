/*
 * Maps a grid type to a Grid built from four resource values read through the ResourceManager: row
 * count, column count, and cell width and height in pixels. Apps and shortcuts share one set of
 * resources, and the main menu set also serves as the fallback.
 */
package com.velnenor.home.cui;

import android.content.Context;

import com.sahaab.home.R;
import com.velnenor.grid.Grid;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;

/**
 * Cui grid handler for determine and provide correct grid.
 */
public final class CuiGridHandler {

    /**
     * Cui grid types, e.g. applications, widgets, wallpapers.
     */
    public enum CuiGridType {
        GRID_MAIN_MENU, GRID_WIDGETS, GRID_APPS, GRID_SHORTCUTS, GRID_WALLPAPERS
    }

    /**
     * Fetches the grid match the type.
     * @param gridType The grid type.
     * @param context The context.
     * @return The correct grid.
     */
    public static Grid getGrid(CuiGridType gridType, Context context) {
        // Every switch branch overwrites all four of these, so the initial values never reach the
        // Grid.
        int numberOfRows = 1;
        int numberOfCols = 1;
        int cellWidth = 0;
        int cellHeight = 0;
        ResourceManager rm = HomeApplication.getResourceManager(context);

        // A null gridType throws NullPointerException here, as switching on a null enum does.
        switch (gridType) {
            case GRID_APPS:
            // Shortcuts fall through to the same resources as apps, so both grids get identical
            // dimensions.
            case GRID_SHORTCUTS:
                numberOfRows = rm.getInteger(R.integer.cui_applications_grid_rows);
                numberOfCols = rm.getInteger(R.integer.cui_applications_grid_columns);
                cellWidth = rm.getDimensionPixelSize(R.dimen.cui_applications_cell_width);
                cellHeight = rm.getDimensionPixelSize(R.dimen.cui_applications_cell_height);
                break;
            case GRID_WALLPAPERS:
                numberOfRows = rm.getInteger(R.integer.cui_wallpaper_grid_rows);
                numberOfCols = rm.getInteger(R.integer.cui_wallpaper_grid_columns);
                cellWidth = rm.getDimensionPixelSize(R.dimen.cui_wallpaper_cell_width);
                cellHeight = rm.getDimensionPixelSize(R.dimen.cui_wallpaper_cell_height);
                break;
            case GRID_WIDGETS:
                numberOfRows = rm.getInteger(R.integer.cui_widget_grid_rows);
                numberOfCols = rm.getInteger(R.integer.cui_widget_grid_columns);
                cellWidth = rm.getDimensionPixelSize(R.dimen.cui_widget_cell_width);
                cellHeight = rm.getDimensionPixelSize(R.dimen.cui_widget_cell_height);
                break;
            case GRID_MAIN_MENU:
            // This is unreachable with the five current constants, but any constant added later
            // would get the main menu layout without warning.
            default:
                numberOfRows = rm.getInteger(R.integer.cui_main_menu_grid_rows);
                numberOfCols = rm.getInteger(R.integer.cui_main_menu_grid_columns);
                cellWidth = rm.getDimensionPixelSize(R.dimen.cui_main_menu_cell_width);
                cellHeight = rm.getDimensionPixelSize(R.dimen.cui_main_menu_cell_height);
                break;
        }

        // Arguments go in the order rows, columns, cell width, cell height.
        return new Grid(numberOfRows, numberOfCols, cellWidth, cellHeight);
    }
}
