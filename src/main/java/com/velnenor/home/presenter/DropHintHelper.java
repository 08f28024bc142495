package com.velnenor.home.presenter;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.HintView;
import com.velnenor.home.model.Model;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Renders hint views while dragging an item.
 */
public class DropHintHelper {

    private final Model mModel;
    private final PageItemViewFactory mViewFactory;

    private Bitmap mDropHintBitmap;
    private PageViewGroup mPageViewGroup;
    private Scene mScene;
    /**
     * Integer.MIN_VALUE is used so the first real location never equals this one, and hint() then
     * runs hideHint on a location that has no view.
     */
    private ItemLocation mHintLocation = new ItemLocation(Integer.MIN_VALUE, -1);

    private int mHintWidth;
    private int mHintHeight;
    private float mHintImageX;
    private float mHintImageY;

    private HashMap<ItemLocation, HintView> mHintViews =
            new HashMap<ItemLocation, HintView>();
    private ArrayList<HintView> mHintViewPool =
            new ArrayList<HintView>();
    private boolean mRecycleViews;
    private final String mPageViewName;

    private HintView.HintAnimationListener mHintAnimListener = new HintView.HintAnimationListener() {

        /**
         * Removes hint view when it has been animated out.
         */
        @Override
        public void onOutAnimationFinish(HintView view) {
            // The view is removed by value because the map key is a copy of the location, which
            // the caller does not hold.
            mHintViews.values().remove(view);
            recycleView(view);
        }
    };

    public DropHintHelper(Model model,
            PageItemViewFactory viewFactory,
            String pageViewName) {
        mModel = model;
        mViewFactory = viewFactory;
        mPageViewName = pageViewName;
    }

    /**
     * Set the PageViewGroup when it has been created.
     */
    public void setView(PageViewGroup pageViewGroup) {
        mPageViewGroup = pageViewGroup;
        mScene = pageViewGroup.getScene();
    }

    /**
     * Set up the hint.
     *
     * @param transferable The currently dragged object
     * @param width The width of the hint
     * @param height The height of the hint
     */
    public void setupHint(Transferable transferable, int width, int height) {
        mHintWidth = width;
        mHintHeight = height;
        // Pooling is on only between setupHint and stopHinting, so views that finish animating out
        // after stopHinting are dropped, not pooled.
        mRecycleViews = true;

        if (transferable.bitmapContainsIconOnly()) {
            calculateIconPosition(transferable.getItem());
        } else {
            mHintImageX = 0;
            mHintImageY = 0;
        }

        mDropHintBitmap = transferable.getDropHintBitmap();
    }

    /**
     * Calculate the position of the icon alone.
     *
     * @param item The {@link Item} to create a view from.
     */
    private void calculateIconPosition(Item item) {
        String savedPageViewName = item.getPageViewName();
        // The view is laid out as if it sat in this page view, and the item's own page view name
        // is put back right after.
        item.setPageViewName(mPageViewName);
        PageItemView itemViewLayout = mViewFactory.createPageItemView(item,
                mModel.getResource(item), mScene, null);
        item.setPageViewName(savedPageViewName);
        if (itemViewLayout instanceof IconLabelView) {
            IconLabelView iconLabelView = (IconLabelView) itemViewLayout;
            // The label is cleared so the layout puts the icon where it would sit with no text,
            // and the hint bitmap is then drawn at that icon position.
            iconLabelView.setLabel("");
            iconLabelView.setSize(mHintWidth, mHintHeight);
            iconLabelView.onLayout(mHintWidth, mHintHeight);
            Image bitmap = iconLabelView.getImage();
            mHintImageX = bitmap.getX();
            mHintImageY = bitmap.getY();
        } else {
            mHintImageX = 0;
            mHintImageY = 0;
        }
    }

    /**
     * Set the hint at specified location.
     *
     * @param location The location to set the hint at.
     * @param left The left position of what's being dragged.
     * @param top The top position of what's being dragged.
     */
    public void hint(ItemLocation location, float left, float top) {
        HintView hint = mHintViews.get(location);
        if (hint == null) {
            PageView currentPageView = mPageViewGroup.getCurrentPageView();
            if (currentPageView != null) {
                hint = obtainView();
                hint.setBitmap(mDropHintBitmap);
                hint.setAnimationListener(mHintAnimListener);
                hint.getImage().setX(mHintImageX);
                hint.getImage().setY(mHintImageY);
                currentPageView.addChild(hint);
                // The location is copied because the caller may reuse and change its ItemLocation
                // object, which would corrupt the map key.
                mHintViews.put(ItemLocation.copy(location), hint);
            }
        }

        if (hint != null) {
            hint.setPosition(left, top, 0, 0);
            hint.setVisible(true);
            hint.animateIn();
            // The old location is hidden only after the new hint is shown, and a location that did
            // not change is not animated out.
            if (!location.equals(mHintLocation)) {
                // An old hint is only animated out here; the listener takes it out of the map and
                // recycles it once the animation ends.
                hideHint(mHintLocation);
                mHintLocation.set(location);
            }
        }
    }

    /**
     * Animates out the hint at the given location, if there is one.
     *
     * @param location The location to hide the hint at.
     */
    public void hideHint(ItemLocation location) {
        HintView previousHintView = mHintViews.get(location);
        if (previousHintView != null) {
            previousHintView.animateOut();
        }
    }

    /**
     * Remove all hint items.
     */
    public void stopHinting() {
        for (HintView hintView : mHintViews.values()) {
            hintView.animateOut();
        }

        mRecycleViews = false;
        // Views still animating out are no longer in the map; because mRecycleViews is false, the
        // listener drops them when their animation ends.
        mHintViews.clear();
        mHintViewPool.clear();
        mDropHintBitmap = null;
    }

    /**
     * @return Obtain a view from pool or creates a new isntance.
     */
    private HintView obtainView() {
        HintView hintView;
        int size = mHintViewPool.size();
        if (size > 0) {
            // Taking from the end keeps removal from the ArrayList constant time.
            hintView = mHintViewPool.remove(size - 1);
        } else {
            hintView = new HintView(mScene, mHintWidth, mHintHeight);
        }
        return hintView;
    }

    /**
     * Resets and re-cycles the given view back to pool.
     *
     * @param view The view to recycle.
     */
    private void recycleView(HintView view) {
        view.reset();
        view.removeFromParent();
        if (mRecycleViews) {
            mHintViewPool.add(view);
        }
    }
}
