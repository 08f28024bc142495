package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Renders a rectangle.
 */
public class Rectangle extends Component {

    protected RectF mRoundedRect;
    protected float mRoundedRadiusX;
    protected float mRoundedRadiusY;

    /**
     * Creates a Rectangle with zero size and a white color.
     *
     * @param scene
     */
    public Rectangle(Scene scene) {
        this(scene, 0, 0, 0xFFFFFFFF);
    }

    /**
     * Creates a Rectangle.
     *
     * @param scene
     * @param width The width of the Rectangle
     * @param height The height of the Rectangle
     * @param color The color of the Rectangle
     */
    public Rectangle(Scene scene, float width, float height, int color) {
        super(scene);
        setSize(width, height);
        setColor(color);
    }

    /**
     * Sets the color of the Rectangle.
     *
     * @param color ARGB color
     */
    public void setColor(int color) {
        mPaint.setColor(color);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Only a set rect with both radii positive draws rounded corners; otherwise a plain
        // rectangle is drawn.
        if (mRoundedRect != null && mRoundedRadiusX > 0 && mRoundedRadiusY > 0) {
            // The rect is refreshed each draw, so size changes are picked up without extra
            // bookkeeping.
            mRoundedRect.set(0, 0, mWidth, mHeight);
            canvas.drawRoundRect(mRoundedRect, mRoundedRadiusX, mRoundedRadiusY, mPaint);
        } else {
            canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
        }
    }
}
