package com.velnenor.home.apptray;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.sahaab.home.R;
import com.velnenor.home.UserManagerHelper;
import com.velnenor.home.apptray.AppTrayDrawerAdapter.AppTrayDrawerItemData;
import com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode;
import com.velnenor.home.bitmap.IconUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implementing class is responsible for getting AppTrayDrawerItemData.
 */
public class AppTrayDrawerLoadHelper {

    /**
     * The type of item in an AppTrayDrawer.
     */
    public enum AppTrayDrawerItemType {

        // Action section
        /**
         * The actual display type is for search container function.
         */
        APPTRAY_DRAWER_ITEM_TYPE_SEARCH,
        /**
         * The actual display type is for uninstall function.
         */
        APPTRAY_DRAWER_ITEM_TYPE_UNINSTALL,
        // Categories section
        /**
         * The actual display type is for own order function.
         */
        APPTRAY_DRAWER_ITEM_TYPE_OWN_ORDER,
        /**
         * The actual display type is for alphabetical function.
         */
        APPTRAY_DRAWER_ITEM_TYPE_ALPHABETICAL,
        /**
         * The actual display type is for most used function.
         */
        APPTRAY_DRAWER_ITEM_TYPE_MOST_USED,
        /**
         * The actual display type is for recently installed function.
         */
        APPTRAY_DRAWER_ITEM_TYPE_DOWNLOADED,
        // Apps section
        /**
         * The actual display type is for first app item.
         */
        APPTRAY_DRAWER_ITEM_TYPE_GET_APP_1,
        /**
         * The actual display type is for second app item.
         */
        APPTRAY_DRAWER_ITEM_TYPE_GET_APP_2,
        /**
         * Undefined item type.
         */
        APPTRAY_DRAWER_ITEM_TYPE_UNDEFINED
    }

    private final Context mContext;

    private final String mCategoriesTitle;

    private final String mAppsTitle;

    private final Drawable mSelectedBackgroundDrawable;

    /**
     * Constructs an AppTrayDrawerLoadHelper.
     *
     * @param context The application context.
     */
    public AppTrayDrawerLoadHelper(Context context) {

        mContext = context;

        Resources res = context.getResources();

        mCategoriesTitle = res.getString(R.string.app_tray_drawer_categories_title);
        mAppsTitle = res.getString(R.string.app_tray_drawer_get_apps_title);
        mSelectedBackgroundDrawable = res.getDrawable(R.drawable.drawer_list_selected);
    }

    /**
     * Loads data to draw in the AppTrayDrawer.
     *
     * @param sortMode                  The default sort mode to apply to the highlighting of
     *                                  items.
     * @param numberOfDownloadedItems   The number of downloaded items to be shown and count to
     *                                  show as the badge.
     * @param outItemDataMap            The map to populate with all the data to draw.
     */
    public void loadItemData(SortMode sortMode, int numberOfDownloadedItems,
                             Map<String, List<AppTrayDrawerItemData>> outItemDataMap) {

        // First Section : Actions
        Resources resources = mContext.getResources();
        String itemTitle;
        Drawable itemDrawableBig;
        Drawable itemDrawableBigSelected;
        AppTrayDrawerItemType itemType;
        List<AppTrayDrawerItemData> actions = new ArrayList<>();
        int drawableSize = resources.getDimensionPixelSize(R.dimen.apptray_drawer_icon_size);

        String actionTitleOfSearch =
                        resources.getString(R.string.app_tray_drawer_list_item_search);
        Drawable actionDrawableOfSearch = resources.getDrawable(R.drawable.drawer_search);
        actionDrawableOfSearch.setBounds(0, 0, drawableSize, drawableSize);
        actions.add(new AppTrayDrawerItemData(actionTitleOfSearch, actionDrawableOfSearch,
                        null, null, AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_SEARCH,
                        null, null, null));

        boolean isUninstallDisallowed = false;
        // The uninstall restriction is queried only above JELLY_BEAN_MR1; on older releases the
        // uninstall action is always offered.
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isUninstallDisallowed = new UserManagerHelper(mContext).isUninstallAppsDisallowed();
        }
        if (!isUninstallDisallowed) {

            String actionTitleOfUninstall =
                            resources.getString(R.string.app_tray_drawer_list_item_uninstall);
            Drawable actionDrawableOfUninstall =
                            resources.getDrawable(R.drawable.drawer_icn_uninstall);
            actionDrawableOfUninstall.setBounds(0, 0, drawableSize, drawableSize);
            actions.add(new AppTrayDrawerItemData(actionTitleOfUninstall,
                            actionDrawableOfUninstall, null, null,
                            AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_UNINSTALL,
                            null, null, null));
        }

        // The actions section is stored under the empty-string key, matching getActionsTitle, so
        // callers find it with that title.
        outItemDataMap.put("", actions);

        // Second Section : AppTray Sorting options
        List<AppTrayDrawerItemData> categories = new ArrayList<>();
        // One selected drawable object is shared by whichever category matches sortMode; at most
        // one category gets it, and the rest get null.
        Drawable selectedDrawable = resources.getDrawable(R.drawable.drawer_list_selected);

        itemTitle = resources.getString(R.string.app_tray_drawer_list_item_categories_own_order);
        itemDrawableBig = resources.getDrawable(R.drawable.drawer_icn_own_order);
        itemDrawableBig.setBounds(0, 0, drawableSize, drawableSize);
        itemDrawableBigSelected = (sortMode == SortMode.OWN_ORDER) ? selectedDrawable : null;
        itemType = AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_OWN_ORDER;
        categories.add(new AppTrayDrawerItemData(itemTitle, itemDrawableBig,
                        itemDrawableBigSelected, null, itemType, null, null, null));

        itemTitle = resources.getString(R.string.app_tray_drawer_list_item_categories_alphabetical);
        itemDrawableBig = resources.getDrawable(R.drawable.drawer_icn_own_alphabetical);
        itemDrawableBig.setBounds(0, 0, drawableSize, drawableSize);
        itemDrawableBigSelected =
                (sortMode == SortMode.ALPHABETICAL) ? selectedDrawable : null;
        itemType = AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_ALPHABETICAL;
        categories.add(new AppTrayDrawerItemData(itemTitle, itemDrawableBig,
                        itemDrawableBigSelected, null, itemType, null, null, null));

        itemTitle = resources.getString(R.string.app_tray_drawer_list_item_categories_most_used);
        itemDrawableBig = resources.getDrawable(R.drawable.drawer_icn_own_most_used);
        itemDrawableBig.setBounds(0, 0, drawableSize, drawableSize);
        itemDrawableBigSelected =
                (sortMode == SortMode.MOST_USED) ? selectedDrawable : null;
        itemType = AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_MOST_USED;
        categories.add(new AppTrayDrawerItemData(itemTitle, itemDrawableBig,
                        itemDrawableBigSelected, null, itemType, null, null, null));

        itemTitle = resources.getString(R.string.app_tray_pagination_title_downloaded);
        // The badge count is formatted with the default locale, so digits follow the user's
        // locale.
        String itemDatalabel = String.format(Locale.getDefault(), "%d", numberOfDownloadedItems);
        itemDrawableBig = resources.getDrawable(R.drawable.drawer_icn_own_downloaded);
        itemDrawableBig.setBounds(0, 0, drawableSize, drawableSize);
        itemDrawableBigSelected =
                (sortMode == SortMode.RECENTLY_INSTALLED) ? selectedDrawable : null;
        itemType = AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_DOWNLOADED;
        categories.add(new AppTrayDrawerItemData(itemTitle, itemDrawableBig,
                        itemDrawableBigSelected, itemDatalabel, itemType, null, null, null));

        // The categories section is always put, whatever the sort mode.
        outItemDataMap.put(mCategoriesTitle, categories);

        // Third Section : AppTray App Icon Link
        List<AppTrayDrawerItemData> apps = new ArrayList<>();

        String app1Package = resources.getString(R.string.home_apptraydrawer_package_name_app_1);
        String app2Package = resources.getString(R.string.home_apptraydrawer_package_name_app_2);
        String app1ClazzName = resources.getString(R.string.home_apptraydrawer_info_name_app_1);
        String app2ClazzName = resources.getString(R.string.home_apptraydrawer_info_name_app_2);
        AppTrayDrawerItemData apptrayDrawerItemData =
                getAppItemData(app1Package, app1ClazzName,
                        AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_GET_APP_1, drawableSize);
        if (apptrayDrawerItemData != null) {
            apps.add(apptrayDrawerItemData);
        }

        apptrayDrawerItemData =
                getAppItemData(app2Package, app2ClazzName,
                        AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_GET_APP_2, drawableSize);
        if (apptrayDrawerItemData != null) {
            apps.add(apptrayDrawerItemData);
        }

        // The apps section is left out of the map when neither configured app resolves, so no
        // empty section header shows.
        if (!apps.isEmpty()) {

            outItemDataMap.put(mAppsTitle, apps);
        }
    }

    /**
     * Gets the data for an App item. This data should be inflated into a View and
     * placed into the list.
     *
     * @param packageName       The Package of the app to link to.
     * @param className         The Class name of the app to link to.
     * @param type              The AppTrayDrawerItemType.
     * @param drawableSizeDef   The default icon size in the AppTrayDrawer.
     *
     * @return  The data item to be created or null.
     */
    private AppTrayDrawerItemData getAppItemData(String packageName, String className,
                                                 AppTrayDrawerItemType type,
                                                 int drawableSizeDef) {
        String label = null;
        Drawable drawable = null;
        AppTrayDrawerItemData itemData = null;

        // Launcher intent for the given activity
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(packageName, className));
        // This same intent is kept on the item data and used to launch the app, so these flags
        // apply when it is clicked.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Check we can handle it
        final PackageManager xiPackageManager = mContext.getPackageManager();
        final List<ResolveInfo> launchables =
                xiPackageManager.queryIntentActivities(intent, 0);
        final int density = IconUtilities.getIconDpi(mContext);
        for (ResolveInfo app : launchables) {
            final String clzName = app.activityInfo.name;
            // The class name is checked again so that only the exact configured activity provides
            // the icon and label.
            if (clzName.equals(className)) {
                final ActivityInfo activity = app.activityInfo;
                drawable = IconUtilities.loadIcon(mContext, app, density);
                final CharSequence xiLabel = activity.loadLabel(xiPackageManager);
                if (xiLabel != null) {
                    label = xiLabel.toString();
                } else {
                    // The activity's class name is the label when loadLabel gives null.
                    label = activity.name;
                }
                break;
            }
        }

        // No label then leave it null
        if (label != null && drawable != null) {
            drawable.setBounds(0, 0, drawableSizeDef, drawableSizeDef);
            itemData = new AppTrayDrawerItemData(label, drawable, null,
                            null, type, intent, null, null);
        }
        return itemData;
    }

    /**
     * Returns the actions title.
     *
     * @return The actions title.
     */
    public String getActionsTitle() {
        return "";
    }

    /**
     * Returns the categories title.
     *
     * @return The cateogories title.
     */
    public String getCategoriesTitle() {
        return mCategoriesTitle;
    }

    /**
     * Returns the apps title.
     *
     * @return The applications title.
     */
    public String getAppsTitle() {
        return mAppsTitle;
    }

    /**
     * Returns the selected background drawable.
     *
     * @return The drawable.
     */
    public Drawable getSelectedBackgroundDrawable() {
        return mSelectedBackgroundDrawable;
    }

}
