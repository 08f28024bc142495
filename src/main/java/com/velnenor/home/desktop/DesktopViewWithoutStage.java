package com.velnenor.home.desktop;

import android.graphics.RectF;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;

/**
 * Used to place views on a desktop without stage.
 */
public class DesktopViewWithoutStage extends DesktopView {

    /**
     * Creates a desktop view.
     *
     * @param scene The scene for this desktop view.
     * @param grid The grid to use for layout.
     */
    public DesktopViewWithoutStage(Scene scene, Grid grid) {
        super(scene, grid);
    }

    @Override
    protected void layoutPageIndicator() {
        // Always anchored to the scrollable content, whatever mPageIndicatorLayout holds; only the
        // vertical offset is applied.
        Layouter.place(mPageIndicatorView,
                0.5f, 0 - mPageIndicatorVerticalOffset,
                mScrollableContent, 0.5f, 1);
    }

    @Override
    protected void layoutSearchBar() {
        // Set search bar dimensions.
        RectF margin = mScene.getInnerMargin();

        mSearchBarView.layout(
                mScene.getWidth() - margin.left - margin.right,
                mScene.getHeight() - margin.top - margin.bottom);

        // Unlike the staged desktop, the bar is placed at the top in every orientation.
        Layouter.place(mSearchBarView,
                0.5f, 0,
                0, this, 0.5f, 0,
                2);
    }
}
