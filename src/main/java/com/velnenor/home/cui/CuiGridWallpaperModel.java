/*
 * Loads the wallpaper grid's items on a worker thread, appends them to the model when the work
 * finishes, and queues an asynchronous icon and label load for each item before marking the model
 * loaded. onDestroy closes the bitmap loader after the base cleanup.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.graphics.Bitmap;

import com.sahaab.home.R;
import com.velnenor.flix.util.Worker;

import java.util.ArrayList;
import java.util.List;

public class CuiGridWallpaperModel extends CuiGridModel {

    private float mTextSize;
    private AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    public CuiGridWallpaperModel(Context context) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_WALLPAPERS, context));
        mTextSize = context.getResources().getDimension(R.dimen.cui_menu_item_text_size);
        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {
            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem item) {
                Bitmap icon = null;
                if (item.getGridItemType() == CuiGridItem.CuiGridItemType.ITEM_WALLPAPER_LEAF) {
                    icon = WallpaperProvider.getWallpaperPreview(
                            ((CuiGridWallpaperItem) item).getThumbnailPath(),
                            mGrid.getCellWidth(),
                            mGrid.getCellHeight());
                } else if (item.getGridItemType() == CuiGridItem.CuiGridItemType.ITEM_WALLPAPERS_MORE_PICKER) {
                    icon = item.getResource().getBitmap1();
                }
                Bitmap label = createBitmapFromLabel(item.getResource().getLabel(), mTextSize, 2);
                return new BitmapLoaderItem(icon, label);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAsyncBitmapLoader.close();
    }

    @Override
    public void load() {

        mWorker.post(new Worker.Task() {

            private List<CuiGridWallpaperItem> gridItems = new ArrayList<CuiGridWallpaperItem>();

            @Override
            public void onExecute() {
                // Runs on the worker; the result replaces the empty list and is read only in
                // onFinish.
                gridItems = new WallpaperProvider(mContext).getAllWallpaperItems(
                        "/etc/customization/content/com/sonyericsson/wallpaperpicker/wallpapers/");
            }

            @Override
            public void onFinish() {
                // Appends the new items, then queues bitmap loading for every item now in the
                // list, with this model as the callback, before marking the model loaded.
                mGridItems.addAll(gridItems);
                for (CuiGridItem item : mGridItems) {
                    mAsyncBitmapLoader.load(item, CuiGridWallpaperModel.this);
                }
                setLoaded();
            }
        });

    }
}
