/*
 * Builds the second-level grid that lists the widgets inside one category group. A worker task
 * loads a leaf for each advanced widget provider the group holds, sorts the leaves by their custom
 * order and creates grid items carrying pre-rendered label bitmaps. onFinish publishes those
 * items, queues asynchronous preview loading for them and marks the model loaded. The group's
 * label is exposed for use as a title.
 */
package com.velnenor.home.cui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.sahaab.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The CuiGridWidgetSecondLevelModel extend the CuiGridModel and provides grid items associated with
 * widgets.
 */
public class CuiGridWidgetSecondLevelModel extends CuiGridModel {

    /**
     * Sorts leaves ascending by getOrder(), where the default is 50. For example, orders 10 and 50
     * give -40, so the order-10 widget comes first. Null entries sort last, and because
     * Collections.sort is stable, equal orders keep the group's provider order.
     */
    private static final Comparator<CuiGridWidgetLeafItem> sWidgetOrderComparator =
            new Comparator<CuiGridWidgetLeafItem>() {
                @Override
                public int compare(CuiGridWidgetLeafItem widget1,
                        CuiGridWidgetLeafItem widget2) {
                    if (widget1 != null && widget2 != null) {
                        return widget1.getOrder() - widget2.getOrder();
                    } else if (widget1 != null && widget2 == null) {
                        return -1;
                    } else if (widget1 == null && widget2 != null) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            };

    private final PackageManager mPackageManager;

    private final WidgetSizeCalculator mWidgetSizeCalculator;

    private AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    private final CuiGridWidgetGroupItem mGroupItem;

    private float mTextSize;

    /**
     * Creates a new instance of the model.
     * @param context The context to use.
     * @param groupItem The grid group item.
     */
    public CuiGridWidgetSecondLevelModel(final Context context, CuiGridWidgetGroupItem groupItem) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_WIDGETS, context));
        // The group is not null-checked here, but both getWidgetGroupLabel and load dereference
        // it.
        mGroupItem = groupItem;
        mPackageManager = context.getPackageManager();
        mTextSize = context.getResources().getDimension(R.dimen.cui_menu_item_text_size);

        mWidgetSizeCalculator =
                new WidgetSizeCalculator(HomeApplication.getResourceManager(mContext));

        // This uses the same preview sizing as the first level, 94% by 50% of the grid cell,
        // together with a label bitmap drawn at mTextSize.
        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {
            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem widgetItem) {
                Bitmap iconBitmap = CuiWidgetLoadHelper.getWidgetPreviewBitmap(
                        mContext, mPackageManager, (int) (mGrid.getCellWidth() * 0.94f),
                        (int) (mGrid.getCellHeight() * 0.50f),
                        (CuiGridWidgetBaseItem) widgetItem.getItem());
                Bitmap labelBitmap = CuiGridWidgetSecondLevelModel.this.createBitmapFromLabel(
                        widgetItem.getResource().getLabel(), mTextSize, 1);
                return new BitmapLoaderItem(iconBitmap, labelBitmap);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAsyncBitmapLoader.close();
    }

    public String getWidgetGroupLabel() {
        return mGroupItem.getLabel();
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {
            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();
            @Override
            public void onExecute() {
                final CuiWidgetLoadHelper loadHelper = new CuiWidgetLoadHelper(mContext,
                        mContext.getPackageManager(), mWidgetSizeCalculator);

                ArrayList<CuiGridWidgetLeafItem> leafItems = new ArrayList<CuiGridWidgetLeafItem>();
                for (final ComponentName provider : mGroupItem.getAdvWidgetProviders()) {
                    // A provider that loadWidget cannot turn into a leaf returns null and is
                    // simply skipped.
                    final CuiGridWidgetLeafItem leafItem = loadHelper.loadWidget(provider);
                    if (leafItem != null) {
                        leafItems.add(leafItem);
                    }
                }

                // Sort all widgets in a custom order
                Collections.sort(leafItems, sWidgetOrderComparator);

                for (CuiGridWidgetLeafItem leafItem : leafItems) {
                    String label = leafItem.getLabel();
                    if (label != null) {
                        int spanX = leafItem.getSpanX();
                        int spanY = leafItem.getSpanY();
                        // Unlike the first level, the label bitmap is rendered here during
                        // onExecute and stored in the resource before the item is published.
                        Bitmap labelBitmap = createBitmapFromLabel(label, mTextSize, 1);
                        CuiGridLabelAndIconResource cuiResource =
                                new CuiGridLabelAndIconResource(labelBitmap, label, null, null);
                        gridItems.add(new CuiGridItem(
                                CuiGridItem.CuiGridItemType.ITEM_WIDGET_LEAF,
                                cuiResource, leafItem, spanY, spanX));
                    }
                }

                loadHelper.onDestroy();
            }

            @Override
            public void onFinish() {
                // The collected items are copied into mGridItems and each one is queued for bitmap
                // loading before setLoaded is called.
                mGridItems.addAll(gridItems);
                for (CuiGridItem gridItem : mGridItems) {
                    mAsyncBitmapLoader.load(gridItem, CuiGridWidgetSecondLevelModel.this);
                }
                setLoaded();
            }
        });
    }

}
