/*
 * Holds a label bitmap, label text and two bitmaps for a grid cell. All four are set only in the
 * constructor and returned unchanged by the CuiGridResource getters. Any of them may be null, and
 * callers do pass null for some.
 */
package com.velnenor.home.cui;

import android.graphics.Bitmap;

/**
 * Holds the cui grid label and icon resource.
 */
public class CuiGridLabelAndIconResource implements CuiGridResource {

    private final Bitmap mLabelBitmap;
    private final String mLabel;
    private final Bitmap mBitmap1;
    private Bitmap mBitmap2;

    public CuiGridLabelAndIconResource(Bitmap labelBitmap, String label, Bitmap bitmap1,
            Bitmap bitmap2) {
        mLabelBitmap = labelBitmap;
        mLabel = label;
        mBitmap1 = bitmap1;
        mBitmap2 = bitmap2;
    }

    @Override
    public Bitmap getLabelBitmap() {
        return mLabelBitmap;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public Bitmap getBitmap1() {
        return mBitmap1;
    }

    @Override
    public Bitmap getBitmap2() {
        return mBitmap2;
    }
}
