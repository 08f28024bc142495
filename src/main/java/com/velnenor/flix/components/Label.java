package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Renders a line of text.
 */
public class Label extends Component implements Component.TextComponent {

    protected String mText;
    protected float mTopline;
    protected float mAscent;
    protected float mDescent;
    protected RectF mShadowPadding;

    protected static final Typeface TYPEFACE_SOMA = Typeface.create("SoMa", Typeface.NORMAL);

    /**
     * Constructs a Label with empty text.
     *
     * @param scene
     */
    public Label(Scene scene) {
        this(scene, null);
    }

    /**
     * Constructs a Label
     *
     * @param scene
     * @param text
     */
    public Label(Scene scene, String text) {
        super(scene);
        init(text);
    }

    private void init(String text) {
        // Wraps the inherited paint in a TextPaint so the text settings below apply to this
        // Label's own paint.
        mPaint = new TextPaint(mPaint);
        mPaint.setTypeface(TYPEFACE_SOMA);
        // Order matters: setText measures with the current paint, and setTextSizeSp measures again
        // at 14 sp.
        setText(text);
        setTextSizeSp(14);
        setTextColor(0xFFFFFFFF);
        setHighQuality(true);
    }

    /**
     * Sets the text of this Label.
     *
     * @param text
     */
    public void setText(String text) {
        // A null text is stored as "", so getText never returns null once the constructor has run.
        if (text == null && !"".equals(mText)) {
            mText = "";
            refreshBounds();
        } else if (text != null && !text.equals(mText)) {
            mText = text;
            refreshBounds();
        }
    }

    /**
     * @return The text of this Label.
     */
    @Override
    public String getText() {
        return mText;
    }

    /**
     * Sets the text size in pixel.
     *
     * @param size The text size in pixel.
     */
    public void setTextSize(float size) {
        if (size != mPaint.getTextSize()) {
            mPaint.setTextSize(size);
            refreshBounds();
        }
    }

    /**
     * Sets the text size in.sp<br>
     * If the Label is not attached to a Scene with a context,
     * the value is interpreted as pixel.
     *
     * @param size the text size in sp
     * @see android.util.TypedValue
     */
    public void setTextSizeSp(float size) {
        // Without a context, 14 sp becomes 14 px.
        if (mScene == null || mScene.getContext() == null) {
            // scene doesn't have context, interpret as pixel
            setTextSize(size);
        } else {
            DisplayMetrics dm = mScene.getContext().getResources().getDisplayMetrics();
            setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, dm));
        }
    }

    /**
     * Sets the ARGB color used to paint the text.
     *
     * @param color The color of the text
     * @see android.graphics.Color
     */
    public void setTextColor(int color) {
        mPaint.setColor(color);
    }

    /**
     * Configures the text to cast a shadow.
     *
     * @param blurRadius The blur radius of the shadow (can be 0)
     * @param dx Indicates the shadow offset to the right
     * @param dy Indicates the shadow offset down
     * @param alpha Indicates the alpha of the shadow (in [0,1])
     * @see android.graphics.Paint#setShadowLayer(float, float, float, int)
     */
    public void setTextShadow(float blurRadius, float dx, float dy, float alpha) {
        setTextShadow(blurRadius, dx, dy, alpha, 0);
    }

    /**
     * Configures the text to cast a shadow.
     *
     * @param blurRadius The blur radius of the shadow (can be 0)
     * @param dx Indicates the shadow offset to the right
     * @param dy Indicates the shadow offset down
     * @param alpha Indicates the alpha of the shadow (in [0,1])
     * @param color RGB color of the shadow (RGB channels of the color param -- alpha channel are ignored)
     * @see android.graphics.Paint#setShadowLayer(float, float, float, int)
     */
    public void setTextShadow(float blurRadius, float dx, float dy, float alpha, int color) {
        // Alpha 0.5 gives a = 128, so the shadow color is 0x80RRGGBB; the alpha channel of color
        // is dropped.
        int a = Math.round(255 * alpha);
        mPaint.setShadowLayer(blurRadius, dx, dy, (a << 24) | (0x00FFFFFF & color));
        if (mShadowPadding == null) {
            mShadowPadding = new RectF();
        }
        // Half the blur radius is added on each side, minus or plus the offset; e.g. radius 4, dx
        // 3 gives left 0 and right 5.
        float btwDxDy = blurRadius * 0.5f;
        float left = btwDxDy - dx > 0  ? btwDxDy - dx : 0;
        float top = btwDxDy - dy > 0  ? btwDxDy - dy : 0;
        float right = btwDxDy + dx > 0  ? btwDxDy + dx : 0;
        float bottom = btwDxDy + dy > 0  ? btwDxDy + dy : 0;
        mShadowPadding.set(left, top, right, bottom);
        refreshBounds();
    }

    protected void refreshBounds() {
        // The height is ascent plus descent, so the baseline sits at mAscent from the top; shadow
        // padding widens the size.
        mTopline = -1;
        mAscent = - mPaint.ascent(); // ascent is negative
        mDescent = mPaint.descent();
        float width = mPaint.measureText(mText);
        if (mShadowPadding != null) {
            mAscent += mShadowPadding.top;
            mDescent += mShadowPadding.bottom;
            width += mShadowPadding.width();
        }
        setSize(width, mAscent + mDescent);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mText != null && mText.length() > 0) {
            // Text is drawn with its baseline at mAscent, so the top of the text lines up with y =
            // 0.
            canvas.drawText(mText, 0, mAscent, mPaint);
        }
    }
}
