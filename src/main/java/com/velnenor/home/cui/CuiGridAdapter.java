package com.velnenor.home.cui;

import com.velnenor.flix.components.Scene;

/**
 * Adapter for grids.
 */
public class CuiGridAdapter extends CuiGridViewBaseAdapter {

    /**
     * Maps each item type to one of four grid kinds and builds item views through
     * CuiGridItemViewFactory.
     */
    private final Scene mScene;
    private final CuiGridModel mModel;
    private final CuiGridModel.CuiGridModelListener mOnModelListener;

    /**
     * Callback for grid item events.
     */
    private CuiGridItemView.CuiGridItemEventListener mCuiGridItemEventListener;

    /**
     * Creates the adapter and connects it to its model.
     * @param scene Reference to the core scene.
     * @param model The model to get data from.
     * @param cuiGridItemEventListener Callback for button events, note that the handling of
     * the callbacks must be non blocking.
     *
     * Note! Don't forget to call {@link #onDestroy()} on the adapter to avoid leaking
     * resources (à la listeners and callbacks).
     */
    public CuiGridAdapter(Scene scene, CuiGridModel model,
            CuiGridItemView.CuiGridItemEventListener cuiGridItemEventListener) {
        mScene = scene;
        mModel = model;
        mCuiGridItemEventListener = cuiGridItemEventListener;
        mOnModelListener = createOnModelListener();
        // From here on the model drives redraws: a load refreshes all content, and an item change
        // refreshes only that index.
        mModel.addModelListener(mOnModelListener);
    }

    private CuiGridModel.CuiGridModelListener createOnModelListener() {
        return new CuiGridModel.CuiGridModelListener() {
            @Override
            public void onModelLoaded() {
                notifyContentChanged();
            }

            @Override
            public void onModelItemChanged(int index) {
                notifyViewChanged(index);
            }
        };
    }

    /**
     * Get the number of rows in the current grid.
     * @return The number of rows in the grid.
     */
    public int getNumberOfRows() {
        return mModel.getNumberOfRows();
    }

    /**
     * Get the number of columns in the current grid.
     * @return The number of columns in the grid.
     */
    public int getNumberOfColumns() {
        return mModel.getNumberOfColumns();
    }

    /**
     * Get the maximum width of any cell.
     * @return The maximum cell width.
     */
    public int getCellWidth() {
        return mModel.getCellWidth();
    }

    /**
     * Get the maximum height of any cell.
     * @return The maximum cell height.
     */
    public int getCellHeight() {
        return mModel.getCellHeight();
    }

    /**
     * Releases any resources used by the adapter (or the renders belonging to this adapter).
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, views created by getItemView receive a null event listener.
        mCuiGridItemEventListener = null;
    }

    /**
     * Get the {@link CuiGridItemView}, for a given item.
     * @param index The index in the model of the item.
     * @return The {@link CuiGridItemView} renderer for this item.
     */
    public CuiGridItemView getItemView(int index) {
        CuiGridItemView gridItemView = null;
        // Returns null before the model has loaded or for an index outside 0 to getCount() - 1,
        // e.g. index 12 when there are 12 items.
        if (mModel.isLoaded() && index >= 0 && index < getCount()) {
            CuiGridResource resource = mModel.getResource(index);
            CuiGridItem.CuiGridItemType gridItemType = getGridItemType(index);
            CuiGridItem cuiGridItem = mModel.getGridItem(index);
            // Types not listed below leave this null, and no view is created for them.
            CuiGridHandler.CuiGridType gridType = null;
            switch (gridItemType) {
                case ITEM_MAIN_MENU_APPS:
                case ITEM_MAIN_MENU_WIDGETS:
                case ITEM_MAIN_MENU_WALLPAPERS:
                case ITEM_MAIN_MENU_THEMES:
                    gridType = CuiGridHandler.CuiGridType.GRID_MAIN_MENU;
                    break;
                case ITEM_WIDGETS_GROUP:
                case ITEM_WIDGET_LEAF:
                    gridType = CuiGridHandler.CuiGridType.GRID_WIDGETS;
                    break;
                case ITEM_APP_LEAF:
                case ITEM_SHORTCUT_LEAF:
                case ITEM_APPS_MORE_SHORTCUT_GROUP:
                    gridType = CuiGridHandler.CuiGridType.GRID_APPS;
                    break;
                case ITEM_WALLPAPER_LEAF:
                case ITEM_WALLPAPERS_MORE_PICKER:
                    gridType = CuiGridHandler.CuiGridType.GRID_WALLPAPERS;
                    break;
                default:
                    break;
            }
            if (gridType != null) {
                gridItemView = CuiGridItemViewFactory.createGridItemView(mScene,
                        gridType,
                        cuiGridItem,
                        mCuiGridItemEventListener,
                        resource);
            }
        }
        return gridItemView;
    }

    /**
     * Update a reused {@link CuiGridItemView}.
     * @param gridItemView The view to update.
     * @param index The index in the model of the view to update.
     */
    public void updateItemView(CuiGridItemView gridItemView, int index) {
        // An out-of-range index or a null resource leaves the view unchanged.
        if (index >= 0 && index < getCount()) {
            CuiGridResource resource = mModel.getResource(index);
            if (resource != null) {
                // Only the icon and label are replaced; the item and listener given when the view
                // was created stay as they were.
                gridItemView.setIcon(resource.getBitmap1());
                gridItemView.setLabel(resource.getLabelBitmap(), resource.getLabel());
            }
        }
    }

    /**
     * Get the number of items in the adapter.
     * @return The number of items in the adapter.
     */
    public int getCount() {
        return mModel.getGridItemCount();
    }

    /**
     * Get the grid item type for a given index.
     * @param index The index to check.
     * @return The grid item type for the given index.
     */
    public CuiGridItem.CuiGridItemType getGridItemType(int index) {
        return mModel.getGridItemType(index);
    }
}
