/*
 * Shows an adapter's item views as a scrollable grid: in portrait it has fixed rows and scrolls
 * horizontally, and in landscape it has fixed columns and scrolls vertically. Item views and thin
 * divider rectangles are laid out in an inner container, which sits inside a clipping container
 * and is moved to minus the scroll position. Touches inside the touch area go to a gesture
 * detector, which feeds a ListTouchHelper. The helper's swipe listener moves the container, places
 * the scrollbar and fades the scrollbar with a spring task. The adapter's observer either rebuilds
 * the whole grid or rebinds one view. Scroll bounds and divider lengths read the current size, so
 * setSize should run before content arrives.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.view.MotionEvent;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Group;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchableArea;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.home.ComponentFocusListener;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;

public class CuiGridView extends Component implements ComponentFocusListener {

    /**
     * Supplies cell sizes, row and column counts and item views; null means an empty grid with
     * zero scroll bounds.
     */
    private CuiGridAdapter mAdapter;

    /**
     * Null while scrolling is disabled; setScroll(true) creates it together with the scrollbar.
     */
    private ListTouchHelper mTouchController;
    /**
     * Viewport for the scrolled content; in landscape it is sized to exclude mHeaderOffset and
     * clips automatically.
     */
    private Component mClipContainer;
    /**
     * Holds the item group plus every divider; updateFromTouch sets its position to minus the
     * scroll position.
     */
    private Component mContainer;
    /**
     * Holds item views only, so its child count drives hasItems and its child index follows
     * insertion order.
     */
    private Group mGridItemViews;

    /**
     * Spring for the scrollbar alpha, aimed at 0.5 while moving and 0 after a stop.
     */
    private SpringDynamics mFadeDynamics;
    private FadeTask mFadeTask;

    private Rectangle mScrollbar;
    /**
     * Scrollbar coordinate along the scroll axis at scroll position zero, recorded by setSize.
     */
    private float mScrollbarStartPosition;

    private GestureDetector mGestureDetector;

    private ListTouchHelper.Listener mTouchListener;
    private CuiGridViewDataObserver mDataObserver = new CuiGridViewDataObserver();
    private NinePatchImage mBackground;
    private Component mHeader;
    /**
     * Space reserved above the content in landscape, made of the top offset plus the header height
     * when there is a header; it is subtracted from the viewport height for bounds and scrollbar
     * travel, and stays 0 in portrait.
     */
    private float mHeaderOffset = 0f;
    private boolean mIsPortrait = true;
    private boolean mShowItemDividers = true;

    private final int mDividerSize;
    private final int mDividerColor;
    /**
     * Set only when a header is given; otherwise 0.
     */
    private int mHeaderSize;

    /**
     * In landscape these two are swapped when sizing, so the bar stands upright.
     */
    private final int mScrollbarWidth;
    private final int mScrollbarHeight;
    /**
     * Full-size area whose onTouch always returns true.
     */
    private TouchableArea mConsumer;
    /**
     * Forwards touches inside it to the gesture detector and returns false.
     */
    private TouchableArea mTouchArea;

    /**
     * @param scene The scene associated with this component.
     * @param isPortrait Whether the grid view is shown in portrait or landscape format.
     * @param isScrollable If true the grid view will be scrollable with a touch controller, otherwise it won't.
     * @param showItemDividers If the view should support dividers between items
     * @param header Header component to add to the grid view.
     */
    public CuiGridView(Scene scene, boolean isPortrait, boolean isScrollable, boolean showItemDividers, Component header) {
        super(scene);
        setCameraProjection(2);
        mIsPortrait = isPortrait;
        mShowItemDividers = showItemDividers;
        mHeader = header;

        ResourceManager rm = HomeApplication.getResourceManager(scene.getContext());
        mDividerSize = rm.getDimensionPixelSize(R.dimen.cui_grid_divider_size);
        mDividerColor = rm.getColor(R.color.cui_grid_divider_color);

        if(mHeader!=null){
            mHeaderSize = rm.getDimensionPixelSize(R.dimen.cui_grid_header_size);
        }

        mScrollbarWidth = rm.getDimensionPixelSize(R.dimen.cui_scrollbar_width);
        mScrollbarHeight = rm.getDimensionPixelSize(R.dimen.cui_scrollbar_height);


        // Gives each focusable component added anywhere below this view the same keyboard focus
        // group name, and removes the property when the component is taken out.
        getListeners().addHierarchyChangeListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component, Component parent) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.setProperty("KeyboardFocusGroup", "CuiGridViewGroup");
                }
            }

            @Override
            public void onComponentRemoved(Component component, Component parent) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.removeProperty("KeyboardFocusGroup");
                }
            }
        });

        // Added first and sized to the whole view; it claims every touch it receives and declines
        // hover.
        mConsumer = new TouchableArea(scene) {
            @Override
            public boolean onTouch(int action, boolean inside, float x, float y, MotionEvent me) {
                return true;
            }
            @Override
            public boolean onHover(int action, boolean inside, float x, float y, MotionEvent me) {
                return false;
            }
        };
        addChild(mConsumer);

        // Only touches that land inside reach the gesture detector; returning false leaves the
        // event unconsumed by this area.
        mTouchArea = new TouchableArea(scene) {
            @Override
            public boolean onTouch(int action, boolean inside, float x, float y, MotionEvent me) {
                if (inside) {
                    mGestureDetector.onTouchEvent(me);
                }
                return false;
            }

            @Override
            public boolean onHover(int action, boolean inside, float x, float y, MotionEvent me) {
                return false;
            }
        };

        mBackground = new NinePatchImage(scene, R.drawable.cust_bar_bg);
        addChild(mBackground);

        // Children are added in this order: consumer, background, clip container, header, touch
        // area, and later the scrollbar from createScrollbar.
        mClipContainer = new Component(scene);
        addChild(mClipContainer);
        mContainer = new Component(scene);
        mClipContainer.addChild(mContainer);

        if(mHeader!=null){
            addChild(mHeader);
        }
        addChild(mTouchArea);

        // Starts empty; onContentChanged fills it and puts it into mContainer.
        mGridItemViews = new Group(scene);
        mGestureDetector = new GestureDetector(scene.getContext());

        // Must come after the gesture detector exists, because creating the scroll controller
        // registers it with the detector.
        setScroll(isScrollable);
        setId(R.id.cui_menu);

    }

    /**
     * Detaching the adapter also destroys it and rebuilds an empty grid; then any remaining item
     * views are released and the touch controller and scrollbar are dropped.
     */
    public void onDestroy() {
        setAdapter(null);
        int nbrOfViews = mGridItemViews.getNbrChildren();
        for (int i = 0; i < nbrOfViews; i++) {
            CuiGridItemView itemView = (CuiGridItemView) mGridItemViews.getChild(i);
            if (itemView != null) {
                itemView.release();
            }
        }
        mGridItemViews.clear();
        mContainer.clear();
        removeTouchController();
        removeScrollbar();
    }

    /**
     * Unregisters the old adapter and calls its onDestroy before the swap, then rebuilds the grid
     * at once from the new adapter.
     */
    public void setAdapter(CuiGridAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterObserver(mDataObserver);
            mAdapter.onDestroy();
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerObserver(mDataObserver);
        }
        onContentChanged();
    }

    /**
     * Enables or disables the scroll controller and scroll bar. If any of them
     * are already enabled/disabled, it does nothing.
     */
    public void setScroll(boolean enable) {
        // Only the controller is checked for null, so the scrollbar is created exactly when the
        // controller is.
        if (enable) {
            if (mTouchController == null) {
                createScrollController(getScene().getContext());
                createScrollbar();
            }
        } else {
            removeTouchController();
            removeScrollbar();
        }
    }

    /**
     * Unhooks the controller from the gesture detector and from the swipe listener so no further
     * move callbacks reach updateFromTouch.
     */
    private void removeTouchController() {
        if (mTouchController != null) {
            mGestureDetector.removeGestureListener(mTouchController);
            mTouchController.removeListener(mTouchListener);
            mTouchController = null;
        }
    }

    /**
     * Stops the fade task before detaching the scrollbar, so the task no longer writes its alpha.
     */
    private void removeScrollbar() {
        if (mScrollbar != null) {
            getScene().removeTask(mFadeTask);
            removeChild(mScrollbar);
        }
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mBackground.setContentSize(width, height);
        mConsumer.setSize(width, height);

        if (mIsPortrait) {
            Layouter.place(mBackground, .5f, 1f, this, .5f, 1f);

            mTouchArea.setSize(width, height);

            mClipContainer.setSize(width, height);
            mContainer.setSizeTo(mClipContainer);

            if (mScrollbar != null) {
                mScrollbar.setSize(mScrollbarWidth, mScrollbarHeight);
                // The bar goes to the bottom-left corner and is lifted by the display's bottom
                // offset; its x becomes the start of its horizontal travel.
                Layouter.place(mScrollbar, 0f, 1f, this, 0f, 1f);
                mScrollbar.move(0f, -DisplayData.getBottomOffset());
                mScrollbarStartPosition = mScrollbar.getX();
            }
        } else {
            Layouter.place(mBackground, 1f, .5f, this, 1f, .5f);
            if (mHeader != null) {
                mHeader.setSize(width, mHeaderSize);

                Layouter.place(mHeader, .5f, 0f, this, .5f, 0f);

                mHeader.move(0f, DisplayData.getTopOffset());
                // For example, a header 80 high with a top offset of 24 gives an offset of 104, so
                // a view 600 high keeps 496 for content.
                mHeaderOffset = mHeader.getHeight() + DisplayData.getTopOffset();

                mTouchArea.setSize(width, height - mHeaderOffset);
                Layouter.place(mTouchArea, .5f, 0f, mHeader, .5f, 1f);

                mClipContainer.setSize(width, height - mHeaderOffset);
                mContainer.setSizeTo(mClipContainer);
                Layouter.place(mClipContainer, .5f, 0f, mHeader, .5f, 1f);
                mClipContainer.setAutoClipping();
                if (mScrollbar != null) {
                    mScrollbar.setSize(mScrollbarHeight, mScrollbarWidth);
                    // The bar is right-aligned just below the header; its y is where its vertical
                    // travel starts.
                    Layouter.place(mScrollbar, 1f, 0f, mHeader, 1f, 1f);
                    mScrollbarStartPosition = mScrollbar.getY();
                }
            } else {
                // Without a header only the top offset is reserved, and the content is anchored to
                // the bottom-right.
                mHeaderOffset = DisplayData.getTopOffset();
                mTouchArea.setSize(width, height - mHeaderOffset);
                Layouter.place(mTouchArea, 1f, 1f, this, 1f, 1f);
                mClipContainer.setSize(width, height - mHeaderOffset);
                mContainer.setSizeTo(mClipContainer);
                Layouter.place(mClipContainer, 1f, 1f, this, 1f, 1f);
                mClipContainer.setAutoClipping();
                if (mScrollbar != null) {
                    mScrollbar.setSize(mScrollbarHeight, mScrollbarWidth);
                    Layouter.place(mScrollbar, 1f, 0f, this, 1f, 0f);
                    mScrollbar.move(-DisplayData.getRightOffset(), mHeaderOffset);
                    mScrollbarStartPosition = mScrollbar.getY();
                }
            }
        }
    }

    /**
     * Snaps the scroll position to the focused component's x in portrait or y in landscape; does
     * nothing while scrolling is off.
     */
    @Override
    public void onComponentFocused(Component comp) {
        if (mTouchController != null) {
            if (mIsPortrait) {
                mTouchController.snapTo(comp.getX());
            } else {
                mTouchController.snapTo(comp.getY());
            }
        }
    }

    /**
     * Rebuilds everything from the adapter: it releases and removes old views, clears the
     * dividers, recomputes scroll bounds from the current size and places each view by its index.
     */
    private void onContentChanged() {
        /**
         * Remove all children.
         */
        int nbrOfViews = mGridItemViews.getNbrChildren();
        for (int i = 0; i < nbrOfViews; i++) {
            CuiGridItemView itemView = (CuiGridItemView) mGridItemViews.getChild(i);
            if (itemView != null) {
                itemView.release();
            }
        }
        mGridItemViews.clear();
        mContainer.clear();
        mContainer.addChild(mGridItemViews);

        if (mAdapter != null) {
            int numberOfItems = mAdapter.getCount();
            int numberOfRows = mAdapter.getNumberOfRows();
            int numberOfColumns = mAdapter.getNumberOfColumns();

            if (mTouchController != null) {
                if (mIsPortrait) {
                    float maxBounds = 0;
                    if (numberOfItems > 0) {
                        // Columns are ceil(items / rows). For example, 7 items in 2 rows need 4
                        // columns; with 100 px cells and a 300 px view the maximum scroll is 400 -
                        // 300 = 100.
                        int col = (int) Math.ceil((float) numberOfItems / (float) numberOfRows);
                        maxBounds = col * mAdapter.getCellWidth() - getWidth();
                    }
                    mTouchController.setBounds(0, maxBounds);
                } else {
                    float maxBounds = 0;
                    if (numberOfItems > 0) {
                        // Rows are ceil(items / columns), and the viewport height excludes
                        // mHeaderOffset.
                        int rows = (int) Math.ceil((float) numberOfItems / (float) numberOfColumns);
                        maxBounds = rows * mAdapter.getCellHeight() - (getHeight()-mHeaderOffset);
                    }
                    mTouchController.setBounds(0, maxBounds);
                }
            }

            // Add first divider if there are any items
            if (mShowItemDividers && numberOfItems > 0) {
                if (mIsPortrait) {
                    // The leading divider sits at the left edge of the first cell, which is its
                    // centre minus half a cell. Its length drops by the bottom offset while its
                    // centre moves by half of that, so only one end moves.
                    addDivider(calculateXPosition(0) - mAdapter.getCellWidth() / 2f, 0.5f - DisplayData.getBottomOffset() / 2f,
                            mDividerSize, mContainer.getHeight() - DisplayData.getBottomOffset());
                } else {
                    // Landscape uses the top edge of the first cell and the right offset in the
                    // same way.
                    addDivider(0.5f - DisplayData.getRightOffset() / 2f, calculateYPosition(0) - mAdapter.getCellHeight() / 2f,
                            mContainer.getWidth() - DisplayData.getRightOffset(), mDividerSize);
                }
            }
            for (int i = 0; i < numberOfItems; i++) {
                CuiGridItemView gridItemView = mAdapter.getItemView(i);
                // A null view is skipped without leaving a gap in the group, so later views take
                // lower child indices.
                if (gridItemView != null) {
                    float xPos = calculateXPosition(i);
                    float yPos = calculateYPosition(i);
                    gridItemView.setPosition(xPos, yPos);
                    gridItemView.layout(mAdapter.getCellWidth(), mAdapter.getCellHeight());
                    mGridItemViews.addChild(gridItemView);

                    // Adding dividers for current row.
                    if (mShowItemDividers) {
                        // Dividers are placed from the view's own size after layout.
                        addItemDivider(numberOfRows, numberOfColumns, i, gridItemView, xPos, yPos);
                    }
                }
            }
        } else {
            // With no adapter, scrolling is held at zero.
            if (mTouchController != null) {
                mTouchController.setBounds(0, 0);
            }
        }
    }

    /**
     * Add the needed dividers that are connected to a grid item at the correct position.
     * Only supports 1 or 2 rows/columns at the moment.
     * @param numberOfRows The number of defined rows for the grid view.
     * @param numberOfColumns The number of defined columns for the grid view.
     * @param position The item position.
     * @param gridItemView The grid item view to add dividers for.
     * @param xPos The x position in the container for the grid item view.
     * @param yPos The y position in the container for the grid item view.
     */
    private void addItemDivider(int numberOfRows, int numberOfColumns, int position,
            CuiGridItemView gridItemView, float xPos, float yPos) {
        // Only 1 or 2 rows (portrait) or columns (landscape) get item dividers; any other count
        // adds none.
        if (mIsPortrait) {
            // One row: a full-height divider on each item's right edge.
            if (numberOfRows == 1) {
                addDivider(gridItemView.getWidth() / 2f + xPos, 0.5f - DisplayData.getBottomOffset() / 2f,
                        mDividerSize, mContainer.getHeight() - DisplayData.getBottomOffset());
            } else if (numberOfRows == 2) {
                // With 2 rows the even positions are the top row, so each column gets one vertical
                // divider plus a horizontal one under its top item.
                if (position % 2 == 0) { // Even numbers only.
                    addDivider(gridItemView.getWidth() / 2f + xPos, 0.5f - DisplayData.getBottomOffset() / 2f,
                            mDividerSize, mContainer.getHeight() - DisplayData.getBottomOffset());
                    addDivider(xPos, gridItemView.getHeight() / 2f + yPos, gridItemView.getWidth(), mDividerSize);
                }
            }
        } else {
            // One column: a full-width divider under each item.
            if (numberOfColumns == 1) {
                addDivider(0.5f - DisplayData.getRightOffset() / 2f, gridItemView.getHeight() / 2f + yPos,
                        mContainer.getWidth() - DisplayData.getRightOffset(), mDividerSize);
            } else if (numberOfColumns == 2) {
                // Even positions are the left column, which gets a full-width divider under the
                // pair and a vertical divider on the left item's right edge.
                if (position % 2 == 0) {
                    addDivider(0.5f - DisplayData.getRightOffset() / 2f, gridItemView.getHeight() / 2f + yPos,
                            mContainer.getWidth() - DisplayData.getRightOffset(), mDividerSize);
                    addDivider(gridItemView.getWidth() / 2f + xPos, yPos, mDividerSize, gridItemView.getHeight());
                }
            }
        }
    }

    /**
     * Add a divider to show items separated from each other.
     *
     * @param xPos The x position for the component.
     * @param yPos The y position for the component.
     * @param width Width for the divider.
     * @param height Height for the divider.
     */
    private void addDivider(float xPos, float yPos, float width, float height) {
        // Dividers go straight into mContainer rather than the item group, so they scroll with the
        // items but are not counted as items.
        Rectangle divider = new Rectangle(mScene);
        divider.setSize(width, height);
        divider.setColor(mDividerColor);
        divider.setPosition(xPos, yPos);
        mContainer.addChild(divider);
    }

    private void onItemChanged(int position) {
        updateItem(position);
    }

    public CuiGridItemView getItem(int pos) {
        // Returns the child at that index in the item group; this matches the adapter position
        // only while no adapter view was null.
        return (CuiGridItemView) mGridItemViews.getChild(pos);
    }

    public boolean hasItems() {
        // Dividers are not counted because they live in mContainer.
        return (mGridItemViews.getNbrChildren() == 0) ? false : true;
    }

    /**
     * Lets the adapter rebind an existing view in place and redraws only that view; does nothing
     * without an adapter or without a view at that index.
     */
    private void updateItem(int pos) {
        CuiGridItemView gridItemView = getItem(pos);
        if (mAdapter != null && gridItemView != null) {
            mAdapter.updateItemView(gridItemView, pos);
            getScene().invalidateComponent(gridItemView);
        }
    }

    /**
     * Gives the cell's centre x, offset by half the container width. Portrait fills columns top to
     * bottom: with 2 rows, 100 px cells and a 400 px container, position 5 is column 2, so x = 200
     * - 200 + 50 = 50. Landscape uses pos modulo columns.
     */
    private float calculateXPosition(int pos) {
        float xPos = 0;
        if (mAdapter != null) {
            if (mIsPortrait) {
                int col = pos / mAdapter.getNumberOfRows();
                xPos = col * mAdapter.getCellWidth() - mContainer.getWidth() / 2f + mAdapter.getCellWidth() / 2f;
            } else {
                int col = pos % mAdapter.getNumberOfColumns();
                xPos = col * mAdapter.getCellWidth() - mContainer.getWidth() / 2f + mAdapter.getCellWidth() / 2f;
            }
        }
        return xPos;
    }

    /**
     * The row is pos modulo rows in portrait (position 5 with 2 rows is row 1) and pos divided by
     * columns in landscape.
     */
    private float calculateYPosition(int pos) {
        float yPos = 0;
        if (mAdapter != null) {
            if (mIsPortrait) {
                int row = pos % mAdapter.getNumberOfRows();
                yPos = row * mAdapter.getCellHeight() - mContainer.getHeight() / 2f + mAdapter.getCellHeight() / 2f;
            } else {
                int row = pos / mAdapter.getNumberOfColumns();
                yPos = row * mAdapter.getCellHeight() - mContainer.getHeight() / 2f + mAdapter.getCellHeight() / 2f;
            }
        }
        return yPos;
    }

    /**
     * Moves the container opposite to the scroll and places the bar by the scrolled fraction. For
     * example, position 50 of a maximum 100, in a view 300 px wide with a 60 px bar, puts the bar
     * 0.5 × 240 = 120 px past its start. It is reached only from onMove, while the controller and
     * scrollbar exist.
     */
    private void updateFromTouch() {
        float x = 0;
        float y = 0;
        if (mAdapter != null) {
            float scrollPercentage = 0;
            if (mIsPortrait) {
                x = -mTouchController.getPosition();
                scrollPercentage = mTouchController.getPosition() / mTouchController.getBoundsMax();
                scrollPercentage *= getWidth() - mScrollbar.getWidth();
                mScrollbar.setPosition(mScrollbarStartPosition + scrollPercentage, mScrollbar.getY());
            } else {
                y = -mTouchController.getPosition();
                scrollPercentage = mTouchController.getPosition() / mTouchController.getBoundsMax();
                scrollPercentage *= (getHeight()-mHeaderOffset) - mScrollbar.getHeight();
                mScrollbar.setPosition(mScrollbar.getX(), mScrollbarStartPosition + scrollPercentage);
            }
            mContainer.setPosition(x, y);
            invalidate();
        }
    }

    private void invalidate() {
        getScene().invalidateComponent(this);
    }

    /**
     * Builds the helper on the scene's scheduler and tunes scrolling and fling. It starts with
     * zero bounds until content arrives, then plugs into the gesture detector.
     */
    private void createScrollController(Context context) {
        mTouchController = new ListTouchHelper(context, getScene().getScheduler());

        // Portrait scrolls horizontally, landscape vertically.
        if(mIsPortrait){
            mTouchController.setDirection(1);
        }else{
            mTouchController.setDirection(0);
        }

        mTouchController.setPixelPreciseParams();
        mTouchController.adjustScrolling(1.2f, 1, 1, 1);
        mTouchController.setFlingFriction(5f);
        mTouchController.setBounds(0, 0);
        mTouchListener = new SwipeListener();
        mTouchController.addListener(mTouchListener);
        mGestureDetector.addGestureListener(mTouchController);
    }

    /**
     * The bar starts fully transparent and the spring target is 0, so it stays hidden until a move
     * raises the target.
     */
    private void createScrollbar() {
        mScrollbar = new Rectangle(mScene);
        mScrollbar.setColor(0x80808080);
        mScrollbar.setAlpha(0);
        addChild(mScrollbar);
        mFadeDynamics = new SpringDynamics();
        mFadeDynamics.setSpring(100, 1f);
        mFadeDynamics.setTarget(0);
        mFadeDynamics.setAtRestDistance(0.001953125f);
        mFadeTask = new FadeTask();
    }

    /**
     * Only sets the target; the alpha changes when FadeTask runs.
     */
    private void animateScrollbarAlphaTo(float alpha) {
        mFadeDynamics.setTarget(alpha);
    }

    /**
     * Steps the spring, applies its value as the alpha and redraws while the spring moves; the
     * return value reports whether it is still moving.
     */
    private class FadeTask implements Scheduler.Task {
        @Override
        public boolean onUpdate(long step) {
            mFadeDynamics.update(step);
            mScrollbar.setAlpha(mFadeDynamics.getValue());

            boolean fadeAnimating = !mFadeDynamics.isAtRest();
            if (fadeAnimating) {
                invalidate();
            }
            return fadeAnimating;
        }
    }

    private class SwipeListener extends ListTouchHelper.Adapter {
        @Override
        public void onMoveStarted(float pos, float vel) {
            // Adds the fade task only if it is not already scheduled, so it is never queued twice.
            if (!getScene().hasTask(mFadeTask)) {
                getScene().addTask(mFadeTask);
            }
        }

        @Override
        public void onMove(float pos, float vel) {
            // Each move re-targets half alpha and then applies the new position.
            animateScrollbarAlphaTo(0.5f);
            updateFromTouch();
        }

        @Override
        public void onStop(float pos) {
            // Adds the task again in case it ended during the move, then fades the bar out.
            if (!getScene().hasTask(mFadeTask)) {
                getScene().addTask(mFadeTask);
            }
            animateScrollbarAlphaTo(0);
            invalidate();
        }
    }

    /**
     * Routes adapter notifications: a full change rebuilds the grid, and a single change rebinds
     * one view.
     */
    private class CuiGridViewDataObserver implements CuiGridViewObserver {
        @Override
        public void onChanged() {
            onContentChanged();
        }

        @Override
        public void onViewChanged(int position) {
            onItemChanged(position);
        }
    }
}
