/*
 * Shows one main-menu entry, with the icon centered and the label below it, and gives the view a
 * resource id chosen by its label.
 */
package com.velnenor.home.cui;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sahaab.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

public class MainMenuGridItemView extends CuiGridItemView {

    public MainMenuGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener,
            CuiGridItem cuiGridItem, Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, gridItemEventListener, cuiGridItem, icon, label, labelBitmap);
        setId(label);
    }

    @Override
    public void onLayout(int width, int height) {
        Layouter.place(mIconView, .5f, .5f, this, .5f, .5f);
        // The label's top center is anchored to the icon's bottom center, and placeDescendants
        // then centers the icon-and-label group in the item.
        Layouter.place(mLabelView, .5f, 0, mIconView, .5f, 1, 0);
        Layouter.placeDescendants(.5f, .5f, this, .5f, .5f);
    }

    @Override
    public void onRelease() {
    }

    /**
     * The label is compared with the localized menu strings, so ids follow the current language; a
     * null or unmatched label leaves the id unset.
     */
    private void setId(String label) {
        Resources res = mScene.getContext().getResources();
        if (label != null) {
            if (label.equals(res.getString(R.string.home_cui_menu_widgets_txt))) {
                setId(R.id.cui_widgets);
            } else if (label.equals(res.getString(R.string.home_cui_menu_apps_txt))) {
                setId(R.id.cui_apps);
            } else if (label.equals(res.getString(R.string.home_cui_menu_wallpapers_txt))) {
                setId(R.id.cui_wallpapers);
            } else if (label.equals(res.getString(R.string.home_cui_menu_themes_txt))) {
                setId(R.id.cui_themes);
            }
        }
    }

}
