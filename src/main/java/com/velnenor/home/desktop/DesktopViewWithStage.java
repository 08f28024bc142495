/*
 * Places the page indicator and search bar for desktops that have a stage. For the page indicator,
 * each layout code picks the component to anchor to, relative coordinates and a z layer, and a
 * single Layouter.place call applies them. The search bar is sized to the scene's inner area, then
 * placed with a different Layouter.place call in landscape than in portrait.
 */
package com.velnenor.home.desktop;

import android.graphics.RectF;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;
import com.velnenor.home.util.LayoutUtils;

/**
 * Used to place views on a desktop with stage.
 */
public class DesktopViewWithStage extends DesktopView {

    /**
     * Creates a desktop view with stage.
     *
     * @param scene The scene for this desktop view.
     * @param grid The grid to be used.
     */
    public DesktopViewWithStage(Scene scene, Grid grid) {
        super(scene, grid);
    }

    @Override
    protected void layoutPageIndicator() {
        Component relativeTo;
        float relX;
        float relY;
        int relZ;

        // Only codes 0, 1 and 2 are accepted; any other value throws. For code 0 with an offset of
        // 0.1, relY is 0.9 in landscape and -0.1 in portrait.
        switch (mPageIndicatorLayout) {
            case 0:
                relativeTo = mScrollableContent;
                relX = 1.0f;
                relY = 0.0f;
                if (mScene.isLandscape()) {
                    relY = 1.0f - mPageIndicatorVerticalOffset;
                } else {
                    relY = 0.0f - mPageIndicatorVerticalOffset;
                }
                relZ = 0;
                break;
            case 1:
                // Codes 1 and 2 both anchor to this view on layer 2 and differ only in subtracting
                // the vertical offset.
                relativeTo = this;
                relX = 0.0f;
                relY = 0.0f;
                relZ = 2;
                break;
            case 2:
                relativeTo = this;
                relX = 0.0f;
                relY = 0.0f - mPageIndicatorVerticalOffset;
                relZ = 2;
                break;
            default:
                throw new IllegalArgumentException("Unknown page indicator layout " +
                        mPageIndicatorLayout);
        }

        Layouter.place(mPageIndicatorView, 0.5f, relY,
                relativeTo, 0.5f, relX, relZ);
    }

    @Override
    protected void layoutSearchBar() {
        RectF margin = mScene.getInnerMargin();
        // Size is the scene size minus the left and right margins for width and minus the top and
        // bottom margins for height.
        mSearchBarView.layout(
                mScene.getWidth() - margin.left - margin.right,
                mScene.getHeight() - margin.top - margin.bottom);
        // Landscape and portrait call different Layouter.place overloads with different argument
        // lists, both on layer 2.
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            Layouter.place(mSearchBarView,
                    0, 0.5f,
                    this, 0, 0.5f,
                    2);
        } else {
            Layouter.place(mSearchBarView,
                    0.5f, 0,
                    0, this, 0.5f, 0,
                    2);
        }
    }
}
