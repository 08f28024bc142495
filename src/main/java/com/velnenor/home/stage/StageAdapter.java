/*
 * Maps the stage model's items onto a single fixed page, page 0, of a page view, and creates and
 * updates item views through the shared factory. Each item's stored position is a slot index that
 * skips a reserved hole in the middle of the stage. getLocation turns a slot into a grid cell, and
 * getLocationForColRow turns a cell back into a slot. updateConfiguration sets the grid size,
 * orientation and hole, and the constructor calls it too. Model callbacks are passed on as
 * whole-content or per-item change notifications.
 */
package com.velnenor.home.stage;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.util.LayoutUtils;

import java.util.List;

/**
 * Adapter for the stage.
 */
public class StageAdapter extends PageViewBaseAdapter {

    private final StageModel mModel;
    private final Scene mScene;
    private final PageItemViewListener mPageItemViewListener;
    /**
     * Orientation, grid size and hole index are all set by updateConfiguration. The constructor
     * overwrites the starting hole value of -1 before any lookup.
     */
    private boolean mIsLandscape = false;
    private int mCols;
    private int mRows;
    private int mHolePosition = -1;

    public StageAdapter(StageModel model, Scene scene, PageItemViewListener listener, Grid grid) {
        mModel = model;
        mScene = scene;
        mPageItemViewListener = listener;
        updateConfiguration(grid);
    }

    @Override
    public int getItemCount() {
        return mModel.getCount();
    }

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public PageItemView getItemView(int position) {
        PageItemView pageItemView = null;
        // A position outside the model's range gives null instead of a view.
        if (mModel != null && position >= 0 && position < mModel.getCount()) {
            ResourceItem resourceItem = mModel.getResource(position);
            Item item = mModel.getItem(position);
            pageItemView = PageItemViewFactory.getFactory().createPageItemView(item, resourceItem,
                    mScene, mPageItemViewListener);
        }
        return pageItemView;
    }

    @Override
    public void updateItemView(PageItemView pageItem, int position) {
        // Unlike getItemView there is no range check here, so position must be valid.
        ResourceItem resourceItem = mModel.getResource(position);
        Item item = mModel.getItem(position);
        PageItemViewFactory.getFactory().updatePageItemView(pageItem, item, resourceItem);
    }

    @Override
    public void releaseItem(PageItemView pageItemView) {
        if (pageItemView != null) {
            pageItemView.release();
        }
    }

    @Override
    public void getLocation(int position, PageLocation location) {
        Item item = mModel.getItem(position);
        ItemLocation il = item.getLocation();
        location.page = il.page;

        // Skip the hole in the middle of the stage
        int pos = il.position;
        // Slots at or after the hole move one cell on, so the hole cell stays empty. In portrait
        // with 5 columns the hole is 2: slot 1 stays at col 1, and slot 2 becomes 3, which is col
        // 3, row 0.
        if (pos >= mHolePosition) {
            pos++;
        }
        location.col = pos % mCols;
        int row = pos / mCols;
        if (mIsLandscape) {
            // In landscape, rows count from the bottom: with 5 rows, computed row 0 maps to row 4
            // and row 4 maps to row 0.
            location.row = Math.abs(row - (mRows - 1));
        } else {
            location.row = row;
        }
        location.colSpan = 1;
        location.rowSpan = 1;
    }

    @Override
    public int getDefaultPage() {
        return 0;
    }

    @Override
    public int[] getPages() {
        return new int[] {0};
    }

    @Override
    public long getItemId(int position) {
        return mModel.getItem(position).getUniqueId();
    }

    @Override
    public int getIndex(long id) {
        // Linear scan comparing unique ids; returns -1 if no item has the id.
        for (int i = 0; i < getItemCount(); i++) {
            long tempId = getItemId(i);
            if (tempId == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onModelChanged() {
        notifyContentChanged();
    }

    @Override
    public void onModelItemChanged(Item item) {
        List<Item> items = mModel.getItems();
        // Each model item equal to the argument triggers its own notification, keyed by that
        // item's unique id.
        for (Item itemInModel : items) {
            if (itemInModel.equals(item)) {
                notifyPageItemChanged(itemInModel.getUniqueId());
            }
        }
    }

    @Override
    public int getMinimumNumberOfPages() {
        return 1;
    }

    @Override
    public int getMaximumNumberOfPages() {
        return 1;
    }

    @Override
    public int getHomePage() {
        return 0;
    }

    public void updateConfiguration(Grid grid) {
        mIsLandscape = LayoutUtils.useLandscapeLayout(mScene);
        mCols = grid.getNumCols();
        mRows = grid.getNumRows();
        // The hole sits at the middle of the axis the stage runs along: rows/2 in landscape,
        // cols/2 in portrait. Both 5 and 4 columns give hole 2.
        if (mIsLandscape) {
            mHolePosition = mRows / 2;
        } else {
            mHolePosition = mCols / 2;
        }
    }

    public ItemLocation getLocationForColRow(int col, int row) {
        int pos;
        // This is the reverse of getLocation along one axis: landscape reads only the flipped row,
        // portrait only the column. In portrait with 5 columns, col 2 is the hole and gives null,
        // col 4 gives slot 3, and col 1 gives slot 1.
        if (mIsLandscape) {
            pos = Math.abs(row - (mRows - 1));
        } else {
            pos = col;
        }
        if (pos == mHolePosition) {
            return null;
        }
        if (pos > mHolePosition) {
            pos--;
        }
        return new ItemLocation(getDefaultPage(), pos);
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        return false;
    }
}
