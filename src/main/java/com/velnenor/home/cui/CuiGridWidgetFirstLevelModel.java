/*
 * Builds the top-level widget picker grid on a background worker task. Its onExecute gathers
 * advanced widgets from packages that share the home application's uid, plus installed app widget
 * providers, and a CuiWidgetLoadHelper sorts some of them into category groups. It merges the
 * groups with the remaining standalone leaves, sorts everything by locale-aware label and turns
 * each labelled entry into a CuiGridItem. onFinish then publishes the items to mGridItems, queues
 * asynchronous preview and label bitmap loading for each one and marks the model loaded. onDestroy
 * closes the bitmap loader.
 */
package com.velnenor.home.cui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The CuiGridWidgetFirstLevelModel extend the CuiGridModel and provides grid items associated with
 * widgets.
 */
public class CuiGridWidgetFirstLevelModel extends CuiGridModel {

    private final PackageManager mPackageManager;

    private final WidgetSizeCalculator mWidgetSizeCalculator;

    /**
     * Orders widget items by label through mLabelComparator, with non-null items placed before
     * null ones. The field is declared below this one but is read through the outer instance only
     * when compare runs, which is after construction, so it is already set by then.
     */
    private final Comparator<CuiGridWidgetBaseItem> mWidgetComparator = new Comparator<CuiGridWidgetBaseItem>() {
        @Override
        public int compare(CuiGridWidgetBaseItem widget1, CuiGridWidgetBaseItem widget2) {
            if (widget1 != null && widget2 != null) {
                return mLabelComparator.compare(widget1.getLabel(), widget2.getLabel());
            } else if (widget1 != null && widget2 == null) {
                return -1;
            } else if (widget1 == null && widget2 != null) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Compares labels with the default-locale Collator, so ordering follows language rules rather
     * than raw character codes. Null labels sort last: compare(null, "Clock") returns 1 and
     * compare("Clock", null) returns -1.
     */
    private final Comparator<String> mLabelComparator = new Comparator<String>() {
        private Collator mCollator = Collator.getInstance();

        @Override
        public int compare(String lhs, String rhs) {
            if (lhs != null && rhs != null) {
                return mCollator.compare(lhs, rhs);
            } else if (lhs != null && rhs == null) {
                return -1;
            } else if (lhs == null && rhs != null) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    private AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    private float mTextSize;

    /**
     * Creates a new instance of the model.
     * @param context The context to use.
     */
    public CuiGridWidgetFirstLevelModel(final Context context) {
        // The GRID_WIDGETS grid passed to the superclass supplies the cell width and height that
        // loadBitmaps reads to size previews.
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_WIDGETS, context));
        mPackageManager = context.getPackageManager();
        mTextSize = context.getResources().getDimension(R.dimen.cui_menu_item_text_size);

        mWidgetSizeCalculator =
                new WidgetSizeCalculator(HomeApplication.getResourceManager(mContext));

        // Renders each item's bitmaps off the UI path. The preview is scaled to 94% of the cell
        // width and 50% of its height, so a 200x180 cell gives a 188x90 preview. The label bitmap
        // is drawn from the resource label at mTextSize.
        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {
            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem widgetItem) {
                Bitmap iconBitmap = CuiWidgetLoadHelper.getWidgetPreviewBitmap(
                        mContext, mPackageManager, (int) (mGrid.getCellWidth() * 0.94f),
                        (int) (mGrid.getCellHeight() * 0.50f),
                        (CuiGridWidgetBaseItem) widgetItem.getItem());
                Bitmap labelBitmap = CuiGridWidgetFirstLevelModel.this.createBitmapFromLabel(
                        widgetItem.getResource().getLabel(), mTextSize, 1);
                return new BitmapLoaderItem(iconBitmap, labelBitmap);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is closed after the base teardown so that no further bitmap loads run for a
        // destroyed model.
        mAsyncBitmapLoader.close();
    }

    @Override
    public void load() {
        // Grid items are collected in the task's own gridItems list during onExecute and are only
        // copied into mGridItems in onFinish, so the shared list is touched in a single step.
        mWorker.post(new Worker.Task() {
            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();

            @Override
            public void onExecute() {
                final CuiWidgetLoadHelper loadHelper = new CuiWidgetLoadHelper(mContext,
                        mPackageManager, mWidgetSizeCalculator);
                ArrayList<CuiGridWidgetBaseItem> widgetItems = new ArrayList<CuiGridWidgetBaseItem>();
                Map<String, CuiGridWidgetGroupItem> widgetGroupMap =
                        new HashMap<String, CuiGridWidgetGroupItem>();

                // Both passes share widgetGroupMap, so a category created by one pass collects
                // widgets from the other pass as well.
                getAdvWidgets(loadHelper, widgetItems, widgetGroupMap);

                getAppWidgets(loadHelper, widgetItems, widgetGroupMap);

                // Groups are added only after both passes, so each category key appears once no
                // matter how many widgets were filed under it.
                ArrayList<CuiGridWidgetGroupItem> groupItems = new ArrayList<
                        CuiGridWidgetGroupItem>(widgetGroupMap.values());

                for (CuiGridWidgetGroupItem groupItem : groupItems) {
                    widgetItems.add(groupItem);
                }

                // Groups and leaves are sorted together purely by label, so categories interleave
                // alphabetically with standalone widgets.
                Collections.sort(widgetItems, mWidgetComparator);

                addGridItems(loadHelper, widgetItems);
                // The helper is released only after addGridItems, because that step still receives
                // it.
                loadHelper.onDestroy();
            }

            private void getAdvWidgets(CuiWidgetLoadHelper loadHelper,
                    ArrayList<CuiGridWidgetBaseItem> widgetItems,
                    Map<String, CuiGridWidgetGroupItem> widgetGroupMap) {
                ApplicationInfo home = mContext.getApplicationInfo();
                int uid = home.uid;
                // getPackagesForUid can return null, and the null check below turns that case into
                // no advanced widgets.
                String[] homeUidPackages = mPackageManager.getPackagesForUid(uid);
                if (homeUidPackages != null) {
                    for (String packageName : homeUidPackages) {
                        // Only packages whose names start with one of these two prefixes are
                        // handed to setupAdvWidget; the others sharing the uid are ignored.
                        if (packageName.startsWith("com.sonyericsson.advancedwidget.")
                                || packageName.startsWith("com.velnenor.advancedwidget.")) {
                            loadHelper.setupAdvWidget(widgetItems, widgetGroupMap, packageName);
                        }
                    }
                }
            }

            private void getAppWidgets(CuiWidgetLoadHelper loadHelper,
                    ArrayList<CuiGridWidgetBaseItem> widgetItems,
                    Map<String, CuiGridWidgetGroupItem> widgetGroupMap) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
                List<AppWidgetProviderInfo> providerInfos = appWidgetManager.getInstalledProviders();
                for (AppWidgetProviderInfo providerInfo : providerInfos) {
                    // added stays false when the provider package lacks both prefixes, when the
                    // receiver lookup throws NameNotFoundException, or when categorizeWidget
                    // returns false. In each of those cases the provider becomes a standalone
                    // leaf.
                    boolean added = false;
                    ComponentName provider = providerInfo.provider;
                    if (provider.getPackageName().startsWith("com.sonyericsson.")
                            || provider.getPackageName().startsWith("com.velnenor.")) {
                        try {
                            ActivityInfo info =
                                    mPackageManager.getReceiverInfo(provider,
                                            PackageManager.GET_META_DATA);
                            added = loadHelper.categorizeWidget(info, widgetGroupMap);
                        } catch (PackageManager.NameNotFoundException exception) {
                            Log.e("CuiGridWidgetFirstLevelModel", "NameNotFoundException "
                                    + exception.getMessage());
                        }
                    }
                    if (!added) {
                        CuiGridWidgetLeafItem leafItem = new CuiGridWidgetLeafItem(
                                provider.getClassName(), provider.getPackageName(
                        ), providerInfo, 1);
                        // A null span result drops the provider entirely, so it appears neither as
                        // a leaf nor inside a group.
                        int[] spanXY = mWidgetSizeCalculator.getResizedWidgetSpanXY(mContext, providerInfo);
                        if (spanXY != null) {
                            leafItem.setSpanX(spanXY[0]);
                            leafItem.setSpanY(spanXY[1]);
                            widgetItems.add(leafItem);
                        }
                    }
                }
            }

            private void addGridItems(final CuiWidgetLoadHelper loadHelper,
                    final ArrayList<CuiGridWidgetBaseItem> widgetItems) {
                for (CuiGridWidgetBaseItem widgetItem : widgetItems) {
                    String label = widgetItem.getLabel();
                    // Entries without a label, such as a group whose label was never set, are left
                    // out of the grid.
                    if (label != null) {
                        CuiGridItem.CuiGridItemType gridItemType;
                        int spanX = 1;
                        int spanY = 1;
                        // Leaves take the spans computed by the size calculator, while groups
                        // always occupy a 1x1 cell.
                        if (widgetItem instanceof CuiGridWidgetLeafItem) {
                            CuiGridWidgetLeafItem leafItem = (CuiGridWidgetLeafItem) widgetItem;
                            spanX = leafItem.getSpanX();
                            spanY = leafItem.getSpanY();
                            gridItemType = CuiGridItem.CuiGridItemType.ITEM_WIDGET_LEAF;
                        } else {
                            gridItemType = CuiGridItem.CuiGridItemType.ITEM_WIDGETS_GROUP;
                        }
                        // No label bitmap is created here; the async loader renders it later in
                        // loadBitmaps. CuiGridItem takes spanY before spanX.
                        CuiGridLabelAndIconResource cuiResource =
                                new CuiGridLabelAndIconResource(null, label, null, null);
                        gridItems.add(new CuiGridItem(gridItemType, cuiResource, widgetItem, spanY,
                                spanX));
                    }
                }
            }

            @Override
            public void onFinish() {
                // After the new items are appended, every item in mGridItems is queued with this
                // model as the loader's target, and only then is the model marked loaded.
                mGridItems.addAll(gridItems);
                for (CuiGridItem gridItem : mGridItems) {
                    mAsyncBitmapLoader.load(gridItem, CuiGridWidgetFirstLevelModel.this);
                }
                setLoaded();
            }
        });
    }

}
