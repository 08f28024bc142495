/*
 * Lays out the stage as a strip holding a page of items and a background image.
 * updateConfiguration runs from onAddedTo and as an override of the group's configuration update.
 * It picks the orientation, sizes the strip from the stage_breadth dimension across it and the
 * full scene along it, and anchors the background. createPage and updatePage keep the page in
 * mPageView, which getPageView returns.
 */
package com.velnenor.home.stage;

import android.content.Context;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.util.LayoutUtils;

/**
 * The view showing the Stage and its items.
 */
public class StageView extends PageViewGroup {

    /**
     * The view containing items in the stage.
     */
    private PageView mPageView;

    /**
     * The background image.
     */
    private Image mBackground;

    /**
     * True if the layout is landscape.
     */
    private boolean mIsLandscape;

    /**
     * Creates an instance of the stage view.
     * @param scene Scene.
     * @param grid The grid.
     */
    public StageView(Scene scene, Grid grid) {
        super(scene, grid);
        setId(R.id.stage);
        setName("StageView");
        setSortingEnabled(true);

        mBackground = new Image(mScene);
        mBackground.setName("Background");
        addChild(mBackground);
        // With sorting enabled, an order of -1 sorts the background ahead of children with a
        // higher order.
        mBackground.setOrder(-1.0f);
    }

    @Override
    protected PageView createPage(Scene scene, int i, float pageRight, float pageBottom,
            float pageWidth, float pageHeight) {
        // Each created page replaces mPageView, so the field holds the last page made, which
        // updatePage and getPageView rely on.
        mPageView = new PageView(scene, i);
        mPageView.setSize(pageWidth, pageHeight);
        return mPageView;
    }

    @Override
    protected PageView updatePage(Scene scene, PageView pageView, int i, float pageRight,
            float pageBottom, float pageWidth, float pageHeight) {
        // Resizes the stored page rather than the pageView argument, and returns that stored page.
        mPageView.setSize(pageWidth, pageHeight);
        return mPageView;
    }

    @Override
    public void onAddedTo(Component parent) {
        // Computes size and layout as soon as the view is attached, using the current grid.
        updateConfiguration(mGrid);
    }

    @Override
    public void updateConfiguration(Grid grid) {
        super.updateConfiguration(grid);
        Context context = getScene().getContext();
        ResourceManager rm = HomeApplication.getResourceManager(context);

        mIsLandscape = LayoutUtils.useLandscapeLayout(mScene);

        float stageBreadth = rm.getDimensionPixelSize(R.dimen.stage_breadth);
        // In landscape the stage is a vertical strip stage_breadth wide and as tall as the scene;
        // in portrait it is a horizontal strip as wide as the scene and stage_breadth tall.
        if (mIsLandscape) {
            float cellHeight = mScene.getHeight();
            setSize(stageBreadth, cellHeight);
        } else {
            float cellWidth = mScene.getWidth();
            setSize(cellWidth, stageBreadth);
        }

        updateBackground();

        if (mIsLandscape) {
            // Background anchored to the right edge, vertically centered
            Layouter.place(mBackground,
                    1.0f, 0.5f, this, 1.0f, 0.5f);
            Layouter.snapToPixel(this, 0.5f, 0.5f);
        } else {
            // Background anchored to the bottom edge, horizontally centered
            Layouter.place(mBackground,
                    0.5f, 1.0f, this, 0.5f, 1.0f);
            Layouter.snapToPixel(this, 0.5f, 0.5f);
        }
    }

    @Override
    protected void updateFromTouch(boolean subScene) {
    }

    @Override
    public int getCurrentPage() {
        // Always reports the adapter's default page, whatever position the view holds.
        return mAdapter.getDefaultPage();
    }

    /**
     * @return The StageViews PageView
     */
    public PageView getPageView() {
        return mPageView;
    }

    private void updateBackground() {
    }
}
