package com.velnenor.home.desktop;

import android.graphics.Rect;

import com.sahaab.home.R;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.StaticBitmaps;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * The page view object for a desktop page.
 */
public class DesktopPageView extends BackplatePageView {

    /**
     * Hidden until setButtonsVisibility shows it; its alpha follows the backplate through
     * setBackplateAlpha.
     */
    protected SelectHomePageView mSelectHomePageView;
    protected DeletePageView mDeletePageView;
    /**
     * Disabled button sized to the backplate and shown only while the page has no items, so an
     * empty page still has something to focus.
     */
    protected AccessibleButton mEmptyPageViewFocusHolder;

    /**
     * Constructor
     *
     * @param scene The Scene which the new object will be part of.
     * @param pageId The index of this page.
     * @param width The width of the backplate of this desktop page.
     * @param height The height of the backplate of this desktop page.
     */
    public DesktopPageView(Scene scene, int pageId, float width, float height) {
        super(scene, pageId, createNinePatchImage(scene, R.drawable.desktop_pane));
        setName("Desktop page view");
        NinePatchImage backplate = getBackplate();
        backplate.setContentSize(width, height);
        backplate.setName("Desktop page view backplate");
        // Centers the backplate on this view; placement of the corner buttons below is relative to
        // the backplate, so it must be sized first.
        Layouter.place(backplate, 0.5f, 0.5f, this, 0.5f, 0.5f, 2);

        /* Create page icons */
        mSelectHomePageView = new SelectHomePageView(scene, false);
        mSelectHomePageView.setVisible(false);
        getContent().addChild(mSelectHomePageView);
        Layouter.place(mSelectHomePageView, 0.0f, 0.0f, backplate, 0.0f, 0.0f);

        mDeletePageView = new DeletePageView(scene);
        mDeletePageView.setVisible(false);
        getContent().addChild(mDeletePageView);

        mEmptyPageViewFocusHolder = new AccessibleButton(scene, width, height);
        mEmptyPageViewFocusHolder.setEnabled(false);
        // Sets the holder's initial visibility from the item count at construction time.
        updateEmptyPageViewHolderVisibility();
        mEmptyPageViewFocusHolder.setName("Empty page view focus holder");
        getContent().addChild(mEmptyPageViewFocusHolder);

        // Pins the delete button's top-right corner to the backplate's top-right corner, mirroring
        // the select-home button at the top-left.
        Layouter.place(mDeletePageView, 1.0f, 0.0f, backplate, 1.0f, 0.0f);
    }

    /**
     * Updates the size of the backplate.
     *
     * @param width The new width of the backplate.
     * @param height The new height of the backplate.
     */
    public void updateBackplateSize(float width, float height) {
        NinePatchImage backplate = getBackplate();
        backplate.setContentSize(width, height);
        // The holder takes the backplate's resulting content size, and both corner buttons are
        // re-placed because their positions depend on the new backplate bounds.
        mEmptyPageViewFocusHolder.setSize(backplate.getContentWidth(), backplate.getContentHeight());
        Layouter.place(mSelectHomePageView, 0.0f, 0.0f, backplate, 0.0f, 0.0f);
        Layouter.place(mDeletePageView, 1.0f, 0.0f, backplate, 1.0f, 0.0f);
    }

    /**
     * Sets the visibility for the buttons in this desktop page view.
     *
     * @param showHomeButton If the home icon should be visible.
     * @param showDeleteButton If the delete icon should be visible.
     */
    public void setButtonsVisibility(boolean showHomeButton, boolean showDeleteButton) {
        mSelectHomePageView.setVisible(showHomeButton);
        mDeletePageView.setVisible(showDeleteButton);
    }

    @Override
    public void setBackplateAlpha(float alpha) {
        super.setBackplateAlpha(alpha);
        mSelectHomePageView.setAlpha(alpha);
        mDeletePageView.setAlpha(alpha);
    }

    /**
     * The padding rect is filled by getNinePatchBitmap and then passed to the image, so it must be
     * created before the call.
     */
    private static NinePatchImage createNinePatchImage(Scene scene, int drawableId) {
        ResourceManager rm = HomeApplication.getResourceManager(scene.getContext());
        Rect padding = new Rect();
        return new NinePatchImage(scene,
                StaticBitmaps.getNinePatchBitmap(rm, drawableId, padding),
                padding);
    }

    private boolean isPageViewEmpty() {
        return (getNumberOfPageViewItems() == 0);
    }

    @Override
    public void add(PageItemView pageItemView) {
        super.add(pageItemView);
        // Every add or removeAllItems recomputes the holder's visibility, keeping it shown only
        // while the item count is zero.
        updateEmptyPageViewHolderVisibility();
    }

    @Override
    public void removeAllItems() {
        super.removeAllItems();
        updateEmptyPageViewHolderVisibility();
    }

    private void updateEmptyPageViewHolderVisibility() {
        if (isPageViewEmpty()) {
            mEmptyPageViewFocusHolder.setVisible(true);
        } else {
            mEmptyPageViewFocusHolder.setVisible(false);
        }
    }
}
