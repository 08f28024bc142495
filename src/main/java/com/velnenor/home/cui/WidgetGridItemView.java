package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * This class is a specific {@link CuiGridItemView} for widget grid items.
 *
 */
public class WidgetGridItemView extends CuiGridItemView {

    /**
     * Constructor.
     *
     * @param scene
     *            Scene
     * @param cuiGridItemEventListener
     *            CuiGridItemEventListener
     * @param item
     *            CuiGridItem
     * @param icon
     *            Bitmap
     * @param labelText
     *            String
     * @param labelIcon
     *            Bitmap
     */
    public WidgetGridItemView(final Scene scene,
            final CuiGridItemEventListener cuiGridItemEventListener,
            final CuiGridItem item, final Bitmap icon,
            final String labelText, final Bitmap labelIcon) {
        super(scene, cuiGridItemEventListener, item, icon, labelText, labelIcon);

        // Widget items react to a long press, which a plain item does not enable here.
        mButton.setLongPressEnabled(true);
    }

    @Override
    public void onRelease() {
        // Intentionally does nothing on release.
    }

    @Override
    protected void onLayout(final int width, final int height) {
        // The label is placed first, because the icon is then fitted between the top of this view
        // and the label.
        Layouter.place(mLabelView, 0.5f, 0, this, 0.5f, 0.7f);
        Layouter.placeBetween(1, 0.65f, mIconView, 0.5f, this, 0,
                mLabelView, 0);

        // Both edges are compared in world coordinates, so the check holds whatever the parents'
        // offsets are.
        float iconBottom = mIconView.getWorldY() + mIconView.getPointY(1);
        float labelTop = mLabelView.getWorldY() + mLabelView.getPointY(0);

        // If the icon still reaches below the top of the label, its bottom is re-anchored to the
        // label's top so the two never overlap.
        if (iconBottom > labelTop) {
            Layouter.place(mIconView, Float.MIN_VALUE, 1, mLabelView, Float.MIN_VALUE, 0);
        }
    }

}
