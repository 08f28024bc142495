package com.velnenor.home.desktop;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.ui.pageview.PageViewAdapter;
import com.velnenor.home.ui.pageview.PageViewSelectionListener;
import com.velnenor.home.ui.pageview.PageViewTouchArea;
import com.velnenor.home.ui.pageview.PageViewTouchAreaListener;

/**
 * A page view shown for "add a new screen".
 */
public class ExpandBoundsPageView extends BackplatePageView implements PageViewTouchAreaListener {

    private PageViewTouchArea mTouchArea;
    private PageViewSelectionListener mSelectionListener;

    /**
     * Creates an expand bounds page view.
     *
     * @param scene The scene for this component.
     * @param index The index of the page.
     * @param pageViewWidth The width of the page view.
     * @param pageViewHeight The height of the page view.
     */
    public ExpandBoundsPageView(Scene scene, int index, float pageViewWidth, float pageViewHeight) {
        // The nine-patch passed to super is the backplate read back below. The touch area is added
        // to the content so that it receives clicks on the page.
        super(scene, index, new NinePatchImage(scene, R.drawable.desktop_add_pane));
        mTouchArea = new PageViewTouchArea(getScene());
        mTouchArea.setName("DesktopPageView touch area");
        getContent().addChild(mTouchArea);
        NinePatchImage backplate = getBackplate();
        backplate.setName("Expand bounds page view");
        backplate.setContentSize(pageViewWidth, pageViewHeight);
        backplate.addChild(new Image(getScene(), R.drawable.add_pane));
    }

    /**
     * Sets the PageViewSelectionListener. Will be notified on changes.
     *
     * @param listener A PageViewSelectionListener.
     */
    public void setPageViewSelectionListener(PageViewSelectionListener listener) {
        mSelectionListener = listener;
        if (mSelectionListener != null) {
            // The touch listener is attached only for a non-null listener. Passing null clears
            // mSelectionListener but leaves the touch listener set, so both handlers check for
            // null.
            mTouchArea.setTouchListener(this);
        }
    }

    /**
     * Removes the PageViewSelectionListener.
     */
    public void removePageViewSelectionListener() {
        mSelectionListener = null;
        mTouchArea.setTouchListener(null);
    }

    @Override
    public void onRemovedFrom(Component parent) {
        super.onRemovedFrom(parent);
        // Detached on removal so a page that is no longer shown sends no selection callbacks.
        removePageViewSelectionListener();
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // Keeps the touch area the same size as the page, so a touch anywhere on it selects the
        // page.
        mTouchArea.setSize(width, height);
    }

    @Override
    public boolean onLongPress(float xPos, float yPos, float localX, float localY) {
        if (mSelectionListener != null) {
            mSelectionListener.onPageViewSelected(getPageIndex());
        }
        // A long press is always reported as consumed, even with no listener set.
        return true;
    }

    @Override
    public void onClick(float xPos, float yPos, float localX, float localY) {
        if (mSelectionListener != null) {
            mSelectionListener.onPageViewSelected(getPageIndex());
        }
    }

    @Override
    public void release(PageViewAdapter adapter) {
        super.release(adapter);
        mTouchArea.setTouchListener(null);
        removeChild(mTouchArea);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removePageViewSelectionListener();
    }
}
