/*
 * Holds one page's item views in a typed group under a content child, and forwards lifecycle calls
 * to every item. An on-screen flag gates drawing and touch and hover dispatch, and changing that
 * flag starts and resumes, or pauses and stops, every item. The page position is the index plus an
 * offset.
 */
package com.velnenor.home.ui.pageview;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.Typed;
import com.velnenor.home.data.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * A component that holds the item views of one page.
 */
public class PageView extends Component implements Scene.LifeCycleListener, Scene.Touchable.Dispatcher {

    private int mIndex;

    private Typed.Group<PageItemView> mPageItems;

    private Component mContent;

    private boolean mOnScreen;

    private float mPositionOffset;

    public PageView(Scene scene, int index) {
        super(scene);

        mIndex = index;

        // Pages begin on screen, so a first setOnScreen(true) changes nothing; items are started
        // only when the flag goes from false to true.
        mOnScreen = true;

        setCullingEnabled(true);

        mContent = new Component(scene);
        mContent.setName("Content");
        mContent.setCameraProjection(2);
        addChild(mContent);

        // The typed group admits only PageItemView children, which is why getChild can be used
        // directly as an item view.
        mPageItems = new Typed.Group<PageItemView>(scene, PageItemView.class);
        mPageItems.setName("PageItems");
        mContent.addChild(mPageItems);

        setKeepUpdatedTransformMatrix(true);
    }

    public void setPagePositionOffset(float pagePositionOffset) {
        mPositionOffset = pagePositionOffset;
    }

    public float getPagePosition() {
        // For example, index 2 with offset -0.5 gives position 1.5.
        return mIndex + mPositionOffset;
    }

    public void setOnScreen(boolean visible) {
        // Transitions happen only on an actual change: start then resume when shown, pause then
        // stop when hidden.
        if (visible && !mOnScreen) {
            mOnScreen = true;

            onStart();
            onResume();
        } else if (!visible && mOnScreen) {
            mOnScreen = false;

            onPause();
            onStop();
        }
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent ev) {
        // Off-screen pages report touches as not handled, so nothing reaches their items.
        if (mOnScreen) {
            return mScene.dispatchTouchEventToChildren(ev, this);
        } else {
            return false;
        }
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent event) {
        if (mOnScreen) {
            return mScene.dispatchHoverEventToChildren(event, this);
        } else {
            return false;
        }
    }

    public Component getContent() {
        return mContent;
    }

    public void setContentVisible(boolean visible) {
        mContent.setVisible(visible);
    }

    /**
     * Each item's focus climbs its own lifecycle ladder, so items that were never started are
     * created, started and resumed first.
     */
    public void onFocus() {
        int n = mPageItems.getNbrChildren();
        for (int i=0; i < n; i++) {
            mPageItems.getChild(i).focus();
        }
    }

    public void onDefocus() {
        int n = mPageItems.getNbrChildren();
        for (int i=0; i < n; i++) {
            mPageItems.getChild(i).defocus();
        }
    }

    public void onPause() {
        int n = mPageItems.getNbrChildren();
        for (int i=0; i < n; i++) {
            mPageItems.getChild(i).pause();
        }
    }

    public void onResume() {
        int n = mPageItems.getNbrChildren();
        for (int i=0; i < n; i++) {
            mPageItems.getChild(i).resume();
        }
    }

    public void onStop() {
        int n = mPageItems.getNbrChildren();
        for (int i=0; i < n; i++) {
            mPageItems.getChild(i).stop();
        }
    }

    public void onStart() {
        int n = mPageItems.getNbrChildren();
        for (int i=0; i < n; i++) {
            mPageItems.getChild(i).start();
        }
    }

    /**
     * Items get their remove hooks but stay in the group; only onDestroy and release clear it.
     */
    public void onRemove() {
        int n = mPageItems.getNbrChildren();
        for (int i=0; i < n; i++) {
            mPageItems.getChild(i).remove();
        }
    }

    @Override
    public void onSceneCreated(int width, int height) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onSceneSizeChanged(int oldWidth, int oldHeight, int width, int height) {
    }

    /**
     * Each item is destroyed and then its onRelease hook runs, but the group is not cleared.
     */
    public void onDetach() {
        int n = mPageItems.getNbrChildren();
        for (int i = 0; i < n; i++) {
            mPageItems.getChild(i).release();
        }
    }

    /**
     * Items are destroyed before the group is cleared, so every teardown hook runs while they are
     * still attached.
     */
    public void onDestroy() {
        int n = mPageItems.getNbrChildren();
        for (int i=0; i < n; i++) {
            mPageItems.getChild(i).destroy();
        }
        mPageItems.clearAllDescendants();
    }

    /**
     * Add an item to this page view.
     *
     * @param pageItemView the view representing the item to add
     */
    public void add(PageItemView pageItemView) {
        mPageItems.addChild(pageItemView);
    }

    /**
     * Releases all items in this page view using the provided adapter.
     *
     * @param adapter the adapter to use
     */
    public void release(PageViewAdapter adapter) {
        // The adapter decides what releasing an item means; the group is emptied afterwards.
        int n = mPageItems.getNbrChildren();
        for (int i = 0; i < n; i++) {
            adapter.releaseItem(mPageItems.getChild(i));
        }
        mPageItems.clearAllDescendants();
    }

    public int getPageIndex() {
        return mIndex;
    }

    /**
     * This is a linear scan that returns the first item whose unique id matches, or null if none
     * does.
     */
    public PageItemView getItemView(long uniqueId) {
        PageItemView pageItem = null;
        int n = mPageItems.getNbrChildren();

        for (int i=0; i < n; i++) {
            pageItem = mPageItems.getChild(i);
            if (uniqueId == pageItem.getItem().getUniqueId()) {
                return pageItem;
            }
        }

        return null;
    }

    public PageItemView getItem(Item item) {
        // A null item gives null without scanning.
        return item != null ? getItemView(item.getUniqueId()) : null;
    }

    public List<PageItemView> getAllItemViews() {
        // Returns a new list, so changes to it do not add or remove items on the page.
        List<PageItemView> itemViews = new ArrayList<PageItemView>();
        int n = mPageItems.getNbrChildren();
        for (int i = 0; i < n; i++) {
            itemViews.add(mPageItems.getChild(i));
        }
        return itemViews;
    }

    public void removeAllItems() {
        // Unlike onDestroy and release, this calls no lifecycle method on the items.
        mPageItems.clear();
    }

    @Override
    public void draw(Canvas canvas, float worldX, float worldY,
            DrawingState drawingState) {
        // Off-screen pages skip drawing entirely, including their content.
        if (mOnScreen) {
            super.draw(canvas, worldX, worldY, drawingState);
        }
    }

    public int getNumberOfPageViewItems() {
        return mPageItems.getNbrChildren();
    }
}
