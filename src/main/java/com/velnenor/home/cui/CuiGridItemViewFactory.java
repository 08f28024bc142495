/*
 * Picks the concrete view class for a grid item from the grid type and, for the app, shortcut and
 * wallpaper grids, also from the item's own type. The bitmaps and label are taken from the passed
 * resource rather than from the item, and the method returns null when no class applies.
 */
package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.cui.CuiGridItem.CuiGridItemType;

/**
 * Factory which creates a cui grid item view, depending on the grid type.
 */
public class CuiGridItemViewFactory {

    /**
     * Creates a cui grid item view.
     * @param scene The scene.
     * @param type The cui grid type.
     * @param cuiGridItem The cui grid item.
     * @param listener The cui grid item's listener.
     * @param cuiResource The cui resource.
     * @return The cui grid item view.
     */
    public static CuiGridItemView createGridItemView(Scene scene,
            CuiGridHandler.CuiGridType type, CuiGridItem cuiGridItem,
            CuiGridItemView.CuiGridItemEventListener listener, CuiGridResource cuiResource) {
        // Stays null when cuiGridItem is null or when the item type does not belong to the grid,
        // for example an ITEM_WIDGET_LEAF under GRID_APPS, so callers must handle a null result.
        CuiGridItemView gridItemView = null;
        if (cuiGridItem != null) {
            Bitmap bitmap1 = null;
            Bitmap labelBitmap = null;
            String label = null;
            // With a null resource the view is still created, but with a null icon, label and
            // label bitmap.
            if (cuiResource != null) {
                bitmap1 = cuiResource.getBitmap1();
                labelBitmap = cuiResource.getLabelBitmap();
                label = cuiResource.getLabel();
            }

            CuiGridItemType itemType;

            switch (type) {
                case GRID_MAIN_MENU:
                    // Main menu and widget grids ignore the item type and always use a single view
                    // class.
                    gridItemView = new MainMenuGridItemView(scene, listener, cuiGridItem, bitmap1,
                            label, labelBitmap);
                    break;
                case GRID_WIDGETS:
                    gridItemView = new WidgetGridItemView(scene, listener, cuiGridItem, bitmap1,
                            label, labelBitmap);
                    break;
                case GRID_APPS:
                case GRID_SHORTCUTS:
                    // Enum equals behaves like ==, but calling it throws if the item type is null.
                    itemType = cuiGridItem.getGridItemType();
                    if (itemType.equals(CuiGridItemType.ITEM_APP_LEAF) ||
                            itemType.equals(CuiGridItemType.ITEM_SHORTCUT_LEAF)) {
                        gridItemView = new AppShortcutGridItemView(scene, listener, cuiGridItem,
                                bitmap1, label, labelBitmap);

                    } else if (itemType.equals(CuiGridItemType.ITEM_APPS_MORE_SHORTCUT_GROUP)) {
                        // The group entries of the app grid and the wallpaper grid both use
                        // MoreGridItemView.
                        gridItemView = new MoreGridItemView(scene, listener, cuiGridItem, bitmap1,
                                label, labelBitmap);
                    }
                    break;
                case GRID_WALLPAPERS:
                    itemType = cuiGridItem.getGridItemType();
                    if (itemType.equals(CuiGridItemType.ITEM_WALLPAPER_LEAF)) {
                        gridItemView = new WallpaperGridItemView(scene, listener, cuiGridItem,
                                bitmap1, label, labelBitmap);

                    } else if (itemType.equals(CuiGridItemType.ITEM_WALLPAPERS_MORE_PICKER)) {
                        gridItemView = new MoreGridItemView(scene, listener, cuiGridItem, bitmap1,
                                label, labelBitmap);
                    }
                    break;
                default:
                    break;
            }
        }
        return gridItemView;
    }
}
