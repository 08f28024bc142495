/*
 * Shows a wallpaper grid entry as its icon image stretched to fill the item and centered, and
 * hides the label on every layout.
 */
package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * Presents a gridItem for a wallpaper.
 */
public class WallpaperGridItemView extends CuiGridItemView {

    public WallpaperGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener,
            CuiGridItem cuiGridItem, Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, gridItemEventListener, cuiGridItem, icon, label, labelBitmap);
    }

    @Override
    protected void onLayout(int width, int height) {
        // Sizing the icon to the item's full width and height lets the thumbnail cover the whole
        // cell.
        mIconView.setSize(width, height);
        Layouter.place(mIconView, .5f, .5f, this, .5f, .5f);
        // Label is not used in wallpaper view.
        mLabelView.setVisible(false);
    }

    @Override
    public void onRelease() {
    }
}
