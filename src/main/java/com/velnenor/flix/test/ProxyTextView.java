package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;

/**
 * Class providing View functionality in a simplified form for text Components.
 * This class is to be used for testing and parity between Android and OpenGL Components in
 * measurements and functionality.
 *
 * Note: The only supported/required methods for this class is:
 *       adding and removing this to and from a ViewGroup,
 *       setVisibility()
 *       isShown()
 *       setText()
 *       getText()
 *       getId()
 *       setId()
 */
public class ProxyTextView extends TextView implements TestProxy {

    protected Component mComponent;
    protected RectF mBoundingRect;

    public ProxyTextView(Context context, Component component) {
        super(context);
        // Checked before any field is set, since getText() and onAddedForComponent cast the
        // component to TextComponent.
        if ( !(component instanceof Component.TextComponent) ) {
            throw new RuntimeException("ProxyTextView can only handle Component.TextComponent.");
        }
        mComponent = component;
        mBoundingRect = new RectF();
        // Starts invisible and never draws; getVisibility() and isShown() report the component's
        // state instead of the View's flag.
        setVisibility(View.INVISIBLE);
        setWillNotCacheDrawing(true);
        setWillNotDraw(true);
        mComponent.getListeners().addChangeListener(new ProxyView.ProxyViewChangeHandler(this));
     }

    /*
     * Copy initial states needed
     */
    public void onAddedForComponent(Component c) {
        // The text is copied once here; later text changes on the component are not pushed, though
        // getText() always reads the component directly.
        setText(((Component.TextComponent)c).getText());
    }

    public Component getComponent() {
        return mComponent;
    }

    /*
     * Returns the text of the component
     */
    public CharSequence getText() {
        return ((Component.TextComponent)mComponent).getText();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes from the component's bounding rect, and the measure specs are ignored.
        ComponentTransform.calculateBoundingRect(mComponent, mBoundingRect);
        int l = (int)mBoundingRect.left;
        int t = (int)mBoundingRect.top;
        // Round up width and height to match ProxyView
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
        // Round up width and height to match ProxyView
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
            // Forces a layout from the current component bounds so the location is fresh even
            // without a layout pass.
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
        // Culled components count as not shown even when visible.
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


}
