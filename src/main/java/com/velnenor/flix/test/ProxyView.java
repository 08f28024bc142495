package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.ComponentTransform;

/**
 * Class providing View functionality in a simplified form for Components.
 * This class is to be used for testing and parity between Android and OpenGL Components in
 * measurements and functionality.
 *
 * Note: The only supported/required methods for this class is:
 *       adding and removing this to and from a ViewGroup,
 *       setVisibility()
 *       isShown()
 *       getId()
 *       setId()
 */
public class ProxyView extends View implements TestProxy {

    protected Component mComponent;
    protected RectF mBoundingRect;

    /**
     * Accepts any component; ProxyViewRoot chooses which ones get a proxy.
     */
    public ProxyView(Context context, Component component) {
        super(context);
        mComponent = component;
        mBoundingRect = new RectF();
        setVisibility(View.INVISIBLE);
        setWillNotCacheDrawing(true);
        setWillNotDraw(true);
        // Keeps the View id in step with the component id after creation.
        mComponent.getListeners().addChangeListener(new ProxyViewChangeHandler(this));
    }

    public void onAddedForComponent(Component c) {
    }

    public Component getComponent() {
        return mComponent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes from the component's bounding rect, and the measure specs are ignored.
        ComponentTransform.calculateBoundingRect(mComponent, mBoundingRect);
        int l = (int)mBoundingRect.left;
        int t = (int)mBoundingRect.top;
        // Round up width and height to match ProxyTextView
        int r = (int)(mBoundingRect.right + 0.9999999);
        int b = (int)(mBoundingRect.bottom + 0.9999999);
        setMeasuredDimension(r-l, b-t);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // The passed bounds are ignored and replaced by the component's own rect, so any parent
        // layout pass positions this view where the component is.
        ComponentTransform.calculateBoundingRect(mComponent, mBoundingRect);
        l = (int)mBoundingRect.left;
        t = (int)mBoundingRect.top;
        // Round up width and height to match ProxyTextView
        r = (int)(mBoundingRect.right + 0.9999999);
        b = (int)(mBoundingRect.bottom + 0.9999999);
        setMeasuredDimension(r-l, b-t);
        super.layout(l, t, r, b);
    }

    /**
     * Lays out the view from the component's bounds before reporting its location. Invisible
     * components report an off-screen location.
     */
    @Override
    public void getLocationInWindow(int[] outLocation)
    {
        if (mComponent.isVisible()) {
            // Forces a layout from the current component bounds before the location is read.
            layout(0,0,0,0);
            super.getLocationInWindow(outLocation);
        } else {
            // Integer.MIN_VALUE marks an invisible component as far off-screen.
            outLocation[0] = Integer.MIN_VALUE;
            outLocation[1] = Integer.MIN_VALUE;
            return;
        }
    }

    /**
     * Returns the visibility of the component.
     */
    @Override
    public int getVisibility() {
        return mComponent.isVisible() ? View.VISIBLE : View.INVISIBLE;
    }

    @Override
    public boolean isShown() {
        if (!mComponent.isVisible() || mComponent.isCulled()) {
            return false;
        } else {
            return true;
        }
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        return;
    }

    @Override
    public void draw(Canvas canvas) {
        return;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        return;
    }


    /**
     * Typed as View so both ProxyView and ProxyTextView can share it.
     */
    public static class ProxyViewChangeHandler extends ComponentListeners.ChangeListenerAdapter {

        private final View mProxyView;

        public ProxyViewChangeHandler(View proxyView) {
            mProxyView = proxyView;
        }

        @Override
        public void onIdChanged(Component component, int id) {
            mProxyView.setId(id);
        }
    }
}
