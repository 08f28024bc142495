/*
 * Renders an Android View inside the Flix scene by placing it in a private ViewGroup container and
 * drawing that container's child onto the scene canvas from onDraw. When the wrapped view
 * invalidates, the container's invalidateChildInParent calls back into invalidate here, which
 * turns it into a scene invalidation covering both the old and new on-screen bounds. Adding the
 * component puts the view into the container, the container into the scene's ViewWrappersRoot, and
 * then sizes it; removal undoes the first two steps. Touch and hover events are copied, moved to
 * the given coordinates and dispatched to the view. Optionally, reflection moves the container's
 * View bounds to where it was drawn.
 */
package com.velnenor.flix.components.viewwrapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchableArea;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Utils;

import java.lang.reflect.Field;

/**
 * Wraps an Android View to make it able to render as a Flix component.
 * <p>
 * A ViewWrapper includes a container ({@code ViewGroup}) in which the wrapped View is placed
 * and through which it is drawn.
 * <p>
 * A View may only be wrapped by one ViewWrapper at a time.
 */
public class ViewWrapper extends TouchableArea {

    /** Wrapped view. */
    protected final View mView;

    /**
     * Either passed in or created per wrapper; in both cases it is linked back to this wrapper so
     * its invalidations reach invalidate().
     */
    protected final ViewWrapperContainer mContainer;
    /**
     * Requested size in pixels; a negative value makes setSize fall back to the view's measured
     * size.
     */
    protected int mRequestedWidth;
    protected int mRequestedHeight;
    /**
     * When true, onAddedTo calls setSize with the requested size, so a wrapper built with -1, -1
     * is sized from measurement on add.
     */
    private boolean mSetSizeOnAdd = true;
    /**
     * Last bounding rect sent to the scene; mDirty is reused scratch space, so no rect is
     * allocated per invalidation.
     */
    protected RectF mPrevDirty;
    protected RectF mDirty;
    /**
     * Mirrors the layer type last set on the view so setCachedDrawingEnabled only calls
     * setLayerType on a real change.
     */
    protected boolean mCachedDrawingEnabled;
    /**
     * Only becomes true once the four reflective bounds fields resolve; cleared again if writing
     * them fails.
     */
    protected boolean mAutoUpdateViewBounds;
    /**
     * Consumed by the next onDraw, which copies the component alpha onto the view once and clears
     * the flag.
     */
    protected boolean mAlphaChanged;

    public ViewWrapper(Scene scene, View view, float width, float height) {
        this(scene, view, width, height, null);
    }

    public ViewWrapper(Scene scene, View view, int width, int height) {
        this(scene, view, width, height, null);
    }

    public ViewWrapper(Scene scene, View view) {
        this(scene, view, -1, -1);
    }

    /**
     * Float sizes are rounded, so 99.5 becomes 100; -1 stays -1 and keeps its measured-size
     * meaning.
     */
    public ViewWrapper(Scene scene, View view, float width, float height,
            ViewWrapperContainer container) {
        this(scene, view, Math.round(width), Math.round(height), container);
    }

    /**
     * Creates a ViewWrapper. Only one ViewWrapper can wrap a View.
     * @param scene Scene instance.
     * @param view Wrapped view.
     * @param width Width in pixels. Set to -1 to use the Views measured dimensions.
     * @param height Height in pixels. Set to -1 to use the Views measured dimensions.
     * @param container Container view to place the wrapped View in, or null to create one.
     */
    public ViewWrapper(Scene scene, View view, int width, int height,
            ViewWrapperContainer container) {
        super(scene);
        // Only the view's current parent is checked, so this rejects a view that already sits in
        // some wrapper container.
        if (view.getParent() instanceof ViewWrapperContainer) {
            throw new IllegalArgumentException(
                    "Each View may only be associated with one ViewWrapper.");
        }
        mView = view;
        mRequestedWidth = width;
        mRequestedHeight = height;
        // A view that starts translucent gets the component's alpha written onto it in the first
        // onDraw.
        if (mView.getAlpha() < 1) {
            mAlphaChanged = true;
        }
        if (container != null) {
            mContainer = container;
        } else {
            mContainer = new ViewWrapperContainer(scene.getContext());
        }
        // Required before any invalidation: the container calls mViewWrapper.invalidate and has no
        // other way to reach the scene.
        mContainer.setViewWrapper(this);
        mPrevDirty = new RectF();
        mDirty = new RectF();

        setTrackTouchDragging(true);
    }

    public View getView() {
        return mView;
    }

    public void setAutoUpdateViewBounds(boolean autoUpdateViewBounds) {
        // Cleared first so a failed reflection lookup leaves auto-update off.
        mAutoUpdateViewBounds = false;
        if (autoUpdateViewBounds) {
            if (createViewBoundsFields()) {
                mAutoUpdateViewBounds = true;
            }
        } else {
            resetViewBounds();
        }
    }

    public void setCachedDrawingEnabled(boolean enabled) {
        if (enabled && !mCachedDrawingEnabled) {
            mView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (!enabled && mCachedDrawingEnabled) {
            mView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        mCachedDrawingEnabled = enabled;
    }

    /**
     * Called from RootView.onMeasure when the view requested layout; it re-measures at the current
     * measured size with EXACTLY specs, e.g. a 200x100 view gets EXACTLY 200 and EXACTLY 100, so
     * the view's size does not change here.
     */
    protected void handleOnMeasure() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mView.getMeasuredWidth(),
                View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(mView.getMeasuredHeight(),
                View.MeasureSpec.EXACTLY);
        mView.measure(widthSpec, heightSpec);
        mContainer.measure(widthSpec, heightSpec);
    }

    /**
     * Container and view both sit at the origin; on-screen position comes from the component
     * transform when drawing, not from layout.
     */
    protected void handleOnLayout() {
        int width = mView.getMeasuredWidth();
        int height = mView.getMeasuredHeight();
        mContainer.layout(0, 0, width, height);
        mView.layout(0, 0, width, height);
    }

    /**
     * A full invalidation repaints the whole scene and stores the scene bounds as the previous
     * rect, so the next partial one, whose rect differs, also unions to the whole scene once.
     * Otherwise, moving from (0,0,100,100) to (50,0,150,100) invalidates the union (0,0,150,100)
     * and remembers (50,0,150,100); an unchanged rect invalidates just that rect.
     */
    protected void invalidate(boolean full) {
        if (full) {
            mScene.invalidate();
            mPrevDirty.set(0, 0, mScene.getWidth(), mScene.getHeight());
            return;
        }
        ComponentTransform.calculateBoundingRect(this, mDirty);
        if (!mDirty.equals(mPrevDirty)) {
            // Copied before union() because union overwrites mDirty, and mPrevDirty must get the
            // new bounds alone.
            final float left = mDirty.left;
            final float top = mDirty.top;
            final float right = mDirty.right;
            final float bottom = mDirty.bottom;
            mDirty.union(mPrevDirty);
            mPrevDirty.set(left, top, right, bottom);
        }
        mScene.invalidate(mDirty);
    }

    /**
     * Order matters: the view must be in the container before the root attaches the container, and
     * sizing lays out both.
     */
    @Override
    public void onAddedTo(Component parent) {
        mContainer.addView(mView);
        ViewWrappersRoot root = mScene.getViewWrappersRoot();
        if (root != null) {
            root.addComponent(this);
        }
        if (mSetSizeOnAdd) {
            setSize(mRequestedWidth, mRequestedHeight);
        }
    }


    @Override
    public void onRemovedFrom(Component parent) {
        ViewWrappersRoot root = mScene.getViewWrappersRoot();
        if (root != null) {
            root.removeComponent(this);
        }
        // Also runs when the scene has no root, so the view is always detached from the container.
        mContainer.removeView(mView);
    }

    /**
     * Negative sizes fall back to the measured size, e.g. setSize(-1, 80) gives the measured width
     * and a height of 80; container and view are laid out at the origin with the measured size.
     */
    @Override
    public void setSize(float width, float height) {
        mRequestedWidth = Math.round(width);
        mRequestedHeight = Math.round(height);
        Utils.measureView(mView, mRequestedWidth, mRequestedHeight, true);
        int w = mView.getMeasuredWidth();
        int h = mView.getMeasuredHeight();
        mContainer.layout(0, 0, w, h);
        mView.layout(0, 0, w, h);
        super.setSize(width < 0 ? mView.getMeasuredWidth() : width, height < 0 ?
                mView.getMeasuredHeight() : height);
    }

    @Override
    protected void visibilityChanged(boolean visible) {
        super.visibilityChanged(visible);
        updateViewVisibility();
    }

    @Override
    protected void cullingChanged(boolean culled) {
        super.cullingChanged(culled);
        updateViewVisibility();
    }

    /**
     * Visible only if the component is visible and not culled; INVISIBLE keeps the view's size and
     * layout.
     */
    protected void updateViewVisibility() {
        mView.setVisibility(mVisible && !mCulled ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mAlphaChanged = true;
    }

    public void setSizeOnAdd(boolean set) {
        mSetSizeOnAdd = set;
    }

    /**
     * The event is copied because setLocation mutates it; only the copy is recycled, and the
     * view's dispatch result is returned as consumed.
     */
    @Override
    public boolean onTouch(int action, boolean inside, float x, float y, MotionEvent event) {
        MotionEvent ev = MotionEvent.obtain(event);
        ev.setLocation(x, y);
        boolean consumed = mView.dispatchTouchEvent(ev);
        ev.recycle();
        return consumed;
    }

    /**
     * Outside hovers are ignored without dispatch; action codes 16, 17 and 18 map to hover exit,
     * enter and move, and any other code is logged and dispatched with the copied event's original
     * action.
     */
    @Override
    public boolean onHover(int action, boolean inside, float x, float y, MotionEvent event) {
        if (!inside) {
            return false;
        }
        MotionEvent ev = MotionEvent.obtain(event);
        ev.setLocation(x, y);
        switch (action) {
            case 16:
                ev.setAction(MotionEvent.ACTION_HOVER_EXIT);
                break;
            case 17:
                ev.setAction(MotionEvent.ACTION_HOVER_ENTER);
                break;
            case 18:
                ev.setAction(MotionEvent.ACTION_HOVER_MOVE);
                break;
            default:
                Logx.w("Unknown event: " + action);
        }
        boolean consumed = mView.dispatchGenericMotionEvent(ev);
        ev.recycle();
        return consumed;
    }

    /**
     * Empty hook called by ViewWrappersRoot with the focus event code, this wrapper, the focused
     * view and the direction.
     */
    public void onViewWrapperFocusEvent(int event, ViewWrapper component, View view, int direction) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mAlphaChanged) {
            mAlphaChanged = false;
            mView.setAlpha(getAlpha());
        }
        // With auto-update on, the container's bounds are moved to the drawn position after each
        // draw.
        if (mAutoUpdateViewBounds) {
            mContainer.drawChild(canvas, mView);
            updateViewBounds();
        } else {
            mContainer.drawChild(canvas, mView);
        }
    }

    protected ViewGroup getContainer() {
        return mContainer;
    }

    /**
     * Shared by all wrappers; sFieldBottom is assigned last, so non-null means all four fields
     * were resolved.
     */
    private static Field sFieldLeft;
    private static Field sFieldTop;
    private static Field sFieldRight;
    private static Field sFieldBottom;

    /**
     * If any field is missing, sFieldBottom stays null, false is returned, and the next call tries
     * the lookup again.
     */
    private boolean createViewBoundsFields() {
        boolean canProceed = true;
        if (sFieldBottom == null) {
            try {
                sFieldLeft = View.class.getDeclaredField("mLeft");
                sFieldLeft.setAccessible(true);
                sFieldTop = View.class.getDeclaredField("mTop");
                sFieldTop.setAccessible(true);
                sFieldRight = View.class.getDeclaredField("mRight");
                sFieldRight.setAccessible(true);
                sFieldBottom = View.class.getDeclaredField("mBottom");
                sFieldBottom.setAccessible(true);
            } catch (NoSuchFieldException e) {
                canProceed = false;
            }
        }
        return canProceed;
    }

    private void resetViewBounds() {
        if (sFieldBottom != null) {
            try {
                // Size is read before the writes because getWidth and getHeight derive it from the
                // bound fields being overwritten.
                final int width = mContainer.getWidth();
                final int height = mContainer.getHeight();
                sFieldLeft.setInt(mContainer, 0);
                sFieldTop.setInt(mContainer, 0);
                sFieldRight.setInt(mContainer, width);
                sFieldBottom.setInt(mContainer, height);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                mAutoUpdateViewBounds = false;
            }
        }
    }

    /**
     * Shifts the container's bounds to the drawn offset but keeps its size, e.g. width 200 at
     * mDrawnLeft 30 gives left 30 and right 230.
     */
    private void updateViewBounds() {
        try {
            final int width = mContainer.getWidth();
            final int height = mContainer.getHeight();
            sFieldLeft.setInt(mContainer, mDrawnLeft);
            sFieldTop.setInt(mContainer, mDrawnTop);
            sFieldRight.setInt(mContainer, mDrawnLeft + width);
            sFieldBottom.setInt(mContainer, mDrawnTop + height);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            mAutoUpdateViewBounds = false;
        }
    }

    /**
     * Container of the wrapped view. Used to draw the wrapped view onto the scene's canvas and
     * to map invalidations of the wrapped view to the scene.
     */
    public static class ViewWrapperContainer extends ViewGroup {

        private ViewWrapper mViewWrapper;
        /**
         * Set by any invalidate on the container itself and consumed by the next child
         * invalidation, which then repaints the whole scene.
         */
        private boolean mFullInvalidate;

        public ViewWrapperContainer(Context context) {
            super(context);
            setWillNotDraw(true); // we draw the child directly onto the canvas
            setWillNotCacheDrawing(true);
            // Resolves layout direction from the locale, since the container has no meaningful
            // parent direction to inherit.
            setLayoutDirection(LAYOUT_DIRECTION_LOCALE);
        }

        protected void setViewWrapper(ViewWrapper viewWrapper) {
            this.mViewWrapper = viewWrapper;
        }

        @Override
        public void invalidate() {
            super.invalidate();
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(int l, int t, int r, int b) {
            super.invalidate(l, t, r, b);
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(Rect dirty) {
            super.invalidate(dirty);
            mFullInvalidate = true;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // no-op; we layout the view manually
        }

        /**
         * Draws with the container's drawing time through ViewGroup.drawChild, which applies the
         * child's own transform and alpha.
         */
        protected void drawChild(Canvas canvas, View child) {
            drawChild(canvas, child, getDrawingTime());
        }

        /**
         * The dirty rect is ignored, since the wrapper recomputes its bounds from the transform;
         * returning null ends the walk up the view tree.
         */
        @Override
        public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;
            return null;
        }

        /**
         * Same effect as invalidateChildInParent for the fast invalidation path: report to the
         * wrapper, reset the flag, stop propagation.
         */
        protected ViewParent invalidateChildInParentFast(int left, int top, Rect dirty) {
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;
            return null;
        }
    }
}
