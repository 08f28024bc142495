/*
 * Builds the app grid model: load() takes the package handler's activities and keeps those whose
 * fetched resource is an ActivityResource with a non-null label. It sorts them by label with a
 * Collator and puts a shortcuts group item in front of them. Items are gathered in the worker
 * task's own list during onExecute and only appended to the shared mGridItems in onFinish. After
 * that, each item is queued on the async bitmap loader and setLoaded is called. The loader fills
 * in a missing icon from the activity's ResolveInfo and renders a label bitmap for each item;
 * onDestroy closes it.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.sahaab.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.cui.CuiGridItem.CuiGridItemType;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.ActivityResource;
import com.velnenor.home.resources.ResourceManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Cui grid model for the applications/shortcuts in main menu.
 */
public class CuiGridAppModel extends CuiGridModel {

    private final ResourceHandler mResourceHandler;
    private final PackageHandler mPackageHandler;
    /**
     * Pixel size used for both the width and the height of icons rendered from a ResolveInfo in
     * the loader.
     */
    private int mIconSize;
    /**
     * Density passed to IconUtilities.loadIcon, read once at construction.
     */
    private int mIconDpi;
    private AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;
    /**
     * Comes from getDimensionPixelSize, so it is a whole pixel count held as a float.
     */
    private float mTextSize;

    public CuiGridAppModel(Context context, ResourceHandler resourceHandler,
            PackageHandler packageHandler) {
        super(context, CuiGridHandler.getGrid(CuiGridHandler.CuiGridType.GRID_APPS,
                        context));
        mResourceHandler = resourceHandler;
        mPackageHandler = packageHandler;
        ResourceManager rm = HomeApplication.getResourceManager(mContext);
        mIconSize = rm.getDimensionPixelSize(R.dimen.icon_image_size);
        mIconDpi = IconUtilities.getIconDpi(mContext);
        mTextSize = rm.getDimensionPixelSize(R.dimen.cui_menu_item_text_size);

        // Called for each item queued in onFinish. The icon is the resource's bitmap1, which is
        // the ActivityResource bitmap captured during sorting. Only when that is null and the item
        // is an ActivityItem is an icon loaded through the package handler; if no ResolveInfo is
        // found, the icon stays null. A label bitmap is rendered for every item from its resource
        // label.
        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {
            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem gridItem) {
                CuiGridResource resource = gridItem.getResource();
                Bitmap iconBitmap = resource.getBitmap1();
                Item item = gridItem.getItem();

                if (iconBitmap == null && item instanceof ActivityItem) {
                    ActivityItem activityItem = (ActivityItem) gridItem.getItem();
                    ResolveInfo info = mPackageHandler.getActivityResolveInfo(activityItem);
                    if (info != null) {
                        Drawable drawable = IconUtilities.loadIcon(mContext,
                                info, mIconDpi);
                        iconBitmap = IconUtilities.createIconBitmap(
                                mContext, mIconSize, mIconSize, drawable);
                    }
                }
                Bitmap labelBitmap = createBitmapFromLabel(gridItem.
                        getResource().getLabel(), mTextSize, 1);
                return new BitmapLoaderItem(iconBitmap, labelBitmap);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed after the superclass teardown so that this model's loader is shut down last.
        mAsyncBitmapLoader.close();
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {

            // Filled only inside the task and merged into mGridItems in onFinish, so mGridItems
            // never holds a partly built list.
            private final List<CuiGridItem> gridItems = new ArrayList<CuiGridItem>();
            private final Collator mCollator = Collator.getInstance();

            @Override
            public void onExecute() {
                Collection<EntryData> sortedActivities = getActivitiesSorted();
                for (EntryData sortData : sortedActivities) {
                    // The label bitmap and bitmap2 are left null here; the label bitmap is
                    // produced later by the async loader.
                    CuiGridLabelAndIconResource cuiResource = new CuiGridLabelAndIconResource(
                            null, sortData.label, sortData.bitmap, null);
                    CuiGridItem gridItem = new CuiGridItem(
                            CuiGridItemType.ITEM_APP_LEAF, cuiResource,
                            new ActivityItem(sortData.item), 1, 1);
                    gridItems.add(gridItem);
                }
            }

            @Override
            public void onFinish() {
                Resources resources = mContext.getResources();
                String label = resources.getString(R.string.home_cui_menu_shortcuts_txt);
                Bitmap labelBitmap = createBitmapFromLabel(label, mTextSize, 2);
                // The shortcuts group is added before the apps, so it comes first, ahead of the
                // alphabetical list. Its icon is decoded from a drawable and its label bitmap is
                // rendered here rather than by the loader.
                mGridItems.add(new CuiGridItem(CuiGridItemType.ITEM_APPS_MORE_SHORTCUT_GROUP,
                        new CuiGridLabelAndIconResource(labelBitmap, label,
                        BitmapFactory.decodeResource(resources,
                        R.drawable.cui_menu_more), null), null, 1, 1));

                mGridItems.addAll(gridItems);

                // Every item, the group entry included, is handed to the loader with this model as
                // the second argument.
                for (CuiGridItem gridItem : mGridItems) {
                    mAsyncBitmapLoader.load(gridItem, CuiGridAppModel.this);
                }

                setLoaded();
            }

            private Collection<EntryData> getActivitiesSorted() {
                List<EntryData> sortedList = new ArrayList<EntryData>();
                for (ResolveInfo resolveInfo : mPackageHandler.getActivityResolveInfos()) {
                    ActivityItem activityItem = new ActivityItem(resolveInfo);
                    ResourceItem resourceItem = mResourceHandler.fetchResource(activityItem);
                    // Entries without an ActivityResource or without a label are dropped and never
                    // appear in the grid.
                    if ((resourceItem != null) && (resourceItem instanceof ActivityResource) &&
                            resourceItem.getLabel() != null) {
                        String label = resourceItem.getLabel();
                        Bitmap bitmap = ((ActivityResource) resourceItem).getBitmap();
                        sortedList.add(new EntryData(activityItem, label, bitmap));
                    }
                }
                // Collator compares by the default locale's rules, so with an English locale
                // "apple" sorts before "Banana", whereas String.compareTo would put the uppercase
                // "B" first.
                Collections.sort(sortedList, new Comparator<EntryData>() {

                    @Override
                    public int compare(EntryData entryDataLeft, EntryData entryDataRight) {
                        return mCollator.compare(entryDataLeft.label, entryDataRight.label);
                    }
                });
                return sortedList;
            }

            class EntryData {

                public final ActivityItem item;
                public final String label;
                public Bitmap bitmap;

                public EntryData(ActivityItem item, String label, Bitmap bitmap) {
                    this.item = item;
                    this.label = label;
                    this.bitmap = bitmap;
                }
            }
        });
    }
}
