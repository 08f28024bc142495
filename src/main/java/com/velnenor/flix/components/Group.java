/*
 * Keeps a set of child components moving together without drawing anything itself. Each position
 * or depth setter saves the old coordinate, lets the base class apply the change, then shifts the
 * children by the measured difference. Scaling, rotation, alpha, background, camera, clipping,
 * paint and culling setters throw, and drawing only forwards to the children.
 */
package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Group extends Component {

    public Group(Scene scene) {
        super(scene);
        // The paint is cleared because draw never renders the group itself.
        mPaint = null;
    }

    @Override
    public void setPosition(float x, float y) {
        float prevX = mX;
        float prevY = mY;
        super.setPosition(x, y);
        // The delta is read from mX and mY after the super call rather than from the arguments, so
        // children follow the group's actual shift even with a pivot. For example, x going from 10
        // to 25 moves each child by 15.
        moveChildren(mX - prevX, mY - prevY);
    }

    @Override
    public void setPosition(float x, float y, float pivotX, float pivotY) {
        float prevX = mX;
        float prevY = mY;
        super.setPosition(x, y, pivotX, pivotY);
        moveChildren(mX - prevX, mY - prevY);
    }

    @Override
    public void setX(float x) {
        float prevX = mX;
        super.setX(x);
        moveChildren(mX - prevX, 0);
    }

    @Override
    public void setY(float y) {
        float prevY = mY;
        super.setY(y);
        moveChildren(0, mY - prevY);
    }

    @Override
    public void setZ(float z) {
        float prevZ = mZ;
        super.setZ(z);
        // Depth changes reach the children the same way, as the change in mZ.
        moveChildrenZ(mZ - prevZ);
    }

    @Override
    public void move(float dx, float dy) {
        float prevX = mX;
        float prevY = mY;
        super.move(dx, dy);
        moveChildren(mX - prevX, mY - prevY);
    }

    @Override
    public void moveZ(float dz) {
        float prevZ = mZ;
        super.moveZ(dz);
        moveChildrenZ(mZ - prevZ);
    }

    @Override
    public void setScaling(float scaling) {
        // This and every setter below always throw UnsupportedOperationException, so these
        // settings belong on the children.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setScaling(float x, float y) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRotation(float x, float y, float z) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAlpha(float alpha) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBackgroundColor(int argb) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCameraProjection(int projection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCameraPerspective(float zoomFactor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setClip(int mode, float left, float top, float right, float bottom) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAutoClipping() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPaint(Paint paint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCullingEnabled(boolean enabled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCullingArea(float x, float y, float width, float height) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void draw(Canvas canvas, float worldX, float worldY, DrawingState drawingState) {
        // A hidden group, or one with no children list, draws nothing.
        if (mSetToVisible && mChildren != null) {
            drawChildren(canvas, worldX, worldY, drawingState);
        }
    }
}
