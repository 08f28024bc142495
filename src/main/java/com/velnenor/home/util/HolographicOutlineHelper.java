package com.velnenor.home.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

/**
 * Draws the glowing outline used as drop hint: the opaque pixels of a bitmap are replaced by a
 * blurred glow around their shape plus a thin edge.
 */
public class HolographicOutlineHelper {

    /**
     * Radius of the medium glow, in dp.
     */
    private static final float MEDIUM_BLUR_RADIUS_DP = 2f;

    /**
     * Radius of the thin edge, in dp.
     */
    private static final float THIN_BLUR_RADIUS_DP = 1f;

    /**
     * There is one instance for the process. Its blur radii use the density of the first context
     * passed to obtain and are never recomputed.
     */
    private static HolographicOutlineHelper sInstance;

    /**
     * These paints are shared by every call. mDrawPaint's colour is changed per call, which is why
     * the drawing method is synchronized.
     */
    private final Paint mMediumBlurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mThinBlurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private HolographicOutlineHelper(Context context) {
        // The radii are converted to pixels: at density 3, the glow is 6 px and the edge 3 px.
        float density = context.getResources().getDisplayMetrics().density;
        mMediumBlurPaint.setMaskFilter(new BlurMaskFilter(MEDIUM_BLUR_RADIUS_DP * density,
                BlurMaskFilter.Blur.OUTER));
        mThinBlurPaint.setMaskFilter(new BlurMaskFilter(THIN_BLUR_RADIUS_DP * density,
                BlurMaskFilter.Blur.OUTER));
    }

    /**
     * Returns the shared helper, created on the first call.
     *
     * @param context Any context; only its display metrics are read.
     * @return The helper.
     */
    public static synchronized HolographicOutlineHelper obtain(Context context) {
        if (sInstance == null) {
            sInstance = new HolographicOutlineHelper(context);
        }
        return sInstance;
    }

    /**
     * Replaces the content of a bitmap, in place, with an outline of its opaque pixels: a
     * blurred glow in one colour and a thin edge in another. The bitmap needs room around the
     * shape for the glow, or the glow is cut at the bitmap edge.
     *
     * @param srcDst Mutable bitmap to read the shape from and to draw the outline into.
     * @param srcDstCanvas Canvas to draw with. It is bound to srcDst here and left bound.
     * @param color Colour of the glow.
     * @param outlineColor Colour of the thin edge.
     */
    public synchronized void applyMediumExpensiveOutlineWithBlur(Bitmap srcDst,
            Canvas srcDstCanvas, int color, int outlineColor) {
        // The alpha is copied out first, because srcDst is cleared below and would lose the shape.
        Bitmap shape = srcDst.extractAlpha();
        int[] glowOffset = new int[2];
        int[] edgeOffset = new int[2];
        // The OUTER blur keeps only what lies outside the shape, so the inside stays clear.
        Bitmap glow = shape.extractAlpha(mMediumBlurPaint, glowOffset);
        Bitmap edge = shape.extractAlpha(mThinBlurPaint, edgeOffset);

        srcDstCanvas.setBitmap(srcDst);
        // This clear must follow the extraction above. Drawing into srcDst before that would blur
        // an empty or altered shape.
        srcDstCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // An alpha bitmap is drawn in the paint colour, weighted by its alpha.
        mDrawPaint.setColor(color);
        // The blurred bitmap is larger than the shape, and its offset, usually negative, places it
        // back around the shape.
        srcDstCanvas.drawBitmap(glow, glowOffset[0], glowOffset[1], mDrawPaint);
        // The edge is drawn after the glow, so the thin edge lies on top where the two overlap.
        mDrawPaint.setColor(outlineColor);
        srcDstCanvas.drawBitmap(edge, edgeOffset[0], edgeOffset[1], mDrawPaint);

        // The three bitmaps are temporary and none leaves this method, so their pixel memory is
        // freed at once.
        shape.recycle();
        glow.recycle();
        edge.recycle();
    }
}
