/*
 * Runs drag-and-drop transfers inside the scene. startTransfer turns the dragged component into a
 * floating Image child. onTouchEvent moves that image and, on release, hands it to the current
 * drop target, while draw hit-tests the listed target components each frame to send exit, enter
 * and over events. The chosen target ends the drop by calling dropFinished, which tells the drag
 * source whether it completed or was canceled, notifies listeners and resets all transfer state.
 * isInTransfer holds from startTransfer until that reset, since it only checks the stored drag
 * source.
 */
package com.velnenor.home.transfer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.util.HolographicOutlineHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The TransferView is used by all as a surface to draw on during transfers.
 * Registered {@link DropTarget}s from the scene graph will receive events.
 */
public class TransferView extends Component implements Scene.Touchable, DropTarget.DropCallback, TransferHandler {
    private DragSource mDragSource;
    private Transferable mTransferable;

    /**
     * Action handed to the drop target; cleanup sets it back to 1 after every transfer.
     */
    private int mAction = 1;

    private Image mTransferImage;

    private float mPrevTouchX;

    private float mPrevTouchY;

    /**
     * Set by startTransfer and cleared on touch release or cleanup; onTouchEvent and findTarget
     * only act while it is true.
     */
    private boolean mItemIsPickedup;

    /**
     * Target under the last touch point, kept so that exit can be sent when the touch leaves it.
     */
    private DropTarget mCurrentDropTarget;

    private List<TransferViewListener> mTransferListeners = new ArrayList<TransferView.TransferViewListener>();

    /**
     * Cleared at transfer start and set by each draw; touch positions are only stored once the
     * view has drawn.
     */
    private boolean mTransferViewDrawn;

    /**
     * Scratch buffer for coordinate results, overwritten by each ComponentTransform call that is
     * given it.
     */
    private float[] mPoint = new float[2];

    /**
     * Component ids checked as drop targets; their order is the hit-test priority in findTarget.
     */
    private List<Integer> mTargets;
    /**
     * Components looked up from mTargets at each transfer start; an entry is null when its id is
     * not found in the scene.
     */
    private List<Component> mWorkingTargets;
    private Canvas mCanvas = new Canvas();
    private HolographicOutlineHelper mHolographicOutlineHelper;
    /**
     * One event object reused for every target callback; its fields are overwritten on each hit.
     */
    private DropTarget.TransferEvent mTransferEvent;

    private int mDropHintColor;
    private int mDropHintPadding;

    /**
     * Constructs a new TransferView.
     * @param scene The Scene hosting this TransferView.
     */
    public TransferView(Scene scene) {
        super(scene);

        setName("TransferView");
        mTransferEvent = new DropTarget.TransferEvent();
        setPivotPoint(0, 0);

        mTargets = new ArrayList<Integer>();
        mTargets.add(R.id.open_folder);
        mTargets.add(R.id.delete_droparea);
        mTargets.add(R.id.stage_droparea);
        mTargets.add(R.id.desktop);
        mTargets.add(R.id.dropzone_droparea);
        mTargets.add(R.id.apptray);

        mWorkingTargets = new ArrayList<Component>();

        Resources res = scene.getContext().getResources();
        mDropHintColor = res.getColor(R.color.drop_hint_color);
        // Two density-independent pixels rounded up, e.g. density 1.5 gives 3 px and density 2.75
        // gives ceil(5.5) = 6 px.
        mDropHintPadding = (int) Math.ceil(res.getDisplayMetrics().density * 2);

        mHolographicOutlineHelper = HolographicOutlineHelper.obtain(scene.getContext());
    }

    public void addTransferListener(TransferViewListener transferListener) {
        mTransferListeners.add(transferListener);
    }

    public void removeTransferListener(TransferViewListener transferListener) {
        mTransferListeners.remove(transferListener);
    }

    public void removeAllListeners() {
        mTransferListeners.clear();
    }

    /**
     * Removes a Component as DropTarget for transfer operations.
     *
     * @param id The id of the Component to remove.
     */
    public void removeTarget(int id) {
        // Lasts only for the current transfer, because startTransfer rebuilds mWorkingTargets from
        // every id.
        Component comp = getScene().findById(id);
        mWorkingTargets.remove(comp);
    }

    @Override
    public void startTransfer(DragSource dragSource, int action, Transferable transferable) {
        Component child = transferable.getComponent();
        Scene scene = getScene();

        // Rebuilt from the id list on each transfer, which undoes any removeTarget calls from an
        // earlier one.
        mWorkingTargets.clear();
        for (int i = 0; i < mTargets.size(); i++) {
            int target = mTargets.get(i);
            mWorkingTargets.add(getScene().findById(target));
        }

        mDragSource = dragSource;
        mTransferable = transferable;
        mAction = action;
        mItemIsPickedup = true;
        mTransferViewDrawn = false;
        // Maps the dragged component's pivot to screen space and then into this view's local
        // space, which leaves the starting position in mPoint.
        ComponentTransform.transformComponentPointToScreen(child, child.getPivotPointX(), child.getPivotPointY(), mPoint);
        ComponentTransform.projectScreenPointOnComponent(this, mPoint[0], mPoint[1], true, mPoint);
        Bitmap dragBitmap = transferable.getBitmap();
        // Falls back to a snapshot of the component when the transferable supplies no bitmap.
        if (dragBitmap == null) {
            dragBitmap = child.createBitmap();
        }

        if (transferable.supportsHinting())  {
            addDropHintBitmap(transferable, dragBitmap);
        }


        mTransferImage = new Image(scene, dragBitmap);
        mTransferImage.setName("TransferImage");
        mTransferImage.setZ(transferable.getWorldZ());
        mTransferImage.setKeepUpdatedTransformMatrix(true);

        // At the same depth the image sits at the mapped point and pops from scale 1 up to 1.2 and
        // back to 1, with duration 300 and no delay.
        if (transferable.getWorldZ() == child.getWorldZ()) {
            mTransferImage.setPosition(mPoint[0], mPoint[1]);
            PopupAnimation popupAnimation = new PopupAnimation(mTransferImage, 1f, 1.2f, 1f, 300, 0);
            popupAnimation.setInterpolator(new DecelerateInterpolator(0.75f));
            getScene().addTask(popupAnimation);
        } else {
            // At a different depth the position and the first two scales are divided by the
            // perspective factor for the depth gap, e.g. a factor of 1.5 turns (300, 150) into
            // (200, 100) and a start scale of 1 into about 0.67.
            Component container3d = getScene().findById(R.id.container3d);
            float camDistance = container3d.getCameraPerspectiveScaling(transferable.getWorldZ() - child.getWorldZ());
            mTransferImage.setPosition(mPoint[0] / camDistance, mPoint[1] / camDistance);

            PopupAnimation popupAnimation = new PopupAnimation(mTransferImage, 1f / camDistance, 1.2f / camDistance, 1f, 300,
                    0);
            popupAnimation.setInterpolator(new DecelerateInterpolator(0.75f));
            getScene().addTask(popupAnimation);
        }
        // Added before listeners run, so onTransferStart already finds the image in the view.
        addChild(mTransferImage);

        for (TransferViewListener listener : mTransferListeners) {
            listener.onTransferStart(mTransferable);
        }
    }

    /**
     * Builds an outlined copy of the drag bitmap for the transferable to show as a drop hint.
     * Without built-in padding the bitmap grows by the padding on each side, e.g. 96x96 with 3 px
     * padding becomes 102x102 with the original drawn at (3, 3), which leaves room for the
     * outline.
     */
    private void addDropHintBitmap(Transferable transferable, Bitmap dragBitmap) {
        Bitmap dropHitBmp;
        if (!transferable.bitmapHasPadding()) {
            dropHitBmp = Bitmap.createBitmap(dragBitmap.getWidth() + mDropHintPadding * 2,
                    dragBitmap.getHeight() + mDropHintPadding * 2,
                    Bitmap.Config.ARGB_8888);

            mCanvas.setBitmap(dropHitBmp);
            mCanvas.drawBitmap(dragBitmap, mDropHintPadding, mDropHintPadding, null);
        } else {
            // An already padded bitmap gets a mutable ARGB_8888 copy instead, so the outline is
            // drawn on the copy and not on the drag bitmap.
            dropHitBmp = dragBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        mHolographicOutlineHelper.applyMediumExpensiveOutlineWithBlur(dropHitBmp, mCanvas, mDropHintColor, mDropHintColor);
        // Detaches the shared canvas so that it no longer refers to the hint bitmap.
        mCanvas.setBitmap(null);

        transferable.setDropHintBitmap(dropHitBmp);
    }

    @Override
    public void cancelTransfer() {
        // Exit has to come before dropFinished, because cleanup clears both the current target and
        // the transferable.
        if (mCurrentDropTarget != null) {
            mCurrentDropTarget.exit(mTransferable, mTransferImage);
        }
        if (isInTransfer()) {
            // 0 means canceled
            dropFinished(0, null);
        }
    }

    @Override
    public boolean isInTransfer() {
        return mDragSource != null;
    }

    /**
     * Checks if the registered dropTarget is a ourTransfer or not.
     *
     * @param dropTarget
     *            The dropTarget which you want to check
     * @return true if the registered dropTarget is equal to the current dropTarget else return false;
     */
    @Override
    public boolean isOurTransfer(DropTarget dropTarget) {
        // True only for the target found by the last hit test; it does not check isInTransfer.
        return dropTarget != null && mCurrentDropTarget == (dropTarget);
    }

    @Override
    public boolean isOurTransfer(DragSource dragSource) {
        return isInTransfer() && mDragSource == dragSource;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean isTransferViewTouched = false;
        // Touches are consumed only while an item is picked up; otherwise the method returns false
        // and nothing moves.
        if (mTransferable != null && mItemIsPickedup) {
            isTransferViewTouched = true;
        }

        float actionX = motionEvent.getX();
        float actionY = motionEvent.getY();
        if (isTransferViewTouched) {
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_MOVE) {
                // At depth 0 the raw screen delta is applied. Otherwise both touch points are
                // projected onto the image's plane and their difference is used, so the image
                // keeps pace with the finger under perspective.
                if (mTransferImage.getZ() == 0) {
                    mTransferImage.move(actionX - mPrevTouchX, actionY - mPrevTouchY);
                } else {
                    ComponentTransform.projectScreenPointOnComponent(mTransferImage, mPrevTouchX, mPrevTouchY, mPoint);
                    float currentPointX = mPoint[0];
                    float currentPointY = mPoint[1];
                    ComponentTransform.projectScreenPointOnComponent(mTransferImage, actionX, actionY, mPoint);
                    mTransferImage.move(mPoint[0] - currentPointX, mPoint[1] - currentPointY);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // Cleared before the drop so that later draws stop hit-testing targets.
                mItemIsPickedup = false;

                if (mCurrentDropTarget != null) {
                    // The target ends the transfer later by calling dropFinished on this view;
                    // with no target the transfer is canceled at once.
                    mCurrentDropTarget.drop(mTransferable, mAction, mTransferImage, this);
                } else {
                    // 0 means canceled
                    dropFinished(0, null);
                }
            }

            // The redraw leads to draw, which runs findTarget against the stored touch point.
            mScene.invalidate();
        }

        // Until the first draw after startTransfer, the previous touch point keeps its older
        // value.
        if (mTransferViewDrawn) {
            mPrevTouchX = actionX;
            mPrevTouchY = actionY;
        }

        return isTransferViewTouched;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, float offsetX, float offsetY, DrawingState drawingState) {
        super.draw(canvas, offsetX, offsetY, drawingState);
        // Hit-testing runs on every draw while a transfer image exists, so enter, over and exit
        // follow redraws rather than touch events.
        if (mTransferImage != null) {
            this.findTarget();
        }
        mTransferViewDrawn = true;
    }

    /**
     * Should be called when a drop operation is completed.
     *
     * @param result
     *            1 if the transfer completed, 0 if it was canceled
     */
    @Override
    public void dropFinished(int result, DropEvent dropEvent) {
        // Result 1 reports completion and 0 a cancel; any other value notifies neither, but
        // listeners still get onTransferEnd and all state is reset.
        if (mDragSource != null) {
            if (result == 1) {
                mDragSource.onTransferCompleted(mTransferable, dropEvent);
            } else if (result == 0) {
                mDragSource.onTransferCanceled(mTransferable);
            }
        }
        for (TransferViewListener listener : mTransferListeners) {
            listener.onTransferEnd();
        }

        cleanup();
    }

    /**
     * Make sure that all local variables are reset here so that we don't cause leaks.
     */
    private void cleanup() {
        mDragSource = null;
        mCurrentDropTarget = null;
        mTransferable = null;
        mAction = 1;
        // Takes the floating image out of the view; the next startTransfer creates a new one.
        removeChild(mTransferImage);
        mTransferImage = null;
        mItemIsPickedup = false;
    }

    /**
     * Picks the first visible, unculled working target that either has the background property or
     * contains the last touch point, so a background target earlier in the list wins over any
     * later one. On a hit, the event gets the touch point, the screen position of the image's
     * (0.5, 0.5) point and that position in the hit component's local space. Returns null when no
     * item is picked up.
     */
    private DropTarget findTarget() {
        DropTarget currentTarget = null;
        if (mTransferImage != null && mItemIsPickedup) {
            Component componentHit = null;

            for (Component dropTarget : mWorkingTargets) {
                if (dropTarget != null && dropTarget.isVisible() && !dropTarget.isCulled()) {
                    if (dropTarget.hasProperty("DropTarget.IsBackgroundDropTarget") ||
                            ComponentTransform.projectScreenPointOnComponent(dropTarget, mPrevTouchX, mPrevTouchY, false, null)) {
                        componentHit = dropTarget;
                        break;
                    }
                }
            }

            if (componentHit != null) {
                mTransferEvent.xScreenTouchPosition = mPrevTouchX;
                mTransferEvent.yScreenTouchPosition = mPrevTouchY;

                ComponentTransform.transformComponentPointToScreen(mTransferImage, 0.5F, 0.5F, mPoint);
                mTransferEvent.xScreenItemPosition = mPoint[0];
                mTransferEvent.yScreenItemPosition = mPoint[1];

                ComponentTransform.projectScreenPointOnComponent(componentHit, mPoint[0], mPoint[1], true, mPoint);
                mTransferEvent.xLocalItemPosition = mPoint[0];
                mTransferEvent.yLocalItemPosition = mPoint[1];
            }

            DropTarget hitDropTarget = null;
            if (componentHit != null) {
                if (componentHit instanceof DropTarget) {
                    hitDropTarget = (DropTarget) componentHit;
                } else {
                    // A component that is not a DropTarget itself can name one through this
                    // property.
                    hitDropTarget = (DropTarget) componentHit.getProperty("DropTarget.DropTarget");
                }
            }

            // On a change the old target gets exit and the new one gets enter and then over; while
            // the target stays the same, only over is sent, once per draw.
            if (hitDropTarget != mCurrentDropTarget) {
                if (mCurrentDropTarget != null) {
                    mCurrentDropTarget.exit(mTransferable, mTransferImage);
                }

                mCurrentDropTarget = hitDropTarget;

                if (mCurrentDropTarget != null) {
                    mCurrentDropTarget.enter(mTransferable, mTransferImage, mTransferEvent);
                    mCurrentDropTarget.over(mTransferable, mTransferImage, mTransferEvent);
                }
            } else if (mCurrentDropTarget != null) {
                mCurrentDropTarget.over(mTransferable, mTransferImage, mTransferEvent);
            }
            currentTarget = mCurrentDropTarget;
        }
        return currentTarget;
    }

    /**
     * Scales a component through start, middle and end values, driven by animation values in the
     * range of -1 to 1 set below.
     */
    private static class PopupAnimation extends Animation {
        private final Component mComponent;

        private final float mStart;
        private final float mMiddle;
        private final float mEnd;

        public PopupAnimation(Component component, float start, float middle, float end, long duration, long delay) {
            super(duration, delay);
            mComponent = component;

            mStart = start;
            mMiddle = middle;
            mEnd = end;
            setRange(-1, 1);
        }

        @Override
        public void onUpdate(float value, float totalDistance) {
            // The curve is quadratic around 0: value -1 gives mStart, 0 gives mMiddle and 1 gives
            // mEnd, e.g. with 1, 1.2 and 1 a value of -0.5 gives 1 + 0.75 * 0.2 = 1.15.
            if (value < 0) {
                mComponent.setScaling(mStart + (1 - value * value) * (mMiddle - mStart));
            } else {
                mComponent.setScaling(mEnd + (1 - value * value) * (mMiddle - mEnd));
            }

            mComponent.getScene().invalidate();
        }
    }

    /**
     * onTransferStart arrives after the image is added, and onTransferEnd comes from dropFinished
     * just before the transfer state is cleared.
     */
    public interface TransferViewListener {
        void onTransferStart(Transferable transferable);

        void onTransferEnd();
    }
}
