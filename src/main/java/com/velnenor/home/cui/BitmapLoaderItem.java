/*
 * Holds the icon bitmap and the label bitmap from one load together; both are fixed when the
 * object is constructed.
 */
package com.velnenor.home.cui;

import android.graphics.Bitmap;

public class BitmapLoaderItem {
    private final Bitmap mIconBitmap;
    private final Bitmap mLabelBitmap;

    public BitmapLoaderItem (Bitmap iconBitmap, Bitmap labelBitmap) {
        mIconBitmap = iconBitmap;
        mLabelBitmap = labelBitmap;
    }

    public Bitmap getIconBitmap() {
        return mIconBitmap;
    }

    public Bitmap getLabelBitmap() {
        return mLabelBitmap;
    }
}
