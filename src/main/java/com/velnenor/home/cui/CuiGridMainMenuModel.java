/*
 * Fills the main menu grid with four fixed entries. Each is a 1x1 item with an icon from the
 * ResourceManager, a localized label, and a label bitmap rendered at the menu text size. Items
 * gather in the task's private list during onExecute and are appended to mGridItems, then marked
 * loaded, in onFinish.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.sahaab.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.cui.CuiGridItem.CuiGridItemType;
import com.velnenor.home.resources.ResourceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Cui grid model for the main menu.
 */
public class CuiGridMainMenuModel extends CuiGridModel {
    private float mTextSize;

    public CuiGridMainMenuModel(Context context) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_MAIN_MENU,
                        context));
        // getDimension returns an unrounded float pixel size, whereas the app model reads the same
        // dimension with ResourceManager.getDimensionPixelSize, so the two label sizes can differ
        // by a fraction of a pixel.
        mTextSize = context.getResources().getDimension(R.dimen.cui_menu_item_text_size);
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {

            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            @Override
            public void onExecute() {
                // The order of these calls fixes the display order: widgets, apps, wallpapers,
                // themes.
                addGridItem(R.drawable.cust_bar_widgets, R.string.home_cui_menu_widgets_txt,
                        CuiGridItemType.ITEM_MAIN_MENU_WIDGETS);

                addGridItem(R.drawable.cust_bar_apps, R.string.home_cui_menu_apps_txt,
                        CuiGridItemType.ITEM_MAIN_MENU_APPS);

                addGridItem(R.drawable.cust_bar_wallpapers,
                        R.string.home_cui_menu_wallpapers_txt,
                        CuiGridItemType.ITEM_MAIN_MENU_WALLPAPERS);

                addGridItem(R.drawable.cust_bar_themes, R.string.home_cui_menu_themes_txt,
                        CuiGridItemType.ITEM_MAIN_MENU_THEMES);
            }

            private void addGridItem(int iconResId, int labelResId, CuiGridItemType gridItemType) {
                Resources resources = mContext.getResources();
                ResourceManager rm = HomeApplication.getResourceManager(mContext);
                Bitmap bitmap = rm.getBitmap(iconResId);
                String label = resources.getString(labelResId);
                Bitmap labelBitmap = createBitmapFromLabel(label, mTextSize, 1);
                // No Item is attached, so the item type alone tells these four entries apart.
                gridItems.add(new CuiGridItem(gridItemType,
                        new CuiGridLabelAndIconResource(labelBitmap, label, bitmap, null), null,
                        1, 1));
            }

            @Override
            public void onFinish() {
                // The items are appended rather than replacing the list, so mGridItems must be
                // empty when load runs, or the four entries would repeat.
                mGridItems.addAll(gridItems);
                setLoaded();
            }
        });
    }
}
