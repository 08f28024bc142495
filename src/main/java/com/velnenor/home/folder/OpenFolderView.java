/*
 * Shows the contents of a folder as a popup over the whole scene, made of a header and a
 * scrollable grid, placed beside the closed folder's icon and animated out of it and back into it.
 * open() stores and hides the closed view, resizes this component (which runs
 * updateOpenFolderSizeAndPosition) and starts the open animation. close() either starts the close
 * animation or calls closeAnimationCallback directly, and that callback shows the closed view
 * again and notifies the listener. mClosedFolderView is non-null from open until that callback,
 * and layout and onDraw both depend on it. The adapter supplies the items and the folder name, and
 * locateItem requests made while the open animation runs are held until it finishes.
 */
package com.velnenor.home.folder;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.sahaab.home.R;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchableArea;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.WiggleAnimation;
import com.velnenor.home.util.MathUtil;

/**
 * A component that displays the content of an open folder.
 */
public class OpenFolderView extends Button implements Scene.LifeCycleListener, OpenFolderAdapter.FolderNameObserver {

    /**
     * The alpha value for the main color when the view is dimmed. Alpha value
     * is 60% of full alpha.
     */
    protected static final int DIM_ALPHA = Math.round(255.0f * 0.6f);

    /**
     * Read from resources; used both as the grid's cell width and to work out how many columns
     * fit.
     */
    private float mCellWidth;

    private float mCellHeight;

    /**
     * Space kept free at the screen edges when the popup position is clamped.
     */
    private float mScreenMargin;

    private GridView mGridView;

    private OpenFolderHeaderView mHeaderView;

    private FolderView mFolderView;

    private FolderOpenAnimation mOpenAnim;

    private FolderCloseAnimation mCloseAnim;

    /**
     * Scratch output for getRelativePosition, reused by open and close.
     */
    private Position mPos = new Position();

    /**
     * The icon the folder opened from. Set in open, cleared in closeAnimationCallback; while null,
     * layout does nothing.
     */
    private Component mClosedFolderView;

    private OpenFolderViewListener mListener;

    /**
     * Grid inner margin plus grid padding summed per side, recomputed on every layout.
     */
    private RectF mGridMargin = new RectF();

    /**
     * Guards close so that repeated calls do nothing once the folder is closed.
     */
    private boolean mIsOpen;

    private String mLabel;

    private OpenFolderAdapter mAdapter;

    /**
     * Item whose locate request arrived while the open animation was running.
     */
    private Item mDelayedLocateItem;

    /**
     * True from open until the open animation finishes or close is called.
     */
    private boolean mOpenAnimRunning;

    private KeyboardFocusManager mKeyboardFocusManager;

    /**
     * Creates a new OpenFolderView.
     *
     * @param scene The scene this component will be part of.
     */
    public OpenFolderView(Scene scene, KeyboardFocusManager keyboardFocusManager) {
        super(scene);
        mKeyboardFocusManager = keyboardFocusManager;
        // Every Focusable added anywhere below this component is tagged with one keyboard focus
        // group, and the tag is removed again when it is detached.
        getListeners().addHierarchyChangeListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component, Component parent) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.setProperty("KeyboardFocusGroup", "OpenFolderViewGroup");
                }
            }

            @Override
            public void onComponentRemoved(Component component, Component parent) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.removeProperty("KeyboardFocusGroup");
                }
            }
        });
        // Starts hidden; open makes it visible and sizes it to the scene.
        setVisible(false);
        setConsumeTouchEvents(true);

        ResourceManager rm = HomeApplication.getResourceManager(scene.getContext());
        mCellWidth = rm.getDimensionPixelSize(R.dimen.open_folder_cell_width);
        mCellHeight = rm.getDimensionPixelSize(R.dimen.open_folder_cell_height);
        mScreenMargin = rm.getDimensionPixelSize(R.dimen.open_folder_screen_margin);

        mFolderView = new FolderView(scene);

        mGridView = new GridView(scene,keyboardFocusManager);
        mGridView.setScrollDirection(0);
        mGridView.setCellWidth(mCellWidth);
        mGridView.setCellHeight(mCellHeight);
        mGridView.setId(R.id.open_folder);
        // Picks the popup body drawable according to which folder resources the installed
        // resources provide.
        if (FolderUtil.hasAllFolderResourcesVersion1(rm.getResources())) {
            mGridView.setBackground(R.drawable.home_folder_popup_body);
        } else {
            // Backwards compatibility
            mGridView.setBackground(R.drawable.home_folder_popup_body_v2);
        }
        float sideMargin = rm.getDimensionPixelSize(R.dimen.open_folder_side_margin);
        float bottomMargin = rm.getDimensionPixelSize(R.dimen.open_folder_bottom_margin);
        // The inner margin has no top part because the header sits directly on top of the grid.
        mGridView.setInnerMargin(new RectF(sideMargin, 0, sideMargin, bottomMargin));
        float verticalPadding = rm.getDimensionPixelSize(R.dimen.open_folder_vertical_grid_padding);
        mGridView.setGridPadding(0, verticalPadding, 0, verticalPadding);
        mFolderView.addChild(mGridView);

        mHeaderView = new OpenFolderHeaderView(scene);
        mHeaderView.setOnClickListener(new OpenFolderHeaderView.OpenFolderHeaderListener() {
            @Override
            public void onLabelClicked() {
                if (mListener != null) {
                    mListener.onLabelClicked();
                }
            }

            @Override
            public void onDeleteClicked() {
                if (mListener != null) {
                    mListener.onDeleteClicked();
                }
            }
        });
        mFolderView.addChild(mHeaderView);

        addChild(mFolderView);

        // This runs the layout code, which does nothing yet because no closed folder view is set.
        setSize(scene.getWidth(), scene.getHeight());
        setCameraProjection(2);

        // Both animations last 200 ms; close shortens its own duration when the folder is only
        // partly faded in.
        mOpenAnim = new FolderOpenAnimation(mFolderView, 200);
        mCloseAnim = new FolderCloseAnimation(mFolderView, 200);
    }

    /**
     * Ends a close. It is reached from close(false) or when the close animation finishes, and it
     * needs mClosedFolderView to still be set.
     */
    private void closeAnimationCallback() {
        setVisible(false);
        mClosedFolderView.setVisible(true);
        mClosedFolderView = null;
        if (mListener != null) {
            mListener.onClose();
        }
    }

    /**
     * Scrolls the content of the folder.
     *
     * @param direction The direction to scroll -1 = scroll up 1 = scroll down
     */
    public void scrollContent(int direction) {
        if (direction == -1) {
            mGridView.scrollContent(GridView.ScrollDirection.SCROLL_DIRECTION_UP);
        } else if (direction == 1) {
            mGridView.scrollContent(GridView.ScrollDirection.SCROLL_DIRECTION_DOWN);
        } else {
            // Only -1 and 1 are accepted; any other value is logged and ignored.
            Log.w("OpenFolderView", "Invalid scroll direction. Ignoring request.");
        }
    }

    /**
     * Sets the listener that will be notified about events in this component.
     *
     * @param listener The listener.
     */
    public void setListener(OpenFolderViewListener listener) {
        mListener = listener;
    }

    /**
     * Opens this view and animates with the closedFolderView as origin.
     *
     * @param closedFolderView The view that will be this view's origin.
     */
    public void open(final Component closedFolderView) {
        mIsOpen = true;
        mClosedFolderView = closedFolderView;
        // The closed icon stays hidden while open; onDraw paints it by hand over the overlay.
        mClosedFolderView.setVisible(false);
        mHeaderView.resetState();
        // A previous close animation leaves the folder scaled to 0 and faded to 0, so both are
        // reset before reuse.
        mFolderView.setScaling(1);
        mFolderView.setDescendantAlpha(1);
        // setSize lays out the popup again now that mClosedFolderView is set, and grid item
        // animations are off so items jump to their new cells instead of animating there.
        enableItemAnimations(false);
        setSize(mScene.getWidth(), mScene.getHeight());
        enableItemAnimations(true);
        // Kept hidden until the open animation starts, because that animation is set to become
        // visible on start.
        mFolderView.setVisible(false);
        setVisible(true);

        // Stops an unfinished close animation so that its finish callback cannot later hide this
        // view and clear the closed view.
        mScene.removeTask(mCloseAnim);

        // Converts the icon's world position into mFolderView's local frame, so the open animation
        // moves from the icon to the computed popup position.
        getRelativePosition(mFolderView, closedFolderView.getWorldX(), closedFolderView.getWorldY(),
                mPos);
        mOpenAnim.reset();
        mOpenAnim.setPosition(mPos.x, mPos.y, mFolderView.getX(), mFolderView.getY());
        mScene.addTask(mOpenAnim);

        mScene.invalidateComponent(this);
        // Makes locateItem defer its work until the open animation finishes.
        mOpenAnimRunning = true;
    }

    /**
     * Works out the grid size and the popup position from the icon position, the screen size and
     * the item count. Positions are offsets from the screen centre, as the subtraction of half the
     * screen width and height shows.
     */
    private void updateOpenFolderSizeAndPosition() {
        if (mClosedFolderView != null) {
            // For an icon with a label, only its image is measured, so the label does not count
            // toward the icon size.
            Component closedIcon = (mClosedFolderView instanceof IconLabelView) ?
                    ((IconLabelView) mClosedFolderView).getImage() : mClosedFolderView;
            float closedFolderX = closedIcon.getWorldX();
            float closedFolderY = closedIcon.getWorldY();
            float closedFolderHeight = closedIcon.getHeight() * 0.95f;
            float closedFolderWidth = closedIcon.getWidth() * 0.85f;
            float availableWidth;
            float availableHeight;
            float widthForColumns;
            float columnIndex;
            float rows;
            float neededRows;

            float screenWidth = getScene().getWidth();
            float screenHeight = getScene().getHeight();
            // An adapter must be set before open, since the item count is read here without a null
            // check.
            float folderItemsCount = mAdapter.getItemCount();
            RectF gridBoxMargin = mGridView.getInnerMargin();
            RectF gridPadding = mGridView.getGridPadding();
            mGridMargin.set(gridBoxMargin.left + gridPadding.left, gridBoxMargin.top
                    + gridPadding.top, gridBoxMargin.right + gridPadding.right, gridBoxMargin.bottom
                    + gridPadding.bottom);

            float width, height;
            float x, y;

            // Portrait: the popup goes above or below the icon, on whichever side has more height.
            if (screenHeight > screenWidth) {
                float heightAbove = closedFolderY - closedFolderHeight / 2
                        - DisplayData.getTopOffset();
                float heightBelow = screenHeight - closedFolderY - closedFolderHeight / 2
                        - DisplayData.getBottomOffset();
                availableHeight = Math.max(heightAbove, heightBelow)
                        - mHeaderView.getHeight() - mGridMargin.top - mGridMargin.bottom;
                rows = availableHeight / mCellHeight;
                // Rows are rounded down to a multiple of one half, so a partly shown row can be
                // visible: 3.33 becomes floor(6.67)/2 = 3.0, and 2.9 becomes 2.5.
                rows = (float) (Math.floor(2 * rows) / 2);
                widthForColumns = screenWidth - mGridMargin.left - mGridMargin.right;
                // Columns are fitted to the full screen width, capped at 5. With a width of 1080,
                // side margins of 40 and 40 and a cell width of 270: floor(1000/270) = 3 columns,
                // and 7 items then need ceil(7/3) = 3 rows.
                columnIndex = (float) Math.floor(widthForColumns / mCellWidth);
                columnIndex = Math.min(columnIndex, 5);
                neededRows = (float) Math.ceil(folderItemsCount / columnIndex);
                // The visible rows are the smallest of what fits, what the items need, and 5.
                rows = min(rows, neededRows, 5);
                width = columnIndex * mCellWidth + mGridMargin.left + mGridMargin.right;
                height = rows * mCellHeight + mGridMargin.top + mGridMargin.bottom;
                if (heightAbove > heightBelow) {
                    // There is more room above the icon, so draw above the icon.
                    y = closedFolderY - screenHeight / 2 - height / 2 - closedFolderHeight / 2;
                } else {
                    // There is more room below the icon, so draw below the icon.
                    y = closedFolderY - screenHeight / 2 + height / 2 + mHeaderView.getHeight() + closedFolderHeight / 2;
                }
                // These bounds are ±(screenWidth − mScreenMargin − width)/2. With a screen width
                // of 1080, a margin of 40 and a width of 890 the bounds are ±75, so an icon 360
                // right of centre puts the popup centre at 75.
                float maxDelta = (width - (screenWidth - mScreenMargin)) / 2;
                float minDelta = (screenWidth - mScreenMargin - width) / 2;
                float horizontalDelta = MathUtil.clamp(closedFolderX
                        - screenWidth / 2, maxDelta, minDelta);
                x = horizontalDelta;
            } else {
                // Landscape: the popup goes to the left or right of the icon, on whichever side is
                // wider, and columns are fitted to that side alone.
                float widthToLeft = closedFolderX - closedFolderWidth / 2;
                float widthToRight = screenWidth - closedFolderX - closedFolderWidth / 2
                        - DisplayData.getRightOffset();
                availableWidth = Math.max(widthToLeft, widthToRight) - mGridMargin.left - mGridMargin.right;
                columnIndex = (float) Math.floor(availableWidth / mCellWidth);
                columnIndex = Math.min(columnIndex, 5);
                availableHeight = screenHeight - mHeaderView.getHeight()
                        - DisplayData.getTopOffset() - DisplayData.getBottomOffset();
                rows = availableHeight / mCellHeight;
                rows = (float) (Math.floor(2 * rows) / 2);
                neededRows = (float) Math.ceil(folderItemsCount / columnIndex);
                float heightForRows = min(rows, neededRows, 5);
                width = columnIndex * mCellWidth + mGridMargin.left + mGridMargin.right;
                height = heightForRows * mCellHeight + mGridMargin.top + mGridMargin.bottom;
                if (widthToLeft > widthToRight) {
                    // There is more room to the left of the icon, so draw to the left.
                    x = closedFolderX - closedFolderWidth / 2 - width / 2 - screenWidth / 2;
                } else {
                    // There is more room to the right of the icon, so draw to the right.
                    x = closedFolderX + closedFolderWidth / 2 + width / 2 - screenWidth / 2;
                }
                // The vertical bounds also allow for the header height and the top and bottom
                // display offsets, so the header stays on screen.
                float maxDelta = (height - (screenHeight - mScreenMargin)) / 2 + mHeaderView.getHeight()
                        + DisplayData.getTopOffset();
                float minDelta = (screenHeight - mScreenMargin - height) / 2 - DisplayData.getBottomOffset();
                float verticalDelta = MathUtil.clamp(closedFolderY
                        - screenHeight / 2, maxDelta, minDelta);
                y = verticalDelta;
            }
            // The header gets the grid's width, and the folder view holds the header and the grid
            // stacked.
            mHeaderView.setSize(width, mHeaderView.getHeight());
            mGridView.setSize(width, height);
            mFolderView.setSize(width, mHeaderView.getHeight() + height);
            // Moving up by half the header height keeps the grid centred on y, with the header
            // placed directly above it.
            mFolderView.setPosition(x, y - mHeaderView.getHeight() / 2);
            Layouter.place(mHeaderView, 0.5f, 0.0f, mFolderView, 0.5f, 0.0f);
            Layouter.place(mGridView, 0.5f, 0.0f, mHeaderView, 0.5f, 1.0f);
            // A relayout can change the row count, so the grid scroll goes back to its start.
            mGridView.resetScrollPostion();
        }
    }

    /**
     * Gives the point in refComponent's parent frame that matches a world point. For a component
     * at local (0,100) and world (540,1060), the world point (200,300) becomes (−340,−660).
     */
    private void getRelativePosition(Component refComponent, float worldX, float worldY,
            Position outPosition) {
        outPosition.x = refComponent.getX() + worldX - refComponent.getWorldX();
        outPosition.y = refComponent.getY() + worldY - refComponent.getWorldY();
    }

    /**
     * Every resize, whether from the constructor, open or a scene size change, lays out the popup
     * again.
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        updateOpenFolderSizeAndPosition();
        if (isVisible()) {
            mScene.invalidate();
        }
    }

    @Override
    public void onSceneSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight) {
        // As in open, item animations are off during the resize so grid items do not animate to
        // their new cells.
        enableItemAnimations(false);
        setSize(newWidth, newHeight);
        enableItemAnimations(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onSceneCreated(int width, int height) {
    }

    /**
     * The closed icon is kept invisible so the normal scene pass skips it. Here it is made visible
     * only for this call, drawn at its world position after this component's own drawing, and
     * hidden again.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mClosedFolderView != null) {
            mClosedFolderView.setVisible(true);
            float x = mClosedFolderView.getWorldX();
            float y = mClosedFolderView.getWorldY();
            mClosedFolderView.drawAt(canvas, x, y);
            mClosedFolderView.setVisible(false);
        }
    }

    /**
     * Smallest of the three values.
     */
    private static float min(float x, float y, float z) {
        return Math.min(x, Math.min(y, z));
    }

    /**
     * Closes the open folder, optionally with animation.
     *
     * @param animate
     *            Whether or not the close operation should be animated.
     */
    public void close(boolean animate) {
        if (mIsOpen) {
            mIsOpen = false;
            // Keyboard focus goes back to the icon the folder opened from.
            mKeyboardFocusManager.focus(mClosedFolderView);
            // An open animation that is still running is stopped, so its finish callback cannot
            // fire after the close.
            mScene.removeTask(mOpenAnim);
            mOpenAnimRunning = false;

            getRelativePosition(mFolderView, mClosedFolderView.getWorldX(),
                    mClosedFolderView.getWorldY(), mPos);
            // The duration scales with the current alpha: closing halfway through opening, at
            // alpha 0.5, takes 100 ms.
            if (animate) {
                float currAlpha = mFolderView.getAlpha();
                long duration = Math.round(200 * currAlpha);
                mCloseAnim.reset();
                mCloseAnim.setPosition(mFolderView.getX(), mFolderView.getY(), mPos.x, mPos.y);
                // Scaling and alpha start from their current values, so an interrupted open
                // shrinks back without a jump.
                mCloseAnim.setScaling(mFolderView.getScalingX(), 0);
                mCloseAnim.setAlpha(currAlpha, 0);
                // The dim starts from the current background alpha divided by DIM_ALPHA (153). A
                // full dim gives 153/153 = 1, and a background alpha of 77 gives about 0.5.
                mCloseAnim.setDim(((float) (getBackgroundColor() >>> 24)) / DIM_ALPHA, 0);
                mCloseAnim.setDuration(duration);
                mScene.addTask(mCloseAnim);
            } else {
                closeAnimationCallback();
            }
            mScene.invalidateComponent(this);
            // A pending locate request is dropped, because the folder no longer shows.
            mDelayedLocateItem = null;
        }
    }

    /**
     * Sets the adapter for this open folder view.
     *
     * @param folderAdapter The adapter
     */
    public void setAdapter(OpenFolderAdapter folderAdapter) {
        // Stops the old adapter from sending name changes here. The grid gets the same adapter,
        // and null is accepted.
        if (mAdapter != null) {
            mAdapter.unregisterFolderNameObserver(this);
        }
        mAdapter = folderAdapter;
        mGridView.setAdapter(folderAdapter);
        if (mAdapter != null) {
            setLabel(folderAdapter.getFolderName());
            mAdapter.registerFolderNameObserver(this);
        }
    }

    /**
     * Updates the label of the folder.
     *
     * @param label The name of the folder.
     */
    public void setLabel(String label) {
        // Null and unchanged labels are ignored. Otherwise the header is placed with its bottom
        // centre on the grid's top centre.
        if (label != null && !label.equals(mLabel)) {
            mLabel = label;
            mHeaderView.setLabel(mLabel);
            Layouter.place(mHeaderView, 0.5f, 1.0f, mGridView, 0.5f, 0.0f);
        }
    }

    public int getNumberOfColumns() {
        return mGridView.getNumberOfColumns();
    }

    @Override
    public void onFolderNameChanged(String newFolderName) {
        // The name is read back from the adapter instead of being taken from the argument.
        setLabel(mAdapter.getFolderName());
    }

    /**
     * Causes the delete button to be shown or hidden.
     *
     * True shows the delete button. False hides it.
     */
    public void setShowDeleteButton(boolean showDelete) {
        mHeaderView.setShowDeleteButton(showDelete);
    }

    /**
     * Causes the edit icon to be shown or hidden.
     * <p>
     * True shows the edit icon. False hides it.
     */
    public void setShowEditIcon(boolean showEditIcon) {
        mHeaderView.setShowEditIcon(showEditIcon);
    }

    /**
     *
     * @param coords must be of size 2. The x and y coordinate of the touch position.
     * @return returns the correct item in the gird depending on on the fingers position
     */
    public int getItemIndexAtScreenLocation(final float[] coords) {
        // A wrong array length throws here, while getItemViewFraction returns -1 in the same case.
        if (coords.length != 2) {
            throw new IllegalArgumentException("Coordinates must be of size == 2");
        }
        int col = mGridView.getCol(coords[0]);
        int row = mGridView.getRow(coords[1]);
        return mGridView.getItemIndex(col, row);
    }

    /**
     *
     * @param coords must be of size 2. The x and y coordinate of the touch position.
     * @return returns the fraction on which column the touch takes place
     */
    public float getItemViewFraction(final float[] coords) {
        float colFraction;
        // -1 marks coordinates that do not have exactly two values.
        if (coords.length != 2) {
            colFraction = -1;
        } else {
            colFraction = mGridView.getcolumnFraction(coords[0]);
        }
        return colFraction;
    }

    /**
     *
     * @return return the height of the gird
     */
    public float getGridHeight() {
        return mGridView.getHeight();
    }

    /**
     *
     * cancels drawn pressed effect
     */
    public void cancelItemPressed() {
        // Tells the scene to cancel the touch on this component, which removes the pressed state
        // drawn for it.
        mScene.cancelTouch(this);
    }

    /**
     * Scrolls the grid, displaying the given item.
     *
     * @param item the item
     */
    public void locateItem(Item item) {
        // During the open animation only the latest request is kept; the open animation's finish
        // callback runs it again.
        if (mOpenAnimRunning) {
            mDelayedLocateItem = item;
        } else {
            // Items with no view in the grid are ignored; otherwise the grid scrolls to the item
            // and plays a wiggle on it.
            PageItemView itemView = mGridView.getItemView(item);
            if (itemView != null) {
                mGridView.scrollTo(itemView);
                WiggleAnimation locate = new WiggleAnimation(itemView, 1.1f);
                mScene.addTask(locate);
            }
        }
    }

    public void reloadViewContent() {
    }

    /**
     * Enables/disables animations for the grid view.
     *
     * @param enable true for enabling the animations
     */
    public void enableItemAnimations(boolean enable) {
        mGridView.enableItemAnimations(enable);
    }

    @Override
    public void onClick(float x, float y) {
        // Clicks that reach this overlay, which covers the whole scene, are reported to the
        // listener as outside clicks.
        super.onClick(x, y);
        if (mListener != null) {
            mListener.onOutsideClicked();
        }
    }

    /**
     * Listener for the {@link OpenFolderView} component.
     */
    public interface OpenFolderViewListener {

        /**
         * Called when the open folder view is closed.
         */
        void onClose();

        /**
         * Called when the open folder view is opened.
         */
        void onOpen();

        /**
         * Called when the open folder label has been clicked.
         */
        void onLabelClicked();

        /**
         * Called when the open folder's delete folder button has been clicked.
         */
        void onDeleteClicked();

        /**
         * Called when a user has clicked an area outside of the open fodler view.
         */
        void onOutsideClicked();
    }

    /**
     * Mutable x and y pair, filled in place by getRelativePosition.
     */
    private static class Position {
        public float x;

        public float y;
    }

    /**
     * Dims the scene behind the folder: progress maps to the alpha of an otherwise black
     * background color, so progress 0.5 gives round(76.5) = 77, which is 0x4D000000.
     */
    private class DimAnimation extends Animation {
        @Override
        public void onUpdate(float progress, float dt) {
            int color = Math.round(DIM_ALPHA * progress) << 24;
            setBackgroundColor(color);
        }
    }

    /**
     * Grows and fades the folder in with deceleration, shows it when it starts, and runs the dim
     * alongside.
     */
    private class FolderOpenAnimation extends ComponentAnimation {
        public FolderOpenAnimation(Component component, long duration) {
            super(component, duration);
            setInterpolator(new DecelerateInterpolator());
            setScaling(0, 1);
            setAlpha(0, 1);
            setDescendantAlpha(true);
            setVisibleOnStart(true);
            addAnimation(new DimAnimation());
            addListener(new Animation.Listener() {
                @Override
                public void onStart(Animation animation) {
                }

                @Override
                public void onFinish(Animation animation) {
                    // The flag is cleared before locateItem runs; otherwise locateItem would defer
                    // the request again.
                    mOpenAnimRunning = false;
                    if (mDelayedLocateItem != null) {
                        locateItem(mDelayedLocateItem);
                        mDelayedLocateItem = null;
                    }
                    if (mListener != null) {
                        mListener.onOpen();
                    }
                }
            });
        }
    }

    /**
     * Shrinks and fades the folder out with acceleration and hides it at the end; close sets its
     * positions, duration and dim start each time.
     */
    private class FolderCloseAnimation extends ComponentAnimation {

        /**
         * Index returned by addAnimation, used by getDim to reach the dim animation for each
         * close.
         */
        private int mAnimDim;

        public FolderCloseAnimation(Component component, long duration) {
            super(component, duration);
            setInterpolator(new AccelerateInterpolator());
            setScaling(1, 0);
            setAlpha(1, 0);
            setDescendantAlpha(true);
            setInvisibleOnEnd(true);
            mAnimDim = addAnimation(new DimAnimation().setRange(1, 0));
            addListener(new Animation.Listener() {
                @Override
                public void onStart(Animation animation) {
                }

                @Override
                public void onFinish(Animation animation) {
                    // Completes the close by showing the closed icon again and notifying the
                    // listener.
                    closeAnimationCallback();
                }

            });
        }

        public void setDim(float from, float to) {
            getDim().setRange(from, to);
        }

        public Animation getDim() {
            return getAnimation(mAnimDim);
        }
    }

    /**
     * Holds the header and the grid. Every position change, including each frame of the
     * animations, updates the grid's clip area so it follows the moved folder.
     */
    private class FolderView extends TouchableArea {
        /** Used to avoid re-sending accessibility events for many consecutive hover move events. */
        private boolean mIgnoreHoverEvent = false;

        public FolderView(Scene scene) {
            super(scene);
        }

        @Override
        public void setPosition(float x, float y) {
            super.setPosition(x, y);
            mGridView.updateClipArea();
        }

        @Override
        public void setX(float x) {
            super.setX(x);
            mGridView.updateClipArea();
        }

        @Override
        public void setY(float y) {
            super.setY(y);
            mGridView.updateClipArea();
        }

        @Override
        public boolean onTouch(int action, boolean inside, float lX, float lY, MotionEvent event) {
            // Touches are not handled here and are passed on.
            return false;
        }

        @Override
        public boolean onHover(int action, boolean inside, float lx, float ly, MotionEvent event) {
            // With accessibility on, hovering outside the folder announces once that tapping
            // closes it; a new hover entry allows the next announcement.
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                    mIgnoreHoverEvent = false;
                }
                if (!inside && !mIgnoreHoverEvent) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            mScene.getContext().getString(
                            R.string.home_accessibility_folder_tapped_to_be_closed));
                    mIgnoreHoverEvent = true;
                }
            }
            return false;
        }
    }

}
