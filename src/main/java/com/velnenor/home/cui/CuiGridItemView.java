package com.velnenor.home.cui;

import android.graphics.Bitmap;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;

/**
 * Displays the cui grid item view.
 */
public abstract class CuiGridItemView extends Component implements KeyboardFocusManager.Focusable {

    /**
     * Cui Grid item event listener, which notifies the cui grid item
     * clicked and long pressed events.
     */
    public interface CuiGridItemEventListener {
        /**
         * The cui grid item long pressed event.
         *
         * @param item The item view which has been long clicked.
         */
        public void onGridItemLongPressed(CuiGridItemView item);

        /**
         * The cui grid item clicked event.
         *
         * @param item The item data which has been clicked.
         */
        public void onGridItemClicked(CuiGridItem item);
    }

    /**
     * Static, so every item view shares the same two interpolator instances.
     */
    private static final Interpolator DECELERATE = new DecelerateInterpolator();
    private static final Interpolator ACCELERATE = new AccelerateInterpolator();
    // Data
    protected CuiGridItemEventListener mGridItemEventListener;
    protected CuiGridItem mCuiGridItem;
    protected Bitmap mIcon;
    protected String mLabel;
    protected Bitmap mLabelBitmap;
    protected AccessibleButton mButton;
    // Views
    protected Image mIconView;
    protected Image mLabelView;

    /**
     * Creates the cui grid item view.
     * @param scene The scene.
     * @param gridItemEventListener The grid item event listener.
     * @param cuiGridItem The cui grid item.
     * @param icon The icon image.
     * @param label The label text.
     * @param labelBitmap The label bitmap.
     */
    public CuiGridItemView(Scene scene,
            CuiGridItemEventListener gridItemEventListener,
            CuiGridItem cuiGridItem, Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene);
        mGridItemEventListener = gridItemEventListener;
        mCuiGridItem = cuiGridItem;
        mIcon = icon;
        mLabel = label;
        mLabelBitmap = labelBitmap;
        setName(label);
        setCullingEnabled(true);

        mButton = new AccessibleButton(getScene()) {

            @Override
            public void onPress(float x, float y) {
                // The view shrinks to 0.9 on press and returns to 1.0 on release, both over the
                // same 80 duration.
                getScene().addTask(
                        new ComponentAnimation(CuiGridItemView.this, 80).setScaling(1f, 0.9f)
                                .setInterpolator(DECELERATE)
                );

            }

            @Override
            public void onRelease(float x, float y) {
                getScene().addTask(
                        new ComponentAnimation(CuiGridItemView.this, 80).setScaling(0.9f, 1.0f)
                                .setInterpolator(ACCELERATE)
                );

            }

            @Override
            public void onClick(float x, float y) {
                CuiGridItemView.this.doClick();
            }

            @Override
            public void onLongPress(float x, float y) {
                // Release is not reported on long press (see setReleaseOnLongPress below), so the
                // press shrink is undone here directly.
                CuiGridItemView.this.setScaling(1.f);
                CuiGridItemView.this.doLongPress();
            }
        };
        mButton.setReleaseOnLongPress(false);
        // The button is kept out of keyboard focus; the view itself is the Focusable and forwards
        // focus events to it.
        mButton.setProperty("KeyboardFocusManager.NotFocusable");
    }

    /**
     * Gets the related cui grid item. Could be null while released.
     * @return The item data which belongs to the view.
     */
    public CuiGridItem getCuiGridItem() {
        return mCuiGridItem;
    }

    /**
     * Sets layout for the current facet.
     * @param width The width.
     * @param height The height.
     */
    public final void layout(int width, int height) {
        // Order matters. The size comes first, so onLayout, called from setIcon and setLabel, sees
        // it. The button comes last, sized to the final bounds and added after the images.
        setSize(width, height);
        setUpViews();
        onLayout(width, height);
        setUpClickArea();
    }

    public void setIcon(Bitmap bitmap) {
        mIcon = bitmap;
        // mIconView only exists between layout() and release(); calling this outside that window
        // throws.
        mIconView.setBitmap(mIcon);
        if (bitmap != null) {
            mIconView.setVisible(true);
            onLayout((int) getWidth(), (int) getHeight());
        } else {
            mIconView.setVisible(false);
        }
    }

    public void setLabel(Bitmap bitmapLabel, String label) {
        mLabelBitmap = bitmapLabel;
        mLabelView.setBitmap(mLabelBitmap);
        // The label view is shown only when both the text and its bitmap are present. The
        // accessibility description changes only then.
        if (label != null && bitmapLabel != null) {
            mLabelView.setVisible(true);
            onLayout((int) getWidth(), (int) getHeight());
            if (mButton != null) {
                mButton.setDescription(label);
            }
        } else {
            mLabelView.setVisible(false);
        }
    }

    /**
     * Releases resources specific for the current facet.
     */
    public final void release() {
        // After release, the views, button, listener and item are null. Clicks and long presses
        // then do nothing, and getCuiGridItem() returns null.
        removeChild(mLabelView);
        mLabelView = null;
        removeChild(mIconView);
        mIconView = null;
        mIcon = null;
        removeChild(mButton);
        mButton = null;
        mGridItemEventListener = null;
        mCuiGridItem = null;
        onRelease();
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager source, int event,
            Component target, int keyCode) {
        // After release, the event is reported as handled.
        return mButton != null ? mButton.onKeyboardFocusEvent(source, event, target, keyCode) :
                true;
    }

    protected abstract void onLayout(int width, int height);

    public abstract void onRelease();

    /**
     * This returns false when no listener is set, for example after release().
     */
    protected boolean doHandleClick() {
        if (mGridItemEventListener != null) {
            mGridItemEventListener.onGridItemClicked(mCuiGridItem);
            return true;
        }
        return false;
    }

    /**
     * Callback from the click area's onClick.
     */
    public final boolean doClick() {
        return doHandleClick();
    }

    private void doLongPress() {
        if (mGridItemEventListener != null) {
            mGridItemEventListener.onGridItemLongPressed(this);
        }
    }

    /**
     * Gets the icon rendered.
     * @return The icon component.
     */
    public Image getIcon() {
        return mIconView;
    }

    /**
     * Sets up image views and adds them as children.
     */
    protected void setUpViews() {
        Scene scene = getScene();

        mIconView = new Image(scene);
        addChild(mIconView);
        mLabelView = new Image(scene);
        addChild(mLabelView);

        setIcon(mIcon);
        setLabel(mLabelBitmap, mLabel);
    }

    private void setUpClickArea() {
        // The click area covers the whole item.
        mButton.setSize(getWidth(), getHeight());
        mButton.setDescription(mLabel);
        addChild(mButton);
    }
}
