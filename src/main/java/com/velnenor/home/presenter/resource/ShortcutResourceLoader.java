/*
 * Builds a shortcut's display resource. The label comes from the item, or else from the tail of
 * its package name. The icon comes from the item's own bitmap, or else from a named drawable in
 * another app's resources, or else from a loading placeholder made once in the constructor.
 * Default resources use the placeholder and are flagged as default, while full ones are flagged as
 * non-default. Update, release and delete keep no per-item state, so they only return the given
 * resource or true.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.sahaab.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.resources.ResourceManager;

/**
 * Loads a ShortcutResource from a ShortcutItem.
 */
public class ShortcutResourceLoader implements ResourceLoader {

    private Bitmap mDefaultBitmap = null;

    /**
     * Icon width and height in pixels; every generated bitmap is square at this size.
     */
    private final int mIconSize;

    /**
     * Density used when loading drawables, so other apps' icons and the placeholder match the
     * screen.
     */
    private int mIconDpi;

    /**
     * Constructs a ShortcutResourceLoader.
     * @param context the context
     */
    public ShortcutResourceLoader(Context context) {
        Resources resources = context.getResources();

        ResourceManager resourceManager = HomeApplication.getResourceManager(context);
        mIconSize = resourceManager.getDimensionPixelSize(R.dimen.icon_image_size);
        mIconDpi = IconUtilities.getIconDpi(context);

        // The placeholder drawable is drawn into a square bitmap of mIconSize; default resources
        // and every failed icon lookup reuse this one bitmap.
        Drawable loadingPlaceholder =
                resources.getDrawableForDensity(R.drawable.home_application_loading, mIconDpi);

        // Bitmap to use while the ResourceItems are loading
        mDefaultBitmap = IconUtilities.createIconBitmap(
                context, mIconSize, mIconSize, loadingPlaceholder, 1);
    }

    @Override
    public ResourceItem getResource(Context context, Item item,
            ResourcePreloader preLoader) {
        // Assumes the item is a ShortcutItem; any other type throws ClassCastException.
        ShortcutItem shortcutItem = (ShortcutItem)item;
        String label = getLabel(shortcutItem);
        Bitmap bitmap = getBitmap(context, shortcutItem);

        ResourceItem resourceItem = new ShortcutResource(label, bitmap, false);
        return resourceItem;
    }

    @Override
    public ResourceItem updateResource(Context context, Item item,
            ResourceItem resourceItem) {
        return resourceItem;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        ShortcutItem shortcutItem = (ShortcutItem)item;
        Bitmap icon = getDefaultBitmap(context);

        String label = getLabel(shortcutItem);
        ResourceItem resourceItem = new ShortcutResource(label, icon, true);
        return resourceItem;
    }

    @Override
    public int getLoaderId() {
        return R.id.shortcut_resource_loader;
    }

    @Override
    public boolean releaseResource(boolean cancelUpdate, Item item,
            ResourceItem resourceItem, ResourcePreloader preloader) {
        return true;
    }

    @Override
    public boolean deleteResource(
            Item item, ResourceItem resourceItem, ResourcePreloader preloader) {
        return true;
    }

    private Bitmap getBitmap(Context context, ShortcutItem shortcutItem) {
        // The item's own bitmap wins; only when it is absent is the icon looked up by name in
        // another package.
        Bitmap bitmap = shortcutItem.getBitmap();
        if (bitmap == null) {
            String packageName = shortcutItem.getPackageResourceName();
            String iconResourceName = shortcutItem.getIconResourceName();

            // Both the package and the icon name are needed; if either is null, the code falls
            // straight through to the placeholder.
            if (packageName != null && iconResourceName != null) {
                Resources resources = null;
                PackageManager packageManager = context.getPackageManager();
                try {
                    resources = packageManager.getResourcesForApplication(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    // Falls back to the default bitmap below
                }

                if (resources != null) {
                    // With null type and package arguments, iconResourceName must be a fully
                    // qualified "package:type/entry" name; getIdentifier returns 0 when nothing
                    // matches.
                    int id = resources.getIdentifier(iconResourceName, null, null);

                    if (id != 0) {
                        Drawable drawable = resources.getDrawableForDensity(id, mIconDpi);
                        bitmap = IconUtilities.createIconBitmap(
                                context, mIconSize, mIconSize, drawable,
                                1);
                    }
                }
            }
        }
        // Any failed step above ends here, so this method never returns null as long as the
        // placeholder was created.
        if (bitmap == null) {
            bitmap = getDefaultBitmap(context);
        }
        return bitmap;
    }

    private String getLabel(ShortcutItem shortcutItem) {
        String label = shortcutItem.getLabel();
        // Fallback label is the package name from its last dot onward, dot included; for example,
        // "a.b.app" gives ".app". A null package name or one with no dot gives "".
        if (label == null) {
            int index = shortcutItem.getPackageName() != null ?
                    shortcutItem.getPackageName().lastIndexOf('.') : -1;
            if (index != -1) {
                label = shortcutItem.getPackageName().substring(index);
            } else {
                label = "";
            }
        }
        return label;
    }

    /**
     * The context is unused; this always returns the shared placeholder.
     */
    private Bitmap getDefaultBitmap(Context context) {
        return mDefaultBitmap;
    }
}
