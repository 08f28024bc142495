/*
 * Builds grid entries for home-screen widgets of two kinds: regular AppWidget providers, and Adv
 * widgets declared as activities with meta-data. setupAdvWidget scans one package's activities and
 * keeps those whose version is supported and whose optional config class reports them available.
 * addAdvWidget then either files each widget under a category group through categorizeWidget or
 * appends it as a standalone leaf with its span. loadWidget rebuilds a single leaf from a
 * ComponentName, checking the installed AppWidget providers first and trying known package
 * prefixes as Adv widgets only after that. The list and group map belong to the caller and are
 * changed in place, while the static getWidgetPreviewBitmap resolves a preview image through a
 * chain of fallbacks.
 */
package com.velnenor.home.cui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.sahaab.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.ui.widget.AdvWidgetProviderHelper;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class to load widgets.
 */
public class CuiWidgetLoadHelper {

    private static final String TAG = "CuiWidgetLoadHelper";

    /**
     * Used to load other packages' code for config classes and to query AppWidgetManager.
     */
    private final Context mContext;
    private final PackageManager mPackageManager;
    private final AdvWidgetProviderHelper mAdvWidgetProviderHelper;
    /**
     * Supplies the cell span for regular AppWidget providers in loadWidget; Adv widgets use
     * getWidgetSpan instead.
     */
    private final WidgetSizeCalculator mWidgetSizeCalculator;

    public CuiWidgetLoadHelper(Context context,
                               PackageManager pm,
                               WidgetSizeCalculator widgetSizeCalculator) {
        mContext = context;
        mPackageManager = pm;
        mWidgetSizeCalculator = widgetSizeCalculator;
        // Reads Adv widget versions and minimum spans, and is built from the application's
        // resource manager.
        mAdvWidgetProviderHelper = new AdvWidgetProviderHelper(
                HomeApplication.getResourceManager(mContext));
    }

    public void onDestroy() {
    }

    /**
     * Search for advance widget in a specific package, add them accordingly to the widget provider
     * type.
     * @param allWidgetsList The list to add widgets.
     * @param widgetGroupMap The map to categorize widgets.
     * @param packageName The package name to search for widgets.
     */
    public void setupAdvWidget(ArrayList<CuiGridWidgetBaseItem> allWidgetsList,
            Map<String, CuiGridWidgetGroupItem> widgetGroupMap, String packageName) {
        try {
            // Activities and their meta-data are requested together because every check below
            // reads activityInfo.metaData; without GET_META_DATA it would be null and no widget
            // would be added.
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName,
                                                                     PackageManager.GET_ACTIVITIES
                                                                     | PackageManager.GET_META_DATA);
            // A disabled application, or a package without activities, adds nothing.
            if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.enabled
                    && packageInfo.activities != null) {
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    Bundle metaData = activityInfo.metaData;
                    if (metaData != null) {
                        float version = mAdvWidgetProviderHelper.getVersion(activityInfo);
                        // The version check runs first, so the reflective config-class call in
                        // isAvailable is skipped for unsupported versions.
                        if (AdvWidgetProviderHelper.isVersionSupported(version)
                                && isAvailable(activityInfo)) {
                            addAdvWidget(activityInfo, widgetGroupMap, allWidgetsList);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is logged, and the list and map stay unchanged.
            Log.e(TAG, "NameNotFoundException " + e.getMessage());
        }
    }

    /**
     * Checks via the Config class in the widget if the widget is available.
     * @param activityInfo The Activity containing config class meta data.
     * @return True if instructed by the Config class or no config class exist.
     */
    private boolean isAvailable(ActivityInfo activityInfo) {
        // Defaults to available, so an activity without meta-data or without a config class key is
        // accepted.
        boolean result = true;
        Bundle metaData = activityInfo.metaData;
        if (metaData != null) {
            String configClassName = metaData
                    .getString("com.sonyericsson.advwidget.configclass");
            if (configClassName != null) {
                try {
                    // CONTEXT_INCLUDE_CODE gives a class loader that can load classes from the
                    // widget's own package.
                    Context c = mContext.createPackageContext(activityInfo.packageName,
                            Context.CONTEXT_INCLUDE_CODE);
                    Class<?> clazz = c.getClassLoader().loadClass(configClassName);
                    // The config class needs a public no-argument constructor and a public
                    // isAvailable(Context, ComponentName) method, and it is called with the widget
                    // package's context rather than this one.
                    Object instance = clazz.newInstance();
                    Method method = clazz.getMethod("isAvailable",
                            new Class[]{Context.class, ComponentName.class});

                    // A null return unboxes to a NullPointerException, which the catch below turns
                    // into false.
                    result =
                            (Boolean) method.invoke(instance, c,
                                new ComponentName(activityInfo.packageName, activityInfo.name));
                } catch (Exception e) {
                    Log.w(TAG, "Cannot load or call Config class" + e.getMessage());
                    // Any failure to load, instantiate or call the class hides the widget rather
                    // than showing it.
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Adds an advanced widget.
     * @param activityInfo the activity info of the widget.
     * @param widgetGroupMap the widget group map.
     * @param allWidgetsList the all widgets list.
     */
    private void addAdvWidget(ActivityInfo activityInfo,
            Map<String, CuiGridWidgetGroupItem> widgetGroupMap,
            ArrayList<CuiGridWidgetBaseItem> allWidgetsList) {
        // When it returns true, categorizeWidget has already added the widget to its group and
        // changed the map, so only uncategorized widgets continue as leaves.
        boolean addAsLeaf = categorizeWidget(activityInfo, widgetGroupMap);

        if (!addAsLeaf) {
            // Provider info is built by hand because Adv widgets are activities rather than
            // registered AppWidget providers; the activity icon serves as the preview.
            AppWidgetProviderInfo appWidgetProviderInfo = new AppWidgetProviderInfo();
            appWidgetProviderInfo.previewImage = activityInfo.icon;

            CharSequence label = activityInfo.loadLabel(mPackageManager);
            if (label != null) {
                appWidgetProviderInfo.label = label.toString();
            }

            appWidgetProviderInfo.provider = new ComponentName(activityInfo.packageName,
                    activityInfo.name);

            // Type 2 marks the leaf as an Adv widget, the same type loadWidget sets for this kind.
            CuiGridWidgetLeafItem leafItem =
                    new CuiGridWidgetLeafItem(activityInfo.name, activityInfo.packageName,
                            appWidgetProviderInfo, 2);
            // The span comes from the widget's own resources and is 1x1 if they cannot be loaded.
            int[] span = getWidgetSpan(activityInfo);
            leafItem.setSpanX(span[0]);
            leafItem.setSpanY(span[1]);
            allWidgetsList.add(leafItem);
        }
    }

    /**
     * @param activityInfo AdvWidget activityInfo.
     * @param widgetGroupMap all the groups
     * @return false if the item is not categorized and should be add as a leaf node.
     */
    public boolean categorizeWidget(ActivityInfo activityInfo,
            Map<String, CuiGridWidgetGroupItem> widgetGroupMap) {

        // Returns true only when the meta-data carries a category id, and in that case the widget
        // is recorded in that group.
        final Bundle metaData = activityInfo.metaData;
        if (metaData == null) {
            return false;
        } else {
            final String category = metaData
                    .getString("com.sonyericsson.widget.category.id");

            if (category != null) {
                // Lowercasing with Locale.US puts ids such as "Games" and "games" in one group
                // regardless of the device locale.
                String categoryId = category.toLowerCase(Locale.US);
                CuiGridWidgetGroupItem groupItem = widgetGroupMap.get(categoryId);
                // The first widget seen for an id creates the group, and later widgets reuse it.
                if (groupItem == null) {
                    groupItem = new CuiGridWidgetGroupItem(categoryId);
                    widgetGroupMap.put(categoryId, groupItem);
                }

                // Label and icon come from the first widget in the group that supplies them and
                // are never overwritten afterwards; a zero resource id means the key is absent.
                if (groupItem.getLabel() == null) {
                    int labelId = metaData
                            .getInt("com.sonyericsson.widget.category.label");
                    if (labelId != 0) {
                        // The label is a resource of the widget's package, so it is resolved
                        // through PackageManager with that package's application info.
                        CharSequence label = mPackageManager.getText(activityInfo.packageName,
                                labelId, activityInfo.applicationInfo);
                        if (label != null) {
                            groupItem.setLabel(label.toString());
                        }
                    }
                }

                if (groupItem.getIconResourceId() == 0) {
                    int iconId = metaData
                            .getInt("com.sonyericsson.widget.category.preview");
                    if (iconId != 0) {
                        groupItem.setIconResourceId(iconId);
                        groupItem.setIconPackageName(activityInfo.packageName);
                    }
                }

                final AppWidgetProviderInfo widgetInfo = new AppWidgetProviderInfo();
                // This provider entry names only the package and has an empty class name; the full
                // component is recorded separately below.
                widgetInfo.provider = new ComponentName(activityInfo.packageName, "");

                widgetInfo.previewImage = activityInfo.icon;
                CharSequence label = activityInfo.loadLabel(mPackageManager);
                if (label != null) {
                    widgetInfo.label = label.toString();
                }

                groupItem.mProviders.add(widgetInfo);

                // Records the exact activity component so each Adv widget in the group can be
                // identified later.
                groupItem.addAdvWidgetProvider(new ComponentName(activityInfo.packageName,
                        activityInfo.name));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns span in an array.
     * @param activityInfo The activity info.
     * @return The span.
     */
    private int[] getWidgetSpan(ActivityInfo activityInfo) {
        // 1x1 is the fallback span when the widget's resources cannot be loaded.
        int[] span = new int[] {
                1, 1
        };

        Resources resources;
        try {
            resources = mPackageManager
                    .getResourcesForApplication(activityInfo.applicationInfo);
            // Minimum spans are read from the widget's own resources, because its meta-data refers
            // to them.
            span[0] = mAdvWidgetProviderHelper.getMinWidgetSpanX(activityInfo, resources);
            span[1] = mAdvWidgetProviderHelper.getMinWidgetSpanY(activityInfo, resources);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Resource not found for : " + activityInfo.name);
        }
        return span;
    }

    /**
     * Gets the preview bitmap associated with an item view.
     */
    public static Bitmap getWidgetPreviewBitmap(Context context, PackageManager pm,
            int width, int height, CuiGridWidgetBaseItem widgetItem) {
        // Package and resource id both come from the item, and a zero id goes straight to the
        // fallback.
        final String packageName = widgetItem.getIconPackageName();
        Bitmap bitmap = null;

        try {
            final int previewResourceId = widgetItem.getIconResourceId();
            if (previewResourceId != 0) {
                Resources widgetResources = pm.getResourcesForApplication(packageName);

                // A decode scaled to width and height is tried first; if it yields null, the
                // resource is drawn as a Drawable into a bitmap of the same size.
                bitmap = IconUtilities.decodeLargeBitmapResource(widgetResources, previewResourceId,
                        width, height);
                if (bitmap == null) {
                    bitmap = IconUtilities.createBitmapFromDrawable(
                            widgetResources.getDrawable(previewResourceId), width, height, 0);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignoring
        } catch (Resources.NotFoundException e) {
            // Ignoring
        }
        // A missing package or resource, a zero id, or two failed decodes all end here with the
        // bitmap of the app's default launcher icon.
        if (bitmap == null) {
            // Fallback
            final BitmapDrawable defaultDrawable =
                    (BitmapDrawable) context.getResources().getDrawable(
                            R.drawable.ic_launcher_application);
            bitmap = defaultDrawable.getBitmap();
        }
        return bitmap;
    }

    /**
     * Creates a widget leaf item from the ComponentName.
     * @return The widget leaf item or null
     */
    public CuiGridWidgetLeafItem loadWidget(ComponentName provider) {
        // Returns null when the provider cannot be found, its component info cannot be loaded, its
        // Adv version is unsupported, or the size calculator gives no span.
        CuiGridWidgetLeafItem widget = null;
        Pair<Boolean, AppWidgetProviderInfo> pair = loadProviderInfo(provider);
        if (pair != null) {
            boolean isAdvWidget = pair.first;
            AppWidgetProviderInfo appWidgetProviderInfo = pair.second;
            // Adv widgets are activities and regular providers are broadcast receivers, so the
            // flag decides which PackageManager lookup is used.
            ActivityInfo activityInfo = loadActivityInfo(provider, isAdvWidget);

            if (activityInfo != null) {
                int type;
                int spanX;
                int spanY;
                if (isAdvWidget) {
                    float version = mAdvWidgetProviderHelper.getVersion(activityInfo);
                    // An unsupported Adv version drops the widget entirely instead of falling back
                    // to the regular path.
                    if (AdvWidgetProviderHelper.isVersionSupported(version)) {
                        type = 2;
                        int[] span = getWidgetSpan(activityInfo);
                        spanX = span[0];
                        spanY = span[1];
                    } else {
                        return null;
                    }
                } else {
                    type = 1;
                    // Regular providers get their span from the size calculator, based on the
                    // provider info.
                    int[] span = mWidgetSizeCalculator.getResizedWidgetSpanXY(mContext,
                            appWidgetProviderInfo);
                    if (span == null) {
                        return null;
                    }
                    spanX = span[0];
                    spanY = span[1];
                }

                if (appWidgetProviderInfo != null) {
                    CuiGridWidgetLeafItem item =
                            new CuiGridWidgetLeafItem(appWidgetProviderInfo.provider.getClassName(),
                                    appWidgetProviderInfo.provider.getPackageName(),
                                    appWidgetProviderInfo, type);

                    Bundle metaData = activityInfo.metaData;
                    if (metaData != null) {
                        // Order comes from meta-data and defaults to 50 when the key is absent;
                        // with no meta-data at all, the item keeps its own default order.
                        item.setOrder(metaData.getInt(
                                "com.sonyericsson.widget.category.order",
                                50));
                    }

                    item.setSpanX(spanX);
                    item.setSpanY(spanY);

                    widget = item;
                }
            }
        }
        return widget;
    }

    private Pair<Boolean, AppWidgetProviderInfo> loadProviderInfo(ComponentName provider) {
        Pair<Boolean, AppWidgetProviderInfo> pair = null;
        AppWidgetProviderInfo appWidgetProviderInfo = null;
        boolean isAdvWidget = false;
        String packageName = provider.getPackageName();
        // Installed providers are checked first, so a component registered as a regular AppWidget
        // is treated as one even if its package has an Adv prefix.
        List<AppWidgetProviderInfo> list = AppWidgetManager.getInstance(mContext)
                .getInstalledProviders();
        for (AppWidgetProviderInfo info : list) {
            if (provider.equals(info.provider)) {
                appWidgetProviderInfo = info;
                break;
            }
        }
        try {
            // Only packages with one of these two prefixes are tried as Adv widgets; any other
            // unmatched component yields null.
            if (appWidgetProviderInfo == null
                    && (packageName.startsWith("com.sonyericsson.advancedwidget.")
                    || packageName.startsWith("com.velnenor.advancedwidget."))) {
                // If this lookup throws, the provider info stays null and the method returns null.
                ActivityInfo activityInfo = mPackageManager.getActivityInfo(provider,
                        PackageManager.GET_META_DATA);
                appWidgetProviderInfo = new AppWidgetProviderInfo();
                appWidgetProviderInfo.previewImage = activityInfo.icon;
                appWidgetProviderInfo.provider = provider;
                CharSequence label = activityInfo.loadLabel(mPackageManager);
                if (label != null) {
                    appWidgetProviderInfo.label = label.toString();
                }
                isAdvWidget = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        if (appWidgetProviderInfo != null) {
            // The first value is true only on the Adv path; for example, an unregistered component
            // in an Adv-prefixed package whose activity exists gives (true, hand-built info).
            pair = new Pair<Boolean, AppWidgetProviderInfo>(isAdvWidget, appWidgetProviderInfo);
        }
        return pair;
    }

    private ActivityInfo loadActivityInfo(ComponentName provider, boolean isAdvWidget) {
        ActivityInfo activityInfo = null;
        try {
            if (isAdvWidget) {
                activityInfo = mPackageManager.getActivityInfo(provider,
                        PackageManager.GET_META_DATA);
            } else {
                // Regular AppWidget providers are declared as receivers, hence getReceiverInfo; a
                // failed lookup is logged and returns null.
                activityInfo = mPackageManager.getReceiverInfo(provider,
                        PackageManager.GET_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return activityInfo;
    }
}
