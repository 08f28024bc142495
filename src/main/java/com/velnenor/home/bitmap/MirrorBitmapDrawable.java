package com.velnenor.home.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A special drawable that contains an image and a mirror/reflection.
 */
public class MirrorBitmapDrawable extends Drawable {
    private Bitmap mBitmap, mReflectionBitmap;
    Paint mScalePaint = new Paint(), mReflectionPaint = new Paint();
    private boolean mMirror = true;
    private int mMirrorPosition = 0; // 0=bottom; 1=right;
    private int mWidth, mHeight, mReflectionSize, mRealWidth, mRealHeight, mSourceWidth,
            mSourceHeight;

    /**
     * Instantiates a new mirror bitmap drawable.
     *
     * @param bm The bitmap to draw.
     * @param mirrorPosition The mirror position. Define the position of the mirror (0=bottom;
     *            1=right;).
     * @param reflectionSize The reflection size. Define the height of the reflected window.
     */
    public MirrorBitmapDrawable(Bitmap bm, int mirrorPosition, int reflectionSize) {
        mScalePaint.setFilterBitmap(true);
        // DST_IN keeps the reflection pixels and multiplies them by the gradient's alpha. This
        // fades the reflection from about 25% opacity (0x40) to fully transparent.
        mReflectionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mMirrorPosition = mirrorPosition;
        mReflectionSize = reflectionSize;
        setBitmap(bm);
    }

    /**
     * Sets the bitmap.
     *
     * @param bm The new bitmap.
     */
    public void setBitmap(Bitmap bm) {
        mBitmap = bm;
        if (mBitmap != null) {
            mSourceWidth = mBitmap.getWidth();
            mSourceHeight = mBitmap.getHeight();

            // Any value other than 1 is treated as a bottom mirror.
            if (mMirrorPosition == 1) { // width is cut, height is full
                mRealWidth = (mSourceWidth - getEmptyColumns(bm));
                mWidth = mRealWidth + mReflectionSize; // add reflection size to max width
                mHeight = mSourceHeight;
                Matrix flipMatrix = new Matrix();
                // With the pre-translate, source x maps to 0.5 * (mRealWidth - x). The visible
                // right edge lands at 0 and content further left lands further right, at half
                // size. For example, with mRealWidth 100, x=100 goes to 0 and x=60 goes to 20.
                flipMatrix.setScale(-0.5f, 0.5f);
                flipMatrix.preTranslate(-mRealWidth, 0);

                // The half-size bitmap holds only the last mReflectionSize source columns, scaled
                // by 0.5. Scaling it back up with filtering softens the reflection. Odd sizes
                // truncate, so 41 gives 20. A reflection size or source height below 2 gives a
                // zero dimension, which createBitmap rejects.
                Bitmap b = Bitmap.createBitmap(mReflectionSize / 2, mSourceHeight / 2,
                        Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                c.drawBitmap(bm, flipMatrix, mScalePaint);

                mReflectionBitmap = Bitmap.createScaledBitmap(b, mReflectionSize, mSourceHeight,
                        true);
                // b has been drawn into and already copied by createScaledBitmap, so it can be
                // released here.
                b.recycle();

                LinearGradient shader = new LinearGradient(0, 0, mReflectionSize, 0,
                        0x40000000, 0x00000000, Shader.TileMode.REPEAT);

                mReflectionPaint.setShader(shader);

                // The same canvas now targets the scaled reflection, so the fade is applied to the
                // final bitmap.
                c.setBitmap(mReflectionBitmap);
                c.drawRect(0, 0, mReflectionSize, mSourceHeight, mReflectionPaint);
            } else { // mMirrorPosition == 0, width is full, height is cut
                mRealHeight = (mSourceHeight - getEmptyRows(bm));
                mWidth = mSourceWidth;
                mHeight = mRealHeight + mReflectionSize; // add reflection size
                Matrix flipMatrix = new Matrix();
                // Same mapping as the right mirror, but vertical: y=mRealHeight lands at 0 and
                // rows above it follow downward at half scale.
                flipMatrix.setScale(0.5f, -0.5f);
                flipMatrix.preTranslate(0, -mRealHeight);

                Bitmap b = Bitmap.createBitmap(mSourceWidth / 2, mReflectionSize / 2,
                        Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                c.drawBitmap(bm, flipMatrix, mScalePaint);

                mReflectionBitmap = Bitmap.createScaledBitmap(b, mSourceWidth, mReflectionSize,
                        true);
                b.recycle();

                LinearGradient shader = new LinearGradient(0, 0, 0, mReflectionSize, 0x40000000,
                        0x00000000, Shader.TileMode.CLAMP);

                mReflectionPaint.setShader(shader);

                c.setBitmap(mReflectionBitmap);
                c.drawRect(0, 0, mSourceWidth, mReflectionSize, mReflectionPaint);
            }
        } else {
            // A null bitmap reports zero intrinsic size. The reflection bitmap is also dropped here.
            mSourceWidth = 0;
            mSourceHeight = 0;
            mWidth = 0;
            mHeight = 0;
            mReflectionBitmap = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }

        if (mMirror) {
            if (mMirrorPosition == 1) { // mirror on right side
                canvas.drawBitmap(mBitmap, 0, 0, null);
                // The reflection starts at mRealWidth, covering the trailing transparent columns,
                // so it touches the visible content.
                canvas.drawBitmap(mReflectionBitmap, mRealWidth, 0, null);
            } else {// mMirrorPosition == 0, mirror on bottom side
                canvas.drawBitmap(mBitmap, 0, 0, null);
                canvas.drawBitmap(mReflectionBitmap, 0, mRealHeight, null);
            }
        } else { // no mirror
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Currently unused.
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Currently unused.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicWidth() {
        // When mMirror is false, the size falls back to the plain source bitmap.
        return mMirror ? mWidth : mSourceWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicHeight() {
        return mMirror ? mHeight : mSourceHeight;
    }

    /*
     * Counts the mostly transparent columns at the right edge of the bitmap.
     */
    private static int getEmptyColumns(Bitmap bm) {
        int empty = 0;
        int w = bm.getWidth();
        int h = bm.getHeight();
        // Scans leftwards from the right edge and stops at the first column with any pixel of
        // alpha above 60 out of 255. A fully transparent bitmap returns its full width.
        for (int x = w - 1; x >= 0; x--) {
            boolean isEmpty = true;
            for (int y = 0; y < h; y++) {
                int pixel = bm.getPixel(x, y);
                // The unsigned shift yields alpha as 0..255 without sign extension.
                int alpha = (pixel & 0xFF000000) >>> 24;
                if (alpha > 60) {
                    isEmpty = false; // alpha 128 is partially transparent, above 200 is solid.
                    break;
                }
            }
            if (isEmpty) {
                empty++;
            } else {
                break;
            }
        }
        return empty;
    }

    private static int getEmptyRows(Bitmap bm) {
        int empty = 0;
        int w = bm.getWidth();
        int h = bm.getHeight();
        // Reads one whole row per getPixels call instead of one getPixel call per pixel.
        int pixels[] = new int[w]; // one row
        for (int y = h - 1; y >= 0; y--) {
            bm.getPixels(pixels, 0, w, 0, y, w, 1); // x, y, width, height
            boolean isEmpty = true;
            for (int p : pixels) {
                int alpha = (p & 0xFF000000) >>> 24;
                if (alpha > 60) {
                    isEmpty = false;
                    break;
                }
            }
            if (isEmpty) {
                empty++;
            } else {
                break;
            }
        }
        return empty;
    }

}
