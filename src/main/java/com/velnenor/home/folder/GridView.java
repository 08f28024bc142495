package com.velnenor.home.folder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.LongSparseArray;
import android.view.MotionEvent;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchableArea;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.home.ComponentFocusListener;
import com.velnenor.home.data.Item;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that represents the grid view in an open folder.
 * <p>
 * This class is responsible for presenting {@link PageItemView}s in a grid layout, which
 * the user can scroll around in with a {@link ListTouchHelper}. The layout can be either
 * vertical or horizontal.
 * </p>
 *
 * @see OpenFolderAdapter
 */
public class GridView extends TouchableArea
        implements Scene.Touchable.Dispatcher, ComponentFocusListener, PageViewObserver {

    /**
     * Enum for using correct scroll direction.
     */
    public enum ScrollDirection {
        SCROLL_DIRECTION_UP,
        SCROLL_DIRECTION_DOWN,
        SCROLL_DIRECTION_RIGHT,
        SCROLL_DIRECTION_LEFT
    }

    private static final float SCROLL_SPEED_FAST = 0.08f;

    private ListTouchHelper.Listener mTouchListener;
    private LongSparseArray<PageItemView> mCurrentItemViews;
    private OpenFolderAdapter mAdapter;

    private int mScrollbarColor = 0x80808080;
    private ScrollBarFadeTask mScrollbarFadeTask;
    private Rectangle mScrollbar;
    private SpringDynamics mScrollBarFadeDynamics;
    private float mScrollbarStartPosition;
    private float mMaxScrollPosition;
    private final int mScrollbarWidth;
    private final int mScrollbarHeight;
    private float mMaxScrollbarAlpha;
    private int mScrollDirection = 0;

    private int mNumberOfItems;
    private Map<PageItemView, Animation> mOngoingMoveAnimations;
    private boolean mIsItemAnimationsEnabled = true;
    private RectF mGridPadding;

    private float mCellWidth;
    private float mCellHeight;
    private int mNumberOfColumns;
    private int mNumberOfRows;
    private KeyboardFocusManager mKeyboardFocusManager;
    private Component mItemContainer;
    private NinePatchImage mBackground;
    private TouchableArea mTouchScrollArea;
    private GestureDetector mGestureDetector;
    private ListTouchHelper mTouchScrollController;
    private NinePatchImage mTopFadeImage;
    private NinePatchImage mBottomFadeImage;
    private boolean mScrollingEnabled;
    private boolean mInPressedState = false;

    /**
     * Creates a {@code GridView}.
     *
     * @param scene The {@link Scene} that the component belongs to.
     * @param keyboardFocusManager The {@code KeyboardFocusManager} that will take care of
     *    focus navigation inside the folder.
     */
    public GridView(Scene scene, KeyboardFocusManager keyboardFocusManager) {
        // Scrollbar size is fixed in dp and converted once to pixels. At density 2.0 this gives a
        // 6 x 100 px bar; in horizontal mode the two values are swapped.
        super(scene);
        mOngoingMoveAnimations = new HashMap<PageItemView, Animation>();
        mGridPadding = new RectF();
        mKeyboardFocusManager = keyboardFocusManager;
        mCurrentItemViews = new LongSparseArray<PageItemView>();
        Resources resources = scene.getContext().getResources();
        float density = resources.getDisplayMetrics().density;
        mScrollbarWidth = Math.round(density * 3f);
        mScrollbarHeight = Math.round(density * 50f);

        mBackground = new NinePatchImage(scene);
        addChild(mBackground);
        mItemContainer = new Component(scene);
        mItemContainer.setName("ItemContainer");
        addChild(mItemContainer);
        if (FolderUtil.hasAllFolderResourcesVersion1(resources)) {
            mTopFadeImage
                    = new NinePatchImage(scene, R.drawable.home_folder_popup_body_top_fade);
            mBottomFadeImage = new NinePatchImage(
                    scene, R.drawable.home_folder_popup_body_bottom_fade);
        } else {
            mTopFadeImage
                    = new NinePatchImage(scene, R.drawable.home_folder_popup_body_top_fade_v2);
            mBottomFadeImage = new NinePatchImage(
                    scene, R.drawable.home_folder_popup_body_bottom_fade_v2);
        }
        addChild(mTopFadeImage);
        addChild(mBottomFadeImage);
        // The touch scroll area is added after the item container and fade images, so it sits
        // above them in child order. Touch dispatch walks children from last to first and reaches
        // it before the items.
        mTouchScrollArea = new GridTouchScrollArea(scene);
        mTouchScrollArea.setTrackTouchFromOutside(false);
        addChild(mTouchScrollArea);
        mGestureDetector = new GestureDetector(scene.getContext());
        // This must run after mGestureDetector is created, because createScrollController
        // registers the scroll helper with it.
        setScrollingEnabled(true);
    }

    /**
     * Sets the background of the {@code GridView} using a 9-patch image.
     *
     * @param drawableId The resource id of the 9-patch image to use as background.
     * @see NinePatchImage
     */
    public void setBackground(int drawableId) {
        Resources res = mScene.getContext().getResources();
        // A resource that does not decode as a nine-patch is rejected here rather than leaving the
        // old background in place silently.
        Bitmap ninepatch = NinePatchImage.decodeNinePatch(res, drawableId, null);
        if (ninepatch == null) {
            throw new IllegalArgumentException();
        }
        mBackground.setNinePatchBitmap(ninepatch);
    }

    /**
     * Sets the {@link OpenFolderAdapter} to be used with this {@code GridView}.
     * @param adapter The adapter to set.
     *
     * @see PageItemView
     * @see OpenFolderAdapter
     */
    public void setAdapter(OpenFolderAdapter adapter) {
        // Unregister from the previous adapter first, so a stale adapter can no longer trigger
        // content rebuilds on this view.
        if (mAdapter != null) {
            mAdapter.unregisterObserver(this);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerObserver(this);
        }
        // The container is cleared before onContentChanged, so the rebuild sees zero existing
        // children. No old views are reused, and the first layout is not animated.
        mItemContainer.clear();
        onContentChanged();
    }

    /**
     * Sets whether {@link GridView} can be scrolled.
     *
     * @param enable Set to {@code true} if the {@code GridView} should be able to scroll.
     *               {@code false} otherwise.
     */
    public void setScrollingEnabled(boolean enable) {
        if (enable) {
            // Only create the controller and scrollbar when they are missing, so repeated enable
            // calls do not register duplicate listeners.
            if (mTouchScrollController == null) {
                createScrollController(getScene().getContext());
                createScrollbar();
            }
        } else {
            removeTouchController();
            removeScrollbar();
        }
    }

    private void removeTouchController() {
        if (mTouchScrollController != null) {
            mGestureDetector.removeGestureListener(mTouchScrollController);
            mTouchScrollController.removeListener(mTouchListener);
            mTouchScrollController = null;
        }
    }

    private void removeScrollbar() {
        if (mScrollbar != null) {
            removeChild(mScrollbar);
            mScrollbar = null;
            // The fade task is unscheduled along with the scrollbar, since the task writes the
            // scrollbar's alpha on every update.
            getScene().getScheduler().removeTask(mScrollbarFadeTask);
        }
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        if (mBackground != null) {
            mBackground.setSize(width, height);
            Layouter.place(mBackground, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
        mTouchScrollArea.setSize(width, height);
        mItemContainer.setSize(width, height);
        mTopFadeImage.setSize(width, mTopFadeImage.getHeight());
        Layouter.place(mTopFadeImage, 0.5f, 0f, this, 0.5f, 0f);
        mBottomFadeImage.setSize(width, mBottomFadeImage.getHeight());
        Layouter.place(mBottomFadeImage, 0.5f, 1f, this, 0.5f, 1f);
        if (mScrollbar != null) {
            // Direction 0 is vertical scrolling and 1 is horizontal. Any other value leaves the
            // scrollbar unsized and unplaced.
            if (mScrollDirection == 0) {
                mScrollbar.setSize(mScrollbarWidth, mScrollbarHeight);
                // The bar is anchored to the top right, placed at 1.02 of the width so it sits
                // just past the right edge. Its resulting y becomes the zero point for scrollbar
                // travel.
                Layouter.place(mScrollbar, 1f, 0f, this, 1.02f, 0f, 2);
                mScrollbarStartPosition = mScrollbar.getY();
            } else if (mScrollDirection == 1) {
                mScrollbar.setSize(mScrollbarHeight, mScrollbarWidth);
                Layouter.place(mScrollbar, 0f, 1f, this, 0f, 1f);
                mScrollbarStartPosition = mScrollbar.getX();
            }
        }

        // Order matters here. The column and row counts must be recomputed for the new size before
        // the scroll bounds and item positions that depend on them.
        updateClipArea();
        calculateGridSize(width, height);
        updateScrollBounds();
        layoutItems();
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        updateClipArea();
    }

    @Override
    public void setX(float x) {
        super.setX(x);
        updateClipArea();
    }

    @Override
    public void setY(float y) {
        super.setY(y);
        updateClipArea();
    }

    /**
     * Updates the clip area of the grid view.
     * <p>
     * Used to recalculate the clip area for the items in the {@code GridView}
     * </p>
     */
    public void updateClipArea() {
        // Components are positioned by their centre, so the top left edge is the world centre
        // minus half the size, moved in by the margin.
        float clipLeft = getWorldX() - (getWidth() / 2.0f) + mMargin.left;
        float clipTop = getWorldY() - (getHeight() / 2.0f) + mMargin.top;
        float clipRight = clipLeft + getWidth() - mMargin.right;
        float clipBottom = clipTop + getHeight() - mMargin.bottom;

        setCullingArea(clipLeft, clipTop, clipRight, clipBottom);
        // Items and the scrollbar are clipped to this view's inner rectangle, so content scrolled
        // past the edges is not drawn.
        mItemContainer.setClip(3,
                clipLeft, clipTop, clipRight, clipBottom);
        if (mScrollbar != null) {
            mScrollbar.setClip(3, clipLeft, clipTop, clipRight, clipBottom);
        }
    }

    /**
     * Place the item views in their correct positions defined by layout.
     */
    private void layoutItems() {
        int nbrOfChildren = mItemContainer.getNbrChildren();
        PageLocation location = PageLocation.obtain();

        for (int i = 0; i < nbrOfChildren; i++) {
            PageItemView itemView = (PageItemView) mItemContainer.getChild(i);
            populatePageLocation(location, i);
            placeItemView(itemView, location);
        }
        location.recycle();
    }

    /**
     * Converts the adapter position of a child into a cell. For example, position 6 with 4 columns
     * gives col 2, row 1. With zero columns, every item falls into cell 0,0 instead of dividing by
     * zero.
     */
    private void populatePageLocation(PageLocation location, int childIndex) {
        int pos = mAdapter.getPosition(childIndex);
        location.col = mNumberOfColumns != 0 ? (pos % mNumberOfColumns) : 0;
        location.row = mNumberOfColumns != 0 ? (pos / mNumberOfColumns) : 0;
    }

    /**
     * Enables or disables animations when updating items.
     *
     * @param enabled Set to {@code true} to enable item animations. {@code false}
     *                otherwise.
     */
    public void enableItemAnimations(boolean enabled) {
        mIsItemAnimationsEnabled = enabled;
    }

    /**
     * Checks if animations for items are enabled or not.
     *
     * @return {@code true} if item animations are enabled. {@code false} otherwise.
     */
    private boolean isItemAnimationsEnabled() {
        return mIsItemAnimationsEnabled;
    }

    private void placeItemView(final PageItemView itemView, final PageLocation location) {
        final float targetX = calculateXPosition(location);
        final float targetY = calculateYPosition(location);

        float oldXPos = itemView.getX();
        float oldYPos = itemView.getY();

        // Cell sizes are truncated to whole pixels for the item layout.
        itemView.layout((int) mCellWidth, (int) mCellHeight);

        // Stop any ongoing moving animation
        Animation ongoingAnimation = mOngoingMoveAnimations.remove(itemView);
        if (ongoingAnimation != null) {
            getScene().removeTask(ongoingAnimation);
        }

        // Set the correct position
        if (oldXPos != targetX || oldYPos != targetY) {
            // Start new moving animation, if needed
            if (isItemAnimationsEnabled()) {
                ComponentAnimation animation = new ComponentAnimation(itemView) {
                    @Override
                    public void onFinish() {
                        // Removing the entry on finish keeps the map holding only animations that
                        // are still running.
                        mOngoingMoveAnimations.remove(itemView);
                    }
                };
                animation.setDuration(300L);
                animation.setInterpolator(PageViewGroup.MOVE_ITEM_ANIM_INTERPOLATOR);
                animation.setX(oldXPos, targetX);
                animation.setY(oldYPos, targetY);
                mOngoingMoveAnimations.put(itemView, animation);
                getScene().addTask(animation);
            } else {
                itemView.setPosition(targetX, targetY);
            }
        }

    }

    @Override
    public void onComponentFocused(Component focusedComponent) {
        if (mTouchScrollController != null) {
            // Scrolls so that the focused item ends up one item height below the top of the scroll
            // range.
            float position;
            if (mScrollDirection == 0) {
                position = (focusedComponent.getY()
                        - mMargin.top
                        - mGridPadding.top
                        - focusedComponent.getHeight() / 2f
                        + mItemContainer.getHeight() / 2f) / mCellHeight;
            } else {
                position = (focusedComponent.getX()
                        - mMargin.left
                        - mGridPadding.left
                        - focusedComponent.getWidth() / 2f
                        + mItemContainer.getWidth() / 2f) / mCellWidth;
            }
            mTouchScrollController.snapTo(position - 1f);
        }
    }

    /**
     * Handles that new content is set through the adapter.
     * <p>
     * This method takes care of placing new items or removing old items
     * when the content of the {@code OpenFolderAdapter} has changed.
     * </p>
     */
    private void handleContentChanged() {
        // An empty container means this is the first population. Animations are turned off so
        // items appear directly in place, and they are turned back on at the end of this method.
        int nbrOfExistingItems = mItemContainer.getNbrChildren();
        if (nbrOfExistingItems == 0) {
            enableItemAnimations(false);
        }
        if (mAdapter != null) {
            int numberOfItems = mAdapter.getItemCount();

            // If we have a new number of items, col and row count might also have changed.
            if (numberOfItems != mNumberOfItems) {
                mNumberOfItems = numberOfItems;
                calculateGridSize(getWidth(), getHeight());
            }
            int i;

            // Existing views are indexed by item unique id, so an item that survives the change
            // keeps its view and moves to its new cell instead of being recreated.
            for (i = 0; i < nbrOfExistingItems; i++) {
                PageItemView existingItemView = (PageItemView) mItemContainer.getChild(i);

                Item item = null;
                if (existingItemView != null) {
                    item = existingItemView.getItem();
                }
                if (item != null) {
                    mCurrentItemViews.put(item.getUniqueId(), existingItemView);
                }
            }
            mItemContainer.clear();

            PageLocation location = PageLocation.obtain();
            for (i = 0; i < mNumberOfItems; i++) {
                // Views matched to an adapter item are taken out of the map. What is left
                // afterwards are views whose items were removed.
                PageItemView gridItemView = mCurrentItemViews.get(mAdapter.getItemId(i));
                if (gridItemView != null) {
                    mCurrentItemViews.remove(mAdapter.getItemId(i));
                }
                if (gridItemView == null) {
                    gridItemView = mAdapter.getItemView(i);
                } else {
                    mAdapter.updateItemView(gridItemView, i);
                }
                if (gridItemView != null) {
                    populatePageLocation(location, i);
                    placeItemView(gridItemView, location);
                    mItemContainer.addChild(gridItemView);
                    // Keyboard focus always starts on the first item after a rebuild.
                    if (i == 0) {
                        mKeyboardFocusManager.focus(gridItemView);
                    }
                }
            }
            location.recycle();

            // Animate the remaining hidden item views to be deleted
            int nbrOfDeletedItems = mCurrentItemViews.size();
            for (i = 0; i < nbrOfDeletedItems; i++) {
                final PageItemView deletedItemView = mCurrentItemViews.valueAt(i);
                if (isItemAnimationsEnabled()) {
                    // Keep the item shown while it fades out
                    mItemContainer.addChild(deletedItemView);
                    ComponentAnimation animation = new ComponentAnimation(deletedItemView) {
                        @Override
                        public void onFinish() {
                            // Do this only now when we are at the end of the animation
                            deletedItemView.release();
                            mItemContainer.removeChild(deletedItemView);
                            super.onFinish();
                        }
                    };
                    animation.setDuration(300L);
                    animation.setInterpolator(PageViewGroup.DELETE_ITEM_INTERPOLATOR);
                    // Alpha is faded to 0 and scale shrunk to a quarter over 300 ms, with
                    // descendants fading along with the view.
                    animation.setDescendantAlpha(true);
                    animation.setAlpha(1.0f, 0.0f);
                    animation.setScaling(1.0f, 0.25f);
                    getScene().addTask(animation);
                } else {
                    // Remove directly
                    deletedItemView.release();
                }
            }
            // The map is emptied so the next rebuild starts with no leftover views.
            mCurrentItemViews.clear();
            updateScrollBounds();
        } else {
            // With no adapter, all views are released and the scroll range collapses to zero.
            removeAllGridItemViews();
            if (mTouchScrollController != null) {
                mTouchScrollController.setBounds(0.0f, 0.0f);
            }
        }
        enableItemAnimations(true);
    }

    private void handlePageItemOrderChanged() {
        layoutItems();
    }

    /**
     * Releases and removes all the item views.
     */
    private void removeAllGridItemViews() {
        int nbrOfViews = mItemContainer.getNbrChildren();
        PageItemView itemView;
        for (int i = 0; i < nbrOfViews; i++) {
            itemView = (PageItemView) mItemContainer.getChild(i);
            if (itemView != null) {
                itemView.release();
            }
        }
        mItemContainer.clear();
    }

    /**
     * Updates the scroll bounds and modify the {@link ListTouchHelper} accordingly.
     */
    private void updateScrollBounds() {
        float gridHeight;
        if (mScrollDirection == 0) {
            // Scroll positions are measured in cells, not pixels. For example, 10 rows, a visible
            // height of 400 px and 100 px cells give a maximum position of 6.
            float padding = mMargin.top + mMargin.bottom + mGridPadding.top + mGridPadding.bottom;
            gridHeight = getHeight() - padding;
            mMaxScrollPosition = mNumberOfRows - gridHeight / mCellHeight;
            if (mTouchScrollController != null) {
                mTouchScrollController.setBounds(0.0f, mMaxScrollPosition);
            }
            // Scrolling, the fade images and the scrollbar apply only when the content is larger
            // than the visible area.
            mScrollingEnabled = mNumberOfRows * mCellHeight > gridHeight;
        } else if (mScrollDirection == 1) {
            mMaxScrollPosition = mNumberOfColumns - getWidth() / mCellWidth;
            if (mTouchScrollController != null) {
                mTouchScrollController.setBounds(0.0f, mMaxScrollPosition);
            }
            mScrollingEnabled = mNumberOfColumns * mCellWidth > getWidth();
        }

        if (mScrollingEnabled) {
            mTopFadeImage.setVisible(true);
            mBottomFadeImage.setVisible(true);
        } else {
            mTopFadeImage.setVisible(false);
            mBottomFadeImage.setVisible(false);
        }

        if (mScrollbar != null) {
            mScrollbar.setVisible(mScrollingEnabled);
        }

        if (!mScrollingEnabled) {
            // When content fits, any previous scroll offset is cleared so items are not left
            // shifted.
            mItemContainer.setPosition(0.0f, 0.0f);
        }
    }

    /**
     * Reset scrolling position to top of view.
     */
    protected void resetScrollPostion() {
        mTouchScrollController.abort();
        mTouchScrollController.moveTo(0.0f);
    }

    private void calculateGridSize(float width, float height) {
        float w = width - (mMargin.left + mMargin.right);
        float h = height - (mMargin.top + mMargin.bottom);
        if (mScrollDirection == 0) {
            // At least one column is kept. For example, 500 px usable width with 120 px cells
            // gives 4 columns, and 10 items then give 3 rows.
            mNumberOfColumns = Math.max(1, (int) Math.floor(w / mCellWidth));
            mNumberOfRows = Math.max(1, (int) Math.ceil(mNumberOfItems / (double) mNumberOfColumns));
        } else if (mScrollDirection == 1) {
            // In horizontal mode the rows come from the height and the columns grow with the item
            // count.
            mNumberOfRows = (int) Math.floor(h / mCellHeight);
            mNumberOfColumns = (int) Math.ceil(mNumberOfItems / (double) mNumberOfRows);
        }
    }

    private float calculateXPosition(PageLocation location) {
        // Positions are relative to the container centre. Column 0's centre is half the container
        // width to the left, plus half a cell, plus the margin and padding.
        return location.col * mCellWidth
                - mItemContainer.getWidth() / 2.0f
                + mCellWidth / 2.0f
                + mMargin.left
                + mGridPadding.left;
    }

    private float calculateYPosition(PageLocation location) {
        return location.row * mCellHeight
                - mItemContainer.getHeight() / 2.0f
                + mCellHeight / 2.0f
                + mMargin.top
                + mGridPadding.top;
    }

    /**
     * Gets the column index for the specified scene x coordinate. Returns -1 if
     * the specified coordinate is not on grid.
     */
    protected int getCol(float x) {
        int col = -1;
        if (x < mWidth) {
            // The scroll position is in cells, so it is multiplied by the cell width to get the
            // pixel offset into the content. The vertical scroll offset does not affect columns.
            float scrollPosCol = (mScrollDirection != 0)
                    ? mTouchScrollController.getPosition()
                            : 0;
            float xOnGrid = x + (scrollPosCol * mCellWidth);
            // For example, x = 250 with 100 px cells and a scroll position of 1.5 gives 400, which
            // is column 4.
            col = (int) (xOnGrid / mCellWidth);
        }
        return col;
    }

    /**
     * Gets the row index for the specified scene y coordinate. Returns -1 if
     * the specified coordinate is not on grid.
     */
    protected int getRow(float y) {
        int row = -1;
        if (y < mHeight) {
            float scrollPosRow = (mScrollDirection != 0)
                    ? 0
                            : mTouchScrollController.getPosition();
            float yOnGrid = y + (scrollPosRow * mCellHeight);
            row = (int) (yOnGrid / mCellHeight);
        }
        return row;
    }

    /**
     * Gets the item index for the specified col and row coordinates. Returns -1
     * if the specified coordinate is not on grid.
     */
    protected int getItemIndex(int col, int row) {
        int index = -1;
        // The index is row-major. Negative coordinates and cells past the last item both give -1.
        if (col >= 0 && row >= 0) {
            index =  mNumberOfColumns * row + col;
        }
        if (index > mNumberOfItems - 1) {
            index = -1;
        }
        return index;
    }

    /**
     * Gets the column fraction for the specified scene x coordinate. Returns -1
     * if the fractional column is not on grid.
     */
    protected float getcolumnFraction(float x) {
        float f = -1;
        if (x < mWidth) {
            float scrollPosCol = (mScrollDirection != 0)
                    ? mTouchScrollController.getPosition()
                            : 0;
            float xOnGrid = x + (scrollPosCol * mCellWidth);
            // The result is the position inside the cell, from 0 to just below 1. For example, 430
            // px in 100 px cells gives 0.3.
            f = (xOnGrid % mCellWidth) / mCellWidth;
        }
        return f;
    }

    /**
     * Scrolls the content a small step in the given direction.
     */
    protected void scrollContent(ScrollDirection direction) {
        float position = mTouchScrollController.getPosition();
        if (mScrollDirection == 0) {
            // Each call moves 0.08 of a cell and never starts a step from beyond either bound.
            if (direction == ScrollDirection.SCROLL_DIRECTION_UP && position > 0) {
                mTouchScrollController.moveTo(position - SCROLL_SPEED_FAST);
            } else if (direction == ScrollDirection.SCROLL_DIRECTION_DOWN
                    && position < mMaxScrollPosition) {
                mTouchScrollController.moveTo(position + SCROLL_SPEED_FAST);
            }
        } else {
            if (direction == ScrollDirection.SCROLL_DIRECTION_LEFT && position > 0) {
                mTouchScrollController.moveTo(position - SCROLL_SPEED_FAST);
            } else if (direction == ScrollDirection.SCROLL_DIRECTION_RIGHT
                    && position < mMaxScrollPosition) {
                mTouchScrollController.moveTo(position + SCROLL_SPEED_FAST);
            }
        }
    }

    private void updateScrollPosition(float position) {
        float x = 0.0f;
        float y = 0.0f;
        if (mScrollbar != null) {
            updateScrollBarPosition(position);
        }
        if (mScrollDirection == 0) {
            // The container moves opposite to the scroll position. Position 2 with 100 px cells
            // shifts the items up by 200 px.
            y = -position * mCellHeight;
        } else if (mScrollDirection == 1) {
            x = -position * mCellWidth;
        }
        mItemContainer.setPosition(x, y);
        invalidate();
    }

    private void updateScrollBarPosition(float position) {
        // This is the fraction of the full scroll range. Halfway (p = 0.5) on a 400 px track with
        // a 100 px bar puts the bar 150 px from its start.
        float p = position / mMaxScrollPosition;
        if (mScrollDirection == 0) {
            float range = getHeight() - mMargin.top - mMargin.bottom - mScrollbar.getHeight();
            mScrollbar.setY(mScrollbarStartPosition + range * p);
        } else if (mScrollDirection == 1) {
            float range = getWidth() - mScrollbar.getWidth();
            mScrollbar.setX(mScrollbarStartPosition + range * p);
        }
    }

    private void invalidate() {
        getScene().invalidate(
                getDrawnLeft(), getDrawnTop(),
                getDrawnLeft() + getWidth(), getDrawnTop() + getHeight());
    }

    /**
     * Creates touch controller for scrolling content.
     */
    private void createScrollController(Context context) {
        mTouchScrollController = new ListTouchHelper(context, getScene().getScheduler());
        if (mScrollDirection == 0) {
            mTouchScrollController.setDirection(0);
        } else {
            mTouchScrollController.setDirection(1);
        }

        // The scroll helper starts with an empty range. Real bounds are set once the grid size and
        // item count are known.
        mTouchScrollController.adjustScrolling(2f, 2f, 1.1f, 3.0f);
        mTouchScrollController.setBounds(0f, 0f);

        mTouchListener = new TouchScrollListener();
        mTouchScrollController.addListener(mTouchListener);
        mGestureDetector.addGestureListener(mTouchScrollController);
    }

    /**
     * Creates the scrollbar.
     */
    private void createScrollbar() {
        mScrollbar = new Rectangle(mScene);
        mScrollbar.setColor(mScrollbarColor);
        // The fade-in target is the colour's own alpha byte. 0x80 gives 128/255, about 0.5.
        mMaxScrollbarAlpha = (mScrollbarColor >>> 24) / 255.0f;
        // The scrollbar starts invisible and only fades in while the content is moving.
        mScrollbar.setAlpha(0.0f);
        addChild(mScrollbar);

        mScrollBarFadeDynamics = new SpringDynamics();
        mScrollBarFadeDynamics.setSpring(100f, 1f);
        mScrollBarFadeDynamics.setTarget(0f);
        // The spring counts as at rest within 1/512 of its target, which is below one alpha step
        // of 8-bit colour.
        mScrollBarFadeDynamics.setAtRestDistance(1f / 512f);
        mScrollbarFadeTask = new ScrollBarFadeTask();
    }

    private void animateScrollbarAlphaTo(float alpha) {
        mScrollBarFadeDynamics.setTarget(alpha);
        // Remove then add, so retargeting during a fade never schedules the task twice.
        getScene().removeTask(mScrollbarFadeTask);
        getScene().addTask(mScrollbarFadeTask);
    }

    /**
     * Sets the page scrolling direction (vertical or horizontal scrolling).
     *
     * @param scrollDirection The page scrolling direction.
     */
    public void setScrollDirection(int scrollDirection) {
        // This takes effect only for things created or recalculated afterwards. The scroll
        // controller's direction is fixed when it is created.
        mScrollDirection = scrollDirection;
    }

    /**
     * Sets the width in pixels of the item cell inside the grid.
     *
     * @param cellWidth The width of the cell.
     */
    public void setCellWidth(float cellWidth) {
        mCellWidth = cellWidth;
    }

    /**
     * Set the height of a cell in the {@code GridView}.
     *
     * @param cellHeight The height in pixels for a cell of the {@code GridView}.
     */
    public void setCellHeight(float cellHeight) {
        mCellHeight = cellHeight;
    }

    /**
     * Sets the padding around the grid of item views.
     *
     * @param left The left padding.
     * @param top The top padding.
     * @param right The right padding.
     * @param bottom The bottom padding.
     */
    public void setGridPadding(float left, float top, float right, float bottom) {
        mGridPadding.set(left, top, right, bottom);
    }

    /**
     * Returns the padding around the grid of item views.
     *
     * @return The padding.
     */
    public RectF getGridPadding() {
        return mGridPadding;
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent event) {
        boolean result = false;
        int action = event.getAction();
        // Once a down event lands inside, mInPressedState keeps routing the rest of the gesture
        // here even after the finger leaves the bounds, until up or cancel.
        if (mInPressedState || contains(event.getX(), event.getY())) {
            if (action == MotionEvent.ACTION_DOWN) {
                mInPressedState = true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mInPressedState  = false;
            }
            // Find the first visible sub component
            for (int i = getNbrChildren() - 1; i >= 0; i--) {
                Component child = getChild(i);
                if (child.isVisible() && !child.isCulled()
                        && getScene().dispatchTouchEventTo(event, child)) {
                    return true;
                }
            }
            // Touches inside the view are consumed even if no child takes them, so they do not
            // reach components behind the folder.
            result = true;
        }
        return result;
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent event) {
        if (contains(event.getX(), event.getY())) {
            // Find the first visible sub component
            for (int i = getNbrChildren() - 1; i >= 0; i--) {
                Component child = getChild(i);
                if (child.isVisible() && !child.isCulled()
                        && getScene().dispatchHoverEventTo(event, child)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean onTouch(int action, boolean inside, float x, float y, MotionEvent event) {
        return inside;
    }

    @Override
    public boolean onHover(int action, boolean inside, float x, float y, MotionEvent event) {
        return false;
    }

    /**
     * Returns the amount of columns.
     */
    public int getNumberOfColumns() {
        return mNumberOfColumns;
    }

    /**
     * Returns the item view that is connected to the specified item.
     *
     * @param item The item whose corresponding item view we will return.
     * @return The item view that is connected to the specified item.
     */
    public PageItemView getItemView(Item item) {
        PageItemView itemView;
        int nbrChildren = mItemContainer.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            Component child = mItemContainer.getChild(i);
            if (child instanceof PageItemView) {
                itemView = (PageItemView) child;
                // Items are matched by unique id rather than by reference.
                if (itemView.getItem().getUniqueId() == item.getUniqueId()) {
                    return (PageItemView) child;
                }
            }
        }
        return null;
    }

    /**
     * Scrolls the {@link GridView} to the specified {@link PageItemView}.
     *
     * @param itemView The itemview to scroll to.
     */
    public void scrollTo(PageItemView itemView) {
        if (mScrollingEnabled) {
            // Calculate the position in items where we should place the touch controller
            float toPosition = 0;
            if (mScrollDirection == 0) {
                float itemYInList = itemView.getY()
                        - mMargin.top
                        - mGridPadding.top
                        - itemView.getHeight() / 2f
                        + mItemContainer.getHeight() / 2f;
                toPosition = itemYInList / mCellHeight;
                toPosition = Math.min(toPosition, mMaxScrollPosition);
            } else if (mScrollDirection == 1) {
                float itemXInList = itemView.getX()
                        - mMargin.left
                        - mGridPadding.left
                        - itemView.getWidth() / 2f
                        + mItemContainer.getWidth() / 2f;
                toPosition = itemXInList / mCellWidth;
                toPosition = Math.min(toPosition, mMaxScrollPosition);
            }
            mTouchScrollController.moveTo(toPosition);
            // The helper is told the move is finished right away, so the jump is not treated as an
            // ongoing drag.
            mTouchScrollController.endMove();
        }
    }

    @Override
    public void onContentChanged() {
        handleContentChanged();
    }

    @Override
    public void onPageItemChanged(long uniqueId) {
        handleContentChanged();
    }

    @Override
    public void onPageItemOrderChanged() {
        handlePageItemOrderChanged();
    }

    private class GridTouchScrollArea extends TouchableArea {

        public GridTouchScrollArea(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onTouch(int touchAction, boolean inside, float x, float y,
                MotionEvent event) {
            // Every touch is fed to the gesture detector for scrolling. Returning false lets
            // dispatch continue to the items beneath.
            mGestureDetector.onTouchEvent(event);
            return false;
        }

        @Override
        public boolean onHover(int action, boolean inside, float x, float y, MotionEvent event) {
            return false;
        }
    }

    /**
     * Allows the scrollbar to fade in and out.
     */
    private class ScrollBarFadeTask implements Scheduler.Task {

        @Override
        public boolean onUpdate(long time) {
            boolean animate = false;
            mScrollBarFadeDynamics.update(time);
            // The task keeps running while the spring is moving and reports done once it is at
            // rest.
            mScrollbar.setAlpha(mScrollBarFadeDynamics.getValue());
            if (!mScrollBarFadeDynamics.isAtRest()) {
                invalidate();
                animate = true;
            }
            return animate;
        }
    }

    /**
     * Listener that listens to changes on the scroll position and change
     * {@link GridView#updateScrollPosition(float)} accordingly.
     */
    private class TouchScrollListener extends ListTouchHelper.Adapter {
        @Override
        public void onMove(float position, float velocity) {
            // Moves are ignored when there is no adapter or the content fits, so the container
            // stays at its reset position.
            if (mAdapter != null && mScrollingEnabled) {
                animateScrollbarAlphaTo(mMaxScrollbarAlpha);
                updateScrollPosition(mTouchScrollController.getPosition());
            }
        }

        @Override
        public void onStop(float position) {
            if (mScrollbar != null) {
                // The scrollbar fades out when a scroll stops.
                animateScrollbarAlphaTo(0.0f);
                invalidate();
            }
        }
    }
}
