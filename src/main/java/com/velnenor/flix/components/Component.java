package com.velnenor.flix.components;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A base class for user interface objects that can be drawn on a {@link Canvas}
 * object. Flix components can be arranged in hierarchies by adding components
 * to parents as children. Transforming the parent will affect all children
 * added to the parent, and if a parent is hidden all its children will be.
 */
public class Component {

    protected static final PorterDuffXfermode SRC_MODE = new PorterDuffXfermode(
            PorterDuff.Mode.SRC);

    protected int mId = -1;
    protected String mName;
    protected Scene mScene;
    protected Component mParent;
    protected Component[] mSorted;
    protected float mX;
    protected float mY;
    protected float mZ;
    protected float mWidth;
    protected float mHeight;
    protected RectF mPadding;
    protected RectF mMargin;
    protected int mDrawnLeft;
    protected int mDrawnTop;
    protected Paint mPaint;
    protected Paint mBackgroundPaint;
    protected boolean mSetToVisible;
    protected boolean mVisible;
    protected boolean mCulled;
    protected float mOrder;
    protected float mPivotX;
    protected float mPivotY;
    protected float mScalingX;
    protected float mScalingY;
    protected boolean mScaled;
    protected float mRotationX;
    protected float mRotationY;
    protected float mRotationZ;
    protected boolean mRotated;
    protected int mClipMode;
    protected RectF mClip;
    protected boolean mPreventLayoutMirroring;
    protected boolean mMirrored;
    protected boolean mTransparent;
    protected ComponentListeners mComponentListeners;
    protected ArrayList<Component> mChildren;
    protected Camera mCamera3d;
    protected int mProjection;
    protected Matrix mTransformMatrix;
    protected boolean mKeepTransformMatrix;
    protected float mDescendantAlpha;
    protected boolean mCullingEnabled;
    protected RectF mCullingArea;
    protected boolean mHighQuality;
    protected boolean mChildSortingEnabled;
    protected boolean mAffectsDrawingState;
    protected HashMap<String, Object> mProperties;

    /**
     * Constructs a new component. Transform, layout and drawing properties
     * are set to their default values.
     *
     * @see #setSize(float, float) to set the size of the component.
     */
    public Component(Scene scene) {
        mScene = scene;
        mPadding = new RectF();
        mMargin = new RectF();
        // Integer.MIN_VALUE marks a component that has not been drawn yet.
        mDrawnLeft = Integer.MIN_VALUE;
        mDrawnTop = Integer.MIN_VALUE;
        mPaint = new Paint();
        mSetToVisible = true;
        mVisible = true;
        mPivotX = 0.5f;
        mPivotY = 0.5f;
        mScalingX = 1.0f;
        mScalingY = 1.0f;
        mDescendantAlpha = 1.0f;
        // Bitmap filtering starts on from API 11 onwards; setHighQuality can change it later.
        if (Build.VERSION.SDK_INT >= 11) {
            mPaint.setFilterBitmap(true);
        }
    }

    /**
     * Returns the scene of this component.
     */
    public final Scene getScene() {
        return mScene;
    }

    /**
     * Sets the name of the component.
     */
    public void setName(String name) {
        mName = name;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyNameChanged(this, name);
        }
    }

    /**
     * Returns the name of the component.
     */
    public final String getName() {
        return mName;
    }

    /**
     * Sets the ID of this component.
     *
     * @see #findById(int)
     */
    public void setId(int id) {
        mId = id;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyIdChanged(this, id);
        }
    }

    /**
     * Returns the id of this component.
     */
    public final int getId() {
        return mId;
    }

    /**
     * Defines a property with a <code>null</code> value.
     *
     * @param property The name of the property to set.
     *
     * @see #getProperty(String)
     */
    public void setProperty(String property) {
        setProperty(property, null);
    }

    /**
     * Defines a property with a value, creating a new HashMap if required.
     *
     * @param property The name of the property to set.
     * @param value The value of the property to set.
     *
     * @see #getProperty(String)
     */
    public void setProperty(String property, Object value) {
        if (mProperties == null) {
            mProperties = new HashMap<String, Object>();
        }
        mProperties.put(property, value);

        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyPropertySet(this, property, value);
        }
    }

    /**
     * Returns the value of a property of this component.
     */
    public Object getProperty(String property) {
        return mProperties != null ? mProperties.get(property) : null;
    }

    /**
     * Returns the value of a property of this component or the default value if
     * the property doesn't exist.
     */
    public Object getProperty(String property, Object defaultValue) {
        return (mProperties != null && mProperties.containsKey(property)) ?
                mProperties.get(property) : defaultValue;
    }

    /**
     * Checks if this component has a given property.
     */
    public boolean hasProperty(String property) {
        return mProperties != null && mProperties.containsKey(property);
    }

    /**
     * Removes a property from this component.
     *
     * @return The value associated with the property, or <code>null</code> if
     *         there was none.
     */
    public Object removeProperty(String property) {
        Object value = null;
        if (mProperties != null) {
            if (mProperties.containsKey(property)) {
                value = mProperties.remove(property);
                if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
                    mComponentListeners.notifyPropertyRemoved(this, property, value);
                }
            }
        }
        return value;
    }

    /**
     * Adds a child to the front of the children array.
     *
     * @param child The child component to add.
     *
     * @see #addChild(Component)
     */
    public void addChildFirst(Component child) {
        addChildAt(0, child);
    }

    /**
     * Adds a child after another child.
     *
     * @param afterChild The child to add the new child after.
     * @param child The child to add.
     * @return <code>true</code> if the child was added, or <code>false</code>
     *      if afterChild was not a child of this component.
     */
    public boolean addChildAfter(Component afterChild, Component child) {
        if (mChildren != null) {
            int index = mChildren.indexOf(afterChild);
            if (index != -1) {
                addChildAt(index + 1, child);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a child at a specific position in the children array.
     *
     * @param index The index to add the child at. Must be in the range
     *      [0-getNbrChildren()].
     * @param child The component to add.
     *
     * @see #addChild(Component)
     */
    public void addChildAt(int index, Component child) {
        if (child == null) {
            throw new IllegalArgumentException("Cannot add a null child.");
        } else {
            // A component can have only one parent and has to be removed before it is added
            // elsewhere. Cycles are not checked.
            if (child.mParent != null) {
                throw new IllegalStateException("Component already has a parent.");
            } else {
                if (mChildren == null) {
                    mChildren = new ArrayList<Component>();
                }
                mChildren.add(index, child);
                childAdded(index, child);
            }
        }
    }

    /**
     * Adds a component to the end of the children array.
     *
     * @param child The component to add.
     *
     * @see #addChildAt(int, Component)
     */
    public void addChild(Component child) {
        if (child == null) {
            // This method throws NullPointerException for a null child, while addChildAt throws
            // IllegalArgumentException.
            throw new NullPointerException("Cannot add a null child.");
        } else {
            if (child.mParent != null) {
                throw new IllegalStateException("Component already has a parent.");
            } else {
                if (mChildren == null) {
                    mChildren = new ArrayList<Component>();
                }
                mChildren.add(child);
                childAdded(mChildren.size() -1, child);
            }
        }
    }

    /**
     * Removes a component from the children array. The component which occupies
     * the specified index is removed.
     *
     * @param index The index of the component which is to be removed.
     * @return The component that was removed, or <code>null</code> if no
     *      component was found.
     */
    public Component removeChildAt(int index) {
        if (mChildren != null) {
            // ArrayList.remove throws IndexOutOfBoundsException for an invalid index, so the null
            // return here only covers a missing child list or a null element.
            Component child = mChildren.remove(index);
            if (child != null) {
                childRemoved(index, child);
                return child;
            }
        }
        return null;
    }

    /**
     * Removes a component from the children array.
     *
     * @param child The component which is to be removed.
     * @return The component that was removed, or <code>null</code> if no
     *      component was found.
     */
    public Component removeChild(Component child) {
        if (mChildren != null) {
            int index = mChildren.indexOf(child);
            if (index != -1) {
                mChildren.remove(index);
                childRemoved(index, child);
                return child;
            }
        }
        return null;
    }

    /**
     * Removes all children fom the children array.
     */
    public void clear() {
        if (mChildren != null) {
            // Children are removed from the back so the indices passed to childRemoved stay valid
            // and no elements shift.
            for (int i = mChildren.size()-1; i >= 0; --i) {
                Component child = mChildren.remove(i);
                childRemoved(i, child);
            }
        }
    }

    /**
     * Removes all children and their descendants from the children array.
     */
    public void clearAllDescendants() {
        if (mChildren != null) {
            for (int i = mChildren.size()-1; i >= 0; --i) {
                Component child = mChildren.remove(i);
                childRemoved(i, child);
                // The child is detached first, so its own descendants' removal events no longer
                // reach this component.
                child.clearAllDescendants();
            }
        }
    }

    /**
     * Removes the component from its parent. If the parent is non-null the
     * component is removed from the parent and <code>true</code> is returned.
     * Otherwise <code>false</code> is returned.
     *
     * @see #removeChild(Component)
     */
    public boolean removeFromParent() {
        if (mParent != null) {
            // This always returns true once a parent is set, even if the parent's list did not
            // actually contain this component.
            mParent.removeChild(this);
            return true;
        }
        return false;
    }

    /**
     * Updates children when a new child has been added.
     *
     * @param index The index of the newly added child.
     * @param child The newly added child.
     */
    protected void childAdded(int index, Component child) {
        // The parent is set before updateVisibility, so the child takes the parent's effective
        // visibility into account. Hierarchy listeners are told last, after onAddedTo.
        child.mParent = this;
        child.updateVisibility();
        child.onAddedTo(this);
        componentAdded(child, this);
    }

    /**
     * Updates children when a child has been removed.
     *
     * @param index The index of the newly removed child.
     * @param child The newly removed child.
     */
    protected void childRemoved(int index, Component child) {
        // The parent is cleared first, so the child's visibility no longer depends on the former
        // parent and onRemovedFrom sees no parent.
        child.mParent = null;
        child.updateVisibility();
        child.onRemovedFrom(this);
        componentRemoved(child, this);
    }

    /**
     * Notifies that a new component has been added to a component in the
     * receiving component's hierarchy. By default this method calls
     * {@link ComponentListeners#notifyComponentAdded(Component, Component)}
     * and then
     * {@link Component#componentAdded(Component, Component)} on its parent.
     *
     * @param component The new component that was added to the hierarchy.
     * @param root The component which the new component was added to.
     */
    protected void componentAdded(Component component, Component root) {
        // Each ancestor notifies its own hierarchy listeners and then passes the event up, so
        // every ancestor hears about additions anywhere below it.
        if (mComponentListeners != null && mComponentListeners.mNbrHierarchyChangeListeners != 0) {
            mComponentListeners.notifyComponentAdded(component, root);
        }
        if (mParent != null) {
            mParent.componentAdded(component, root);
        }
    }

    /**
     * Notifies that a component has been removed from a component in the
     * receiving component's hierarchy. By default this method calls
     * {@link ComponentListeners#notifyComponentRemoved(Component, Component)}
     * and then {@link Component#componentRemoved(Component, Component)} on its
     * parent.
     *
     * @param component The component that was removed from the hierarchy.
     * @param root The component which the component was removed from.
     */
    protected void componentRemoved(Component component, Component root) {
        if (mComponentListeners != null && mComponentListeners.mNbrHierarchyChangeListeners != 0) {
            mComponentListeners.notifyComponentRemoved(component, root);
        }
        if (mParent != null) {
            mParent.componentRemoved(component, root);
        }
    }

    /**
     * Returns the child at a given index.
     *
     * @param index The index of the child to fetch.
     * @return The child at the given index.
     *
     * @throws IndexOutOfBoundsException If the given index is outside the range
     *      [0-getNbrChildren()].
     */
    public Component getChild(int index) {
        if (mChildren == null) {
            throw new IndexOutOfBoundsException("Component has no children.");
        }
        return mChildren.get(index);
    }

    /**
     * Returns the named component if one exists as a direct child of this
     * component, or the named component that is the closest descendant of this
     * component. If no match was found, <code>null</code> is returned.
     *
     * @param name The name of the component to find.
     */
    public Component findByName(String name) {
        // The search is breadth-first by one level: every direct child is checked before
        // recursing. A shallower match can still lose to one found deeper inside an earlier
        // child's subtree.
        if (name != null) {
            int nbrChildren = mChildren != null ? mChildren.size() : 0;
            Component child;
            for (int i = 0; i < nbrChildren; ++i) {
                child = mChildren.get(i);
                if (name.equals(child.mName)) {
                    return child;
                }
            }
            for (int i = 0; i < nbrChildren; ++i) {
                child = mChildren.get(i).findByName(name);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Finds the component with a given ID if it is a direct child of this
     * component, or the closest descendant.
     *
     * @param id The ID of the component to find.
     * @return The descendant with the given ID, or <code>null</code> if no
     *      match was found.
     */
    public Component findById(int id) {
        // An id of -1 is the unset default and never matches.
        if (id != -1) {
            int nbrChildren = mChildren != null ? mChildren.size() : 0;
            Component child;
            for (int i = 0; i < nbrChildren; ++i) {
                child = mChildren.get(i);
                if (id == child.mId) {
                    return child;
                }
            }
            for (int i = 0; i < nbrChildren; ++i) {
                child = mChildren.get(i).findById(id);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Returns the number of children the receiving component has.
     */
    public int getNbrChildren() {
        return mChildren != null ? mChildren.size() : 0;
    }

    /**
     * Returns the parent of this component, or <code>null</code> if it has no
     * parent.
     */
    public final Component getParent() {
        return mParent;
    }

    /**
     * Checks if this component is added to the scene.
     */
    public boolean isAddedToScene() {
        Component parent = mParent;
        while (parent != null) {
            // This walks up the parent chain until it reaches the scene; a component that is
            // itself the scene is not counted.
            if (parent == mScene) {
                return true;
            }
            parent = parent.mParent;
        }
        return false;
    }

    /**
     * Sets the x,y-position of the component in pixels. Relative to the upper
     * left corner of its parent.
     */
    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Sets the position of the component in pixels so that the given point of
     * the component is placed at x,y.
     *
     * @param x The x-coordinate of the point to position the component at.
     * @param y The y-coordinate of the point to position the component at.
     * @param pivotX The Component-relative x-coordinate of the pivot point.
     * @param pivotY The Component-relative y-coordinate of the pivot point.
     */
    public void setPosition(float x, float y, float pivotX, float pivotY) {
        // This shifts the position from the given pivot to the component's own pivot. For example,
        // width 100, own pivot 0.5 and given pivot 0 place the centre at x + 50.
        mX = x - (pivotX - mPivotX) * getWidth();
        mY = y - (pivotY - mPivotY) * getHeight();
    }

    /**
     * Sets the position in the scene as x,y,z. The x- and y-positions are
     * relative to the upper left corner of the parent, and the z-position is
     * relative to the z-position of the parent.
     */
    public void setPosition(float x, float y, float z) {
        mX = x;
        mY = y;
        mZ = z;
    }

    /**
     * Sets the x-position of the component in pixels. Relative to the left side
     * of its parent.
     */
    public void setX(float x) {
        mX = x;
    }

    /**
     * Sets the y-position of the component in pixels. Relative to the top side
     * of its parent.
     */
    public void setY(float y) {
        mY = y;
    }

    /**
     * Sets the z-position of the component in pixels. Relative to the z-position
     * of its parent.
     */
    public void setZ(float z) {
        mZ = z;
    }

    /**
     * Moves the component.
     *
     * @param dx The number of pixels the component should be moved in the
     *      x-direction.
     * @param dy The number of pixels the component should be moved in the
     *      y-direction.
     */
    public void move(float dx, float dy) {
        mX += dx;
        mY += dy;
    }

    /**
     * Moves the component in the z-direction.
     *
     * @param dz The number of pixels the component should be moved in the
     *      z-direction.
     */
    public void moveZ(float dz) {
        mZ += dz;
    }

    /**
     * Moves all children of this component.
     *
     * @param dx The number of pixels to move each child in the x-direction.
     * @param dy The number of pixels to move each child in the y-direction.
     */
    public void moveChildren(float dx, float dy) {
        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < nbrChildren; ++i) {
            mChildren.get(i).move(dx, dy);
        }
    }

    /**
     * Moves all children of this component in the z-direction.
     *
     * @param dz The number of pixels to move each child in the z-direction.
     */
    public void moveChildrenZ(float dz) {
        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < nbrChildren; ++i) {
            mChildren.get(i).moveZ(dz);
        }
    }

    /**
     * Returns the x-position of the component relative to its parent.
     */
    public float getX() {
        return mX;
    }

    /**
     * Returns the y-position of the component relative to its parent.
     */
    public float getY() {
        return mY;
    }

    /**
     * Returns the z-position of the component relative to the z-position of its
     * parent.
     */
    public float getZ() {
        return mZ;
    }

    /**
     * Returns the point x in the x-direction relative to this component in
     * pixels. If point is 0, the left side of the component is returned. If
     * point is 1, the right side of the component is returned. If point is 0.5,
     * the middle of the component is returned. Padding is included.
     *
     * @see #getPointX(float, int)
     */
    public float getPointX(float point) {
        // The result is relative to the pivot: with pivot 0.5 and width 100, point 0 gives -50 and
        // point 1 gives 50.
        return (point - mPivotX) * getWidth();
    }

    /**
     * Returns the point y in the y-direction relative to this component in
     * pixels. If point is 0, the top side of the component is returned. If
     * point is 1, the bottom side of the component is returned. If point is
     * 0.5, the middle of the component is returned. Padding is included.
     *
     * @see #getPointY(float, int)
     */
    public float getPointY(float point) {
        return (point - mPivotY) * getHeight();
    }

    /**
     * Returns the point x in the x-direction relative to this component in
     * pixels. mode indicates whether padding and margins should be included
     * (0 included, 1 excluded, 2 content). If point is 0, the left side of the
     * component is returned. If point is 1, the right side of the component is
     * returned. If point is 0.5, the middle of the component is returned.
     *
     * @see #getPointX(float)
     */
    public float getPointX(float point, int mode) {
        // Mode 2 measures from inside both padding and margin over the content width; mode 1
        // measures from inside the padding over mWidth.
        float outerLeft = -mPivotX * getWidth();
        if (mode == 2) {
            return outerLeft + mPadding.left + mMargin.left + getWidth(2) * point;
        } else if (mode == 1) {
            return outerLeft + mPadding.left + mWidth * point;
        } else {
            return getPointX(point);
        }
    }

    /**
     * Returns the point y in the y-direction relative to this component in
     * pixels. mode indicates whether padding and margins should be included
     * (0 included, 1 excluded, 2 content). If point is 0, the top side of the
     * component is returned. If point is 1, the bottom side of the component is
     * returned. If point is 0.5, the middle of the component is returned.
     *
     * @see #getPointY(float)
     */
    public float getPointY(float point, int mode) {
        float outerTop = -mPivotY * getHeight();
        if (mode == 2) {
            return outerTop + mPadding.top + mMargin.top + getHeight(2) * point;
        } else if (mode == 1) {
            return outerTop + mPadding.top + mHeight * point;
        } else {
            return getPointY(point);
        }
    }

    /**
     * Returns the x-position of this component in the scene, relative to the
     * scene.
     */
    public float getWorldX() {
        // Only positions are summed. Parent scaling, rotation and pivot offsets are ignored, so
        // the result is only exact for untransformed ancestors.
        float x = mX;
        Component parent = mParent;
        while (parent != null) {
            x += parent.mX;
            parent = parent.mParent;
        }
        return x;
    }

    /**
     * Returns the y-position of this component in the scene, relative to the
     * scene.
     */
    public float getWorldY() {
        float y = mY;
        Component parent = mParent;
        while (parent != null) {
            y += parent.mY;
            parent = parent.mParent;
        }
        return y;
    }

    /**
     * Returns the z-position of this component in the scene, relative to the
     * scene.
     */
    public float getWorldZ() {
        float z = mZ;
        Component parent = mParent;
        while (parent != null) {
            z += parent.mZ;
            parent = parent.mParent;
        }
        return z;
    }

    /**
     * Sets the width and height of the component in pixels, not including
     * padding.
     */
    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
        if (mComponentListeners != null && mComponentListeners.mNbrBoundsChangeListeners != 0) {
            mComponentListeners.notifySizeChanged(this, width, height);
        }
    }

    /**
     * Sets the size of this component to wrap its children. The size of this
     * component will be the width and height of the whole area occupied by its
     * visible children and all their descendants.
     */
    public void setSizeToDescendants() {
        RectF bounds = measureBounds(false, true);
        setSize(bounds.width(), bounds.height());
    }

    /**
     * Sets the size of this component to the size of its parent.
     */
    public void setSizeToParent() {
        setSizeToParent(false);
    }

    /**
     * Sets the size of this component to the size of its parent. If
     * copyMarginsPaddings is <code>true</code>, all inner margins and outer
     * paddings of this component are set to the same values as those of the
     * parent.
     */
    public void setSizeToParent(boolean copyMarginsPaddings) {
        Component parent = getParent();
        if (parent != null) {
            setSizeTo(parent, copyMarginsPaddings);
        } else {
            throw new IllegalStateException("Trying to set size to parent, but component has no parent.");
        }
    }

    /**
     * Sets the size of this component to the size of another component.
     *
     * @param component The component to match size to.
     */
    public void setSizeTo(Component component) {
        setSizeTo(component, false);
    }

    /**
     * Sets the size of this component to the size of another component. If
     * copyMarginsPaddings is <code>true</code>, all inner margins and outer
     * paddings of this component are set to the same values as those of the
     * compared component.
     *
     * @param component The component to match size and optionally margins and
     *      paddings to.
     */
    public void setSizeTo(Component component, boolean copyMarginsPaddings) {
        if (component != null) {
            setSize(component.getWidth(), component.getHeight());
            if (copyMarginsPaddings) {
                setInnerMargin(component.getInnerMargin());
                setOuterPadding(component.getOuterPadding());
            }
        } else {
            throw new IllegalStateException("Trying to set size to null component.");
        }
    }

    /**
     * Returns the width of the component including any padding in pixels.
     */
    public final float getWidth() {
        return mWidth + mPadding.left + mPadding.right;
    }

    /**
     * Returns the height of the component including any padding in pixels.
     */
    public final float getHeight() {
        return mHeight + mPadding.top + mPadding.bottom;
    }

    /**
     * Returns the width of the component, with padding or margins as indicated
     * by mode (0 included, 1 excluded, 2 content), in pixels.
     */
    public float getWidth(int mode) {
        if (mode == 1) {
            return mWidth;
        } else if (mode == 2) {
            // The content width subtracts the margins from mWidth; margins larger than the size
            // give a negative value.
            return mWidth - mMargin.left - mMargin.right;
        } else {
            return getWidth();
        }
    }

    /**
     * Returns the height of the component, with padding or margins as indicated
     * by mode (0 included, 1 excluded, 2 content), in pixels.
     */
    public float getHeight(int mode) {
        if (mode == 1) {
            return mHeight;
        } else if (mode == 2) {
            return mHeight - mMargin.top - mMargin.bottom;
        } else {
            return getHeight();
        }
    }

    /**
     * Returns the width of the component multiplied by the scaling in the
     * x-direction.
     */
    public final float getTransformedWidth() {
        return getWidth() * mScalingX;
    }

    /**
     * Returns the height of the component multiplied by the scaling in the
     * y-direction.
     */
    public final float getTransformedHeight() {
        return getHeight() * mScalingY;
    }

    /**
     * Sets the visibility of the component. This is not necessarily the same as
     * its actual visibility, since the visibility of parents affect the
     * visibility of its children.
     *
     * @see #isSetToVisible() to see if the component is visible, ignoring the
     *      visibility of its parents.
     * @see #isVisible() to see if the component is set to visible and has
     *      visible parents.
     */
    public void setVisible(boolean visible) {
        if (visible != mSetToVisible) {
            mSetToVisible = visible;
            updateVisibility();
        }
    }

    /**
     * Returns <code>true</code> if the component is set to visible, explicitly
     * set through {@link #setVisible(boolean)}.
     */
    public final boolean isSetToVisible() {
        return mSetToVisible;
    }

    /**
     * Returns <code>true</code> if this component and its parents are visible,
     * two conditions which are necessary for this component to be visible on
     * screen. This is not the same as {@link #isSetToVisible()} since the
     * visibility of parents must also be considered.
     *
     * @see #setVisible(boolean)
     */
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Updates the visibility of the component.
     */
    protected void updateVisibility() {
        boolean visible;
        if (mParent != null) {
            visible = mSetToVisible && mParent.mVisible;
        } else {
            visible = mSetToVisible;
        }
        // Listeners and children are only visited when the effective visibility actually changes.
        if (visible != mVisible) {
            visibilityChanged(visible);
        }
    }

    /**
     * Called when {@link #isVisible()} changed.
     */
    protected void visibilityChanged(boolean visible) {
        mVisible = visible;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyVisibilityChanged(this, visible);
        }

        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < nbrChildren; ++i) {
            Component child = mChildren.get(i);
            // A child is effectively visible only if this component is and the child itself is set
            // to visible.
            boolean childVisible = (visible && child.mSetToVisible);
            if (childVisible != child.mVisible) {
                child.visibilityChanged(childVisible);
            }
        }
    }

    /**
     * Sets the order of the component amongst its siblings. Components are
     * drawn with orders between -infinity and infinity, where higher values are
     * drawn on top of lower values.
     */
    public final void setOrder(float order) {
        mOrder = order;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyOrderSet(this, order);
        }
    }

    /**
     * Enables or disables sorting of the children of this component according
     * to their draw orders. By default this setting is disabled.
     *
     * @see #setOrder(float)
     */
    public void setSortingEnabled(boolean enabled) {
        mChildSortingEnabled = enabled;
    }

    /**
     * Enables or disables culling of the receiving component during drawing.
     * Default is disabled.
     * <p>
     * A culled component is not drawn, and neither are its descendants.
     *
     * @param enabled <code>true</code> to let the Component cull itself.
     *
     * @see #isCulled()
     * @see #cull(Canvas, float, float, float, float, RectF)
     */
    public void setCullingEnabled(boolean enabled) {
        mCullingEnabled = enabled;
    }

    /**
     * Sets an area to use instead of the canvas boundaries during culling.
     *
     * @param left The left side of the area.
     * @param top The top of the area.
     * @param right The right side of the area.
     * @param bottom The bottom of the area.
     *
     * @see #cull(Canvas, float, float, float, float, RectF)
     */
    public void setCullingArea(float left, float top, float right, float bottom) {
        if (mCullingArea == null) {
            mCullingArea = new RectF();
        }
        mCullingArea.set(left, top, right, bottom);
        mAffectsDrawingState = true;
    }

    /**
     * Returns <code>true</code> if the component was outside the canvas the
     * last time it was drawn. Note that the method
     * #cull(Canvas, float, float, float, float, RectF) must return <code>true</code>
     * with the latest draw parameters in order for this to be set to
     * <code>true</code>.
     */
    public final boolean isCulled() {
        return mCulled;
    }

    /**
     * Sets the alpha of the component as a float value between 0.0f and 1.0f.
     */
    public void setAlpha(float alpha) {
        // Alphas are snapped to the same 0..255 steps the Paint stores. Anything under half a step
        // becomes fully transparent, which skips onDraw; anything within half a step of 1 becomes
        // 255. For example, 0.5 gives round(127.5) = 128.
        if (alpha < 0.5f / 255.0f) {
            mPaint.setAlpha(0);
            mTransparent = true;
        } else 	if (alpha > 1.0f - 0.5f / 255.0f) {
            mPaint.setAlpha(255);
            mTransparent = false;
        } else {
            mPaint.setAlpha(Math.round(255.0f * alpha));
            mTransparent = false;
        }
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyAlphaChanged(this, alpha);
        }
    }

    /**
     * Returns the alpha of the component as a float value between 0.0f and
     * 1.0f.
     */
    public float getAlpha() {
        // The alpha read back is quantized, so 0.5 returns 128/255, about 0.502, not 0.5.
        return mPaint.getAlpha() * (1.0f / 255.0f);
    }

    /**
     * Sets the descendant alpha of this component as a float value between
     * 0 and 1. When drawn, the alpha of this component and its descendants is
     * multiplied by this value.
     */
    public void setDescendantAlpha(float alpha) {
        mDescendantAlpha = alpha;
        // A descendant alpha of 1 does not set the flag. Once set, the flag is never cleared here,
        // even if the alpha goes back to 1.
        if (alpha != 1.0f) {
            mAffectsDrawingState = true;
        }
    }

    /**
     * Returns the descendant alpha of this component as a float value between
     * 0 and 1.
     *
     * @see #setDescendantAlpha(float)
     */
    public float getDescendantAlpha() {
        return mDescendantAlpha;
    }

    /**
     * Sets the background color of this component.
     *
     * @param argb The background color to set, in ARGB format. A value of 0
     *      clears the background color.
     *
     * @see #clearBackgroundColor()
     */
    public void setBackgroundColor(int argb) {
        if (argb == 0) {
            clearBackgroundColor();
        } else {
            if (mBackgroundPaint == null) {
                mBackgroundPaint = new Paint();
            }
            mBackgroundPaint.setColor(argb);
        }
    }

    /**
     * Returns the current background color of the component.
     */
    public int getBackgroundColor() {
        return mBackgroundPaint != null ? mBackgroundPaint.getColor() : 0;
    }

    /**
     * Removes any previously set background color.
     */
    public void clearBackgroundColor() {
        mBackgroundPaint = null;
    }

    /**
     * Sets the Paint object to use when drawing this component. This should
     * only be used by advanced subclasses that can use the Paint object for a
     * particular purpose.
     */
    public void setPaint(Paint paint) {
        mPaint = paint;
    }

    /**
     * Returns the Paint object this component is using to draw itself with.
     */
    public final Paint getPaint() {
        return mPaint;
    }

    /**
     * Sets the pivot point of the component. When the component is scaled or
     * rotated this is the point at which does not move when scaling. This
     * parameter also affect the location of children added to the component.
     * <p>
     * A pivot point at 0,0 corresponds to the upper left corner and a pivot
     * point at 1,1 corresponds to the lower right corner.
     */
    public void setPivotPoint(float pivotX, float pivotY) {
        mPivotX = pivotX;
        mPivotY = pivotY;
    }

    /**
     * Returns the x-coordinate of the pivot point.
     */
    public final float getPivotPointX() {
        return mPivotX;
    }

    /**
     * Returns the y-coordinate of the pivot point.
     */
    public final float getPivotPointY() {
        return mPivotY;
    }

    /**
     * Sets the scaling of the component when it is drawn. The center of the
     * scaling is the pivot point. Child components are scaled accordingly.
     *
     * @param scaling A float value which defines how much to scale the
     *      component.
     */
    public void setScaling(float scaling) {
        setScaling(scaling, scaling);
    }

    /**
     * Sets the scaling of the component when it is drawn on a scene. The center
     * of the scaling is the pivot point. Child components are scaled
     * accordingly.
     *
     * @param scalingX A float value which defines how much to scale the
     *      component in the x-direction.
     * @param scalingY A float value which defines how much to scale the
     *      component in the y-direction.
     */
    public void setScaling(float scalingX, float scalingY) {
        mScalingX = scalingX;
        mScalingY = scalingY;
        // The flags are compared exactly, so that draw() can pick the cheap translate-only path.
        mScaled = (scalingX != 1.0f || scalingY != 1.0f);
    }

    /**
     * Sets the scaling of the component to fit the given size.
     */
    public void setScalingToSize(float width, float height) {
        // Zero width or height gives an infinite or NaN scaling.
        setScaling(width/getWidth(), height/getHeight());
    }

    /**
     * Returns the scaling (multiplier of the component's width) set in the
     * x-direction.
     */
    public final float getScalingX() {
        return mScalingX;
    }

    /**
     * Returns the scaling (multiplier of the component's height) set in the
     * y-direction.
     */
    public final float getScalingY() {
        return mScalingY;
    }

    /**
     * Rotates the component in 3D space.
     *
     * @param degreesX The number of degrees to rotate the component along the
     *      x-axis.
     * @param degreesY The number of degrees to rotate the component along the
     *      y-axis.
     * @param degreesZ The number of degrees to rotate the component along the
     *      z-axis.
     */
    public void setRotation(float degreesX, float degreesY, float degreesZ) {
        mRotationX = degreesX;
        mRotationY = degreesY;
        mRotationZ = degreesZ;
        mRotated = (degreesZ != 0.0f || degreesY != 0.0f || degreesX != 0.0f);
    }

    /**
     * Returns the number of degrees the component is rotated in the x-axis.
     */
    public final float getRotationX() {
        return mRotationX;
    }

    /**
     * Returns the number of degrees the component is rotated in the y-axis.
     */
    public final float getRotationY() {
        return mRotationY;
    }

    /**
     * Returns the number of degrees the component is rotated in the z-axis.
     */
    public final float getRotationZ() {
        return mRotationZ;
    }

    /**
     * Sets the outer padding of the component. Outer padding is used to make
     * the component draw a larger area around itself.
     */
    public void setOuterPadding(float paddingTopLeftBottomRight) {
        setOuterPadding(paddingTopLeftBottomRight, paddingTopLeftBottomRight,
                paddingTopLeftBottomRight, paddingTopLeftBottomRight);
    }

    /**
     * Sets the outer padding of the component. Outer padding is used to make
     * the component draw a larger area around itself.
     */
    public void setOuterPadding(RectF paddingLeftTopRightBottom) {
        mPadding.set(paddingLeftTopRightBottom);
    }

    /**
     * Sets the outer padding of the component. Outer padding is used to make
     * the component draw a larger area around itself.
     */
    public void setOuterPadding(float paddingLeft, float paddingTop,
            float paddingRight, float paddingBottom) {
        mPadding.set(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Returns a RectF that describes the outer padding around the component.
     */
    public final RectF getOuterPadding() {
        return mPadding;
    }

    /**
     * Sets the inner margin of the component. The inner margin is an area inside
     * the bounds of the component which is excluded from its content area.
     */
    public void setInnerMargin(float marginLeftTopRightBottom) {
        setInnerMargin(marginLeftTopRightBottom, marginLeftTopRightBottom, marginLeftTopRightBottom,
                marginLeftTopRightBottom);
    }

    /**
     * Sets the inner margin of the component. The inner margin is an area inside
     * the bounds of the component which is excluded from its content area.
     */
    public void setInnerMargin(RectF marginLeftTopRightBottom) {
        mMargin.set(marginLeftTopRightBottom);
    }

    /**
     * Sets the inner margin of the component. The inner margin is an area inside
     * the bounds of the component which is excluded from its content area.
     */
    public void setInnerMargin(float marginLeft, float marginTop,
            float marginRight, float marginBottom) {
        mMargin.set(marginLeft, marginTop, marginRight, marginBottom);
    }

    /**
     * Returns a RectF that describes the inner margin of the component.
     */
    public final RectF getInnerMargin() {
        return mMargin;
    }

    /**
     * Sets the clip mode and the clip rectangle of the component. The clip
     * rectangle is ignored when auto clipping is set.
     */
    public void setClip(int mode, float left, float top, float right, float bottom) {
        mClipMode = mode;
        if (mClip == null) {
            mClip = new RectF(left, top, right, bottom);
        } else {
            mClip.set(left, top, right, bottom);
        }
    }

    /**
     * Sets auto clipping, which clips drawing to the bounds of the component.
     */
    public void setAutoClipping() {
        mClipMode = 1;
    }

    /**
     * Mirrors the positions, pivot points and left and right outer paddings of
     * the descendants of this component. This method is used to modify the
     * layout for language support. The
     * {@link #isPreventingLayoutMirroring()} method can be used to determine if
     * the layout of a subview will be unaffected.
     */
    public void mirrorLayout() {
        if (!isPreventingLayoutMirroring()) {
            // mMirrored flips on every call, so calling this twice restores the original layout.
            mMirrored = !mMirrored;
            int nbrChildren = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < nbrChildren; ++i) {
                Component child = mChildren.get(i);
                if (!child.isPreventingLayoutMirroring()) {
                    // The child's x is mirrored around this component's centre as measured from
                    // its pivot, and its pivot and left/right padding are swapped to match.
                    float newX = child.mX - 2 * getPointX(0.5f);
                    child.setPosition(-newX, child.mY);
                    child.setPivotPoint(1-child.mPivotX, child.mPivotY);
                    RectF padding = child.mPadding;
                    child.setOuterPadding(padding.right, padding.top, padding.left, padding.bottom);
                    child.mirrorLayout();
                }
            }
        }
    }

    /**
     * Returns <code>true</code> if the receiving component is excluded from
     * layout mirroring.
     */
    public boolean isPreventingLayoutMirroring() {
        return mPreventLayoutMirroring;
    }

    /**
     * Measures the bounds of the component and optionally its children,
     * relative to the position of this component.
     *
     * @param includeSelf <code>true</code> to include this component in the
     *      measure.
     * @param includeChildren <code>true</code> to include the children and
     *      their descendants in the measure.
     */
    public RectF measureBounds(boolean includeSelf, boolean includeChildren) {
        // Passing the negated position makes the bounds relative to this component's own position,
        // not its parent.
        return measureBounds(includeSelf, includeChildren, null, -mX, -mY);
    }

    /**
     * Measures the bounds of the component and optionally its children.
     *
     * @param includeSelf <code>true</code> to include this component in the
     *      measure.
     * @param includeChildren <code>true</code> to include the children and
     *      their descendants in the measure.
     * @param dest The RectF to write the results in, or <code>null</code> to
     *      create a new RectF.
     * @param parentX The x-coordinate of the parent.
     * @param parentY The y-coordinate of the parent.
     * @return The <code>RectF</code> containing the union of the measured
     *      bounds.
     */
    protected RectF measureBounds(boolean includeSelf, boolean includeChildren,
            RectF dest, float parentX, float parentY) {
        if (dest == null) {
            dest = new RectF();
        }
        float minX;
        float minY;
        float maxX;
        float maxY;
        if (includeSelf) {
            minX = mX + parentX + getPointX(0);
            minY = mY + parentY + getPointY(0);
            maxX = mX + parentX + getPointX(1);
            maxY = mY + parentY + getPointY(1);
        } else {
            // The max starts at the most negative float. With no visible children the result
            // keeps these extreme initial values.
            minX = Float.MAX_VALUE;
            minY = Float.MAX_VALUE;
            maxX = -Float.MAX_VALUE;
            maxY = -Float.MAX_VALUE;
        }

        if (includeChildren) {
            parentX = parentX + mX;
            parentY = parentY + mY;
            int nbrChildren = mChildren != null ? mChildren.size() : 0;
            for (int i = 0; i < nbrChildren; ++i) {
                Component child = mChildren.get(i);
                // Hidden children are skipped, but children of a hidden parent are never reached
                // either. Scaling and rotation are ignored.
                if (child.mSetToVisible) {
                    float childMinX;
                    float childMinY;
                    float childMaxX;
                    float childMaxY;
                    if (child.getNbrChildren() != 0) {
                        // The same dest object holds the child's result; its values are copied out
                        // before the next child overwrites them.
                        child.measureBounds(true, true, dest, parentX, parentY);
                        childMinX = dest.left;
                        childMinY = dest.top;
                        childMaxX = dest.right;
                        childMaxY = dest.bottom;
                    } else {
                        childMinX = child.mX + parentX + child.getPointX(0);
                        childMinY = child.mY + parentY + child.getPointY(0);
                        childMaxX = child.mX + parentX + child.getPointX(1);
                        childMaxY = child.mY + parentY + child.getPointY(1);
                    }
                    if (childMinX < minX) {
                        minX = childMinX;
                    }
                    if (childMinY < minY) {
                        minY = childMinY;
                    }
                    if (childMaxX > maxX) {
                        maxX = childMaxX;
                    }
                    if (childMaxY > maxY) {
                        maxY = childMaxY;
                    }
                }
            }
        }
        dest.set(minX, minY, maxX, maxY);
        return dest;
    }

    /**
     * Creates a new bitmap with this component drawn into it.
     *
     * @see #createBitmap(Bitmap, int)
     */
    public Bitmap createBitmap() {
        return createBitmap(null, 0);
    }

    /**
     * Draws this component into a bitmap. An existing Bitmap can be provided
     * to be cleared and reused.
     *
     * @param existingBitmap An existing Bitmap to be reused, or
     *      <code>null</code> to create a new Bitmap.
     * @param margin An integer value of margin to be added to each side, making
     *      the bitmap that much bigger, with the extra area being completely
     *      transparent.
     * @return The bitmap the component was drawn into.
     *
     * @see #createBitmap()
     */
    public Bitmap createBitmap(Bitmap existingBitmap, int margin) {
        // A hidden component would not draw, so it is forced visible for the capture and its
        // earlier visibility is put back afterwards.
        boolean wasVisible = mVisible;
        boolean wasSetToVisible = mSetToVisible;
        if (!wasVisible) {
            // Temporarily make the component visible.
            setVisible(true);
            // mVisible is set directly as well as through setVisible, because a hidden parent can
            // keep setVisible from making the component visible.
            mVisible = true;
        }
        // The size is taken from the scaled width and height; abs covers negative scaling. For
        // example, width 10.2 at scale 2 gives 21, plus 2 * margin.
        int width = (int) Math.abs(Math.ceil(getTransformedWidth())) + margin * 2;
        int height = (int) Math.abs(Math.ceil(getTransformedHeight())) + margin * 2;
        if (existingBitmap == null) {
            // A reused bitmap is only cleared, not resized, so it has to be large enough already.
            existingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            existingBitmap.eraseColor(0);
        }
        Canvas canvas = new Canvas(existingBitmap);
        drawAt(canvas, margin, margin, 0, 0);
        if (!wasVisible) {
            // Set visibility back.
            setVisible(wasSetToVisible);
            mVisible = false;
        }
        return existingBitmap;
    }

    /**
     * The last x-coordinate this component occupies on the draw buffer. Is only
     * guaranteed to be correct after {@link #draw(Canvas, float, float, DrawingState)}
     * has been called.
     */
    public final int getDrawnLeft() {
        return mDrawnLeft;
    }

    /**
     * The last y-coordinate this component occupies on the draw buffer. Is only
     * guaranteed to be correct after {@link #draw(Canvas, float, float, DrawingState)}
     * has been called.
     */
    public final int getDrawnTop() {
        return mDrawnTop;
    }

    /**
     * Draws this component and its children at a given point.
     *
     * @param canvas The canvas to draw the component on.
     * @param x The x-position to draw this component at.
     * @param y The y-position to draw this component at.
     */
    public final void drawAt(Canvas canvas, float x, float y) {
        float tempX = mX;
        float tempY = mY;
        mX = x;
        mY = y;
        // drawAt temporarily swaps in a new position and passes 0,0 as the parent offset. mX and
        // mY are restored afterwards, but an exception thrown while drawing would leave them
        // changed.
        draw(canvas, 0, 0, (mScene != null ? mScene.getDrawingStateStack() : new DrawingState()));
        mX = tempX;
        mY = tempY;
    }

    /**
     * Draws this component and its children at a given point and pivot point.
     *
     * @param canvas The canvas to draw the component on.
     * @param x The x-coordinate of the pivot point the component should be
     *      drawn at.
     * @param y The y-coordinate of the pivot point the component should be
     *      drawn at.
     * @param pivotX The pivot point x-coordinate relative to the component,
     *      <code>0</code> is the left side of the component.
     * @param pivotY The pivot point y-coordinate relative to the component,
     *      <code>0</code> is the top side of the component.
     */
    public final void drawAt(Canvas canvas, float x, float y, float pivotX, float pivotY) {
        float left = x - (pivotX - mPivotX) * getTransformedWidth();
        float top = y - (pivotY - mPivotY) * getTransformedHeight();
        drawAt(canvas, left, top);
    }

    /**
     * Draws the component and its children at the component's position.
     *
     * @param canvas The canvas to draw this component on.
     */
    public final void draw(Canvas canvas) {
        draw(canvas, 0, 0, (mScene != null) ? mScene.getDrawingStateStack() : new DrawingState());
    }

    /**
     * Draws the component and children on a canvas.
     *
     * @param canvas The canvas to draw the component on.
     * @param parentX The x-coordinate of the parent, in pixels.
     * @param parentY The y-coordinate of the parent, in pixels.
     * @param drawingState The drawing state for this component, which keeps
     *      track of the accumulated state as it is passed down to children.
     */
    public void draw(Canvas canvas, float parentX, float parentY, DrawingState drawingState) {
        if (mSetToVisible) {
            // Draw using accumulated values from parents.
            float drawX = parentX + mX;
            float drawY = parentY + mY;

            // Calculate left and top padding, and width and height including padding.
            float width = mWidth + mPadding.left + mPadding.right;
            float height = mHeight + mPadding.top + mPadding.bottom;
            // left and top put the content's top-left corner relative to the pivot. For example,
            // width 100 with no padding and pivot 0.5 gives left = -50.
            float left = -mPivotX * width + mPadding.left;
            float top = -mPivotY * height + mPadding.top;

            // The drawn position is truncated with an int cast, not rounded, so -0.5 becomes 0.
            mDrawnLeft = (int) (drawX+left);
            mDrawnTop = (int) (drawY+top);

            // A component that sets a camera, culling area or descendant alpha gets its own
            // DrawingState, so those values reach only this subtree and not its siblings.
            if (mAffectsDrawingState) {
                // Use a new drawing state when this component sets drawing state fields.
                drawingState = drawingState.createFrom(this);
            }

            // Culling uses the truncated mDrawnLeft/mDrawnTop and the padded width and height, so
            // a culled component skips drawing itself and all its descendants, and returns before
            // any canvas save, so nothing needs restoring.
            if (mCullingEnabled && cull(canvas, mDrawnLeft, mDrawnTop, width, height, drawingState.mCullingArea)) {
                // None of the children are visible either, no need to continue to drawSelf onto the canvas.
                return;
            }

            Camera camera3d = drawingState.mCamera3d;

            // With a camera, the component is positioned through the shared Camera. Every
            // camera.save() here must be matched by a camera.restore(), or the translation and
            // rotation leak into siblings.
            if (camera3d != null) {
                Matrix matrix3d = drawingState.mTempMatrix3d;
                camera3d.save();
                // The y value is negated because the Camera's y-axis points upwards, opposite to
                // the canvas y-axis.
                camera3d.translate(mX, -mY, mZ); // -mY since the Camera's y-axis points upwards.
                if (mRotated) {
                    if (mRotationZ != 0f) {
                        camera3d.rotateZ(mRotationZ);
                    }
                    if (mRotationY != 0f) {
                        camera3d.rotateY(-mRotationY); // -mRotationY to make it "normal".
                    }
                    if (mRotationX != 0f) {
                        camera3d.rotateX(mRotationX);
                    }
                }
                camera3d.getMatrix(matrix3d);
                if (mScaled) {
                    matrix3d.preScale(mScalingX, mScalingY);
                }
                matrix3d.preTranslate(left, top);
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.concat(matrix3d);

                drawSelf(canvas, drawingState);
                // In projection mode 2 the camera is restored before the children are drawn. The
                // children are then drawn flat inside the already projected canvas, with the
                // camera cleared in the state and set back afterwards.
                if (mProjection == 2) {
                    camera3d.restore();
                    if (mChildren != null) {
                        if (mClipMode != 0) {
                            setupClipping(canvas);
                        }
                        canvas.translate(-left, -top);
                        drawingState.mCamera3d = null;
                        drawChildren(canvas, drawX, drawY, drawingState);
                        drawingState.mCamera3d = camera3d;
                        if (mClipMode != 0) {
                            canvas.restore(); // Restore child clip.
                        }
                    }
                    canvas.restore();
                } else {
                    canvas.restore();
                    if (mChildren != null) {
                        drawChildren(canvas, drawX, drawY, drawingState);
                    }
                    camera3d.restore();
                }
            } else if (!mScaled && mRotationZ == 0) {
                // No scaling or rotation, so translating the canvas is enough.
                canvas.translate(mX + left, mY + top);

                if (mClipMode != 0) {
                    setupClipping(canvas);
                }

                // High quality draws 1.00001x larger to cover seams between pixels. The 0.99999
                // scale undoes it only approximately: 1.00001 * 0.99999 is about 0.9999999999, not
                // exactly 1.
                if (mHighQuality) { // Draw bitmap with ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG.
                    // Draw 0.001% bigger to cover any missing pixels.
                    canvas.scale(1.00001f, 1.00001f);
                    drawSelf(canvas, drawingState);
                    canvas.scale(0.99999f, 0.99999f);
                } else {
                    drawSelf(canvas, drawingState);
                }
                if (mChildren != null) {
                    // Children are positioned from this component's origin, not from its padded
                    // top-left corner, so the pivot and padding offset is removed first.
                    canvas.translate(-left, -top);
                    drawChildren(canvas, drawX, drawY, drawingState);
                    canvas.translate(-mX, -mY);
                } else {
                    canvas.translate(-left - mX, -top - mY);
                }

                if (mClipMode != 0) {
                    canvas.restore(); // Restore child clip.
                }
            } else {
                Matrix matrix3d = drawingState.mTempMatrix3d;
                matrix3d.setTranslate(left, top);
                if (mScaled) {
                    matrix3d.postScale(mScalingX, mScalingY);
                }
                if (mRotated) {
                    // The negated angle turns positive rotation values the other way from the
                    // canvas's default direction.
                    matrix3d.postRotate(-mRotationZ);
                }
                matrix3d.postTranslate(mX, mY);
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.concat(matrix3d);

                if (mClipMode != 0) {
                    setupClipping(canvas);
                }

                drawSelf(canvas, drawingState);
                if (mChildren != null) {
                    canvas.translate(-left, -top); // Transformed by X,Y like a parent.
                    drawChildren(canvas, drawX, drawY, drawingState);
                }

                if (mClipMode != 0) {
                    canvas.restore(); // Restore child clip.
                }
                canvas.restore();
            }
        }
    }

    /**
     * Draws the background of the component and then calls
     * {@link #onDraw(Canvas)}. This method is called before drawing the
     * children.
     *
     * @param canvas The canvas to draw the component on.
     * @param drawingState The drawing state for this component, which is used
     *      to get the descendant alpha set for this component and its
     *      ancestors.
     */
    protected void drawSelf(Canvas canvas, DrawingState drawingState) {
        // The canvas matrix is only recorded under a 3D camera; in the other paths
        // mTransformMatrix keeps whatever it held before.
        if (mKeepTransformMatrix && drawingState.mTransformed3d) {
            if (mTransformMatrix == null) {
                mTransformMatrix = new Matrix();
            }
            canvas.getMatrix(mTransformMatrix);
        }
        if (mBackgroundPaint != null && mBackgroundPaint.getAlpha() != 0) {
            // The background covers only the content size, mWidth by mHeight, at the content
            // origin, not the outer padding.
            canvas.drawRect(0, 0, mWidth, mHeight, mBackgroundPaint);
        }
        if (!mTransparent) {
            // The 0.5/255 margin means any descendant alpha that rounds to 255 skips the change to
            // this component's own alpha.
            if (drawingState.mDescendantAlpha < (1.0f - 0.5f/255.0f)) {
                float alpha = getAlpha();
                // The paint alpha is scaled only for the onDraw call and then set back. This goes
                // through setAlpha, so alpha listeners are notified twice on every such draw.
                setAlpha(drawingState.mDescendantAlpha * alpha);
                if (!mTransparent) {
                    onDraw(canvas);
                }
                setAlpha(alpha);
            } else {
                onDraw(canvas);
            }
        }
    }

    /**
     * Subclasses can override this to draw onto the canvas. This method is
     * called after the background of the component has been drawn.
     *
     * @param canvas The canvas to draw the component on.
     */
    public void onDraw(Canvas canvas) {
    }

    /**
     * Called when the component has been added to a parent.
     *
     * @param parent The new parent of the component.
     */
    public void onAddedTo(Component parent) {
    }

    /**
     * Called when the component is removed from a parent. The parent is no
     * longer attached to this component at the time of calling this method.
     *
     * @param parent The former parent of the component.
     */
    public void onRemovedFrom(Component parent) {
    }

    /**
     * Draws children of this component onto the canvas. If sorting is enabled,
     * the children are drawn in the order of their draw orders.
     *
     * @param canvas The canvas to draw the children on.
     * @param parentX The x-coordinate of the parent on the canvas.
     * @param parentY The y-coordinate of the parent on the canvas.
     * @param drawingState The drawing state passed on to the children.
     */
    protected void drawChildren(Canvas canvas, float parentX, float parentY,
            DrawingState drawingState) {
        final float drawX = parentX;
        final float drawY = parentY;

        if (mChildSortingEnabled) {
            sortChildren();
            int nbrChildren = mChildren.size();
            final Component[] sorted = mSorted;
            int i = 0;
            for (; i < nbrChildren; ++i) {
                sorted[i].draw(canvas, drawX, drawY, drawingState);
            }
            // The buffer is cleared after drawing so it holds no references to children that are
            // later removed.
            Arrays.fill(mSorted, null);
        } else {
            final ArrayList<Component> children = mChildren;
            final int nbrChildren = children.size();
            for (int i = 0; i < nbrChildren; ++i) {
                children.get(i).draw(canvas, drawX, drawY, drawingState);
            }
        }
    }

    /**
     * Clips the canvas according to the clip mode.
     */
    private void setupClipping(Canvas canvas) {
        // Every call pairs with a canvas.restore() by the caller when mClipMode != 0. Changing the
        // clip mode during drawing would unbalance the save stack.
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        if (mClipMode == 1) {
            canvas.clipRect(0, 0, mWidth, mHeight);
        } else if (mClip != null) {
            if (mClipMode == 2) {
                canvas.clipRect(mClip.left, mClip.top, mClip.right, mClip.bottom);
            } else { // Clip rectangle given in canvas coordinates.
                // In this mode the clip rectangle is given in canvas coordinates, so the last
                // drawn top-left corner is subtracted to bring it into the component's local
                // space.
                canvas.clipRect(-mDrawnLeft + mClip.left,
                        -mDrawnTop + mClip.top,
                        -mDrawnLeft + mClip.right,
                        -mDrawnTop + mClip.bottom);
            }
        }
    }

    /**
     * Checks if the component is outside of the canvas boundaries, and updates
     * the {@link #isCulled()} state of the component. If this method returns
     * <code>true</code> the component is outside of the drawing area, which
     * means that no descendants of the component will be visible either. In
     * some cases this information can be used to avoid computations and other
     * things that are only needed when something is visible. Of course, the
     * naive case is to avoid actually drawing the component and all its
     * descendants.
     * <p>
     * Culling is only performed when the setting is enabled.
     *
     * @param canvas The canvas which is used to determine the drawing area.
     * @param x The x-coordinate of the component in pixels.
     * @param y The y-coordinate of the component in pixels.
     * @param width The width of the component in pixels.
     * @param height The height of the component in pixels.
     * @param cullingArea The area to use for culling, or <code>null</code> to
     *      use the canvas area.
     *
     * @see #isCulled()
     * @see #setCullingEnabled(boolean)
     * @see #cullingChanged(boolean)
     */
    protected boolean cull(Canvas canvas, float x, float y, float width, float height,
            RectF cullingArea) {
        boolean culled = false;
        if (cullingArea != null) {
            // Edges that only touch do not cull: a component whose right edge lies exactly on the
            // area's left edge is still drawn.
            if (x > cullingArea.right || y > cullingArea.bottom ||
                    x + width < cullingArea.left || y + height < cullingArea.top) {
                culled = true;
            }
        } else if (x > canvas.getWidth() || y > canvas.getHeight() ||
                x + width < 0 || y + height < 0) {
            culled = true;
        }
        // Only a change in the culled state notifies listeners and children, so repeated frames
        // with the same result cost no callbacks.
        if (culled != mCulled) {
            cullingChanged(culled);
        }
        return culled;
    }

    /**
     * Called when the culled state of the component changes. The new state is
     * notified to the change listeners and passed on to the children.
     * <p>
     * When overriding this method, subclasses must remember to call the
     * superclass implementation.
     *
     * @param culled The culling state that was set for the component.
     * @see #setCullingEnabled(boolean)
     * @see #isCulled()
     */
    protected void cullingChanged(boolean culled) {
        mCulled = culled;
        if (mComponentListeners != null && mComponentListeners.mNbrChangeListeners != 0) {
            mComponentListeners.notifyCullingChanged(this, culled);
        }

        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        for (int i = 0; i < nbrChildren; ++i) {
            Component child = mChildren.get(i);
            // A child takes its parent's culled state directly, without running its own culling
            // test.
            if (culled != child.mCulled) {
                child.cullingChanged(culled);
            }
        }
    }

    /**
     * Sorts the arrays of children in order of increasing order. For two
     * Components with the same order, the one with the lowest index will be
     * drawn below.
     */
    protected void sortChildren() {
        final ArrayList<Component> children = mChildren;
        final int nbrChildren = children.size();
        // The sort buffer is reused unless it is too small or more than four times the child
        // count, which bounds wasted memory after the child list shrinks.
        if (mSorted == null || mSorted.length < nbrChildren || mSorted.length > 4*nbrChildren) {
            mSorted = new Component[nbrChildren];
        }
        mChildren.toArray(mSorted);
        final Component[] sorted = mSorted;
        // Insertion sort keeps the sort stable, because it moves an element only past strictly
        // greater orders. Equal orders therefore keep their insertion order. It is also cheap when
        // the orders are already mostly sorted from frame to frame.
        for (int i = 1; i < nbrChildren; ++i) {
            final Component c1 = sorted[i];
            final float order = c1.mOrder;
            final float orderBefore = sorted[i-1].mOrder;
            if (order < orderBefore) {
                sorted[i] = sorted[i-1];
                int j = i - 2;
                for (; j >= 0; --j) {
                    if (order >= sorted[j].mOrder) {
                        break;
                    }
                    sorted[j+1] = sorted[j];
                }
                sorted[j+1] = c1;
            }
        }
    }

    @Override
    public String toString() {
        // The id is appended without a separating comma.
        int nbrChildren = mChildren != null ? mChildren.size() : 0;
        return (toShortString()
                + " [x=" + mX
                + ", y=" + mY
                + ", w=" + mWidth
                + ", h=" + mHeight
                + ", visible=" + mVisible
                + ", left=" + mDrawnLeft
                + ", top=" + mDrawnTop
                + ", order=" + mOrder
                + ", children=" + nbrChildren
                + ", parent=" + (mParent != null ? mParent.toShortString() : null)
                + "id=" + mId
                + "]");
    }

    /**
     * Gets the short string version of this component, containing only the
     * class name, object hash code and name.
     */
    public String toShortString() {
        String name = getClass().getName();
        int index = name.lastIndexOf('.');
        if (index != -1) {
            name = name.substring(index + 1);
        }
        name += "@" + Integer.toHexString(hashCode());
        if (mName != null) {
            // With a name set, the result is "name (Class@hash) " and ends in a space.
            name = mName + " " + "(" + name + ") ";
        }
        return name;
    }

    /**
     * Sets the camera projection mode for drawing. Mode 3 creates a 3D camera
     * which is used when drawing this component and its descendants; other
     * modes remove the camera.
     *
     * @param mode The camera mode to use for projection.
     *
     * @see #setCameraPerspective(float)
     * @see #getCameraPerspectiveScaling(float)
     */
    public void setCameraProjection(int mode) {
        if (mode != mProjection) {
            mProjection = mode;
            // Only mode 3 creates a camera. Switching modes replaces any earlier camera, and the
            // default perspective depth is 12.
            if (mode == 3) {
                mCamera3d = new Camera();
                setCameraPerspective(12.0f);
                mAffectsDrawingState = true;
            } else {
                mCamera3d = null;
            }
        }
    }

    /**
     * Sets the perspective of the camera, defined as the z (depth) location of
     * the camera.
     *
     * @param z The z (depth) location of the camera.
     *
     * @see #getCameraPerspectiveScaling(float)
     */
    public void setCameraPerspective(float z) {
        if (mCamera3d != null) {
            // Camera.setLocation is only available from API 12, so on older platforms the camera
            // keeps its default location.
            if (Build.VERSION.SDK_INT >= 12) {
                // Camera.setLocation is only available on Honeycomb or later
                mCamera3d.setLocation(0, 0, z);
            }
        }
    }

    /**
     * Calculates and returns the scaling caused by the camera perspective
     * translated in the z-direction with a given depth. The return value is a
     * multiplier of the affected position.
     *
     * @param depth The depth of the offset in the z-direction.
     * @return The scaling factor, or 1 if there is no camera.
     *
     * @see #setCameraPerspective(float)
     */
    public float getCameraPerspectiveScaling(float depth) {
        if (mCamera3d != null) {
            Matrix matrix = new Matrix();
            mCamera3d.save();
            mCamera3d.translate(0, 0, depth);
            mCamera3d.getMatrix(matrix);
            mCamera3d.restore();
            float[] mat = new float[9];
            matrix.getValues(mat);
            // The x scale factor of the translated camera matrix gives the perspective shrink at
            // that depth.
            return mat[Matrix.MSCALE_X];
        }
        return 1;
    }

    /**
     * Sets whether the component is high quality when it is drawn. This
     * determines settings for the Paint object this component uses when it is
     * drawing itself, and will only affect the bitmap of a single component.
     *
     * @see #setPaint(Paint)
     */
    public void setHighQuality(boolean highQuality) {
        mHighQuality = highQuality;
        // This replaces the filter flag the constructor set on API 11 and later, so false turns
        // bitmap filtering off as well.
        mPaint.setFilterBitmap(highQuality);
        mPaint.setAntiAlias(highQuality);
    }

    /**
     * Gets the component listeners object associated with this component,
     * creating it if needed.
     */
    public ComponentListeners getListeners() {
        if (mComponentListeners == null) {
            mComponentListeners = new ComponentListeners();
        }
        return mComponentListeners;
    }

    /**
     * Enables or disables updating of the transform matrix used during drawing.
     *
     * @param keep <code>true</code> to keep the transform matrix.
     *
     * @see #getTransformMatrix()
     * @see #drawSelf(Canvas, DrawingState)
     */
    public void setKeepUpdatedTransformMatrix(boolean keep) {
        mKeepTransformMatrix = keep;
    }

    /**
     * Retrieves the canvas matrix saved the last time the component was drawn
     * with a 3D camera, if keeping the transform is enabled with
     * {@link #setKeepUpdatedTransformMatrix(boolean)}.
     *
     * @return The saved transform matrix, or <code>null</code> if none has
     *      been saved.
     *
     * @see #setKeepUpdatedTransformMatrix(boolean)
     */
    public Matrix getTransformMatrix() {
        return mTransformMatrix;
    }

    /**
     * A class for iterating over children of a component without needing to
     * check for null.
     */
    public class ComponentIterator<T> implements Iterable<T>, Iterator<T> {

        private int mIndex;
        private int mSize;

        {
            // The size is read when the iterator is created. Children added later are not visited
            // until reset() is called.
            mSize = (mChildren != null) ? mChildren.size() : 0;
        }

        public void reset() {
            mIndex = 0;
            mSize = (mChildren != null) ? mChildren.size() : 0;
        }

        @Override
        public boolean hasNext() {
            return (mIndex < mSize);
        }

        @Override
        public T next() {
            return (T) mChildren.get(mIndex++);
        }

        @Override
        public void remove() {
            // remove() deletes the last returned element and reduces mSize to match.
            removeChildAt(--mIndex);
            mSize--;
        }

        @Override
        public Iterator<T> iterator() {
            return this;
        }
    }

    /**
     * A class for holding onto important information used while drawing the
     * component.
     */
    protected static class DrawingState {

        protected Camera mCamera3d;
        protected boolean mTransformed3d;
        protected RectF mCullingArea;
        protected float mDescendantAlpha = 1;

        protected Matrix mTempMatrix3d;
        protected DrawingState mNext;

        public DrawingState() {
            this.mTempMatrix3d = new Matrix();
        }

        public DrawingState(Matrix tempMatrix3d) {
            this.mTempMatrix3d = tempMatrix3d;
        }

        /**
         * Returns the single chained next state, reused on every call, so one stack level is
         * shared by all components at the same depth that affect the drawing state. A parent's
         * camera wins over the child's, while a child's culling area replaces the parent's.
         */
        public DrawingState createFrom(Component c) {
            if (mNext == null) {
                mNext = new DrawingState(mTempMatrix3d);
            }

            mNext.mCamera3d = mCamera3d != null ? mCamera3d : c.mCamera3d;
            // Once any ancestor has a camera, every deeper state stays marked as 3D-transformed.
            mNext.mTransformed3d = mTransformed3d || mNext.mCamera3d != null;
            mNext.mCullingArea = c.mCullingArea != null ? c.mCullingArea : mCullingArea;
            // Descendant alphas multiply down the chain: a parent at 0.5 and a child at 0.5 give
            // 0.25 for the child's subtree.
            mNext.mDescendantAlpha = c.mDescendantAlpha * mDescendantAlpha;

            return mNext;
        }
    }

    /**
     * An interface used to mark components that draw text.
     */
    public interface TextComponent {

        /**
         * Gets a CharSequence representation of the text drawn by the
         * implementing component.
         *
         * @return A CharSequence containing the text drawn by the component.
         */
        public CharSequence getText();
    }
}
