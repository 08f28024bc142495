package com.velnenor.home.ui.pageview;

import android.content.res.Configuration;
import android.util.LongSparseArray;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.Typed;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Dynamics;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.grid.Grid;
import com.velnenor.home.ComponentFocusListener;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An abstract component that supports paging between several pages.
 */
public abstract class PageViewGroup extends Component
        implements Scene.LifeCycleListener, ComponentFocusListener, PageViewObserver {

    /**
     * Different types of add, remove or update animations of items in a page.
     */
    public static enum ItemAnimationType {
        ITEM_TRANSLATE_ANIMATION,
        ITEM_RANDOM_POPUP_ANIMATION,
        ITEM_POPUP_ANIMATION,
        ITEM_FADEOUT_ANIMATION,
        ITEM_NO_ANIMATION,
    }

    private static class CurrentItemViewData {
        public final PageItemView mItemView;
        public final float mWorldX;
        public final float mWorldY;
        public final float mWorldZ;

        public CurrentItemViewData(PageItemView itemView, float x, float y, float z) {
            mItemView = itemView;
            mWorldX = x;
            mWorldY = y;
            mWorldZ = z;
        }
    }

    public static final Interpolator SCROLL_ANIM_INTERPOLATOR = new DecelerateInterpolator(3.0f);
    public static final Interpolator MOVE_ITEM_ANIM_INTERPOLATOR = new DecelerateInterpolator(
            1.0f);
    public static final Interpolator ADD_SMALL_ITEM_INTERPOLATOR = new OvershootInterpolator(
            3.0f);
    public static final Interpolator ADD_LARGE_ITEM_INTERPOLATOR = new OvershootInterpolator();
    public static final Interpolator DELETE_ITEM_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    /** A list of objects implementing the {@link PageViewInteractionListener} interface */
    private List<PageViewInteractionListener> mInteractionListeners
            = new ArrayList<PageViewInteractionListener>();

    private boolean mIsInteracting = false;

    /** A list of objects implementing the {@link PageViewGroupListener} interface */
    private List<PageViewGroupListener> mPageViewGroupListeners
            = new ArrayList<PageViewGroupListener>();

    /** A list of objects implementing the {@link PageItemViewListener} interface */
    private List<PageItemViewListener> mItemClickListeners
            = new ArrayList<PageItemViewListener>();

    /**
     * The page index of the left-most page in the adapter, as opposed to left-most visual page
     * of the page view group.
     *
     * Note: For internal use only.
     */
    protected int mLeftmostAdapterPage = 0;
    /**
     * The page index of the right-most page in the adapter, as opposed to right-most visual page
     * of the page view group.
     *
     * Note: For internal use only.
     */
    protected int mRightmostAdapterPage = 0;
    private boolean mIsItemAnimationsEnabled = true;
    private ItemAnimationType mUpdateItemAnimationType = ItemAnimationType.ITEM_TRANSLATE_ANIMATION;
    private ItemAnimationType mAddItemAnimationType = ItemAnimationType.ITEM_POPUP_ANIMATION;
    private ItemAnimationType mDeleteItemAnimationType = ItemAnimationType.ITEM_FADEOUT_ANIMATION;
    private Map<PageItemView, Animation> mOngoingUpdateAnimations
            = new HashMap<PageItemView, Animation>();
    protected boolean mHasValidPage = false;

    /** The current grid in use. */
    protected Grid mGrid;

    /** The current normalized position in zoom direction */
    protected float mZoomPosition;
    /** A component that is the parent of all pages, and that can be translated to scroll. */
    protected Component mScrollableContent;
    /** A group containing all view pages */
    protected Typed.Group<PageView> mPages;
    /** Touch helper for scrolling */
    protected ListTouchHelper mScrollController;
    /** Listener that receives scroll events from mScrollController */
    protected ListTouchHelper.Listener mScrollListener;
    /** Gesture detector */
    protected GestureDetector mGestureDetector;
    /** Adapter that contains the items to be displayed */
    protected PageViewAdapter mAdapter;

    /** The vertical position in the grid. */
    protected float mGridVerticalPosition;
    /** The horizontal position in the grid. */
    protected float mGridHorizontalPosition;

    /** A task performing zooms based on spring-damper dynamics. */
    protected DynamicsTask mZoomTask;

    protected float mScrollPosition;

    /**
     * Construct a PageViewGroup
     *
     * @param scene The scene.
     * @param grid The grid in use.
     */
    public PageViewGroup(Scene scene, Grid grid) {
        super(scene);

        mGrid = grid;
        mZoomPosition = 0.0f;

        // Gives every focusable descendant a "ContainingPageView" property pointing to its nearest
        // PageView ancestor. onComponentFocused uses it to scroll to the page holding the focused
        // component.
        getListeners().addHierarchyChangeListener(
                new ComponentListeners.HierarchyChangeListener.Recursive() {

            @Override
            public void onComponentAdded(Component component, Component addedTo) {
                setContainingPageView(component);
            }

            @Override
            public void onComponentRemoved(Component component, Component removedFrom) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.removeProperty("ContainingPageView");
                }
            }

            protected void setContainingPageView(Component component) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    Component candidate = component.getParent();
                    // Walks up to the closest PageView. If there is none, no property is set.
                    while (candidate != null && !(candidate instanceof PageView)) {
                        candidate = candidate.getParent();
                    }

                    if (candidate != null) {
                        component.setProperty("ContainingPageView", candidate);
                    }
                }

                // Recurses into all children, because a subtree added at once fires a single
                // callback.
                int nbrChildren = component.getNbrChildren();
                for (int i = 0; i < nbrChildren; i++) {
                    setContainingPageView(component.getChild(i));
                }
            }

        });

        mScrollableContent = new Component(scene);
        mScrollableContent.setName("ScrollableContent");
        addChild(mScrollableContent);

        mPages = new Typed.Group<PageView>(scene, PageView.class);
        mPages.setName("Pages");
        mScrollableContent.addChild(mPages);

        SpringDynamics zoomDynamics = new SpringDynamics(600, 0.6f);
        mZoomTask = new DynamicsTask(zoomDynamics) {

            @Override
            public void onStart(Dynamics dynamics) {
                onZoomStarted(dynamics.getValue());
            }

            @Override
            public void onUpdate(Dynamics dynamics, float value, float delta) {
                onZoomUpdated(value);
            }

            @Override
            public void onFinish(Dynamics dynamics) {
                onZoomFinished(dynamics.getValue());
            }

            @Override
            protected void notifyFinish() {
                super.notifyFinish();

                // Listeners are dropped after each finish, so any added for one zoom do not fire
                // on the next.
                clearListeners();
            }
        };

        // Needs mScrollableContent and mPages to exist, so it must stay after them.
        updateFromTouch();
    }

    /** Add an item click listener. */
    public void addItemClickListener(PageItemViewListener itemClickListener) {
        mItemClickListeners.add(itemClickListener);
    }

    /** Remove an item click listener. */
    public void removeItemClickLister(PageItemViewListener itemClickListener) {
        mItemClickListeners.remove(itemClickListener);
    }

    /** Add an interaction listener. */
    public void addInteractionListener(PageViewInteractionListener interactionListener) {
        mInteractionListeners.add(interactionListener);
    }

    /** Remove an interaction listener. */
    public void removeInteractionListener(PageViewInteractionListener interactionListener) {
        mInteractionListeners.remove(interactionListener);
    }

    /** Add a listener for scrolling, zooming etc. */
    public void addPageViewGroupListener(PageViewGroupListener listener) {
        mPageViewGroupListeners.add(listener);
    }

    /** Remove a previously added listener for scrolling, zooming etc. */
    public void removePageViewGroupListener(PageViewGroupListener listener) {
        mPageViewGroupListeners.remove(listener);
    }

    /**
     * Set the PageViewAdapter to use.
     *
     * @param adapter The adapter.
     */
    public void setAdapter(PageViewAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterObserver(this);
        }

        mAdapter = adapter;

        if (mAdapter != null) {
            mAdapter.registerObserver(this);
            onContentChanged();
        }
    }

    /**
     * Update the grid in use.
     *
     * @param config the new grid
     */
    public void updateConfiguration(Grid config) {
        mGrid = config;
    }

    /**
     * Move to a certain page index. The animation is only scheduled if {@code page} is within
     * the bounds and differs from the current page.
     *
     * @param page The page to move to.
     * @param callback listener that will be notified when animation starts and finished,
     *                    may be null.
     */
    public void setCurrentPage(int page, Animation.Listener callback) {
        ScrollAnimation scrollAnimation = createSetCurrentPageAnimation(page);
        if (scrollAnimation != null) {
            if (callback != null) {
                scrollAnimation.addListener(callback);
            }
            getScene().addTask(scrollAnimation);
        }
    }

    /**
     * Create a {@link Animation} to set current page with specified index.
     *
     * @param page The specified page index.
     */
    public ScrollAnimation createSetCurrentPageAnimation(int page) {
        ScrollAnimation scrollAnimation = null;
        // Returns null when there is no adapter, when the page is already current, or when the
        // page is out of bounds. Callers must handle null.
        if (mAdapter != null && page != getCurrentPage() && isPageWithinBounds(page)) {
            float currentPosition = getScrollPosition();
            scrollAnimation = new ScrollAnimation(currentPosition, page);
            scrollAnimation.setDuration(500);
            scrollAnimation.setInterpolator(SCROLL_ANIM_INTERPOLATOR);
        }
        return scrollAnimation;
    }

    /**
     * Scroll to a given target position in horizontal direction.
     *
     * @param target The position to move to.
     *
     */
    public void scrollTo(float target) {
        mScrollController.startMove();
        mScrollController.snapTo(target);
    }

    /**
     * Returns the horizontal scroll target, in other words, where in horizontal direction
     * scrolling is heading.
     *
     * @return the target scroll position in number of pages scrolled.
     */
    public float getScrollTarget() {
        return mScrollController.getSnapTarget();
    }

    /**
     * Get the current visible page.
     *
     * @return The index of the currently visible page.
     */
    public int getCurrentPage() {
        // Rounds to the nearest page. For example, 2.5 becomes 3 and 2.49 becomes 2.
        return Math.round(mScrollPosition);
    }

    /**
     * Check if a page index is within bounds, so that a page can be displayed at the index.
     *
     * @return {@code true} if the page index is within bounds, {@code false} otherwise.
     */
    private boolean isPageWithinBounds(int page) {
        return getLeftmostPage() <= page && page <= getRightmostPage();
    }

    /**
     * Get the left-most page index that can be displayed.
     *
     * @return The page index of the left-most page in the list.
     */
    public int getLeftmostPage() {
        return mLeftmostAdapterPage;
    }

    /**
     * Get the right-most page index that can be displayed.
     *
     * @return The page index of the right-most page in the list.
     */
    public int getRightmostPage() {
        return mRightmostAdapterPage;
    }

    /**
     * Notify all pages that they are not focused anymore.
     */
    public void onDefocus() {
        for (PageView page : mPages) {
            page.onDefocus();
        }
    }

    /**
     * Called when this view (and the screen) goes into focus.
     * The appropriate callback will be forwarded to the current page view.
     */
    public void onFocus() {
        // Make sure that there isn't an ongoing zoom or scroll.
        // If there is we want to wait until the interaction is finished.
        if (!mIsInteracting) {
            PageView page = findPage(getCurrentPage());
            if (page != null) {
                page.onFocus();
            }
        }
    }

    /**
     * Notify all pages that they are paused.
     */
    public void onPause() {
        for (PageView page : mPages) {
            page.onPause();
        }
    }

    /**
     * Notify the current page that it has been resumed.
     */
    public void onResume() {
        PageView page = findPage(getCurrentPage());
        if (page != null) {
            page.onResume();
        }
    }

    /**
     * Notify all pages that they have stopped.
     */
    public void onStop() {
        for (PageView page : mPages) {
            page.onStop();
        }
    }

    /**
     * Notify the current page that it has started.
     */
    public void onStart() {
        PageView page = findPage(getCurrentPage());
        if (page != null) {
            page.onStart();
        }
    }

    /**
     * Notify all pages that they have been detached.
     */
    public void onDetach() {
        for (PageView page : mPages) {
            page.onDetach();
        }
    }

    public void onDestroy() {
        for (PageView page : mPages) {
            page.onDestroy();
        }
    }

    /**
     * @see com.velnenor.flix.components.Component#setSize(float, float)
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        for (PageView pagePane : mPages) {
            pagePane.setSize(width, height);
        }
    }

    /**
     * Get the scrolling component.
     *
     * @return The scrolling component.
     */
    public Component getScrollableContent() {
        return mScrollableContent;
    }

    /**
     * Get the depth, calculated from the size of this component.
     *
     * @return the depth.
     */
    public float getDepth() {
        // Depth grows with the geometric mean of width and height. For example, 1080 by 1920 gives
        // sqrt(2073600) = 1440, and 1440 * 0.34 is about 489.6.
        float depth = (float) Math.sqrt(getWidth() * getHeight());
        depth *= 0.34f;
        return depth;
    }

    /**
     * Update the vertical position in the grid.
     *
     * @param pos the vertical position.
     */
    public void setGridVerticalPosition(float pos) {
        // Grid positions are stored rounded to whole cells.
        mGridVerticalPosition = Math.round(pos);
    }

    /**
     * Update the horizontal position in the grid.
     *
     * @param pos the horizontal position.
     */
    public void setGridHorizontalPosition(float pos) {
        mGridHorizontalPosition = Math.round(pos);
    }

    protected void updateFromTouch() {
        updateFromTouch(false);
    }

    /**
     * Set the scroll position.
     *
     * @param scrollPosition the scroll position to apply.
     */
    public void setScrollPosition(float scrollPosition) {
        mScrollPosition = scrollPosition;
        notifyScroll(mScrollPosition, getLeftmostPage(), getRightmostPage());
    }

    /**
     * Get the current scroll position.
     *
     * @return the current scroll position. A value of "3.5" means halfway between the third
     *         and fourth page.
     */
    public float getScrollPosition() {
        return mScrollPosition;
    }

    /**
     * Convenience method for {@link #zoomTo(float, boolean)}, which always animates.
     *
     * @param destination The destination zoom position.
     *
     * @see #zoomTo(float, boolean)
     */
    public void zoomTo(float destination) {
        zoomTo(destination, true);
    }

    /**
     * Zoom to a certain position.
     *
     * @param target    The zoom level to zoom to.
     * @param withTransition Whether to animate zoom or not.
     */
    public void zoomTo(float target, boolean withTransition) {
        // Without a transition, setting the value before the target makes the dynamics start at
        // rest on the target, so it settles at once.
        if (!withTransition) {
            // Reset the value
            mZoomTask.getDynamics().setValue(target);
        }
        mZoomTask.getDynamics().setTarget(target);
        mZoomTask.getDynamics().reset();

        getScene().addTask(mZoomTask);
    }

    /**
     * Set the current zoom position, and notify {@link #onZoomUpdated(float)} if it changed.
     *
     * @param zoomPosition the position to set.
     */
    public void setZoomPosition(float zoomPosition) {
        // The exact float comparison means only a real change reaches onZoomUpdated.
        if (zoomPosition != mZoomPosition) {
            mZoomPosition = zoomPosition;
            onZoomUpdated(zoomPosition);
        }
    }

    /**
     * Called when a zoom animation is started.
     *
     * @param zoomPosition    the current position of the zoom animation.
     */
    protected void onZoomStarted(float zoomPosition) {
    }

    /**
     * Called when a zoom animation is updated.
     *
     * @param zoomPosition    the current position of the zoom animation.
     */
    protected void onZoomUpdated(float zoomPosition) {
        mZoomPosition = zoomPosition;
    }

    /**
     * Called when a zoom animation is finished.
     *
     * @param zoomPosition    the current position of the zoom animation.
     */
    protected void onZoomFinished(float zoomPosition) {
    }

    /**
     * Enable or disable item animations.
     *
     * @param animationsEnabled {@code true} to enable item animations, {@code false} to disable them.
     */
    public void enableItemAnimations(boolean animationsEnabled) {
        mIsItemAnimationsEnabled = animationsEnabled;
    }

    /**
     * @param type The type of {@link ItemAnimationType} to be used for update animations.
     */
    public void setUpdateItemAnimationType(ItemAnimationType type) {
        mUpdateItemAnimationType = type;
    }

    /** @return The type of {@link ItemAnimationType} used for update animations. */
    public ItemAnimationType getUpdateItemAnimationType() {
        return mUpdateItemAnimationType;
    }

    /**
     * @param type The type of {@link ItemAnimationType} to be used for add animations.
     */
    public void setAddItemAnimationType(ItemAnimationType type) {
        mAddItemAnimationType = type;
    }

    /** @return The type of {@link ItemAnimationType} used for add animations. */
    public ItemAnimationType getAddItemAnimationType() {
        return mAddItemAnimationType;
    }

    /**
     * @param type The type of {@link ItemAnimationType} to be used for delete animations.
     */
    public void setDeleteItemAnimationType(ItemAnimationType type) {
        mDeleteItemAnimationType = type;
    }

    /** @return The type of {@link ItemAnimationType} used for delete animations. */
    public ItemAnimationType getDeleteItemAnimationType() {
        return mDeleteItemAnimationType;
    }

    /** @return {@code true} if item animations are enabled, otherwise {@code false}. */
    public boolean isItemAnimationsEnabled() {
        return mIsItemAnimationsEnabled;
    }

    /**
     * Find the page pane corresponding to a certain page index.
     *
     * @param pageIndex The page index to look for.
     *
     * @return The corresponding PageView, or null if no such page is found.
     */
    public PageView findPage(int pageIndex) {
        for (PageView page : mPages) {
            if (page.getPageIndex() == pageIndex) {
                return page;
            }
        }
        return null;
    }

    /**
     * Return the page that is currently visible.
     *
     * @return The current page view
     */
    public PageView getCurrentPageView() {
        return findPage(getCurrentPage());
    }

    /**
     * Notify that an interaction has started.
     */
    protected void notifyInteractionStart() {
        mIsInteracting = true;

        for (PageViewInteractionListener listener : mInteractionListeners) {
            listener.onInteractionStart();
        }
    }

    /**
     * Notify that the interaction has ended.
     */
    protected void notifyInteractionEnd() {
        mIsInteracting = false;

        for (PageViewInteractionListener listener : mInteractionListeners) {
            listener.onInteractionEnd();
        }
    }

    /**
     * Notify that this page has been scrolled.
     * @param scrollPosition          the current flat scroll position
     * @param leftmostPageIndex       the leftmost page
     * @param rightmostPageIndex      the rightmost page
     */
    protected void notifyScroll(float scrollPosition, float leftmostPageIndex,
            float rightmostPageIndex) {
        // Index-based loops do not use an iterator over the listener list.
        for (int i = 0, size = mPageViewGroupListeners.size(); i < size; ++i) {
            mPageViewGroupListeners.get(i).onScroll(scrollPosition, leftmostPageIndex,
                    rightmostPageIndex);
        }
    }

    /**
     * Notify that the number of pages have changed.
     *
     * @param nbrOfPages    the number of pages that are available
     * @param currentPosition the scroll position relative to the left-most page
     */
    protected void notifyNbrOfPagesChanged(int nbrOfPages, float currentPosition) {
        for (int i = 0, size = mPageViewGroupListeners.size(); i < size; ++i) {
            mPageViewGroupListeners.get(i).onNbrPagesChanged(nbrOfPages, currentPosition);
        }
    }

    /**
     * Returns {@code true} if the user is currently interacting with the page view group with a
     * touch gesture, or if an automatic scrolling is currently happening.
     *
     * @return {@code true} if an interaction is on-going. {@code false} otherwise.
     */
    public boolean isInteracting() {
        return mIsInteracting;
    }

    // from ComponentFocusListener
    /**
     * Callback for focus events.
     *
     * @param component The focused component.
     */
    @Override
    public void onComponentFocused(Component component) {

        PageView containingPage = (PageView) component.getProperty("ContainingPageView");
        if (containingPage != null) {
            int focusedPage = containingPage.getPageIndex();
            setCurrentPage(focusedPage, null);
        }
    }

    // from PageViewObserver
    /**
     * {@inheritDoc}
     */
    @Override
    public void onContentChanged() {
        // Rebuilds every page and item view from the adapter. Existing item views are harvested by
        // unique id and reused, so a surviving item keeps its view and animates from its old spot
        // instead of being recreated. Items in the adapter with no harvested view get a new view
        // and an add animation. Harvested views left unclaimed are the removed items and get a
        // delete animation or are released at once.
        if (mAdapter != null) {
            int[] knownPages = mAdapter.getPages();
            // A null or empty page list releases and clears every page, then skips the per-item
            // work, but still runs the scroll bound, touch and focus updates.
            if (knownPages == null || knownPages.length == 0) {
                // if pages doesn't have elements, removed it all
                for (PageView page : mPages) {
                    page.release(mAdapter);
                }
                mPages.clearAllDescendants();
                mLeftmostAdapterPage = 0;
                mRightmostAdapterPage = 0;
                adjustScrollBounds();
                updateFromTouch();
                enableItemAnimations(true);
                onFocus();
                return;
            }

            int nbrAdapterItems = mAdapter.getItemCount();
            int previousLeftAdapterPage = mLeftmostAdapterPage;
            int previousRightAdapterPage = mRightmostAdapterPage;

            // These are page sizes in pixels, cell size times cell count, passed as the page width
            // and height arguments of createPage/updatePage. For example 4 columns of 120 px cells
            // give 480.
            int pageNbrCol = mGrid.getCellWidth() * mGrid.getNumCols();
            int pageNbrRow = mGrid.getCellHeight() * mGrid.getNumRows();

            float parentWidth = mScrollableContent.getWidth();
            float parentHeight = mScrollableContent.getHeight();
            float pageWidth = mScene.getWidth();

            List<PageView> tempPages = new ArrayList<PageView>();

            // first pages
            mLeftmostAdapterPage = knownPages[0];

            // last pages
            mRightmostAdapterPage = knownPages[knownPages.length - 1];

            int leftmostPage = getLeftmostPage();
            int rightmostPage = getRightmostPage();

            // Keyed by item unique id. World coordinates are captured before the views are
            // detached, so a deleted item can fade out at the spot where it was last drawn.
            LongSparseArray<CurrentItemViewData> currentItemViews
                    = new LongSparseArray<CurrentItemViewData>();
            // remove and keep default views for reuse, so we do not recreate it
            for (PageView page : mPages) {
                List<PageItemView> items = page.getAllItemViews();
                for (PageItemView itemView : items) {
                    currentItemViews.put(itemView.getItem().getUniqueId(),
                            new CurrentItemViewData(itemView, itemView.getWorldX(),
                                    itemView.getWorldY(), itemView.getWorldZ()));
                }
                // Detaching all item views here lets the loop below re-add each survivor to
                // whatever page it now belongs to.
                page.removeAllItems();
            }

            int nbrOfPreviousItemViews = currentItemViews.size();
            // With no views to reuse this is a first fill, so nothing animates. Animations are
            // turned back on at the end of onContentChanged, even when they were disabled before
            // this call.
            if (nbrOfPreviousItemViews == 0) {
                enableItemAnimations(false);
            }
            boolean previousHadPages = mPages.getNbrChildren() > 0;
            // A single page with no items is treated like no pages, so it is thrown away and the
            // full range is rebuilt from scratch.
            boolean previousHadOneEmptyPage = mPages.getNbrChildren() == 1
                    && nbrOfPreviousItemViews == 0;

            if (!previousHadPages || previousHadOneEmptyPage) {
                if (previousHadOneEmptyPage) {
                    mPages.clearAllDescendants();
                }
                // all pages are recreated
                for (int i = leftmostPage; i <= rightmostPage; i++) {
                    // Both the creation and the placement use the adapter page index. Page i sits
                    // at i times the scene width, so negative indices lie left of the origin.
                    PageView view = createPage(getScene(), i, parentWidth, parentHeight, pageNbrCol,
                            pageNbrRow);
                    view.setPosition(i * pageWidth, 0);
                    addPage(view);
                }

            } else {
                // The bounds were already replaced with the adapter values above, so both flags
                // compare a value with itself and stay false here.
                boolean appendFirstPage = leftmostPage < mLeftmostAdapterPage;
                boolean appendLastPage = rightmostPage > mRightmostAdapterPage;

                if (appendFirstPage) {
                    // append a page to left
                    PageView view = createPage(getScene(), leftmostPage, parentWidth, parentHeight,
                            pageNbrCol, pageNbrRow);
                    tempPages.add(view);
                }

                PageView pageView;
                for (int i = mLeftmostAdapterPage; i <= mRightmostAdapterPage; i++) {
                    // Indices outside the previous range always get a fresh page. Indices inside
                    // it reuse the matching page when one exists.
                    if (i < previousLeftAdapterPage) {
                        // new pages are added before
                        pageView = createPage(mScene, i, parentWidth, parentHeight, pageNbrCol,
                                pageNbrRow);
                    } else if (i > previousRightAdapterPage) {
                        // new pages are added after
                        pageView = createPage(mScene, i, parentWidth, parentHeight, pageNbrCol,
                                pageNbrRow);
                    } else {
                        pageView = findPage(i);
                        if (pageView == null) {
                            // new pages or pages in an invalid state
                            pageView = createPage(mScene, i, parentWidth, parentHeight, pageNbrCol,
                                    pageNbrRow);
                        } else {
                            // update the existing page
                            pageView = updatePage(mScene, pageView, i, parentWidth, parentHeight,
                                    pageNbrCol, pageNbrRow);
                        }
                    }

                    // A null from createPage or updatePage simply drops that index from the group.
                    if (pageView != null) {
                        tempPages.add(pageView);
                    }
                }

                if (appendLastPage) {
                    pageView = createPage(mScene, rightmostPage, parentWidth, parentHeight,
                            pageNbrCol, pageNbrRow);
                    tempPages.add(pageView);
                }

                // The group is emptied and then refilled from tempPages so the children end up in
                // ascending page index order.
                mPages.clear();
                // add sorted list to the group
                for (PageView view : tempPages) {
                    addPage(view);
                    view.setPosition(view.getPageIndex() * pageWidth, 0);
                }
                tempPages.clear();
            }

            // The position sent to listeners is relative to the left-most page. For example, a
            // scroll position of 3.5 with a left-most page of 2 reports 1.5.
            notifyNbrOfPagesChanged(getPageCount(), getScrollPosition() - mLeftmostAdapterPage);

            // animate the items if the old position is currently available on the screen
            float currentX = getScrollPosition();
            for (int i = 0; i < nbrAdapterItems; i++) {

                // Each location is pooled and recycled at the end of the iteration, so it must not
                // be kept past this loop.
                PageLocation location = PageLocation.obtain();
                mAdapter.getLocation(i, location);

                PageView page = findPage(location.page);
                if (page != null) {
                    PageItemView itemView = null;
                    // Removing the entry marks the view as claimed. Whatever stays in the map
                    // after this loop counts as removed from the adapter.
                    CurrentItemViewData itemViewData = currentItemViews.get(mAdapter.getItemId(i));
                    if (itemViewData != null) {
                        itemView = itemViewData.mItemView;
                        currentItemViews.remove(mAdapter.getItemId(i));
                    }

                    if (itemView != null) {
                        // A reused view is re-added first and then updated. updatePageItem may
                        // animate it from the old local X/Y it had before this refresh.
                        page.add(itemView);
                        updatePageItem(itemView, i, location);
                        layoutPageItem(itemView, location);
                        onPageItemViewUpdated(itemView);
                    } else {
                        // we need a new PageItemView
                        itemView = mAdapter.getItemView(i);
                        if (itemView != null) {
                            page.add(itemView);
                            layoutPageItem(itemView, location);

                            // A new view gets its size and position set directly with no
                            // translate. Only the add animation, if any, is applied.
                            updatePageItemLocation(itemView, location);

                            onPageItemViewAdded(itemView);
                            // animate item view if the item is being added at a visible location
                            // and item animations are enabled
                            if (isVisible(location, currentX) && isItemAnimationsEnabled()) {
                                performAddItemAnimation(location, itemView);
                            }
                        }
                    }
                }
                location.recycle();
            }

            // Remove the item views that are no longer in the adapter
            Component removedItemsLayer = mScene.findByName("RemovedItems");
            // A picked-up item is released immediately rather than faded, as is every leftover
            // item while item animations are off.
            for (int i = 0, size = currentItemViews.size(); i < size; i++) {
                CurrentItemViewData tempItemView = currentItemViews.valueAt(i);
                if (isItemAnimationsEnabled() && !mAdapter.isItemPickedUp(tempItemView.mItemView.getItem())) {
                    performDeleteItemAnimation(removedItemsLayer, tempItemView);
                } else {
                    onPageItemViewRemoved(tempItemView.mItemView);
                    mAdapter.releaseItem(tempItemView.mItemView);
                }
            }
            currentItemViews.clear();

            mScene.invalidate();
        }

        adjustScrollBounds();
        updateFromTouch();
        enableItemAnimations(true);

        // Passes focus to the page now current. onFocus does nothing while a scroll or zoom
        // interaction is running.
        onFocus();
    }

    /**
     * Adjust the scroll bounds taking into account the number of pages
     */
    protected void adjustScrollBounds() {
        // Intentionally left empty (implemented by sub classes)
    }

    private void performAddItemAnimation(PageLocation location, PageItemView itemView) {
        // the animation to be added to the scene
        ComponentAnimation addItemAnimation = null;
        switch (mAddItemAnimationType) {
            case ITEM_NO_ANIMATION:
                // no add animation
                addItemAnimation = null;
                break;
            case ITEM_RANDOM_POPUP_ANIMATION:
                itemView.setVisible(false);
                addItemAnimation = createRandomPopupItemAnimation(itemView, location);
                break;
            case ITEM_POPUP_ANIMATION:
                // fall through
            default:
                // default add animation
                itemView.setVisible(false);
                addItemAnimation = createPopupItemAnimation(itemView, location);
                break;
        }
        if (addItemAnimation != null) {
            getScene().addTask(addItemAnimation);
        }
    }

    private void performUpdateItemAnimation(PageLocation location, PageItemView itemView,
            float oldX, float oldY) {
        float newX = itemView.getX();
        float newY = itemView.getY();

        ComponentAnimation updateItemAnimation = null;

        switch (mUpdateItemAnimationType) {
            case ITEM_NO_ANIMATION:
                // no update animation
                updateItemAnimation = null;
                break;
            case ITEM_RANDOM_POPUP_ANIMATION:
                itemView.setVisible(false);
                updateItemAnimation = createRandomPopupItemAnimation(itemView, location);
                break;
            case ITEM_TRANSLATE_ANIMATION:
                // fall through
            default:
                // default update animation
                updateItemAnimation = createTranslateAnimation(itemView, oldX, newX, oldY, newY);
                break;
        }

        if (updateItemAnimation != null) {
            updateItemAnimation.addListener(new Animation.Listener() {
                @Override
                public void onStart(Animation animation) {
                }
                @Override
                public void onFinish(Animation animation) {
                    mOngoingUpdateAnimations.remove(itemView);
                }
            });
            mOngoingUpdateAnimations.put(itemView, updateItemAnimation);
            getScene().addTask(updateItemAnimation);
        }
    }

    private void performDeleteItemAnimation(Component removedItemsLayer,
            CurrentItemViewData tempItemView) {
        // the animation to be added to the scene
        ComponentAnimation deleteItemAnimation = null;

        switch (mDeleteItemAnimationType) {
            case ITEM_NO_ANIMATION:
                // no delete animation
                deleteItemAnimation = null;
                break;
            case ITEM_FADEOUT_ANIMATION:
                // fall through
            default:
                // default delete animation
                deleteItemAnimation = createFadeOutAnimation(removedItemsLayer, tempItemView);
                break;
        }
        if (deleteItemAnimation != null) {
            getScene().addTask(deleteItemAnimation);
        }
    }

    private ComponentAnimation createRandomPopupItemAnimation(PageItemView itemView,
            PageLocation location) {
        ComponentAnimation animation = createPopupItemAnimation(itemView, location);
        // A random start delay between 100 and 400 ms spreads the pops out.
        long delay = 100 + (long) (Math.random() * 300);
        animation.setDelay(delay);
        return animation;
    }

    private ComponentAnimation createPopupItemAnimation(final PageItemView itemView,
            PageLocation location) {
        // Restores visibility when the task leaves the scheduler. This covers a popup that is
        // removed before it ever starts, which the hidden views above would otherwise stay stuck
        // in.
        ComponentAnimation animation = new ComponentAnimation(itemView) {
            @Override
            public void onRemovedFrom(Scheduler scheduler) {
                super.onRemovedFrom(scheduler);

                if (!itemView.isVisible()) {
                    itemView.setVisible(true);
                }
            }
        };

        // Single-cell items get a stronger overshoot and a shorter duration than larger items.
        if (location.rowSpan == 1 && location.colSpan == 1) {
            // overshoot
            animation.setInterpolator(ADD_SMALL_ITEM_INTERPOLATOR);
            animation.setDuration(200);
        } else {
            animation.setInterpolator(ADD_LARGE_ITEM_INTERPOLATOR);
            animation.setDuration(300);
        }
        animation.setAlpha(0.0f, 1.0f);
        animation.setScaling(0.25f, 1.0f);
        animation.setVisibleOnStart(true);

        return animation;
    }

    private ComponentAnimation createTranslateAnimation(PageItemView itemView, float oldX,
            float newX, float oldY, float newY) {
        ComponentAnimation animation = new ComponentAnimation(itemView);
        animation.setDuration(300);
        animation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        animation.setX(oldX, newX);
        animation.setY(oldY, newY);
        return animation;
    }

    private ComponentAnimation createFadeOutAnimation(final Component removedItemsLayer,
            final CurrentItemViewData tempItemView) {
        final PageItemView itemView = tempItemView.mItemView;
        // Position is zeroed because the wrapper component c below carries the captured world
        // position. The item keeps its old on-screen place after leaving its page.
        itemView.setPosition(0, 0, 0);

        final Component c = new Component(mScene);
        removedItemsLayer.addChild(c);
        c.addChild(itemView);
        c.setPosition(tempItemView.mWorldX, tempItemView.mWorldY, tempItemView.mWorldZ);
        c.setCameraProjection(2);

        // Release and wrapper removal happen in onFinish, so the item stays in the adapter's hands
        // until the fade completes.
        ComponentAnimation animation = new ComponentAnimation(itemView) {
            @Override
            public void onFinish() {
                onPageItemViewRemoved(itemView);
                mAdapter.releaseItem(tempItemView.mItemView);

                removedItemsLayer.removeChild(c);

                super.onFinish();
            }
        };
        animation.setDuration(300);
        animation.setInterpolator(DELETE_ITEM_INTERPOLATOR);
        animation.setDescendantAlpha(true);
        animation.setAlpha(1.0f, 0.0f);
        animation.setScaling(1.0f, 0.25f);

        return animation;
    }

    /**
     * Callback when an item view is added.
     *
     * @param itemView    the item view that is added.
     */
    protected void onPageItemViewAdded(PageItemView itemView) {
        // Do nothing
    }

    /**
     * Callback when an item view is removed.
     *
     * @param itemView    the item view that is removed.
     */
    protected void onPageItemViewRemoved(PageItemView itemView) {
        // Do nothing
    }

    /**
     * Callback when an item view has been updated.
     *
     * @param itemView    the item view that was updated and added.
     */
    protected void onPageItemViewUpdated(PageItemView itemView) {
        // Do nothing
    }

    /**
     * Get the page that is default. Once a valid page has been found, the current page is
     * returned. Otherwise, if the initial page index of the adapter is valid (not
     * {@link Integer#MAX_VALUE}) it is used, else the left-most page will be the default page.
     *
     * @return The default page.
     */
    protected int getDefaultPage() {
        int pageIndex = getCurrentPage();
        if (mAdapter != null) {
            int initialPageIndex = mAdapter.getDefaultPage();
            if (mHasValidPage) {
                pageIndex = getCurrentPage();
            } else {
                // Integer.MAX_VALUE from the adapter means no initial page. Once any real page is
                // known, later calls keep the current page. The result is always clamped to the
                // page bounds.
                mHasValidPage = initialPageIndex != Integer.MAX_VALUE;
                if (mHasValidPage) {
                    pageIndex = initialPageIndex;
                } else {
                    pageIndex = getLeftmostPage();
                }
            }
            pageIndex = MathUtil.clamp(pageIndex, getLeftmostPage(), getRightmostPage());
        }
        return pageIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageItemChanged(long itemId) {
        if (mAdapter != null) {
            PageItemView itemView = getPageItem(itemId);
            int adapterPosition = mAdapter.getIndex(itemId);
            // -1 from getIndex means the id is no longer in the adapter, so the change is ignored.
            if (itemView != null && adapterPosition != -1) {
                // do layout of existing item if a new adapterPosition is set and position correct
                PageLocation newLocation = PageLocation.obtain();
                mAdapter.getLocation(adapterPosition, newLocation);

                updatePageItem(itemView, adapterPosition, newLocation);
                layoutPageItem(itemView, newLocation);

                onPageItemViewUpdated(itemView);

                mScene.invalidate();

                newLocation.recycle();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPageItemOrderChanged() {
        // intentionally left blank
    }

    /**
     * Adds a page to view mPages.
     *
     * @param pageView The page to add.
     */
    private void addPage(PageView pageView) {
        mPages.addChild(pageView);
    }

    private void layoutPageItem(PageItemView pageItemView, PageLocation location) {
        int cellWidth = mGrid.getCellWidth();
        int cellHeight = mGrid.getCellHeight();
        // A span of 0 or less is laid out as one cell.
        pageItemView.layout(Math.max(1, location.colSpan) * cellWidth, Math.max(1, location.rowSpan)
                * cellHeight);
    }

    private void updatePageItem(PageItemView pageItemView, int adapterPosition,
            PageLocation pageLocation) {

        float oldX = pageItemView.getX();
        float oldY = pageItemView.getY();

        // Any unfinished translate is cancelled first, so the view's current X/Y, read above,
        // becomes the new animation's start and the two animations never fight.
        Animation ongoingUpdateAnimation = mOngoingUpdateAnimations.remove(pageItemView);
        if (ongoingUpdateAnimation != null) {
            getScene().removeTask(ongoingUpdateAnimation);
        }

        mAdapter.updateItemView(pageItemView, adapterPosition);

        // The random popup update type animates even when neither size nor position changed.
        boolean shouldAnimate =
                updatePageItemLocation(pageItemView, pageLocation)
                || mUpdateItemAnimationType == ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION;

        if (shouldAnimate && isVisible() && isItemAnimationsEnabled()) {
            float currentX = getScrollPosition();
            float pageWidth = mScrollableContent.getWidth();
            // only animate if the new or the current location is visible
            if (isVisible(pageLocation, currentX)
                    || isVisible(pageItemView.getX(), currentX, pageWidth)) {
                performUpdateItemAnimation(pageLocation, pageItemView, oldX, oldY);
            }
        }
    }

    private boolean updatePageItemLocation(PageItemView pageItemView, PageLocation location) {
        boolean changed = false;
        int itemX = calculatePageItemPositionX(mGrid, location);
        int itemY = calculatePageItemPositionY(mGrid, location);
        int itemWidth = location.colSpan * mGrid.getCellWidth();
        int itemHeight = location.rowSpan * mGrid.getCellHeight();

        if (itemWidth != pageItemView.getWidth() || itemHeight != pageItemView.getHeight()) {
            pageItemView.setSize(itemWidth, itemHeight);
            changed = true;
        }

        // apply position even if the size is identical
        if (itemX != Math.round(pageItemView.getX()) || itemY != Math.round(pageItemView.getY())) {
            pageItemView.setPosition(itemX, itemY);
            Layouter.snapToPixel(pageItemView);
            changed = true;
        }

        return changed;
    }

    private boolean isVisible(PageLocation location, float currentX) {
        // Visible means within one page of the scroll position. For example, at 2.4 the pages 2
        // and 3 count, but 4 (distance 1.6) does not, and 1 (1.4) does not.
        return !(Math.abs(location.page - currentX) > 1);
    }

    private boolean isVisible(float itemX, float currentX, float pageWidth) {
        // Converts a local X into pages by dividing by the scrollable width, then applies the same
        // one-page test.
        return !(Math.abs(itemX / pageWidth - currentX) > 1);
    }

    /**
     * Calculate the x position of a page item. This will return the position of the cell center.
     */
    protected int calculatePageItemPositionX(Grid grid, PageLocation location) {
        int cellWidth = grid.getCellWidth();
        // Positions are relative to the page centre. For example, 4 columns of 100 px at col 1
        // give (1 - 2) * 100 = -100, and a colSpan of 2 adds 100, so the centre ends at 0.
        float originalX = (location.col - grid.getNumCols() * 0.5f) * cellWidth;
        int itemX = Math.round(originalX);
        // add position to center the item properly
        return itemX + (location.colSpan * cellWidth / 2);
    }

    protected int calculatePageItemPositionY(Grid grid, PageLocation location) {
        int cellHeight = grid.getCellHeight();
        float originalY = (location.row - grid.getNumRows() * 0.5f) * cellHeight;
        int itemY = Math.round(originalY);
        // add position to center the item properly
        return itemY + (location.rowSpan * cellHeight / 2);
    }

    /**
     * Get an item based on an item id.
     *
     * @param itemId The item id of the item to get.
     *
     * @return The PageItemView associated with {@code itemId}, or {@code null} if it could not be
     * found.
     */
    public PageItemView getPageItem(long itemId) {
        for (PageView page : mPages) {
            PageItemView pageItemView = page.getItemView(itemId);
            if (pageItemView != null) {
                return pageItemView;
            }
        }
        return null;
    }

    /**
     * Create a {@link PageView} for the given page index.
     *
     * @return the newly created {@link PageView}
     */
    protected abstract PageView createPage(Scene scene, int pageIndex, float parentWidth,
            float parentHeight, float pageWidth, float pageHeight);

    /**
     * Update an existing {@link PageView} for the given page index.
     *
     * @param scene The base scene object
     * @param pageView The page to update
     * @param pageIndex The index of the page to be fetched from the adapter
     * @param parentWidth The width of the scrollable area
     * @param parentHeight The height of the scrollable area
     * @param pageWidth The width of the page
     * @param pageHeight The height of the page
     * @return the updated {@link PageView}
     */
    protected abstract PageView updatePage(Scene scene, PageView pageView, int pageIndex,
            float parentWidth, float parentHeight, float pageWidth, float pageHeight);

    /**
     * Utility function. This should be called whenever the scrolling, rubber-banding or
     * internal pointer states have been updated.
     *
     * @param force {@code true} if the update should be performed in the current cycle, even if
     * no changes have been detected. {@code false} otherwise.
     */
    protected abstract void updateFromTouch(boolean force);

    /**
     * Configures a Horizontal scroll controller.
     */
    protected void setupHorizontalScrollController(ListTouchHelper scrollController) {
        scrollController.setDirection(1);
        scrollController.setDefaultParams();

        scrollController.setRubberbandLength(0.3f);
        scrollController.adjustRubberband(1.5f, 1.5f, 1.0f);

        // Bounds start at zero width and are expected to be set once the page count is known.
        scrollController.setBounds(0.0f, 0.0f);

        scrollController.setAutoSnapping(true);
        // With a threshold of negative infinity, any release velocity counts as a fling.
        scrollController.setFlingVelocityThreshold(Float.NEGATIVE_INFINITY);
        scrollController.adjustSnapping(4.0f, 1.0f);

        scrollController.setDpiScaling(1.0f);
        adjustHorizontalScrollSpeed(scrollController);
        scrollController.adjustScrolling(1.2f, 1.0f, 1.3f, 12.0f);
    }

    /**
     * Scales the scroll speeds to the width of this component.
     * @param scrollController the scrollController to be scaled.
     */
    protected void adjustHorizontalScrollSpeed(ListTouchHelper scrollController) {
        float virtualWidth = getWidth();
        // Speeds are scaled per pixel of width, so dragging one full width moves the scroll
        // position by one page.
        scrollController.setDraggingSpeed(1.0f / virtualWidth);
        scrollController.setFlingSpeed(1.0f / virtualWidth);
        scrollController.setSnapDistanceTolerance(1.0f / virtualWidth);
    }

    /**
     * Set the size of the scrollable content.
     *
     * @param contentWidth the width of the content.
     * @param contentHeight the height of the content.
     */
    public void setScrollableContentSize(float contentWidth, float contentHeight) {
        mScrollableContent.setSize(contentWidth, contentHeight);
    }

    /**
     * Snap to its nearest position.
     */
    public void snapToClosestPage() {
        mScrollController.snapToClosest();
    }

    /**
     * Get the number of pages.
     *
     * @return if an adapter is set, the number of pages is returned. Otherwise just return 1.
     */
    public int getPageCount() {
        return mAdapter != null ? mAdapter.getPageCount() : 1;
    }

    /**
     * A ScrollAnimation is an animation that will scroll to a specified position.
     */
    private class ScrollAnimation extends Animation {

        private final float mStartPosition;
        private final float mEndPosition;

        /**
         * Construct a ScrollAnimation.
         *
         * @param startPosition The start position of the scrolling.
         * @param endPosition The target position of the scrolling.
         */
        public ScrollAnimation(float startPosition, float endPosition) {
            mStartPosition = startPosition;
            mEndPosition = endPosition;
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            // Marks an interaction for the whole animation, so onFocus is held back until it ends.
            notifyInteractionStart();
        }

        @Override
        public void onUpdate(float fraction, float dtSeconds) {
            setScrollPosition(interpolate(mStartPosition, mEndPosition, fraction));
            updateFromTouch();
        }

        @Override
        public void onFinish() {
            if (mScrollController != null) {
                // Re-syncs the touch helper to the page rounded from the final position, so a
                // later drag starts from where the animation ended.
                mScrollController.moveTo(getCurrentPage());
            }
            notifyInteractionEnd();
        }

    }

    // Unused method that is part of the LifeCycleListener interface
    @Override
    public void onConfigurationChanged(Configuration config) {
    }

    @Override
    public void onSceneCreated(int width, int height) {
        updateFromTouch(true);
    }

    @Override
    public void onSceneSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight) {
        updateFromTouch(true);
        // Turned off so that the layout after a size change snaps into place instead of animating.
        // onContentChanged turns animations back on.
        enableItemAnimations(false);
        onContentChanged();
    }
}
