/*
 * Bitmaps and label text that a grid cell draws for one item.
 */
package com.velnenor.home.cui;

import android.graphics.Bitmap;

public interface CuiGridResource {

    public Bitmap getBitmap1();

    public Bitmap getBitmap2();

    public String getLabel();

    public Bitmap getLabelBitmap();
}
