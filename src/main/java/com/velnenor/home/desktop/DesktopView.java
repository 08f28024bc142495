/*
 * Lays out desktop pages as a horizontal carousel and drives scrolling, zooming, edit mode and
 * page add and delete animations over them. Touch reaches the GestureDetector, then the
 * ListTouchHelper, then ScrollListener, which sets the scroll position and calls updateFromTouch;
 * that method places the scrollable content at the grid offset and depth, and animatePages then
 * sets each page's position on a circle. onZoomUpdated blends the grid offset and depth toward
 * either the edit-mode (CUI) targets or the drag-and-drop targets, chosen by mEnableEditButtons.
 * Edit mode and expand-bounds pages are flags read by createPage, updatePage and the page-range
 * getters, and each change to them rebuilds pages through onContentChanged. Add and delete
 * animations temporarily change the page children or their position offsets, and they restore them
 * when they finish.
 */
package com.velnenor.home.desktop;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import com.sahaab.home.R;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.flix.util.Dynamics;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.search.SearchBarView;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewBackplate;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewSelectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the desktop pages with widgets and apps organized in grids, arranged
 * in a rotating carousel that can be scrolled to show the next or previous pages.
 */
public abstract class DesktopView extends PageViewGroup implements Scene.Touchable.Dispatcher, PageViewSelectionListener {

    /**
     * Grid offset used when not zoomed out. It is the resource offset plus the DisplayData offset,
     * and setUpGridPositions recomputes it from the constructor and on every scene size change.
     */
    private float mNormalGridHorizontalPosition;

    private float mNormalGridVerticalPosition;

    /**
     * The three drag-and-drop fields are the zoomed targets that onZoomUpdated blends toward when
     * edit buttons are off. Unlike the normal and CUI positions, they get no DisplayData offset.
     */
    private float mDragNDropZoomVerticalPosition;

    private float mDragNDropZoomHorizontalPosition;

    private float mDragNDropZoomDepthPosition;

    /**
     * Depth factor for the edit-mode zoom. onZoomUpdated multiplies the zoom position by it, and
     * onSceneSizeChanged assigns it directly to mZoomPosition while the view is zoomed out.
     */
    private float mCuiZoomDepthPosition;

    /**
     * The two factors are multiplied by the large CUI grid height, with the sign flipped, to give
     * mCuiZoomGridVerticalPosition and mCuiZoomGridHorizontalPosition.
     */
    private float mCuiZoomGridVerticalPositionFactor;

    private float mCuiZoomGridHorizontalPositionFactor;

    private float mCuiZoomGridVerticalPosition;

    private float mCuiZoomGridHorizontalPosition;

    /**
     * Set by zoomOutToCui and cleared by zoomInFromCui. layoutDesktop reads it to pick the CUI or
     * normal grid offset, and onPageItemViewAdded reads it to make new items untouchable.
     */
    private boolean mIsZoomedOut;

    /**
     * Non-null only while a delete animation runs. runDeletePageAnimation ignores any new request
     * until the finish listener sets it back to null.
     */
    private PageView mPageViewToDelete;

    /**
     * Used without a null check by zoomOutToCui and zoomInFromCui, so setPageIndicatorView must be
     * called before either of them.
     */
    protected DesktopPageIndicatorView mPageIndicatorView;

    /**
     * Every registered listener receives page selections that reach onPageViewSelected. Adding the
     * same listener twice makes it receive each selection twice.
     */
    private List<PageViewSelectionListener> mSelectionListeners = new ArrayList<PageViewSelectionListener>();

    /**
     * Receives backplate clicks and long presses through notifyClick and notifyLongPress, with raw
     * screen coordinates.
     */
    private List<DesktopViewTouchListener> mTouchListeners = new ArrayList<DesktopViewTouchListener>();

    private SelectHomePageListener mSelectHomePageListener;

    private DeletePageListener mDeletePageListener;

    /**
     * When true, getLeftmostPage and getRightmostPage widen the range by one page on each side,
     * and createPage builds those extra pages as ExpandBoundsPageView.
     */
    private boolean mEnableExpandBoundsPages = false;

    /**
     * The edit-mode flag. When true, updatePage wires the home and delete buttons and makes
     * backplates opaque, and onZoomUpdated uses the CUI zoom targets instead of the drag-and-drop
     * ones.
     */
    private boolean mEnableEditButtons = false;

    /**
     * Holds 0 while the search bar is visible and 2 while it is hidden, as set by
     * setSearchBarVisible. The value 1 is set only by the CUI zoom-out finish.
     */
    private int mDefaultPageIndicatorLayout = 0;

    /**
     * Starts from the default layout, 0, because field initializers run in declaration order.
     */
    protected int mPageIndicatorLayout = mDefaultPageIndicatorLayout;

    protected SearchBarView mSearchBarView;

    /**
     * Shows if touch events are currently enabled or not. Calls to
     * touch clients will be blocked if this is set to false.
     */
    private boolean mTouchEnabled;

    /** Vertical offset of the page indicator. */
    protected float mPageIndicatorVerticalOffset;

    /** Touch area behind the page views. */
    private PageViewBackplate mPageViewTouchArea;

    /** Resize frame */
    private ResizableFrame mResizableFrame;

    /**
     * Its target is set to the latest drag velocity in ScrollListener.onMove. It settles once it
     * is within 0.01 of its target.
     */
    private SpringDynamics mFlickDynamics;
    /**
     * When false, touch events still reach children but skip the gesture detector, so the pages
     * cannot be dragged.
     */
    private boolean mDragEnabled;

    /**
     * Combines a fly-out of the deleted page's content with a move of the remaining pages.
     * Deleting an edge page scrolls to its neighbour, and deleting a middle page slides the pages
     * to its right left by one slot.
     */
    private class DeletePageAnimation extends AnimationSet {
        public DeletePageAnimation(final PageView pageViewToDelete) {
            ComponentAnimation pageViewAnimation = new ComponentAnimation(pageViewToDelete.getContent(), 300);
            pageViewAnimation.setZ(0, -800); // Show the pane flying out
            pageViewAnimation.setAlpha(1, 0);
            pageViewAnimation.setDescendantAlpha(true);
            pageViewAnimation.setInvisibleOnEnd(true);
            pageViewAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
            // Resets depth and alpha on the content itself, so the same page view can be shown
            // again once runDeletePageAnimation makes its content visible.
            pageViewAnimation.addListener(new Animation.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    Component pageViewContent = pageViewToDelete.getContent();
                    // Reset the z value and alpha when the animation has finished
                    pageViewContent.setZ(0);
                    pageViewContent.setAlpha(1.0f);
                    pageViewContent.setDescendantAlpha(1.0f);
                }
            });

            addAnimation(pageViewAnimation);

            // Example with adapter pages 0 to 3: deleting page 3 at scroll position 3.0, which is
            // greater than 2, targets page 2. Deleting page 0 at scroll position 0.4, which is
            // less than 1, targets page 1. If the deleted edge page is not near the scroll
            // position, the current page is kept.
            int pageIndex = pageViewToDelete.getPageIndex();
            if (pageIndex == mRightmostAdapterPage || pageIndex == mLeftmostAdapterPage) {
                // If removing the pane from the edge
                float currentPagePosition = getScrollPosition();
                int newCurrentPage = getCurrentPage();
                if (pageIndex == mRightmostAdapterPage && currentPagePosition > mRightmostAdapterPage - 1) {
                    // Removing a pane on the right edge
                    newCurrentPage = mRightmostAdapterPage - 1;
                } else if (pageIndex == mLeftmostAdapterPage && currentPagePosition < mLeftmostAdapterPage + 1) {
                    // Removing left edge
                    newCurrentPage = mLeftmostAdapterPage + 1;
                }

                Animation moveAnimation = createSetCurrentPageAnimation(newCurrentPage);
                // The move animation is added only when one is returned, so the set may hold just
                // the fly-out.
                if (moveAnimation != null) {
                    addAnimation(moveAnimation);
                }
            } else {
                // If removing pane in the middle
                Animation moveAnimation = new Animation(300, 100) {
                    @Override
                    public void onUpdate(float load, float delta) {
                        // First relevant index is the page to the right of the deleted page
                        int firstRelevantIndex = pageIndex + 1 - getLeftmostPage();
                        // Last relevant index is the index of the rightmost page
                        int lastRelevantIndex = getRightmostPage() - getLeftmostPage();
                        for (int i = firstRelevantIndex; i <= lastRelevantIndex; i++) {
                            PageView pageView = mPages.getChild(i);
                            pageView.setPagePositionOffset(-load);
                        }
                        // Each frame is re-laid so that animatePages picks up the changed offsets.
                        updateFromTouch();
                    }

                    @Override
                    public void onFinish() {
                        // The offsets are cleared at the end so that the pages return to their own
                        // slots once the adapter has removed the page.
                        int firstRelevantIndex = pageIndex + 1 - getLeftmostPage();
                        int lastRelevantIndex = getRightmostPage() - getLeftmostPage();
                        for (int i = firstRelevantIndex; i <= lastRelevantIndex; i++) {
                            PageView pageView = mPages.getChild(i);
                            pageView.setPagePositionOffset(0);
                        }
                    }
                };
                moveAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
                addAnimation(moveAnimation);
            }
        }
    }

    /**
     * Builds the touch chain. The backplate receives unhandled clicks and long presses, and the
     * gesture detector, which drags horizontally only, feeds the ListTouchHelper. That helper
     * reports to ScrollListener.
     */
    public DesktopView(Scene scene, Grid grid) {
        super(scene, grid);

        setId(R.id.desktop);
        setName("DesktopView");
        mTouchEnabled = true;
        mDragEnabled = true;

        // The backplate is created at zero size and added as the first child, so it sits behind
        // the pages. Its callbacks pass raw screen coordinates on to the touch listeners.
        mPageViewTouchArea = new PageViewBackplate(getScene(), 0, 0);
        mPageViewTouchArea.setTouchListener(new PageViewBackplate.PageViewBackPlateListener() {
            @Override
            public boolean onLongPress(float x, float y, float rawX, float rawY) {
                notifyLongPress(rawX, rawY);
                return true;
            }

            @Override
            public void onClick(float x, float y, float rawX, float rawY) {
                notifyClick(rawX, rawY);
            }
        });
        mPageViewTouchArea.setName("Page view backplate");
        mPageViewTouchArea.setTrackTouchFromOutside(true);
        addChildFirst(mPageViewTouchArea);

        // The frame stays hidden until showResizableFrame attaches it to an item.
        mResizableFrame = new ResizableFrame(scene, grid);
        mResizableFrame.setVisible(false);
        mFlickDynamics = new SpringDynamics(300, 1);
        mFlickDynamics.setAtRestDistance(0.01f);

        mGestureDetector = new GestureDetector(scene.getContext());
        mGestureDetector.setVerticalDraggingEnabled(false);

        mScrollController = new ListTouchHelper(scene.getContext(), getScene().getScheduler());
        setupHorizontalScrollController(mScrollController);
        mScrollListener = new ScrollListener();
        mScrollController.addListener(mScrollListener);
        mGestureDetector.addGestureListener(mScrollController);

        // Don't cull
        mScrollableContent.setCullingArea(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY,
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);

        // The resource values and grid positions are loaded before any layout, because
        // layoutDesktop and onZoomUpdated read the position fields.
        updateResourceValues();

        setUpGridPositions();
    }

    /**
     * Reads the page indicator's vertical offset as a raw float resource. updateConfiguration
     * calls it again.
     */
    private void updateResourceValues() {
        ResourceManager rm = HomeApplication.getResourceManager(mScene.getContext());
        TypedValue typedValue = new TypedValue();
        rm.getValue(R.raw.desktop_pagination_vertical_offset, typedValue, true);
        mPageIndicatorVerticalOffset = typedValue.getFloat();
    }

    /**
     * Grid positions are not recomputed here. That happens only in the constructor and in
     * onSceneSizeChanged.
     */
    @Override
    public void updateConfiguration(Grid grid) {
        super.updateConfiguration(grid);
        updateResourceValues();
        mResizableFrame.updateConfiguration(grid);
    }

    @Override
    public void onDestroy() {
        // The null checks guard the detector and scroll controller before they are torn down.
        if (mGestureDetector != null) {
            mGestureDetector.onDestroy();
        }
        if (mScrollController != null) {
            mScrollController.clearListeners();
        }
        super.onDestroy();
    }

    public void addSelectionListener(PageViewSelectionListener selectionListener) {
        mSelectionListeners.add(selectionListener);
    }

    public void removeSelectionListener(PageViewSelectionListener selectionListener) {
        mSelectionListeners.remove(selectionListener);
    }

    /**
     * Lays out the desktop as soon as it is attached, so its size and grid offsets come from the
     * parent.
     */
    @Override
    public void onAddedTo(Component parent) {
        layoutDesktop();
    }

    @Override
    public void onSceneSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight) {
        // Grid positions are recomputed first because layoutDesktop reads them. While zoomed out,
        // mZoomPosition jumps straight to the full CUI depth, because layoutDesktop sets only the
        // grid offsets.
        setUpGridPositions();
        layoutDesktop();
        if (mIsZoomedOut) {
            mZoomPosition = mCuiZoomDepthPosition;
        }
        super.onSceneSizeChanged(oldWidth, oldHeight, newWidth, newHeight);
        layoutPageIndicator();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideResizableFrame();
    }

    /**
     * Besides storing the indicator, this adds it as a child of the desktop view.
     */
    public void setPageIndicatorView(DesktopPageIndicatorView pageIndicatorView) {
        mPageIndicatorView = pageIndicatorView;
        addChild(pageIndicatorView);
    }

    public void setSearchBarView(SearchBarView view) {
        mSearchBarView = view;
        addChild(view);
    }

    /**
     * Sizes the view to its parent, sizes the scrollable content to the whole grid, adjusts scroll
     * speed, and then places the grid, the indicator and the search bar.
     */
    public void layoutDesktop() {

        setSizeToParent();

        // Example: 4 columns of 180-pixel cells and 5 rows of 200-pixel cells give scrollable
        // content 720 by 1000.
        setScrollableContentSize(mGrid.getCellWidth() * mGrid.getNumCols(), mGrid.getCellHeight() * mGrid.getNumRows());

        adjustHorizontalScrollSpeed(mScrollController);

        if (mIsZoomedOut) {
            setGridVerticalPosition(mCuiZoomGridVerticalPosition);
            setGridHorizontalPosition(mCuiZoomGridHorizontalPosition);
        } else {
            setGridHorizontalPosition(mNormalGridHorizontalPosition);
            setGridVerticalPosition(mNormalGridVerticalPosition);
        }

        layoutPageIndicator();
        layoutSearchBar();
    }

    /**
     * Loads every zoom target from resources. The normal and CUI positions also include the
     * DisplayData x and y offsets.
     */
    private void setUpGridPositions() {
        Scene scene = getScene();
        ResourceManager rm = HomeApplication.getResourceManager(scene.getContext());

        mNormalGridVerticalPosition = rm.getDimension(R.dimen.desktop_grid_vertical_offset) + DisplayData.getYoffset();
        mNormalGridHorizontalPosition = rm.getDimension(R.dimen.desktop_grid_horizontal_offset) + DisplayData.getXoffset();
        mDragNDropZoomVerticalPosition = rm.getDimension(R.dimen.desktop_grid_dragndrop_vertical_offset);
        mDragNDropZoomHorizontalPosition = rm.getDimension(R.dimen.desktop_grid_dragndrop_horizontal_offset);
        TypedValue typedValue = new TypedValue();
        rm.getValue(R.raw.desktop_dragndrop_zoom_position, typedValue, true);
        mDragNDropZoomDepthPosition = typedValue.getFloat();
        rm.getValue(R.raw.desktop_cui_zoom_position, typedValue, true);
        mCuiZoomDepthPosition = typedValue.getFloat();
        rm.getValue(R.raw.desktop_cui_zoom_grid_vertical_position_factor, typedValue, true);
        mCuiZoomGridVerticalPositionFactor = typedValue.getFloat();
        rm.getValue(R.raw.desktop_cui_zoom_grid_horizontal_position_factor, typedValue, true);
        mCuiZoomGridHorizontalPositionFactor = typedValue.getFloat();

        // Calculate the grid positions from offset factor and grid size
        float gridHeight = rm.getDimension(R.dimen.cui_grid_height_large);
        // Example: a factor of 0.25, a grid height of 800 and a y offset of 0 give a CUI vertical
        // position of -200.
        mCuiZoomGridVerticalPosition = -mCuiZoomGridVerticalPositionFactor * gridHeight + DisplayData.getYoffset();
        mCuiZoomGridHorizontalPosition = -mCuiZoomGridHorizontalPositionFactor * gridHeight + DisplayData.getXoffset();
    }

    /**
     * Forwards selections to every listener. Expand pages report here because
     * createExpandBoundsPageView registers this view with them.
     */
    public void onPageViewSelected(int pageIndex) {

        for (PageViewSelectionListener listener : mSelectionListeners) {
            listener.onPageViewSelected(pageIndex);
        }
    }

    /**
     * Enables or disables touch for this desktop view. While touch is disabled, any
     * registered touch listeners will not receive any touch events.
     * @param enabled <code>true</code> if touch events should be forwarded to touch
     *            listeners, <code>false</code> if touch events should be ignored.
     */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent event) {
        // When touch is disabled, the event is dropped before the gesture detector sees it, so no
        // scroll can start.
        if (mTouchEnabled) {
            boolean handled = false;
            if (mDragEnabled) {
                mGestureDetector.onTouchEvent(event);
            }
            // The result is true only if a child handled the event. Feeding the gesture detector
            // does not count as handling.
            if (getScene().dispatchTouchEventToChildren(event, this)) {
                handled = true;
            }
            return handled;
        }
        return false;
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent event) {
        // Hover events pass to children even while touch is disabled.
        return getScene().dispatchHoverEventToChildren(event, this);
    }

    public void setSelectHomePageListener(SelectHomePageListener listener) {
        mSelectHomePageListener = listener;
    }

    public void setDeletePageListener(DeletePageListener listener) {
        mDeletePageListener = listener;
    }

    public void addTouchListener(DesktopViewTouchListener listener) {
        mTouchListeners.add(listener);
    }

    public void removeTouchListener(DesktopViewTouchListener listener) {
        mTouchListeners.remove(listener);
    }

    public void setResizableFrameListener(ResizableFrameListener listener) {
        mResizableFrame.setListener(listener);
    }

    public PageView getCurrentPageView() {
        return findPage(getCurrentPage());
    }

    /**
     * Updates which page is marked as the home page without rebuilding the pages.
     */
    public void setHomePageIndex(int page) {
        // Only adapter pages are visited, so expand pages are skipped. Pages that are not found,
        // and pages without a SelectHomePageView, are left unchanged.
        for (int i = mLeftmostAdapterPage; i <= mRightmostAdapterPage; i++) {
            PageView pageView = findPage(i);
            if (pageView != null) {
                Component button = pageView.findById(R.id.select_home_page_button);
                if (button instanceof SelectHomePageView) {
                    ((SelectHomePageView) button).selectAsHomePage(i == page);
                }
            }
        }
    }

    public boolean isOnHomePage() {
        int homePage = mAdapter.getHomePage();
        return homePage == getCurrentPage();
    }

    /**
     * Sizes the page and, in edit mode on adapter pages only, relabels and rewires its home and
     * delete buttons. Backplate alpha is always set, to 1 in edit mode and 0 otherwise.
     */
    @Override
    protected PageView updatePage(Scene scene, PageView pageView,
                                  int page, float pageParentWidth, float pageParentHeight, float pageWidth, float pageHeight) {
        if (pageView instanceof DesktopPageView) {
            DesktopPageView desktopPage = (DesktopPageView) pageView;

            boolean isAdapterPage = mLeftmostAdapterPage <= page && page <= mRightmostAdapterPage;

            pageView.setSize(pageWidth, pageHeight);
            ((DesktopPageView) pageView).updateBackplateSize(pageWidth, pageHeight * 1.1f);
            if (mEnableEditButtons && isAdapterPage) {
                // Only put buttons on the actual desktop pages and not the expand pages
                boolean isHomePage = page == mAdapter.getHomePage();

                // The home button is only visible if there is more than one page.
                boolean showHomeButton = true;
                // A difference of 0 means a single adapter page, where choosing a home page has no
                // effect, so the button is hidden.
                if (mRightmostAdapterPage - mLeftmostAdapterPage == 0) {
                    showHomeButton = false;
                }

                // The page index is captured in a final local so that the click listeners report
                // the page they were built for.
                final int index = page;
                SelectHomePageView selectHomePageButton = (SelectHomePageView) desktopPage.findById(R.id.select_home_page_button);
                selectHomePageButton.getButton().setName("SelectHomePage " + index);
                selectHomePageButton.selectAsHomePage(isHomePage);
                selectHomePageButton.setVisible(showHomeButton);
                // The touch area is padded by 15% of the button width. For example, a 100-pixel
                // button gets 15 pixels of padding.
                selectHomePageButton.setTouchPadding(selectHomePageButton.getWidth() * 0.15f);
                selectHomePageButton.setListener(new ButtonListener.Adapter() {
                    @Override
                    public void onClick(Button button, float localX, float localY) {
                        notifySelectHomePageClicked(index);
                    }
                });

                DeletePageView deletePageButton = (DeletePageView) desktopPage.findById(R.id.delete_page_button);
                deletePageButton.getButton().setName("DeletePage " + index);
                deletePageButton.setTouchPadding(deletePageButton.getWidth() * 0.15f);
                deletePageButton.setListener(new ButtonListener.Adapter() {
                    @Override
                    public void onClick(Button button, float localX, float localY) {
                        notifyDeletePageClicked(index);
                    }
                });

                // Hide the delete buttons when the number of pages is too small.
                if (Math.abs(mRightmostAdapterPage - mLeftmostAdapterPage) >= mAdapter.getMinimumNumberOfPages()) {
                    // The difference is one less than the page count. With a minimum of 2, three
                    // pages, 0 to 2, give 2 and show the buttons, while two pages give 1 and hide
                    // them.
                    deletePageButton.setVisible(true);
                } else {
                    deletePageButton.setVisible(false);
                }
            }

            // Make the page backplates transparent if edit mode is off, opaque otherwise.
            desktopPage.setBackplateAlpha(mEnableEditButtons ? 1 : 0);
        }
        return pageView;
    }

    @Override
    protected PageView createPage(Scene scene, int page, float pageParentWidth, float pageParentHeight, float pageWidth, float pageHeight) {
        // An out-of-range page becomes an expand page only while expand pages are enabled.
        // Otherwise a normal desktop page view is built.
        boolean isAdapterPage = mLeftmostAdapterPage <= page && page <= mRightmostAdapterPage;
        boolean isExpandPage = mEnableExpandBoundsPages ? !isAdapterPage : false;

        PageView pageView = null;
        if (!isExpandPage) {
            // Adapter page - Desktop page
            pageView = createDesktopPageView(scene, page, pageParentWidth, pageParentHeight, pageWidth, pageHeight);
        } else {
            // Expand bounds page - Expand bounds page view
            pageView = createExpandBoundsPageView(scene, page, pageParentWidth, pageParentHeight, pageWidth, pageHeight);
        }

        return pageView;
    }

    private DesktopPageView createDesktopPageView(Scene scene, int page, float pageParentWidth, float pageParentHeight, float pageWidth, float pageHeight) {

        // The page is constructed at 1.1 times the height and then sized to the page height. The
        // updatePage call that follows applies the button and backplate state.
        DesktopPageView desktopPage = new DesktopPageView(scene, page, pageWidth, pageHeight * 1.1f);
        desktopPage.setSize(pageWidth, pageHeight);

        // Updates the page dependent on the grid and adapter state
        updatePage(scene, desktopPage, page, pageParentWidth, pageParentHeight, pageWidth, pageHeight);

        return desktopPage;
    }

    private ExpandBoundsPageView createExpandBoundsPageView(Scene scene, int page, float pageParentWidth, float pageParentHeight, float pageWidth, float pageHeight) {
        // Expand pages report selection back through onPageViewSelected.
        ExpandBoundsPageView expandPage = new ExpandBoundsPageView(scene, page, pageWidth, pageHeight * 1.1f);
        expandPage.setSize(pageWidth, pageHeight);
        expandPage.setPageViewSelectionListener(this);
        return expandPage;
    }

    private void notifySelectHomePageClicked(int pageIndex) {
        if (mSelectHomePageListener != null) {
            mSelectHomePageListener.onSelectAsHomePageClicked(pageIndex);
        }
    }

    /**
     * Nothing is sent if no listener is set or the page view for the index is not found.
     */
    private void notifyDeletePageClicked(int pageIndex) {
        if (mDeletePageListener != null) {
            PageView pageView = findPage(pageIndex);
            if (pageView != null) {
                mDeletePageListener.onDeletePageClicked(pageView);
            }
        }
    }

    /**
     * Enables the edit mode of the desktop, allowing customization of pages.
     */
    public void enableEditMode(boolean showCreatePageBox) {
        // onContentChanged runs only when a flag actually flips. Passing false for
        // showCreatePageBox leaves expand pages as they are and does not turn them off.
        boolean needUpdate = false;
        if (!mEnableEditButtons) {
            // Edit buttons needs to be updated.
            mEnableEditButtons = true;
            needUpdate = true;
        }
        if (!mEnableExpandBoundsPages && showCreatePageBox) {
            // New page icon needs to be separately triggered.
            mEnableExpandBoundsPages = true;
            needUpdate = true;
        }
        if (needUpdate) {
            onContentChanged();
        }
    }

    /**
     * Disables the edit mode of the desktop.
     */
    public void disableEditMode() {
        // Both flags are cleared with at most one rebuild. The indicator layout is reset and
        // re-laid even when nothing changed.
        boolean needUpdate = false;
        if (mEnableEditButtons) {
            mEnableEditButtons = false;
            needUpdate = true;
        }
        if (mEnableExpandBoundsPages) {
            mEnableExpandBoundsPages = false;
            needUpdate = true;
        }
        if (needUpdate) {
            onContentChanged();
        }
        mPageIndicatorLayout = mDefaultPageIndicatorLayout;
        layoutPageIndicator();
    }

    public void addExpandBoundsPages() {
        // Rebuilds only on a real change, and the rebuild resets the scroll bounds through
        // adjustScrollBounds.
        if (!mEnableExpandBoundsPages) {
            mEnableExpandBoundsPages = true;
            onContentChanged();
        }
    }

    public void removeExpandBoundsPages() {
        if (mEnableExpandBoundsPages) {
            mEnableExpandBoundsPages = false;
            onContentChanged();
        }
    }

    public boolean isExpandBoundsPagesEnabled() {
        return mEnableExpandBoundsPages;
    }

    @Override
    public int getLeftmostPage() {
        // Example: with adapter pages 0 to 3 and expand pages enabled, the range is -1 to 4.
        return mEnableExpandBoundsPages ? (mLeftmostAdapterPage - 1) : mLeftmostAdapterPage;
    }

    @Override
    public int getRightmostPage() {
        return mEnableExpandBoundsPages ? (mRightmostAdapterPage + 1) : mRightmostAdapterPage;
    }

    /**
     * @param pageItemView The item to show resize frame around
     * @param pageIndex The page index of the pageItemView
     */
    public void showResizableFrame(PageItemView pageItemView, int pageIndex) {
        // The frame is shown only when the desktop is not being dragged and the item's page is the
        // current page. The scene is redrawn only if attachTo reports success.
        if (!isInteracting() && getCurrentPage() == pageIndex) {
            // Do not allow at same time as dragging the desktop
            PageView pageView = findPage(pageIndex);
            if (pageView != null) {
                boolean attached = mResizableFrame.attachTo(pageItemView, pageView);
                if (attached) {
                    getScene().invalidate();
                }
            }
        }
    }

    /**
     * Always detaches and redraws. onPause calls this, so the frame never survives a pause.
     */
    public void hideResizableFrame() {
        mResizableFrame.detach();
        getScene().invalidate();
    }

    @Override
    protected void updateFromTouch(boolean needSort) {
        // Applies the grid offset and the depth getDepth() times mZoomPosition to the content,
        // then repositions the pages and redraws.
        mScrollableContent.setPosition(mGridHorizontalPosition, mGridVerticalPosition);
        mScrollableContent.setZ(getDepth() * mZoomPosition);
        animatePages();
        getScene().invalidate();
    }

    /**
     * Places each page on a circle whose centre lies one radius behind the content. Pages are 45
     * degrees apart, and pages beyond the visible angle are laid flat and marked off-screen.
     */
    private void animatePages() {
        int numPages = mPages.getNbrChildren();
        if (numPages == 0) {
            return;
        }

        final float RADIUS = 1.3f * mScrollableContent.getWidth();
        boolean isLandscape = getScene().getWidth() > getScene().getHeight();
        // Zoom is judged from the depth value itself, not from mIsZoomedOut, so drag-and-drop zoom
        // also widens the visible angles.
        boolean isZoomedOut = mZoomPosition < -0.05f;
        float opaqueAngle;
        float visibleAngle;
        if (isLandscape) {
            visibleAngle = isZoomedOut ? 50f : 44f;   // this controls how many pages are drawn
            opaqueAngle = isZoomedOut ? 30f + 0.00001f : 30f;
        } else {
            visibleAngle = isZoomedOut ? 55f : 44f;
            // In portrait both angles are equal, so the fade branch, which needs an angle above
            // the opaque angle but below the visible angle, never runs, and the fade division
            // never has a zero divisor.
            opaqueAngle = isZoomedOut ? 55f : 44f;
        }

        for (int i = 0; i < numPages; i++) {
            PageView pageView = mPages.getChild(i);
            float pageOffset = pageView.getPagePosition() - getScrollPosition();
            // Each page is rotated 45 degrees from its neighbour
            float angle = pageOffset * 45.0f;
            float cosAngle = (float) Math.cos(angle * Math.PI / 180.0);
            // At rest, a neighbour page is at exactly 45 degrees, which is not below 44, so only
            // the current page is drawn until the view zooms out to 50 or 55 degrees.
            boolean angleIsVisible = Math.abs(angle) < visibleAngle;
            pageView.setOnScreen(angleIsVisible);
            if (angleIsVisible) {
                float sinAngle = (float) Math.sin(angle * Math.PI / 180.0);

                pageView.setY(0.0f);
                // Example: a content width of 1000 gives a radius of 1300. At 30 degrees, x is 650
                // and z is about 1300 times 0.866 minus 1300, which is -174.
                pageView.setZ(RADIUS * cosAngle - RADIUS);
                pageView.setX(RADIUS * sinAngle);
                pageView.setRotation(0.0f, angle, 0.0f);

                if (Math.abs(angle) > opaqueAngle) {
                    float a = Math.abs(angle) - opaqueAngle;
                    // Pages fade linearly from the opaque angle to the visible angle. In landscape
                    // zoomed out, a page at 45 degrees gets an alpha of 1 minus 15 over 20, which
                    // is about 0.25.
                    pageView.setDescendantAlpha(1.0f - a / (visibleAngle - opaqueAngle));
                } else {
                    pageView.setDescendantAlpha(1.0f);
                }
            } else {
                pageView.setY(0.0f);
                pageView.setZ(RADIUS * cosAngle - RADIUS);
                // Off-screen pages are spread flat, one radius per page, with no rotation.
                pageView.setX(pageOffset * RADIUS);
                pageView.setRotation(0.0f, 0.0f, 0.0f);
            }
        }
    }

    private class ScrollListener extends ListTouchHelper.Adapter {
        /**
         * Remembers the page at the start of a move, so that onStop announces only real page
         * changes.
         */
        int mCurrentPage = Integer.MIN_VALUE;

        @Override
        public void onMoveStarted(float position, float velocity) {
            notifyInteractionStart();
            // Avoid long press being triggered.
            mScene.cancelTouch(mScrollableContent);
            mCurrentPage = getCurrentPage();
        }

        @Override
        public void onMove(float position, float velocity) {
            setScrollPosition(position);
            mFlickDynamics.setTarget(velocity);
            updateFromTouch();
        }

        /**
         * Ends the interaction and, when accessibility is on and the page changed, announces
         * either the pane number or the add-pane button.
         */
        @Override
        public void onStop(float position) {
            notifyInteractionEnd();

            Accessibility accessibility = mScene.getAccessibility();
            int newPage = getCurrentPage();
            if (accessibility.isEnabled() && mCurrentPage != newPage) {
                if (mLeftmostAdapterPage <= newPage && newPage <= mRightmostAdapterPage) {
                    // Desktop pane
                    int displayPage = Math.abs(newPage - mLeftmostAdapterPage) + 1;
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, String.format(
                            mScene.getContext().getString(R.string.home_accessibility_desktop_pane_switched),
                            displayPage, getPageCount()));
                } else {
                    // New pane add button pane
                    if (mEnableExpandBoundsPages) {
                        accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, mScene.getContext().
                                getString(R.string.home_accessibility_desktop_new_pane_add_button_txt));
                    }
                }
            }
            // Updated even without accessibility, so the next comparison starts from the page
            // where the scroll stopped.
            mCurrentPage = newPage;
        }
    }

    public interface DeletePageAnimationFinishedListener {
        public void onAnimationFinished();
    }

    public interface DesktopItemViewChangeListener {
        public void onPageItemViewAdded(PageItemView itemView);
        public void onPageItemViewUpdated(PageItemView itemView);
        public void onPageItemViewRemoved(PageItemView itemView);
    }

    /**
     * Runs an animation for adding a page view
     * @param newPageIndex The page index of the page being added
     * @param listener Called when the animation has finished
     */
    public void runAddPageAnimation(int newPageIndex, Animation.Listener listener) {
        // This converts the page index to a child index. Before the add, that child is the expand
        // page sitting where the new page goes.
        int prevPageIndex = newPageIndex - getLeftmostPage();

        final PageView expandPageView = mPages.getChild(prevPageIndex);

        float pageParentWidth = mScrollableContent.getWidth();
        float pageParentHeight = mScrollableContent.getHeight();
        int pageWidth = mGrid.getCellWidth() * mGrid.getNumCols();
        int pageHeight = mGrid.getCellHeight() * mGrid.getNumRows();
        final PageView addedPageView = createDesktopPageView(getScene(), newPageIndex, pageParentWidth, pageParentHeight, pageWidth, pageHeight);

        SelectHomePageView selectHomePageButton = (SelectHomePageView) ((DesktopPageView) addedPageView).findById(R.id.select_home_page_button);
        selectHomePageButton.setVisible(true);
        // The buttons are shown but disabled, so the temporary page cannot be acted on during the
        // animation.
        selectHomePageButton.getButton().setEnabled(false); // Disable touch of these buttons
        DeletePageView deletePageButton = (DeletePageView) ((DesktopPageView) addedPageView).findById(R.id.delete_page_button);
        deletePageButton.setVisible(true);
        deletePageButton.getButton().setEnabled(false);

        mPages.addChild(addedPageView);

        // Move the expand page aside, or fade it out when the maximum number of pages is reached
        final int finalPrevPageIndex = prevPageIndex;
        Animation expandPageViewAnimation;
        // Example with a maximum of 5: at 3 pages the expand page slides aside, and at 4 it fades
        // because no more pages can be added. Child 0 is the left expand page, so it moves left,
        // and any other expand page moves right.
        if (getPageCount() < mAdapter.getMaximumNumberOfPages() - 1) {
            expandPageViewAnimation = new Animation(300) {
                @Override
                public void onUpdate(float load, float delta) {
                    expandPageView.setPagePositionOffset(finalPrevPageIndex == 0 ? -load : load);
                    updateFromTouch();
                }
            };
        } else {
            expandPageViewAnimation = new Animation(300) {
                @Override
                public void onUpdate(float load, float delta) {
                    expandPageView.getContent().setDescendantAlpha(1.0f - load);
                    updateFromTouch();
                }
            };
        }

        expandPageViewAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        mScene.addTask(expandPageViewAnimation);

        // Add an animation to show the added page view
        ComponentAnimation addedPageViewAnimation = new ComponentAnimation(((DesktopPageView) addedPageView).getContent(), 300);
        addedPageViewAnimation.setZ(-800, 0); // Show the pane appearing from the back
        addedPageViewAnimation.setAlpha(0, 1);
        addedPageViewAnimation.setDescendantAlpha(true);
        addedPageViewAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        addedPageViewAnimation.addListener(new Animation.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                mPages.removeChild(addedPageView);
            }
        });

        if (listener != null) {
            addedPageViewAnimation.addListener(listener);
        }

        mScene.addTask(addedPageViewAnimation);
    }

    /**
     * Runs an animation for removal of the passed in page view
     * @param pageViewToDelete The page view that is being deleted
     * @param listener Listener is called when the animation has finished
     */
    public void runDeletePageAnimation(final PageView pageViewToDelete, final DeletePageAnimationFinishedListener listener) {
        if (pageViewToDelete == null ||
                mPageViewToDelete != null) {
            return;
        }

        mScene.disableTouch();
        enableItemAnimations(false);

        // Do not remove the page view in the adapter until the animation has finished,
        // otherwise other pages will be removed as well.
        mPageViewToDelete = pageViewToDelete;
        DeletePageAnimation animation = new DeletePageAnimation(mPageViewToDelete);
        animation.addListener(new Animation.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                // The finish listener removes the page view, notifies the caller, restores expand
                // pages, makes the content visible again, clears the pending page and turns touch
                // back on, in that order.
                mPageViewToDelete.onRemove();
                if (listener != null) {
                    listener.onAnimationFinished();
                }

                addExpandBoundsPages(); // Restore the expand bounds pages
                mPageViewToDelete.setContentVisible(true);
                mPageViewToDelete = null;

                mScene.enableTouch();
            }
        });

        mScene.addTask(animation);
    }

    /**
     * For showing a zoomed out grid for item transfer/drag'n drop
     */
    public void zoomOutToItemTransfer(boolean animate) {
        // With edit buttons off, zooming to 1 blends fully to the drag-and-drop targets in
        // onZoomUpdated.
        zoomTo(1, animate);
    }

    /**
     * For zooming into normal desktop after item transfer/drag'n drop
     */
    public void zoomInFromItemTransfer(boolean animate) {
        zoomTo(0, animate);
    }

    /**
     * The button rules match updatePage: the home button shows for more than one page, and the
     * delete button shows when the page-index span reaches the adapter's minimum.
     */
    public void zoomOutToCui(DynamicsTask.Listener listener) {
        boolean enableHomeButton = mRightmostAdapterPage - mLeftmostAdapterPage != 0;
        boolean enableDeleteButton = Math.abs(mRightmostAdapterPage - mLeftmostAdapterPage)
                >= mAdapter.getMinimumNumberOfPages();
        // The flag is set before zooming, so items added during the zoom are made untouchable by
        // onPageItemViewAdded.
        mIsZoomedOut = true;

        // Disable current desktop page's item touch states...
        for (PageView pageView : mPages) {
            if (pageView instanceof DesktopPageView) {
                ((DesktopPageView) pageView).setButtonsVisibility(enableHomeButton, enableDeleteButton);
            }
            for (PageItemView pageItemView : pageView.getAllItemViews()) {
                pageItemView.setTouchable(false);
            }
        }

        Component animSwitcher = findById(R.id.desktop_animation_button);
        if (animSwitcher != null) {
            animSwitcher.setVisible(false);
        }

        // Clearing the listeners drops callbacks from any earlier zoom, so only this caller and
        // the indicator handler are notified.
        mZoomTask.clearListeners();
        if (listener != null) {
            mZoomTask.addListener(listener);
        }

        mPageIndicatorView.hidePageIndicator();

        mZoomTask.addListener(new DynamicsTask.Listener() {
            @Override
            public void onStart(DynamicsTask task, Dynamics dynamics) {
            }

            @Override
            public void onFinish(DynamicsTask task, Dynamics dynamics) {
                mPageIndicatorView.showHomepageIndicatorIcon(true);
                // Layout 1 marks the CUI indicator layout. setSearchBarVisible leaves it in place
                // until zoomInFromCui restores the default.
                mPageIndicatorLayout = 1;
                layoutPageIndicator();
                mPageIndicatorView.showPageIndicator();
            }
        });

        zoomTo(1);
    }

    public void zoomInFromCui(DynamicsTask.Listener listener) {
        // Reverses zoomOutToCui: items become touchable, all buttons are hidden, and the animation
        // button is shown again.
        mIsZoomedOut = false;

        // Enable current desktop page's item touch states...
        for (PageView pageView : mPages) {
            if (pageView instanceof DesktopPageView) {
                ((DesktopPageView) pageView).setButtonsVisibility(false, false);
            }
            for (PageItemView pageItemView : pageView.getAllItemViews()) {
                pageItemView.setTouchable(true);
            }
        }

        Component animSwitcher = findById(R.id.desktop_animation_button);
        if (animSwitcher != null) {
            animSwitcher.setVisible(true);
        }

        mZoomTask.clearListeners();
        if (listener != null) {
            mZoomTask.addListener(listener);
        }

        mPageIndicatorView.hidePageIndicator();

        mZoomTask.addListener(new DynamicsTask.Listener() {
            @Override
            public void onStart(DynamicsTask task, Dynamics dynamics) {
            }

            @Override
            public void onFinish(DynamicsTask task, Dynamics dynamics) {
                mPageIndicatorView.showHomepageIndicatorIcon(false);
                mPageIndicatorLayout = mDefaultPageIndicatorLayout;
                layoutPageIndicator();
                // After zooming in, the indicator is shown again only when it does not hide itself
                // automatically.
                if (!mPageIndicatorView.isAutoHidingEnabled()) {
                    mPageIndicatorView.showPageIndicator();
                }
            }
        });

        zoomTo(0);
    }

    protected abstract void layoutPageIndicator();
    protected abstract void layoutSearchBar();

    @Override
    public void onZoomUpdated(float zoomPosition) {
        // Edit mode selects the CUI targets, and otherwise the drag-and-drop targets are used.
        // Either way the grid offset is blended from its normal value by zoomPosition, and the
        // depth is zoomPosition times the mode's depth factor.
        boolean enterCuiZoomLevel = mEnableEditButtons;

        if (enterCuiZoomLevel) {
            mZoomPosition = zoomPosition * mCuiZoomDepthPosition;
            setGridHorizontalPosition(Utils.linear(mNormalGridHorizontalPosition,
                    mCuiZoomGridHorizontalPosition, zoomPosition));
            setGridVerticalPosition(Utils.linear(mNormalGridVerticalPosition,
                    mCuiZoomGridVerticalPosition, zoomPosition));

            int nbrPages = mPages.getNbrChildren();
            for (int i = 0; i < nbrPages; i++) {
                // Every page child is cast to BackplatePageView, so each page view here must be
                // one.
                BackplatePageView pageView = (BackplatePageView) mPages.getChild(i);
                pageView.setBackplateAlpha(zoomPosition);
            }
        } else {
            mZoomPosition = zoomPosition * mDragNDropZoomDepthPosition;
            setGridHorizontalPosition(Utils.linear(mNormalGridHorizontalPosition,
                    mDragNDropZoomHorizontalPosition, zoomPosition));
            setGridVerticalPosition(Utils.linear(mNormalGridVerticalPosition,
                    mDragNDropZoomVerticalPosition, zoomPosition));

            int nbrPages = mPages.getNbrChildren();
            for (int i = 0; i < nbrPages; i++) {
                BackplatePageView pageView = (BackplatePageView) mPages.getChild(i);
                // Drag-and-drop backplates reach only 0.7 alpha. For example, a zoom of 0.5 gives
                // 0.35.
                pageView.setBackplateAlpha(0.7f * zoomPosition);

            }
        }

        updateFromTouch();
    }

    private void notifyLongPress(final float x, final float y) {
        for (DesktopViewTouchListener listener : mTouchListeners) {
            listener.onLongPress(x, y);
        }
    }

    private void notifyClick(final float x, final float y) {
        for (DesktopViewTouchListener listener : mTouchListeners) {
            listener.onClick(x, y);
        }
    }

    @Override
    protected void adjustScrollBounds() {
        if (mScrollController != null) {
            mScrollController.setBounds(getLeftmostPage(), getRightmostPage());
            /*
             * Scroll to the default page after the bounds changed,
             * i.e. when expand bounds pages are enabled/disabled
             */
            int defaultPage = getDefaultPage();
            if (defaultPage != getCurrentPage()) {
                mScrollController.startMove();
                mScrollController.moveTo(defaultPage);
                mScrollController.endMove();
            }
        }
    }

    /**
     * Items added while zoomed out are made untouchable to match zoomOutToCui. The change listener
     * is told only about the item whose unique id was registered.
     */
    @Override
    protected void onPageItemViewAdded(PageItemView view) {
        super.onPageItemViewAdded(view);

        if (mIsZoomedOut) {
            view.setTouchable(false);
        }

        if (mItemViewChangeListener != null) {
            long itemId = view.getItem().getUniqueId();
            long selectedItemId = mItemViewChangeListenId;
            if (itemId == selectedItemId) {
                mItemViewChangeListener.onPageItemViewAdded(view);
            }
        }
    }

    @Override
    protected void onPageItemViewRemoved(PageItemView view) {
        super.onPageItemViewRemoved(view);

        if (mItemViewChangeListener != null) {
            long itemId = view.getItem().getUniqueId();
            long selectedItemId = mItemViewChangeListenId;
            if (itemId == selectedItemId) {
                mItemViewChangeListener.onPageItemViewRemoved(view);
            }
        }
    }

    @Override
    protected void onPageItemViewUpdated(PageItemView view) {
        super.onPageItemViewUpdated(view);

        if (mItemViewChangeListener != null) {
            long itemId = view.getItem().getUniqueId();
            long selectedItemId = mItemViewChangeListenId;
            if (itemId == selectedItemId) {
                mItemViewChangeListener.onPageItemViewUpdated(view);
            }
        }
    }

    /**
     * Holds one watched item id and one listener at a time.
     */
    private long mItemViewChangeListenId;
    private DesktopItemViewChangeListener mItemViewChangeListener;

    /**
     * Replaces any earlier watched item and its listener.
     */
    public void setPageItemViewListener(long itemId, DesktopItemViewChangeListener updateListener) {
        mItemViewChangeListenId = itemId;
        mItemViewChangeListener = updateListener;
    }

    /**
     * Only the listener is cleared, and that alone stops the callbacks.
     */
    public void removePageItemViewListener() {
        mItemViewChangeListener = null;
    }

    /**
     * Changes the default indicator layout without laying out the indicator again. While the CUI
     * layout, 1, is active, the current layout is kept and zoomInFromCui applies the new default
     * when it finishes.
     */
    public void setSearchBarVisible(boolean visible) {
        if (visible) {
            mDefaultPageIndicatorLayout = 0;
        } else {
            mDefaultPageIndicatorLayout = 2;
        }

        if (mPageIndicatorLayout != 1) {
            mPageIndicatorLayout = mDefaultPageIndicatorLayout;
        }
    }
}
