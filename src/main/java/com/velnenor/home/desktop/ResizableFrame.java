/*
 * Shows a nine-patch border with four drag handles around a page item and lets the user resize it
 * along the page grid. attachTo checks the item's resize info and turns its grid rectangle into
 * pixel edges. It places the frame on the page view and a TouchDelegate on the stage. Dragging a
 * handle moves one edge through moveFrame, and each change in the rounded cell edges is reported
 * to the listener. Handle touches set flags that onTouchEvent reads to fade idle handles, snap the
 * frame onto allowed cells on release, or exit when a touch reaches the frame without a handle.
 */
package com.velnenor.home.desktop;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Group;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.Scene.Touchable;
import com.velnenor.flix.components.TouchableArea;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;

import java.util.ArrayList;

/**
 * The frame used to resize widgets.
 */
public class ResizableFrame extends Component implements Scene.Touchable {

    /**
     * Frame edges in grid pixels (cell index times cell size); drags move them independently of
     * the component's own position, and onDragged and animateFrame round them back to cell
     * indices.
     */
    private float mFrameLeft;
    private float mFrameTop;
    private float mFrameRight;
    private float mFrameBottom;
    /**
     * The attached item's padding, copied in attachTo; the size listener insets the border by it.
     */
    private Rect mDefaultPadding = new Rect();

    /**
     * Set by ResizeHandle.onTouch and cleared by onTouchEvent, so a touch event that reaches the
     * frame without a handle having flagged it ends the session.
     */
    private boolean mHandleTouched;
    private boolean mWasPressed;
    private boolean mWasReleased;

    private Grid mGrid;
    private GridRect mCellBounds;
    /**
     * Cells the frame may snap into on release; its spans are one larger than mCellBounds, so the
     * right and bottom limits fall on the boundary after the last cell.
     */
    private GridRect mAllowedCellBounds;

    private PageItemView mPageItemView;
    private PageItemView.ResizeInfo mResizeInfo;

    private Group mHandles;
    /**
     * Handles pressed in the current gesture; the handles not in this list are faded while the
     * gesture lasts.
     */
    private ArrayList<ResizeHandle> mActiveHandles;

    private ResizeHandle mHandleLeft;
    private ResizeHandle mHandleTop;
    private ResizeHandle mHandleRight;
    private ResizeHandle mHandleBottom;

    private ResizableFrameListener mListener;

    private NinePatchImage mBorder;

    private TouchDelegate mTouchDelegate;

    /**
     * @param scene The related scene.
     * @param grid The grid for the page.
     */
    public ResizableFrame(Scene scene, Grid grid) {
        super(scene);
        mGrid = grid;

        mCellBounds = new GridRect();
        mAllowedCellBounds = new GridRect();

        setPivotPoint(0f, 0f);

        mBorder = new NinePatchImage(scene, R.drawable.widget_resize_frame_holo);
        addChild(mBorder);

        mActiveHandles = new ArrayList<>();

        mHandles = new Group(scene);
        addChild(mHandles);

        // Edge ids 0 to 3 must match the left, top, right and bottom cases in moveFrame and the
        // horizontal test in onDragged.
        mHandleLeft = new ResizeHandle(scene, 0);
        mHandleLeft.setPivotPoint(0.66999996f, 0.5f);
        mHandles.addChild(mHandleLeft);

        mHandleTop = new ResizeHandle(scene, 1);
        mHandleTop.setPivotPoint(0.5f, 0.66999996f);
        mHandles.addChild(mHandleTop);

        mHandleRight = new ResizeHandle(scene, 2);
        mHandleRight.setPivotPoint(0.33f, 0.5f);
        mHandles.addChild(mHandleRight);

        mHandleBottom = new ResizeHandle(scene, 3);
        mHandleBottom.setPivotPoint(0.5f, 0.33f);
        mHandles.addChild(mHandleBottom);

        // The handle drawable is loaded once and the other three images reuse its bitmap; each
        // image is named so attachTo and animateUnusedHandles can find it by name.
        Image image = new Image(scene, R.drawable.widget_resize_handle);
        image.setName("HandleImage");
        mHandleLeft.addChild(image);

        image = new Image(scene, image.getBitmap());
        image.setName("HandleImage");
        mHandleTop.addChild(image);

        image = new Image(scene, image.getBitmap());
        image.setName("HandleImage");
        mHandleRight.addChild(image);

        image = new Image(scene, image.getBitmap());
        image.setName("HandleImage");
        mHandleBottom.addChild(image);

        ComponentListeners.BoundsChangeListener listener = new ComponentListeners.BoundsChangeListener() {

            @Override
            public void onSizeChanged(Component component, float width, float height) {
                // Handle thickness is 15% of the scene's average size. The border is inset by the
                // padding: with left padding 10 and right 4 it shifts by 3 and is 14 narrower than
                // the frame, and abs keeps the size positive when padding exceeds the frame.
                final float handleSize = getScene().getAverageSize() * 0.15f;
                NinePatchImage border = mBorder;
                float offsetX = (mDefaultPadding.left - mDefaultPadding.right) * 0.5f;
                float offsetY = (mDefaultPadding.top - mDefaultPadding.bottom) * 0.5f;
                float w = Math.abs(width - mDefaultPadding.left - mDefaultPadding.right);
                float h = Math.abs(height - mDefaultPadding.top - mDefaultPadding.bottom);
                border.setPosition(offsetX, offsetY);
                border.setContentSize(w, h);
                final float bw = border.getWidth(2);
                final float bh = border.getHeight(2);
                final float x = border.getPointX(0.5f, 2);
                final float y = border.getPointY(0.5f, 2);

                // Each handle sits at the midpoint of its border side and spans the border's
                // length plus one handle thickness.
                mHandleLeft.setPosition(border.getPointX(0f, 2) + offsetX, y + offsetY);
                mHandleLeft.setSize(handleSize, bh + handleSize);

                mHandleTop.setPosition(x + offsetX, border.getPointY(0f, 2) + offsetY);
                mHandleTop.setSize(bw + handleSize, handleSize);

                mHandleRight.setPosition(border.getPointX(1f, 2) + offsetX, y + offsetY);
                mHandleRight.setSize(handleSize, bh + handleSize);

                mHandleBottom.setPosition(x + offsetX, border.getPointY(1f, 2) + offsetY);
                mHandleBottom.setSize(bw + handleSize, handleSize);
            }

        };
        getListeners().addBoundsChangeListener(listener);

        // Not attached yet; attachTo adds it to the stage and detach removes it.
        mTouchDelegate = new TouchDelegate(scene);

        setVisible(false);
    }

    /**
     * Notify that the grid has changed size. The frame must be detached prior to this call.
     * @param grid The new grid.
     */
    public void updateConfiguration(Grid grid) {
        // Detaching first drops an item whose pixel edges were computed from the old grid's cell
        // sizes.
        detach();
        mGrid = grid;
    }

    /**
     * Update allowed cell bounds to match the current frame location.
     */
    public void updateAllowedCellBounds() {
        // Example: cell bounds at col 1 with span 2 give allowed bounds at col 1 with span 3, so
        // animateFrame keeps the left edge at column 1 or beyond and the right edge at boundary 3
        // or less, where the item's right edge already lies.
        mAllowedCellBounds.set(mCellBounds);
        mAllowedCellBounds.colSpan += 1;
        mAllowedCellBounds.rowSpan += 1;
    }

    /**
     * @return The cell bounds for the currently attached item.
     */
    public GridRect getCellBounds() {
        // Returns a copy, so callers can't change the frame's bounds.
        return new GridRect(mCellBounds);
    }

    /**
     * Attach this frame to a PageItemView (should be a PageContentView) if it has resize info.
     *
     * @param pageItemView The PageItemView to edit.
     * @param pageView The PageView parent of the PageItemView. This PageView will be used as parent
     *            of this {@link ResizableFrame}.
     * @return <code>true</code> if this {@link ResizableFrame} has been attached, <code>false</code>
     *         if not because the PageContentView does not support resizing.
     */
    public boolean attachTo(PageItemView pageItemView, PageView pageView) {
        PageItemView.ResizeInfo ri = pageItemView.getResizeInfo();
        // The check runs before detach, so a rejected item leaves any current attachment
        // untouched.
        if (!isResizeInfoValid(ri, pageItemView)) {
            return false;
        }

        detach();
        mResizeInfo = ri;
        pageView.addChild(this);
        // The delegate forwards stage touches to this frame, so taps away from the handles still
        // reach onTouchEvent, which then exits.
        Component stage = getScene().findById(R.id.container3d);
        stage.addChild(mTouchDelegate);

        mPageItemView = pageItemView;
        mDefaultPadding.set(pageItemView.getDefaultPadding());

        // Restores handle images that animateUnusedHandles may have left faded.
        for (int i = 0; i < mHandles.getNbrChildren(); i++) {
            mHandles.getChild(i).findByName("HandleImage").setAlpha(1f);
        }

        setVisible(true);

        GridRect rect = mPageItemView.getItem().getLocation().grid;
        // Example: col 1 and colSpan 2 with 100-pixel cells give edges at 100 and 300, so the
        // width is 200.
        mFrameLeft = rect.col * mGrid.getCellWidth();
        mFrameTop = rect.row * mGrid.getCellHeight();
        mFrameRight = (rect.col + rect.colSpan) * mGrid.getCellWidth();
        mFrameBottom = (rect.row + rect.rowSpan) * mGrid.getCellHeight();
        setSize(mFrameRight - mFrameLeft, mFrameBottom - mFrameTop);
        setPosition(pageItemView.getX(), pageItemView.getY());

        // Mode bit 1 is horizontal resizing, bit 2 is vertical resizing
        mHandleLeft.setVisible((mResizeInfo.mode & 1) != 0);
        mHandleTop.setVisible((mResizeInfo.mode & 2) != 0);
        mHandleRight.setVisible((mResizeInfo.mode & 1) != 0);
        mHandleBottom.setVisible((mResizeInfo.mode & 2) != 0);

        // Set initial cell bounds and allow a span of 1 larger than these cell bounds
        mCellBounds.set(rect);
        // Runs after mCellBounds is set, so the allowed bounds come from the item's current cells.
        updateAllowedCellBounds();
        return true;
    }

    /**
     * Detach this frame from any PageItemView.
     */
    public void detach() {
        // Hiding happens only while attached, but removal from both parents always runs, so a
        // second detach call does no harm.
        if (mPageItemView != null) {
            setVisible(false);
            mPageItemView = null;
        }
        removeFromParent();
        mTouchDelegate.removeFromParent();
    }

    private boolean isResizeInfoValid(PageItemView.ResizeInfo ri, PageItemView itemView) {
        if (ri == null) {
            return false;
        }
        // Restrict the min span to that of what is actually occupied
        GridRect cellBounds = itemView.getItem().getLocation().grid;
        // Changes the item's resize info in place: a minimum above the current span is lowered to
        // it, so minSpanX 3 on a 2-column item becomes 2.
        ri.minSpanX = Math.min(ri.minSpanX, cellBounds.colSpan);
        ri.minSpanY = Math.min(ri.minSpanY, cellBounds.rowSpan);

        // An axis counts only if its mode bit is set and its minimum span is below the grid size;
        // on a 4-column grid, minSpanX 4 disables horizontal resizing, and the item is rejected
        // when neither axis qualifies.
        boolean horizontal = ((ri.mode & 1) != 0)
                && (ri.minSpanX < mGrid.getNumCols());
        boolean vertical = ((ri.mode & 2) != 0)
                && (ri.minSpanY < mGrid.getNumRows());
        return horizontal || vertical;
    }

    public void setListener(ResizableFrameListener listener) {
        mListener = listener;
    }

    /**
     * Takes inclusive last cell indices, so each span adds one back: left 1 and right 2 give
     * colSpan 2. The listener receives the same mCellBounds instance each time.
     */
    protected void changeFrameSize(int left, int top, int right, int bottom) {
        mCellBounds.col = left;
        mCellBounds.row = top;
        mCellBounds.colSpan = right - left + 1;
        mCellBounds.rowSpan = bottom - top + 1;
        if (mListener != null) {
            mListener.onResizableFrameCellBoundsChanged(ResizableFrame.this, mPageItemView,
                    mCellBounds);
        }
    }

    protected void exit() {
        // Captured before detach clears mPageItemView, so the listener still receives the item.
        PageItemView pageItemView = mPageItemView;
        detach();
        if (mListener != null) {
            mListener.onResizableFrameExited(ResizableFrame.this, pageItemView);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pressed and released are tested as alternatives, so one event handles at most one of
        // them.
        if (mWasPressed) {
            mWasPressed = false;
            animateUnusedHandles(false);
            if (mListener != null) {
                mListener.onResizableFramePressed(ResizableFrame.this, mPageItemView);
            }
        } else if (mWasReleased) {
            mWasReleased = false;
            animateUnusedHandles(true);
            animateFrame();

            // Cleared after the fade-in, so the fade still skips the handles that were active.
            mActiveHandles.clear();
            if (mListener != null) {
                mListener.onResizableFrameReleased(ResizableFrame.this, mPageItemView);
            }
        }

        if (mHandleTouched) {
            mHandleTouched = false;
        } else {
            // A touch that no handle flagged ends editing and is not consumed.
            exit();
            return false;
        }
        return true;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return false;
    }

    private void animateUnusedHandles(boolean activate) {
        // Does nothing when no handle is active; otherwise only the images of the inactive handles
        // fade.
        if (!mActiveHandles.isEmpty()) {
            int nbr = mHandles.getNbrChildren();
            for (int ii = 0; ii < nbr; ++ii) {
                Component child = mHandles.getChild(ii);
                if (!mActiveHandles.contains(child)) {
                    Component image = child.findByName("HandleImage");
                    if (activate) {
                        getScene().addTask(new ComponentAnimation(image, 200).setAlpha(0f, 1f));
                    } else {
                        getScene().addTask(new ComponentAnimation(image, 200).setAlpha(1f, 0f));
                    }
                }
            }
        }
    }

    private void animateFrame() {
        final Animation animation = new Animation(200) {

            private float mDiffLeft;
            private float mDiffTop;
            private float mDiffRight;
            private float mDiffBottom;

            @Override
            public void onStart() {
                // Targets are computed once at start: each edge rounds to the nearest cell
                // boundary, with left and top held at or above the allowed minimum and right and
                // bottom at or below the allowed maximum. Example: mFrameLeft 130 with 100-pixel
                // cells rounds to 1; with minCol 1, mDiffLeft is -30.
                final float cellWidth = mGrid.getCellWidth();
                final float cellHeight = mGrid.getCellHeight();
                final int minCol = mAllowedCellBounds.col;
                final int minRow = mAllowedCellBounds.row;
                final int maxCol = mAllowedCellBounds.col + mAllowedCellBounds.colSpan - 1;
                final int maxRow = mAllowedCellBounds.row + mAllowedCellBounds.rowSpan - 1;
                int col = Math.round(mFrameLeft / cellWidth);
                if (col < minCol) {
                    col = minCol;
                }
                mDiffLeft = col * cellWidth - mFrameLeft;
                int row = Math.round(mFrameTop / cellHeight);
                if (row < minRow) {
                    row = minRow;
                }
                mDiffTop = row * cellHeight - mFrameTop;
                col = Math.round(mFrameRight / cellWidth);
                if (col > maxCol) {
                    col = maxCol;
                }
                mDiffRight = col * cellWidth - mFrameRight;
                row = Math.round(mFrameBottom / cellHeight);
                if (row > maxRow) {
                    row = maxRow;
                }
                mDiffBottom = row * cellHeight - mFrameBottom;
            }

            @Override
            public void onUpdate(float ratio, float delta) {
                // Each step moves an edge by its total difference scaled by delta; edges with no
                // difference are skipped, so moveFrame's clamps don't run for them.
                if (mDiffLeft != 0) {
                    moveFrame(0, mDiffLeft * delta);
                }
                if (mDiffTop != 0) {
                    moveFrame(1, mDiffTop * delta);
                }
                if (mDiffRight != 0) {
                    moveFrame(2, mDiffRight * delta);
                }
                if (mDiffBottom != 0) {
                    moveFrame(3, mDiffBottom * delta);
                }
            }
        };
        animation.setInterpolator(new DecelerateInterpolator());
        getScene().addTask(animation);
    }

    /**
     * Moves one edge by diff pixels, keeps the frame at least the minimum span in cells and inside
     * the grid, then updates position, size and the stored edge.
     */
    private void moveFrame(int side, float diff) {
        float width = getWidth();
        float height = getHeight();
        final float cellWidth = mGrid.getCellWidth();
        final float cellHeight = mGrid.getCellHeight();
        final float gridWidth = mGrid.getNumCols() * cellWidth;
        final float gridHeight = mGrid.getNumRows() * cellHeight;
        final float minWidth = mResizeInfo.minSpanX * cellWidth;
        final float minHeight = mResizeInfo.minSpanY * cellHeight;

        switch (side) {
        case 0: // left
            // The minimum-size clamp wins, and the zero-edge clamp is tried only when it passes.
            // Example: width 200, minWidth 100 and diff 150 make diff 100, leaving width 100.
            if (width - diff < minWidth) {
                diff = width - minWidth;
            } else if (mFrameLeft + diff < 0f) {
                diff = -mFrameLeft;
            }
            // The position shifts by half of diff while the size changes by the whole diff.
            move(diff * 0.5f, 0f);
            setSize(width - diff, height);
            mFrameLeft += diff;
            break;
        case 1: // top
            if (height - diff < minHeight) {
                diff = height - minHeight;
            } else if (mFrameTop + diff < 0f) {
                diff = -mFrameTop;
            }
            move(0f, diff * 0.5f);
            setSize(width, height - diff);
            mFrameTop += diff;
            break;
        case 2: // right
            // For right and bottom, shrinking past the minimum sets diff so the size ends exactly
            // at the minimum, and growth stops at the grid's total extent.
            if (width + diff < minWidth) {
                diff = -(width - minWidth);
            } else if (mFrameRight + diff > gridWidth) {
                diff = gridWidth - mFrameRight;
            }
            move(diff * 0.5f, 0f);
            setSize(width + diff, height);
            mFrameRight += diff;
            break;
        case 3: // bottom
            if (height + diff < minHeight) {
                diff = -(height - minHeight);
            } else if (mFrameBottom + diff > gridHeight) {
                diff = gridHeight - mFrameBottom;
            }
            move(0f, diff * 0.5f);
            setSize(width, height + diff);
            mFrameBottom += diff;
            break;
        default:
            // Only the handles and animateFrame call this, and they pass 0 to 3.
            throw new IllegalArgumentException("Unknown edge " + side);
        }
    }

    /**
     * Sits on the stage and passes every touch and hover event it receives to the frame through
     * the scene.
     */
    public class TouchDelegate extends Component implements Touchable {

        public TouchDelegate(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return getScene().dispatchTouchEventTo(event, ResizableFrame.this);
        }

        @Override
        public boolean onHoverEvent(MotionEvent event) {
            return getScene().dispatchHoverEventTo(event, ResizableFrame.this);
        }

    }

    /**
     * Turns touch movement into drag deltas from the event's own coordinates, both since the
     * previous event and since the press. Types 2 and 3 both report movement, and a press resets
     * both reference points. Every event invalidates the scene and is consumed.
     */
    private abstract static class DraggableArea extends TouchableArea {

        private float mDownX;
        private float mDownY;
        private float mPrevX;
        private float mPrevY;

        public DraggableArea(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onTouch(int type, boolean upInsideBounds, float x, float y, MotionEvent event) {
            switch (type) {
            case 1: // pressed
                mDownX = event.getX();
                mDownY = event.getY();
                mPrevX = mDownX;
                mPrevY = mDownY;
                break;
            case 2:
            case 3:
                float nextX = event.getX();
                float nextY = event.getY();
                onDragged(nextX - mPrevX, nextY - mPrevY, nextX - mDownX, nextY - mDownY);
                mPrevX = nextX;
                mPrevY = nextY;
                break;
            }
            getScene().invalidate();
            return true;
        }

        @Override
        public boolean onHover(int type, boolean upInsideBounds, float x, float y, MotionEvent event) {
            return false;
        }

        public abstract void onDragged(float diffX, float diffY, float totalDiffX,
                float totalDiffY);

    }

    private class ResizeHandle extends DraggableArea {

        private final int mEdge;

        public ResizeHandle(Scene scene, int edge) {
            super(scene);
            mEdge = edge;
        }

        @Override
        public boolean onTouch(int type, boolean upInsideBounds, float x, float y, MotionEvent event) {
            // The super call runs first, so the drag is applied before the flags are set; the
            // frame's onTouchEvent reads these flags later.
            super.onTouch(type, upInsideBounds, x, y, event);

            switch (type) {
            case 1: // pressed
                mActiveHandles.add(this);
                mWasPressed = true;
                break;
            case 0: // released
                mWasReleased = true;
                break;
            }
            mHandleTouched = true;
            return false;
        }

        @Override
        public void onDragged(float diffX, float diffY, float totalDiffX, float totalDiffY) {
            ResizableFrame frame = ResizableFrame.this;
            // All four edges are rounded to cell indices before and after the move, and the
            // listener is told only when one changes, so a small drag within a cell produces no
            // callback.
            float widthInverse = 1f / mGrid.getCellWidth();
            float heightInverse = 1f / mGrid.getCellHeight();
            final int prevLeft = Math.round(mFrameLeft * widthInverse);
            final int prevTop = Math.round(mFrameTop * heightInverse);
            final int prevRight = Math.round(mFrameRight * widthInverse);
            final int prevBottom = Math.round(mFrameBottom * heightInverse);
            // Left and right handles follow horizontal motion, top and bottom vertical.
            if (mEdge == 0 || mEdge == 2) {
                moveFrame(mEdge, diffX);
            } else {
                moveFrame(mEdge, diffY);
            }
            final int left = Math.round(mFrameLeft * widthInverse);
            final int top = Math.round(mFrameTop * heightInverse);
            final int right = Math.round(mFrameRight * widthInverse);
            final int bottom = Math.round(mFrameBottom * heightInverse);
            if (left != prevLeft || top != prevTop || right != prevRight || bottom != prevBottom) {
                // Example: right boundary 3 is passed as last cell 2.
                frame.changeFrameSize(left, top, right - 1, bottom - 1); // Range is inclusive
            }
        }
    }

}
