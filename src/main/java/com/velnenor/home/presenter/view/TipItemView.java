/*
 * Shows a dismissible tip bubble on a page: a top background image carrying a bold title, a normal
 * info text and a close button, with a second image placed below it. Label and background bitmaps
 * are rendered lazily during layout and cached separately for landscape and portrait, while the
 * bottom bitmap is decoded once for both. The page lifecycle drives visibility: the tip starts
 * fully transparent, fades in on focus, snaps to fully shown if defocused mid-fade and is hidden
 * on stop. Clicks reach the base click handling only once the close button has been pressed.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.sahaab.home.R;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.Item;
import com.velnenor.home.textview.TextViewUtilities;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

public class TipItemView extends PageItemView {

    private final Image mBgTopImage;
    private final Image mBgBottomImage;
    private final Image mTitleLabelImage;
    private final Image mInfoLabelImage;
    private final AccessibleImageButton mCloseButtonView;

    private Bitmap mBgTopBitmapLandscape;
    private Bitmap mBgTopBitmapPortrait;
    private Bitmap mBgBottomBitmap;
    private Bitmap mTitleLabelBitmapLandscape;
    private Bitmap mInfoLabelBitmapLandscape;
    private Bitmap mTitleLabelBitmapPortrait;
    private Bitmap mInfoLabelBitmapPortrait;
    private String mTitleString = "";
    private String mInfoString = "";
    private ComponentAnimation mFadeInAnimation;
    /**
     * Only the close button's listener sets this and nothing here clears it, so after the first
     * close press every doClick call passes through to the base class.
     */
    private boolean mAllowCloseDown = false;

    private final int mPadding;
    private final int mTitleTextSize;
    private final int mInfoTextSize;
    private final int mTitleTextColor;
    private final int mInfoTextColor;

    public TipItemView(Scene viewRoot, Item item, PageItemViewListener listener) {
        super(viewRoot, item, listener);
        setAnimateClick(false);

        Context context = viewRoot.getContext();
        Resources res = context.getResources();
        mPadding = res.getDimensionPixelSize(R.dimen.desktop_tip_padding);
        mTitleTextSize = res.getDimensionPixelSize(R.dimen.desktop_tip_title_text_size);
        mInfoTextSize = res.getDimensionPixelSize(R.dimen.desktop_tip_info_text_size);
        mTitleTextColor = res.getColor(R.color.desktop_tip_title_text_color);
        mInfoTextColor = res.getColor(R.color.desktop_tip_info_text_color);

        mBgTopImage = new Image(viewRoot);
        addChild(mBgTopImage);
        mBgBottomImage = new Image(viewRoot);
        addChild(mBgBottomImage);

        mTitleLabelImage = new Image(viewRoot);
        mBgTopImage.addChild(mTitleLabelImage);
        mInfoLabelImage = new Image(viewRoot);
        mBgTopImage.addChild(mInfoLabelImage);
        mCloseButtonView = new AccessibleImageButton(viewRoot, R.drawable.close, null);
        mBgTopImage.addChild(mCloseButtonView);
        mCloseButtonView.setOuterPadding(mPadding);
        mCloseButtonView.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float localX, float localY) {
                // The flag must be set before doClick so the override below lets this click
                // through.
                mAllowCloseDown = true;
                doClick();
            }
        });

        // Defer visibility control of tip to the fade in animation.
        setVisible(false);
        // Visibility, alpha and descendant alpha all start off, so the first onFocus finds an
        // invisible view and starts the fade-in. Show and hide always change these three together.
        setAlpha(0.0f);
        setDescendantAlpha(0.0f);
    }

    /**
     * Sets the title for the tip.
     * @param title the title.
     */
    public void setTitle(String title) {
        // Only stored here: the string is read when a label bitmap is built. That happens in
        // layout only while the cached bitmap for the current orientation is null, so a later
        // change does not redraw a label that is already rendered.
        mTitleString = title;
    }

    /**
     * Sets the information text of the tip.
     * @param text the information.
     */
    public void setInfo(String text) {
        mInfoString = text;
    }

    @Override
    public void onLayout(int width, int height) {
        setBitmaps();

        // Each call aligns a fractional anchor of the first component with one of the reference.
        // The bubble sits centred at this view's top, the title centred at the bubble's top and
        // the close button in its top-right corner. The info text's top centre meets the title's
        // bottom centre, and the bottom image sits directly under the bubble.
        Layouter.place(mBgTopImage, 0.5f, 0f, this, 0.5f, 0f);

        Layouter.place(mTitleLabelImage, 0.5f, 0f, mBgTopImage, 0.5f, 0f);
        Layouter.place(mCloseButtonView, 1.0f, 0f, mBgTopImage, 1.0f, 0f);
        Layouter.place(mInfoLabelImage, 0.5f, 0f, mTitleLabelImage, 0.5f, 1f);
        Layouter.place(mBgBottomImage, 0.5f, 0f, mBgTopImage, 0.5f, 1f);
        getScene().invalidateComponent(this);
    }

    @Override
    public void onFocus() {
        super.onFocus();
        // A visible tip is either shown or already fading in, so refocusing does not replay the
        // fade. Any leftover animation task is removed before a new one is queued.
        if (!isVisible()) {
            stopAnimationsIfNeeded();
            mFadeInAnimation = createFadeInAnimation();
            getScene().addTask(mFadeInAnimation);
        }
    }


    @Override
    public void onDefocus() {
        super.onDefocus();
        boolean stopped = stopAnimationsIfNeeded();
        // If a fade-in was still queued, the tip is snapped to fully shown rather than left partly
        // faded.
        if (stopped) {
            show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopAnimationsIfNeeded();
        // Stopping always leaves the tip hidden, so the next focus fades it in again.
        hide();
    }

    private void show() {
        setVisible(true);
        setAlpha(1.0f);
        setDescendantAlpha(1.0f);
        getScene().invalidateComponent(this);
    }

    private void hide() {
        setVisible(false);
        setAlpha(0.0f);
        setDescendantAlpha(0.0f);
        getScene().invalidateComponent(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    @Override
    public void onRelease() {
        // Clearing the cached bitmaps makes the next setBitmaps render them again from the current
        // strings and width.
        cleanup();
    }

    private void cleanup() {
        stopAnimationsIfNeeded();
        mTitleLabelBitmapLandscape = null;
        mInfoLabelBitmapLandscape = null;
        mTitleLabelBitmapPortrait = null;
        mInfoLabelBitmapPortrait = null;
        mBgTopBitmapLandscape = null;
        mBgTopBitmapPortrait = null;
        mBgBottomBitmap = null;
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    protected void doClick() {
        // Handle touch events and avoid closing the tip if the close button was not pressed.
        if (mAllowCloseDown) {
            super.doClick();
        }
    }

    private void setBitmaps() {
        // A square scene counts as portrait because the comparison is strict.
        boolean landscape = getScene().getWidth() > getScene().getHeight();
        if (landscape) {
            if (mTitleLabelBitmapLandscape == null) {
                mTitleLabelBitmapLandscape = createTitleLabelBitmap();
            }
            mTitleLabelImage.setBitmap(mTitleLabelBitmapLandscape);
            if (mInfoLabelBitmapLandscape == null) {
                mInfoLabelBitmapLandscape = createInfoLabelBitmap();
            }
            mInfoLabelImage.setBitmap(mInfoLabelBitmapLandscape);

            // The background is built after both labels are set because createBgTopBitmap sizes
            // itself from the title and info images.
            if (mBgTopBitmapLandscape == null) {
                mBgTopBitmapLandscape = createBgTopBitmap();
            }
            mBgTopImage.setBitmap(mBgTopBitmapLandscape);
        } else {
            if (mTitleLabelBitmapPortrait == null) {
                mTitleLabelBitmapPortrait = createTitleLabelBitmap();
            }
            mTitleLabelImage.setBitmap(mTitleLabelBitmapPortrait);
            if (mInfoLabelBitmapPortrait == null) {
                mInfoLabelBitmapPortrait = createInfoLabelBitmap();
            }
            mInfoLabelImage.setBitmap(mInfoLabelBitmapPortrait);
            if (mBgTopBitmapPortrait == null) {
                mBgTopBitmapPortrait = createBgTopBitmap();
            }
            mBgTopImage.setBitmap(mBgTopBitmapPortrait);
        }
        if (mBgBottomBitmap == null) {
            mBgBottomBitmap = BitmapFactory.decodeResource(getScene().getContext().getResources(), R.drawable.toucharea, null);
        }
        mBgBottomImage.setBitmap(mBgBottomBitmap);
    }

    private Bitmap createTitleLabelBitmap() {
        // Leaves room for a close-button width on each side of the centred title. For example, a
        // 400 px view with a 40 px button gives 400 * 0.95 - 80 = 300 px.
        int width = (int) (getWidth() * 0.95f - 2.0f * mCloseButtonView.getWidth());
        Rect padding = new Rect(mPadding, mPadding, mPadding, 0);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        return createBitmapFromLabel(getScene().getContext(), mTitleString, mTitleTextSize, 2, mTitleTextColor, padding, typeface, width);
    }

    private Bitmap createInfoLabelBitmap() {
        int width = (int) (getWidth() * 0.95f);
        // There is no top padding because the title above has no bottom padding, so the info text
        // sits right under it. The triple bottom padding leaves extra space at the bubble's lower
        // edge.
        Rect padding = new Rect(mPadding, 0, mPadding, mPadding*3);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        return createBitmapFromLabel(getScene().getContext(), mInfoString, mInfoTextSize, 4, mInfoTextColor, padding, typeface, width);
    }

    private static Bitmap createBitmapFromLabel(Context context, String label, float textSize, int maxLines, int textColor, Rect padding, Typeface typeface, int maxWidth) {
        TextView labelTextView = TextViewUtilities.createTextView(context, label, textSize, maxLines, textColor, padding, typeface, Gravity.CENTER);
        return Utils.createBitmapFromView(labelTextView, maxWidth, -1, 1, Bitmap.Config.ARGB_4444);
    }

    private Bitmap createBgTopBitmap() {
        // Continuing the example, a 300 px title gives 300 + 80 = 380, and a 380 px info label
        // also gives 380. The bubble is therefore 380 px wide and as tall as both labels together.
        int width = (int) Math.max(mTitleLabelImage.getWidth() + 2.0f * mCloseButtonView.getWidth(), mInfoLabelImage.getWidth());
        int height = (int) (mTitleLabelImage.getHeight() + mInfoLabelImage.getHeight());
        Context context = getScene().getContext();
        Drawable bg = context.getResources().getDrawable(R.drawable.bubblewitharrow);
        return IconUtilities.createIconBitmap(context, width, height, bg);
    }

    /**
     * Create the fade in animation
     * @return the fade in animation
     */
    private ComponentAnimation createFadeInAnimation() {
        ComponentAnimation anim = new ComponentAnimation(this, 500, 100);
        anim.setDescendantAlpha(true);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAlpha(0.0f, 1.0f);
        // The constructor and hide leave the view invisible, so it is made visible as the
        // animation begins. Alpha then runs from 0 to 1 on this view and its descendants along a
        // decelerating curve.
        anim.setVisibleOnStart(true);
        return anim;
    }

    private boolean stopAnimationsIfNeeded() {
        boolean stopped = false;
        // Returns true only when a fade-in task was actually removed, which onDefocus uses to
        // decide whether to snap the tip to shown.
        if (mFadeInAnimation != null) {
            getScene().removeTask(mFadeInAnimation);
            mFadeInAnimation = null;
            stopped = true;
        }
        return stopped;
    }
}
