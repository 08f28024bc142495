/*
 * Draws the grid header as a scene component: a back icon and a current-level icon side by side in
 * a container, a rendered label to their right, a full-width divider along the bottom, and an
 * AccessibleButton the size of the header. Every child view is created and placed inside setSize,
 * so the header shows nothing until it is sized. A press scales the icon container down and a
 * release scales it back up, a click is passed to the CuiHeaderViewEventListener, and keyboard
 * focus events are delegated to the button.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.textview.TextViewUtilities;

/**
 * Presents the header of the grid, i.e. the icon, the icon for next level (if any) and the label of
 * the current level. The header is clickable.
 */
public class HeaderView extends Component implements KeyboardFocusManager.Focusable {

    /**
     * Provides accelerating interpolator to avoid creating more instances.
     */
    private static final Interpolator ACCELERATE = new AccelerateInterpolator();

    /**
     * Provides decelerating interpolator to avoid creating more instances.
     */
    private static final Interpolator DECELERATE = new DecelerateInterpolator();

    protected Image mBackView;
    protected Image mCurrentLevelView;
    protected Image mLabelView;
    protected Component mIconsContainer;
    protected AccessibleButton mButton;
    protected String mLabel;
    protected Bitmap mCurrentLevelIcon;
    protected TextView mTextView;
    protected CuiHeaderViewEventListener mHeaderViewEventListener;

    /**
     * Text size, divider thickness and divider color are read once from resources in the
     * constructor.
     */
    private final int mTextSize;
    private final int mDividerSize;
    private final int mDividerColor;

    public interface CuiHeaderViewEventListener {

        public void onHeaderClicked();

    }

    private Bitmap mBackIcon;

    public HeaderView(final Scene scene,
            CuiHeaderViewEventListener headerViewEventListener,
            Bitmap previousLevelIcon, Bitmap backIcon, String label) {
        super(scene);
        mHeaderViewEventListener = headerViewEventListener;
        // The bitmap passed in as previousLevelIcon is the one the current-level image shows.
        mCurrentLevelIcon = previousLevelIcon;
        mBackIcon = backIcon;
        mLabel = label;

        Resources resources = mScene.getContext().getResources();
        mTextSize = resources.getDimensionPixelSize(R.dimen.cui_grid_header_text_size);
        mDividerSize = resources.getDimensionPixelSize(R.dimen.cui_grid_divider_size);
        mDividerColor = resources.getColor(R.color.cui_grid_divider_color);
        setCullingEnabled(true);
    }

    @Override
    public void setSize(final float width, final float height) {
        super.setSize(width, height);

        // Views are created here because the label bitmap is rendered at the header's width, which
        // is known only after super.setSize has run.
        setUpViews();
        setUpClickArea();

        // Container and button are pinned to the left edge and centered vertically, and the images
        // are then placed relative to the container.
        Layouter.place(mIconsContainer,
                       0, 0.5f,
                       this, 0, 0.5f);

        Layouter.place(mButton,
                       0, 0.5f,
                       this, 0, 0.5f);

        Layouter.place(mBackView,
                0, 0.5f,
                mIconsContainer, 0, 0.5f);

        // The current-level icon's left edge sits at the back icon's right edge, so the two form
        // one row.
        Layouter.place(mCurrentLevelView,
                       0, 0.5f,
                       mBackView, 1, 0.5f);

        // The label starts directly after the icon container.
        Layouter.place(mLabelView,
                       0, 0.5f,
                       mIconsContainer, 1, 0.5f);

        // The divider spans the full width, with its bottom edge on the header's bottom edge.
        Rectangle divider = new Rectangle(mScene);
        divider.setSize(width, mDividerSize);
        divider.setColor(mDividerColor);
        addChild(divider);
        Layouter.place(divider, 0, 1, this, 0, 1);
    }

    protected void setUpViews() {
        Scene scene = getScene();
        Context context = scene.getContext();
        mTextView = TextViewUtilities.createTextView(context, mTextSize);

        mIconsContainer = new Component(mScene);
        addChild(mIconsContainer);

        mCurrentLevelView = new Image(scene);
        mIconsContainer.addChild(mCurrentLevelView);
        mCurrentLevelView.setBitmap(mCurrentLevelIcon);

        mLabelView = new Image(scene);
        addChild(mLabelView);
        mTextView.setText(mLabel);

        // The label text is rendered from a TextView into an ARGB_4444 bitmap as wide as the
        // header and then shown as an image.
        final Bitmap.Config bmpFormat = Bitmap.Config.ARGB_4444;
        final int gravity = 1;
        final int length = (int) getWidth();
        int direction = -1;
        Bitmap labelViewBitmap = Utils.createBitmapFromView(
                mTextView, length, direction, gravity, bmpFormat);
        mLabelView.setBitmap(labelViewBitmap);

        // On the first layout mButton is still null at this point, which is why setUpClickArea
        // also sets the description.
        if (mButton != null) {
            mButton.setDescription(mLabel);
        }

        mBackView = new Image(getScene());
        mIconsContainer.addChild(mBackView);
        mBackView.setBitmap(mBackIcon);
        // Container width is the sum of both icon widths, taken after their bitmaps are set, and
        // its height matches the header's.
        mIconsContainer.setSize(
                mBackView.getWidth() + mCurrentLevelView.getWidth(), getHeight());
    }

    @Override
    public boolean onKeyboardFocusEvent(
            final KeyboardFocusManager keyboardFocusManager,
            final int type, final Component sender, final int keyCode) {
        // Without a button, focus events are reported as handled.
        return mButton != null
                ? mButton.onKeyboardFocusEvent(keyboardFocusManager, type, sender, keyCode) : true;
    }

    /**
     * Sets up the area, i.e. the AccessibleButton, that should be clickable.
     */
    private void setUpClickArea() {
        mButton = new AccessibleButton(getScene(), getWidth(), getHeight()) {

            @Override
            public void onPress(final float touchStartX, final float touchStartY) {
                // A press shrinks the icon container to 90% with a duration of 80 and a
                // deceleration curve; release restores 100% with an acceleration curve, and both
                // reuse the shared interpolators.
                ComponentAnimation componentAnimation =
                        new ComponentAnimation(mIconsContainer, 80).setScaling(1f, 0.9f)
                                .setInterpolator(DECELERATE);
                getScene().addTask(componentAnimation);

            }

            @Override
            public void onRelease(final float localX, final float localY) {
                ComponentAnimation componentAnimation =
                        new ComponentAnimation(mIconsContainer, 80).setScaling(0.9f, 1.0f)
                                .setInterpolator(ACCELERATE);
                getScene().addTask(componentAnimation);
            }

            @Override
            public void onClick(final float inX, final float inY) {
                // A click anywhere on the header reaches the listener, so the listener must be
                // non-null by then.
                mHeaderViewEventListener.onHeaderClicked();
            }
        };
        mButton.setDescription(mLabel);
        // Marks the button with the NotFocusable property for KeyboardFocusManager.
        mButton.setProperty("KeyboardFocusManager.NotFocusable");

        addChild(mButton);
    }
}
