package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.sahaab.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.stk.StkManager;

/**
 * This class knows how to load the necessary resources needed for activity resource for showing as
 * a cell on the screen.
 */
public class ActivityResourceLoader implements ResourceLoader {

    /**
     * Density used both for the loading drawable and for every activity icon, so placeholder and
     * real icons are rendered at the same resolution.
     */
    private int mIconDpi;
    private int mIconSize;
    private Bitmap mDefaultBitmap = null;
    private PackageHandler mPackageHandler;
    private BadgeManager mBadgeManager;

    /**
     * Creates a new {@link ActivityResourceLoader}.
     *
     * @param context A {@link Context} reference.
     * @param packageHandler The {@link PackageHandler} that should be used for checking if
     * package for the activity is installed.
     *
     * @param badgeManager The {@link BadgeManager} that should be used for
     * providing badge info.
     */
    public ActivityResourceLoader(Context context, PackageHandler packageHandler,
            BadgeManager badgeManager) {
        ResourceManager rm = HomeApplication.getResourceManager(context);
        mPackageHandler = packageHandler;
        mBadgeManager = badgeManager;
        mIconSize = rm.getDimensionPixelSize(R.dimen.icon_image_size);
        mIconDpi = IconUtilities.getIconDpi(context);

        Resources res = context.getResources();
        Drawable defLoadingDrawable = res.getDrawableForDensity(
                R.drawable.home_application_loading, mIconDpi);
        // One shared placeholder bitmap is built per loader and handed to every default resource
        // and to every activity whose icon cannot be resolved.
        mDefaultBitmap = IconUtilities.createIconBitmap(context, mIconSize, mIconSize,
                defLoadingDrawable, 1);
    }

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader preLoader) {
        String label = getLabel(context, item);
        Bitmap bitmap = getBitmap(context, item);
        String badgeLabel = getBadge(item);
        return new ActivityResource(label, bitmap, badgeLabel, false);
    }

    @Override
    public ResourceItem updateResource(Context context, Item item, ResourceItem resourceItem) {
        // Returns the same instance it was given; only the badge is changed in place, label and
        // icon stay as first loaded.
        ResourceItem updatedRecord = resourceItem;
        if (resourceItem instanceof ActivityResource) {
            ActivityResource activityResource = (ActivityResource) resourceItem;
            String updatedBadge = getBadge(item);
            activityResource.setBadge(updatedBadge);
        }
        return updatedRecord;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        return new ActivityResource("", mDefaultBitmap, null, true);
    }

    @Override
    public boolean releaseResource(boolean forceRelease, Item item, ResourceItem resource,
            ResourcePreloader preloader) {
        ActivityItem activityItem = (ActivityItem) item;
        // A forced release always frees the resource; otherwise it is freed only once the activity
        // is no longer installed, so installed apps keep their icon.
        return forceRelease || !mPackageHandler.isActivityInstalled(activityItem);
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resource, ResourcePreloader preloader) {
        // Deleting follows the same rule as a non-forced release: the resource goes only when the
        // activity is gone.
        return releaseResource(false, item, resource, preloader);
    }

    @Override
    public int getLoaderId() {
        return R.id.activity_resource_loader;
    }

    /**
     * Creates the {@link Bitmap} to display.
     *
     * @param context A {@link Context} reference.
     * @param item The {@link Item} to get {@link Bitmap} for.
     * @return The {@link Bitmap} to display, or the default {@link Bitmap} if none is found.
     */
    private Bitmap getBitmap(Context context, Item item) {
        ActivityItem activityItem = (ActivityItem) item;
        ResolveInfo resolveInfo = mPackageHandler.getActivityResolveInfo(activityItem);
        Bitmap iconBitmap = null;
        if (resolveInfo != null) {
            Drawable drawable = IconUtilities.loadIcon(context, resolveInfo, mIconDpi);
            iconBitmap = IconUtilities.createIconBitmap(
                    context, mIconSize, mIconSize, drawable, 1);
        } else if ("com.android.stk".equals(activityItem.getPackageName())) {
            Drawable drawable = IconUtilities.loadIconForApplication(context,
                    "com.android.stk", mIconDpi);
            if (drawable != null) {
                iconBitmap = IconUtilities.createIconBitmap(
                        context, mIconSize, mIconSize, drawable, 1);
            }
        }
        // Covers both an unresolved activity and an stk icon that failed to load.
        if (iconBitmap == null) {
            iconBitmap = mDefaultBitmap;
        }
        return iconBitmap;
    }

    /**
     * Gets the label for the {@link Item}.
     *
     * @param context A {@link Context} reference.
     * @param item The item to get label of.
     * @return The label of the {@link Item}.
     */
    private String getLabel(Context context, Item item) {
        ActivityItem activityItem = (ActivityItem) item;
        // For com.android.stk the menu title supplied by StkManager wins over the activity label;
        // an empty or null title falls through to the normal lookup.
        if ("com.android.stk".equals(activityItem.getPackageName())) {
            StkManager stkmgr = ((HomeApplication) context.getApplicationContext())
                    .getStkManager();
            String title = stkmgr.getSetUpMenuTitle(activityItem);
            if (title != null && title.length() > 0) {
                return title;
            }
        }
        ResolveInfo resolveInfo = mPackageHandler.getActivityResolveInfo(activityItem);
        if (resolveInfo != null) {
            final PackageManager packageManager = context.getPackageManager();
            CharSequence label = resolveInfo.loadLabel(packageManager);
            if (label != null) {
                return label.toString();
            }
        } else if ("com.android.stk".equals(activityItem.getPackageName())) {
            String stkLabel = mPackageHandler.getApplicationLabel(context,
                    "com.android.stk");
            if (stkLabel != null && stkLabel.length() > 0) {
                return stkLabel;
            }
        }
        // Never returns null; an activity with no resolvable label shows an empty string.
        return "";
    }

    /**
     * Gets the badge label for the {@link Item}.
     *
     * @param item The item to get badge of.
     * @return The badge of the {@link Item}.
     */
    private String getBadge(Item item) {
        return mBadgeManager.getBadgeMessage(item);
    }
}
