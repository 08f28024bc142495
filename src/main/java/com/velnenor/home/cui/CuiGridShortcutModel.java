/*
 * Fills the shortcut grid with every activity that answers the create-shortcut intent, ordered by
 * display name. load posts a worker task that builds the items in a private list in onExecute and
 * moves them into the model in onFinish. The items start with only label text; onFinish then
 * queues each one on the async loader and marks the model loaded. This means listeners hear
 * onModelLoaded before the icons exist, and each icon and label bitmap arrives later as an item
 * change.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.sahaab.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ShortcutItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CuiGridShortcutModel extends CuiGridModel {

    private int mIconSize;

    private int mIconDpi;

    private float mTextSize;

    private AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    public CuiGridShortcutModel(Context context) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_SHORTCUTS, context));
        // Icon pixel size, icon density and label text size are read once here and used by every
        // loadBitmaps call.
        mIconSize = HomeApplication.getResourceManager(mContext).getDimensionPixelSize(
                R.dimen.icon_image_size);
        mIconDpi = IconUtilities.getIconDpi(context);
        mTextSize = context.getResources().getDimension(R.dimen.cui_menu_item_text_size);
        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {

            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem gridItem) {
                ResolveInfo resolveInfo = gridItem.getResolveInfo();
                if (resolveInfo != null) {
                    Drawable iconDrawable = IconUtilities.loadIcon(mContext, resolveInfo, mIconDpi);
                    if (iconDrawable != null) {
                        Bitmap iconBitmap = IconUtilities.createIconBitmap(mContext, mIconSize,
                                mIconSize, iconDrawable);
                        // The label is rendered as a single text row.
                        Bitmap labelBitmap = createBitmapFromLabel(
                                gridItem.getResource().getLabel(), mTextSize, 1);
                        return new BitmapLoaderItem(iconBitmap, labelBitmap);
                    }
                }
                return null;
            }
        };
    }

    @Override
    public void onDestroy() {
        // The worker is cancelled and the items cleared before the loader is closed.
        super.onDestroy();
        mAsyncBitmapLoader.close();
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {

            // Collected apart from mGridItems so the model's list is only changed in onFinish.
            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            @Override
            public void onExecute() {

                // Get all activities that can be used as shortcuts.
                final Intent shortcutsIntent = new Intent("android.intent.action.CREATE_SHORTCUT");

                final PackageManager packageManager = mContext.getPackageManager();
                List<ResolveInfo> list =
                        packageManager.queryIntentActivities(shortcutsIntent, 0);
                // Sorted by the label the PackageManager reports, so grid order follows display
                // names.
                Collections.sort(list, new ResolveInfo.DisplayNameComparator(packageManager));

                for (ResolveInfo resolveInfo : list) {
                    Intent intent = new Intent("android.intent.action.CREATE_SHORTCUT");
                    CharSequence labelSeq = resolveInfo.loadLabel(packageManager);
                    // Falls back to the activity's class name when no label is available.
                    String label = labelSeq != null ?
                            labelSeq.toString() :
                                resolveInfo.activityInfo.name;

                    CuiGridLabelAndIconResource resource = new CuiGridLabelAndIconResource(
                            null, label, null, null);
                    // A fresh intent per item, restricted by setPackage to the activity's own
                    // package, so each shortcut targets only that app's handler.
                    ShortcutItem shortcutItem = new ShortcutItem(resolveInfo.activityInfo.packageName,
                            resolveInfo.activityInfo.name,
                            intent.setPackage(resolveInfo.activityInfo.packageName));
                    CuiGridItem gridItem = new CuiGridItem(CuiGridItem.CuiGridItemType.ITEM_SHORTCUT_LEAF,
                            resource, shortcutItem, resolveInfo, 1, 1);

                    gridItems.add(gridItem);
                }
            }

            @Override
            public void onFinish() {
                mGridItems.addAll(gridItems);
                // Queues a bitmap load for every item now in the model; each result comes back
                // through onBitmapLoaded.
                for (CuiGridItem gridItem : mGridItems) {
                    mAsyncBitmapLoader.load(gridItem, CuiGridShortcutModel.this);
                }
                setLoaded();
            }
        });
    }
}
