/*
 * Switches a ResourceManager to the 5x5 variants of generic dimension, integer, boolean and XML
 * resources, and registers scaling and density options for a set of drawables.
 * ResourceManager.loadConfiguration creates this class for the name "5x5" right after clearing
 * earlier mappings. From then on, every lookup through that manager resolves to these variants.
 * mapResource throws if a source and target id are equal.
 */
package com.velnenor.home.resources;

import com.sahaab.home.R;
import com.velnenor.home.bitmap.IconUtilities;

/**
 * 5x5 resource configuration.
 */
public class ResourceConfiguration5x5 implements ResourceConfiguration {

    /**
     * Icon bitmaps are shrunk to 85% of their decoded size; for example, a 96px wide icon becomes
     * round(96 × 0.85) = round(81.6) = 82px.
     */
    private static float ICON_SCALING = 0.85f;

    /**
     * Bitmap options are keyed by the unmapped drawable id and only take effect when bitmaps are
     * loaded through ResourceManager.getBitmap(int); getDrawable ignores them.
     */
    @Override
    public void applyConfiguration(ResourceManager res) {
        // Basic values
        res.mapResource(R.dimen.icon_image_size, R.dimen.icon_image_size_5x5);
        res.mapResource(R.dimen.icon_label_text_size, R.dimen.icon_label_text_size_5x5);
        res.mapResource(R.bool.use_higher_dpi_icons, R.bool.use_higher_dpi_icons_5x5);

        // The display density is turned into the density passed to getDrawableForDensity when each
        // icon below is decoded, before the 0.85 scaling is applied.
        int displayDpi = res.getResources().getDisplayMetrics().densityDpi;
        int iconDpi = IconUtilities.getLargeIconDensity(displayDpi);

        // Icons
        res.setBitmapOptions(R.drawable.home_apptray_normal, ICON_SCALING, iconDpi);
        res.setBitmapOptions(R.drawable.home_folder_folder_v2, ICON_SCALING, iconDpi);
        res.setBitmapOptions(R.drawable.home_remove, ICON_SCALING, iconDpi);
        res.setBitmapOptions(R.drawable.cust_bar_apps, ICON_SCALING, iconDpi);
        res.setBitmapOptions(R.drawable.cust_bar_widgets, ICON_SCALING, iconDpi);
        res.setBitmapOptions(R.drawable.cust_bar_wallpapers, ICON_SCALING, iconDpi);
        res.setBitmapOptions(R.drawable.cust_bar_themes, ICON_SCALING, iconDpi);

        // Configuration
        res.mapResource(R.dimen.min_cell_width, R.dimen.min_cell_width_5x5);
        res.mapResource(R.dimen.min_cell_height, R.dimen.min_cell_height_5x5);
        // Grid column and row counts are mapped together with the matching cell sizes so desktop,
        // app tray and stage layouts stay consistent.
        res.mapResource(R.integer.desktop_grid_columns, R.integer.desktop_grid_columns_5x5);
        res.mapResource(R.integer.desktop_grid_rows, R.integer.desktop_grid_rows_5x5);
        res.mapResource(R.dimen.desktop_cell_width_port, R.dimen.desktop_cell_width_port_5x5);
        res.mapResource(R.dimen.desktop_cell_width_land, R.dimen.desktop_cell_width_land_5x5);
        res.mapResource(R.dimen.desktop_cell_height_port, R.dimen.desktop_cell_height_port_5x5);
        res.mapResource(R.dimen.desktop_cell_height_land, R.dimen.desktop_cell_height_land_5x5);
        res.mapResource(R.dimen.desktop_cell_width, R.dimen.desktop_cell_width_5x5);
        res.mapResource(R.dimen.desktop_cell_height, R.dimen.desktop_cell_height_5x5);
        res.mapResource(R.integer.apptray_grid_columns, R.integer.apptray_grid_columns_5x5);
        res.mapResource(R.integer.apptray_grid_rows, R.integer.apptray_grid_rows_5x5);
        res.mapResource(R.dimen.apptray_cell_width, R.dimen.apptray_cell_width_5x5);
        res.mapResource(R.dimen.apptray_cell_height, R.dimen.apptray_cell_height_5x5);
        res.mapResource(R.integer.stage_grid_columns, R.integer.stage_grid_columns_5x5);
        res.mapResource(R.integer.stage_grid_rows, R.integer.stage_grid_rows_5x5);
        res.mapResource(R.dimen.stage_cell_width, R.dimen.stage_cell_width_5x5);
        res.mapResource(R.dimen.stage_cell_height, R.dimen.stage_cell_height_5x5);
        res.mapResource(R.dimen.stage_breadth, R.dimen.stage_breadth_5x5);
        res.mapResource(R.integer.max_stage_items, R.integer.max_stage_items_5x5);
        res.mapResource(R.dimen.stage_mirror_size, R.dimen.stage_mirror_size_5x5);
        // Remapping the settings XML makes getXml return the 5x5 defaults for desktop, app tray
        // and stage.
        res.mapResource(R.xml.default_settings_desktop, R.xml.default_settings_desktop_5x5);
        res.mapResource(R.xml.custom_settings_desktop, R.xml.custom_settings_desktop_5x5);
        res.mapResource(R.xml.default_settings_apptray, R.xml.default_settings_apptray_5x5);
        res.mapResource(R.xml.custom_settings_apptray, R.xml.custom_settings_apptray_5x5);
        res.mapResource(R.xml.default_settings_stage, R.xml.default_settings_stage_5x5);
        res.mapResource(R.xml.custom_settings_stage, R.xml.custom_settings_stage_5x5);
    }
}
