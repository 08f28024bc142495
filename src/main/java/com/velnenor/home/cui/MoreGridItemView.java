/*
 * Lays out the grid entry that leads to the next level, with a corner icon and a centered label.
 */
package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * Presents a gridItem for moving to the next level of the grid.
 */
public class MoreGridItemView extends CuiGridItemView {

    public MoreGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener,
            CuiGridItem cuiGridItem, Bitmap icon,
            String label, Bitmap labelBitmap) {
        super(scene, gridItemEventListener, cuiGridItem, icon, label, labelBitmap);
    }
    @Override
    protected void onLayout(int width, int height) {
        // The icon's bottom-right corner sits at 95% of the item's width and height, slightly
        // inset from that corner.
        Layouter.place(mIconView, 1, 1, this, .95f, .95f);
        Layouter.place(mLabelView, .5f, .5f, this, .5f, .5f);
    }

    @Override
    public void onRelease() {
    }
}
