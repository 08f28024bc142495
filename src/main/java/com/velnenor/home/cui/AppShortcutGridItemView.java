package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.sahaab.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * The view for an application or shortcut item inside a 2D grid.
 */
public class AppShortcutGridItemView extends CuiGridItemView {

    /**
     * Constructor.
     * @param scene The core {@code Scene} instance.
     * @param cuiGridItemEventListener Callback for button events.
     * @param cuiGridItem Model for the data which is represented by this item.
     * @param appIcon {@code Bitmap} containing the application's icon as provided by the system.
     * @param appLabel {@code String} containing the application's name.
     */
    public AppShortcutGridItemView(Scene scene,
            CuiGridItemEventListener cuiGridItemEventListener,
            CuiGridItem cuiGridItem,
            Bitmap appIcon,
            String appLabel,
            Bitmap bitmapLabel) {
        super(scene, cuiGridItemEventListener, cuiGridItem, appIcon, appLabel, bitmapLabel);
        CuiGridItem.CuiGridItemType gridItemType =
                cuiGridItem.getGridItemType();
        int id;
        // Every type other than ITEM_APP_LEAF gets the shortcut id, not only the shortcut type.
        if (gridItemType.equals(CuiGridItem.CuiGridItemType.ITEM_APP_LEAF)) {
            id = R.id.cui_app;
        } else {
            id = R.id.cui_shortcut;
        }
        setId(id);
        mButton.setLongPressEnabled(true);
    }

    /**
     * The layouter for an item containing an application icon and a label.
     * @param w Width of the component.
     * @param h Height of the component.
     */
    @Override
    protected void onLayout(int w, int h) {
        // The label is placed first because the icon is positioned against the label. In the other
        // order the icon would use the label's old position.
        Layouter.place(mLabelView, 0.5f, 0f, this, 0.5f, 0.75f);
        Layouter.place(mIconView, 0.5f, 1f, mLabelView, 0.5f, 0);
    }

    /**
     * Release is ignored in this view; long press is enabled in the constructor.
     */
    @Override
    public void onRelease() {
        //do nothing
    }

}
