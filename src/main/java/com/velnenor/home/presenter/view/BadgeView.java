/*
 * Renders a badge as a bitmap: a shared background drawable widened to fit the text, with the text
 * centered on it. When centering would push the text into the left padding, the text is
 * left-aligned and faded out toward the right edge with a gradient shader. The typeface and
 * background drawable are static, loaded once and shared by all badges.
 */
package com.velnenor.home.presenter.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;

/**
 * View of badge.
 */
public class BadgeView extends Image {
    /**
     * Gradient stops: opaque white up to 90% of the span, fully transparent at the end. With the
     * shader set, the text is drawn in these colors instead of the paint color.
     */
    private static final float[] POSITIONS = new float[] {0.0f, 0.9f, 1.0f};
    private static final int[] COLORS = new int[] {0xffffffff, 0xffffffff, 0x00ffffff};

    /**
     * Shared by every instance. The shared drawable's bounds are reset on each setBadgeText call
     * right before it is drawn.
     */
    private static Typeface sFont;
    private static Drawable sBgDrawable;

    private String mText;
    private int mPaddingLeft;
    private int mPaddingRight;
    /**
     * The ascent is negative, so this sum is usually negative. For example, ascent -30 and descent
     * 8 give -22; with a height of 40 the baseline lands at (40 + 22) / 2 = 31.
     */
    private float mTextHeight;
    private Paint mTextPaint;

    /**
     * Create a BadgeView.
     *
     * @param scene the current scene
     */
    public BadgeView(Scene scene) {
        super(scene);
        Resources res = scene.getContext().getResources();
        initSharedResources(res);
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(sFont);
        mTextPaint.setColor(res.getColor(R.color.home_badge_text_color));
        mTextPaint.setTextSize(res.getDimension(R.dimen.badge_text_size));
        Rect padding = new Rect();
        sBgDrawable.getPadding(padding);
        mPaddingLeft = padding.left;
        mPaddingRight = padding.right;
        mTextHeight =
                mTextPaint.getFontMetrics().ascent + mTextPaint.getFontMetrics().descent;
    }

    /**
     * Set the text in the badge view.
     *
     * @param text the text to be displayed
     */
    public void setBadgeText(String text) {
        if (text != null) {
            // The same text as before skips the redraw.
            if (text.equals(mText)) {
                return;
            }
            int height = sBgDrawable.getMinimumHeight();
            int minWidth = sBgDrawable.getMinimumWidth();

            // Text width plus both paddings, but never below the drawable's minimum width. For
            // example, text 20 and paddings 10 + 10 give 40, which a minimum of 48 raises to 48.
            int width = (int) (mTextPaint.measureText(text) + mPaddingLeft + mPaddingRight);
            width = Math.max(width, minWidth);

            setSize(width, height);
            sBgDrawable.setBounds(0, 0, width, height);


            float xPosText = (width - mTextPaint.measureText(text)) / 2f;
            // When centering would place the text inside the left padding, it is pinned at the
            // padding and faded toward the right padding edge.
            if (xPosText < mPaddingLeft) {
                xPosText = mPaddingLeft;
                mTextPaint.setShader(new LinearGradient(0f, 0f, width - mPaddingRight, 0f,
                                                        COLORS, POSITIONS, Shader.TileMode.CLAMP));
            } else {
                mTextPaint.setShader(null);
            }

            float yPosText = (height - mTextHeight) / 2f;

            // Any exception while drawing is logged and the previously set bitmap stays in place.
            try {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);

                sBgDrawable.draw(c);
                c.drawText(text, xPosText, yPosText, mTextPaint);
                setBitmap(bitmap);
            } catch (Exception e) {
                Log.e("Badge", "Failed to create bitmap");
            }
        } else {
            // A null text clears the bitmap.
            setBitmap(null);
        }
        mText = text;
    }

    private static synchronized void initSharedResources(Resources res) {
        // Loaded only once; the method is synchronized so constructors running at the same time
        // cannot load twice.
        if (sFont == null && sBgDrawable == null) {
            sFont = Typeface.create(res.getString(R.string.icon_font_name), Typeface.BOLD);
            sBgDrawable = res.getDrawable(R.drawable.home_badge);
        }
    }
}
