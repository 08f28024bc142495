/*
 * Presents the app tray drawer as one ListView adapter by flattening several section adapters,
 * with a title row in front of each section's item rows. Sections are built only after the
 * observed model reports it is loaded. initialize posts a worker task whose onExecute fills an
 * item map by section title, and whose onFinish inserts the actions, categories and optional apps
 * sections, in that order, into a LinkedHashMap whose iteration order defines list positions. Once
 * running, model stat callbacks and folder changes update the downloaded badge and recolor rows
 * with LightingColorFilters, and enableColorFilters reports enabled-state flips to the listener.
 * Clickability is derived from whether a row carries the disabled filter, and onDestroy detaches
 * the listener and cancels worker tasks.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sahaab.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.apptray.AppTrayDrawerLoadHelper.AppTrayDrawerItemType;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.runtimeskinning.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This adapter handles the operations for the list in AppTrayDrawer. It can provide both
 * titles and items to a ListView.
 */
public class AppTrayDrawerAdapter extends BaseAdapter implements ModelObserver {

    /**
     * Returned for section header rows; together with VIEWTYPE_ITEM these are the two values
     * counted by VIEW_TYPE_COUNT, and ListView requires view types to stay between 0 and the count
     * minus one.
     */
    private static final int VIEWTYPE_TITLE = 0;

    private static final int VIEWTYPE_ITEM = 1;

    private static final int VIEW_TYPE_COUNT = 2;

    /**
     * Lifecycle: the adapter starts in STATE_LOADING, initialize moves it to STATE_UNINITIALIZED
     * while the load task is pending, and onFinish sets STATE_RUNNING. Only STATE_LOADING triggers
     * initialize, and downloaded-count changes are applied only in STATE_RUNNING.
     */
    private static final int STATE_LOADING = 3;

    private static final int STATE_RUNNING = 2;

    private static final int STATE_UNINITIALIZED = 4;

    private final Context mContext;

    private final AppTrayModel mAppTrayModel;

    private final TitleAdapter mTitleAdapter;

    /**
     * Keyed by section title. Insertion order is the order the sections appear in the flattened
     * list, and it must match the order of titles added to mTitleAdapter, because getView uses the
     * section index as the title position.
     */
    private final Map<String, AppTrayDrawerAdapter.SectionAdapter> mSectionAdapters =
            new LinkedHashMap<>();

    private final AppTrayDrawerLoadHelper mLoadHelper;

    /**
     * Runs the item loading task posted by initialize; pending tasks are cancelled in onDestroy.
     */
    private final Worker mWorker = new Worker("AppTrayDrawerWorker", 0);

    private int mState = STATE_LOADING;

    private AppTrayDrawerListener mAppTrayDrawerListener;

    /**
     * Registered with the model in the constructor and removed again in onDestroy.
     */
    private final AppTrayModelAppStatListener mModelListener = new AppTrayModelAppStatListener() {

        @Override
        public void onAppTrayModelStatChanged(int totalNbrOfActivities, int totalNbrOfDownloadedActivities) {
            handleApptrayAppStatChange(totalNbrOfActivities, totalNbrOfDownloadedActivities);
        }

    };

    /**
     * Last downloaded-activity count applied to the badge; new counts are compared against it so
     * the badge and filters change only when the number differs.
     */
    private int mNumberOfDownloadedItems;

    /**
     * Last known folder state of the model, compared in onModelChanged to detect a change.
     */
    private boolean mAppTrayHasFolders;

    /**
     * True when the model has folders or at least one downloaded item; when false, the uninstall
     * row gets the disabled filter.
     */
    private boolean mUninstallItemIsEnabled;

    /**
     * Constructor. Construct an AppTrayDrawerAdapter.
     *
     * @param context The context.
     * @param model The AppTrayModel to be used to calculate the content of the app tray drawer.
     * @param appTrayDrawerListener An AppTrayDrawerListener that is used to receive callbacks when
     *            the state of different items of the tray drawer changes.
     */
    public AppTrayDrawerAdapter(Context context, AppTrayModel model,
            AppTrayDrawerListener appTrayDrawerListener) {
        mContext = context;
        mAppTrayModel = model;
        mTitleAdapter = new TitleAdapter(context);
        mLoadHelper = new AppTrayDrawerLoadHelper(context);
        // Stat callbacks can arrive from now on, before any section exists;
        // updateNumberOfDownloadedItems ignores them until STATE_RUNNING.
        mAppTrayModel.addAppTrayModelAppListener(mModelListener);
        mAppTrayDrawerListener = appTrayDrawerListener;
    }

    /**
     * Cleanup the adapter since it will not be used anymore.
     */
    public void onDestroy() {
        // Empties the item lists received from the load helper, then drops sections and titles, so
        // getCount returns 0 afterwards.
        for (SectionAdapter sectionAdapter : mSectionAdapters.values()) {
            sectionAdapter.mItemDataList.clear();
        }
        mSectionAdapters.clear();
        mTitleAdapter.clearTitles();
        mAppTrayModel.removeAppTrayModelAppListener(mModelListener);
        mWorker.cancelAll();
        // With no listener, enableColorFilters still updates filters but reports no state changes.
        mAppTrayDrawerListener = null;
    }

    @Override
    public Object getItem(int position) {
        // Walks the sections in order, where each takes one title row plus its item count.
        // Example: sections of 3 and 2 items give position 0 as the first title, 1 to 3 as items 0
        // to 2, 4 as the second title and 5 to 6 as its items. Position 5 leaves p at 1 after
        // subtracting 4, returning item 0 of the second section. Title positions return the header
        // string, and positions past the end return null.
        int p = position;
        for (String header : mSectionAdapters.keySet()) {
            Adapter adapter = mSectionAdapters.get(header);
            int size = adapter.getCount() + 1;
            if (p == 0) {
                return header;
            }
            if (p < size) {
                return adapter.getItem(p - 1);
            }
            p -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        // Each section adds its title row even when that title is hidden or the section has no
        // items.
        int total = 0;
        for (Adapter adapter : mSectionAdapters.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Same walk as getItem; stays -1 when the position lies past the last section.
        int type = -1;
        int p = position;
        for (String header : mSectionAdapters.keySet()) {
            Adapter adapter = mSectionAdapters.get(header);
            int size = adapter.getCount() + 1;
            if (p == 0) {
                type = VIEWTYPE_TITLE;
                break;
            }
            if (p < size) {
                type = VIEWTYPE_ITEM;
                break;
            }
            p -= size;
        }
        return type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Because areAllItemsEnabled returns false, ListView asks this for each position, and
        // title rows are not selectable.
        int type = getItemViewType(position);
        return type != VIEWTYPE_TITLE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int p = position;
        // Counts the sections passed, so it indexes mTitleAdapter, whose titles were added in the
        // same order as the sections.
        int titlePos = 0;
        for (String header : mSectionAdapters.keySet()) {
            Adapter adapter = mSectionAdapters.get(header);
            int size = adapter.getCount() + 1;
            if (p == 0) {
                return mTitleAdapter.getView(titlePos, convertView, parent);
            }
            if (p < size) {
                return adapter.getView(p - 1, convertView, parent);
            }
            p -= size;
            titlePos++;
        }
        return null;

    }

    @Override
    public long getItemId(int position) {
        // The id is simply the flattened position, so it shifts whenever a section's size changes.
        return position;
    }

    /**
     * Fetch the number of downloaded items.
     *
     * @return How many items were downloaded.
     */
    public int getNumberOfDownloadedItems() {
        return mNumberOfDownloadedItems;
    }

    /**
     * On a real change, the list is redrawn and the uninstall enablement is rechecked, which can
     * recolor the uninstall row again.
     */
    private void handleApptrayAppStatChange(int totalNbrOfActivities, int totalNbrOfDownloadedActivities) {
        boolean update = updateNumberOfDownloadedItems(totalNbrOfDownloadedActivities);
        if (update) {
            notifyDataSetChanged();
            updateUninstallItemIsEnabled();
        }

    }

    private boolean updateNumberOfDownloadedItems(int numberOfDownloadedItems) {
        boolean updated;
        // Changes before STATE_RUNNING are dropped, and initialize's onFinish sets the count
        // directly instead. Example: in the running state, a count going from 0 to 3 sets the
        // badge text to "3" on the downloaded row in the categories section and re-evaluates that
        // row's filters.
        if (mState == STATE_RUNNING && numberOfDownloadedItems != mNumberOfDownloadedItems) {
            mNumberOfDownloadedItems = numberOfDownloadedItems;

            // Formatting with the default locale makes the digits follow the user's locale.
            String newText = String.format(Locale.getDefault(), "%d", numberOfDownloadedItems);
            setBadgeText(newText, mLoadHelper.getCategoriesTitle(),
                    AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_DOWNLOADED);
            applyColorFilterOnDownloadedAndUninstallItemIfNeeded();
            updated = true;
        } else {
            updated = false;
        }
        return updated;
    }

    private void setBadgeText(String badgeText, String sectionTitle,
            AppTrayDrawerItemType itemType) {
        // Does nothing when the section is not built or has no item of the given type.
        SectionAdapter sectionAdapter = mSectionAdapters.get(sectionTitle);
        if (sectionAdapter != null) {
            int index = sectionAdapter.getPosition(itemType);
            if (index != -1) {
                sectionAdapter.setBadgeText(badgeText, index);
            }
        }

    }

    /**
     * Adjust the color filters of different rows based on what action button is currently in use
     * and the status of the app tray.
     *
     * @param useDisabledColorFilter If true the method will assume that the delete apps action is
     *            active and will thus disable different items based on this.
     */
    public void setupColorFilters(boolean useDisabledColorFilter) {
        LightingColorFilter disabledColorFilter = null;
        LightingColorFilter themeAccentColorFilter = null;
        // The disabled filter is built only on request; otherwise null is passed below, which
        // clears the disabled state of the search and get-app rows.
        if (useDisabledColorFilter) {
            disabledColorFilter = createDisabledColorFilter();
        }
        int themeColor = getThemeAccentColor();
        themeAccentColorFilter = createThemeAccentColorFilter(themeColor);

        String sectionTitle = mLoadHelper.getActionsTitle();
        SectionAdapter sectionAdapter = mSectionAdapters.get(sectionTitle);
        // The search row is disabled or re-enabled as requested, and its accent filter is cleared.
        enableColorFilters(AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_SEARCH, sectionAdapter,
                disabledColorFilter, null);

        AppTrayPreferenceManager.SortMode currentSortMode = mAppTrayModel.getPreferences()
                .getSortMode();

        sectionTitle = mLoadHelper.getCategoriesTitle();
        sectionAdapter = mSectionAdapters.get(sectionTitle);
        // Only the row matching the current sort mode gets the accent filter here, and its
        // disabled filter is cleared; the other sort rows are left as they are.
        AppTrayDrawerItemType itemType = convertSortModeToItemType(currentSortMode);
        enableColorFilters(itemType, sectionAdapter, null, themeAccentColorFilter);

        // Runs after the sort row so that, when the sort mode is not recently installed, the
        // downloaded and uninstall rows take their disabled state from the download count and the
        // folder state.
        applyColorFilterOnDownloadedAndUninstallItemIfNeeded();

        sectionTitle = mLoadHelper.getAppsTitle();
        sectionAdapter = mSectionAdapters.get(sectionTitle);
        enableColorFilters(AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_GET_APP_1,
                sectionAdapter, disabledColorFilter, null);
        enableColorFilters(AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_GET_APP_2,
                sectionAdapter, disabledColorFilter, null);

        // Title rows read this color on their next getView, which notifyDataSetChanged triggers.
        mTitleAdapter.setTextColor(themeColor);
        notifyDataSetChanged();
    }

    /**
     * Used to enable/disable the downloaded and uninstall items depending on if the
     * recently installed sort mode is active or not.
     */
    public void applyColorFilterOnDownloadedAndUninstallItemIfNeeded() {
        boolean downloadAppsEnabled;
        boolean showNewAppIcon;
        int numberOfDownloadedItems = mNumberOfDownloadedItems;

        AppTrayPreferenceManager.SortMode currentSortMode = mAppTrayModel.getPreferences()
                .getSortMode();
        // When recently installed is the active sort mode, nothing below runs: the downloaded row
        // keeps the selected accent state set by the callers, and the uninstall row keeps whatever
        // filter it had.
        downloadAppsEnabled =
                currentSortMode == AppTrayPreferenceManager.SortMode.RECENTLY_INSTALLED;
        showNewAppIcon = !downloadAppsEnabled;
        if (showNewAppIcon) {
            LightingColorFilter filter = null;
            // Example: 0 downloads disables the downloaded row, while 2 downloads clears its
            // filter. Passing null as the accent filter also removes any tint, and that is
            // consistent because this row is not the selected sort item in this branch.
            boolean noDownloads = numberOfDownloadedItems == 0;
            LightingColorFilter disabledColorFilter = createDisabledColorFilter();
            if (noDownloads) {
                filter = disabledColorFilter;
            }

            SectionAdapter sectionAdapter = mSectionAdapters.get(mLoadHelper
                    .getCategoriesTitle());
            enableColorFilters(AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_DOWNLOADED,
                    sectionAdapter, filter, null);

            sectionAdapter = mSectionAdapters.get(mLoadHelper.getActionsTitle());
            filter = disabledColorFilter;
            // The uninstall row is disabled unless there are folders or downloads.
            if (mUninstallItemIsEnabled) {
                filter = null;
            }
            enableColorFilters(AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_UNINSTALL,
                    sectionAdapter, filter, null);
        }
    }

    /**
     * Replaces both filters of the row, then notifies the listener only when the disabled state
     * flips. Example: a row with no disabled filter that is given a non-null one reports
     * enable=false, and applying a non-null filter again reports nothing. The previous state must
     * be read before setColorFilter overwrites it.
     */
    private void enableColorFilters(AppTrayDrawerItemType type, SectionAdapter sectionAdapter,
            LightingColorFilter disabledColorFilter, LightingColorFilter themeAccentColorFilter) {
        if (sectionAdapter != null) {
            int index = sectionAdapter.getPosition(type);
            if (index != -1) {
                boolean previousState = !sectionAdapter.hasDisabledColorFilter(index);
                sectionAdapter.setColorFilter(disabledColorFilter, themeAccentColorFilter, index);
                boolean enable = !sectionAdapter.hasDisabledColorFilter(index);
                if (previousState != enable && mAppTrayDrawerListener != null) {
                    mAppTrayDrawerListener.onAppTrayDrawerItemStateChanged(type, enable);
                }
            }
        }
    }

    /**
     * Returns true if the item can be clicked in the current tray drawer state.
     *
     * @param itemType The item.
     * @return True if the item is clickable, otherwise false.
     */
    public boolean isItemClickable(AppTrayDrawerItemType itemType) {
        // A type that no section contains counts as clickable, because hasDisabledColorFilter then
        // returns false.
        return !hasDisabledColorFilter(itemType);
    }

    private boolean hasDisabledColorFilter(AppTrayDrawerItemType type) {
        boolean disabledColorFilter = false;
        // Uses the first section that contains the type.
        for (SectionAdapter sectionAdapter : mSectionAdapters.values()) {
            int index = sectionAdapter.getPosition(type);
            if (index != -1) {
                disabledColorFilter = sectionAdapter.hasDisabledColorFilter(index);
                break;
            }
        }
        return disabledColorFilter;
    }

    private static LightingColorFilter createDisabledColorFilter() {
        // LightingColorFilter ignores the alpha byte of both colors and multiplies each RGB
        // channel by the mul channel divided by 255, so every channel is scaled equally by
        // 0x6E/255 and the content is darkened.
        final int mul = 0x806E6E6E;
        final int add = 0x00000000;
        return new LightingColorFilter(mul, add);
    }

    private static LightingColorFilter createThemeAccentColorFilter(int accentColor) {
        // Each channel is multiplied by the accent's channel divided by 255, so white content
        // becomes exactly the accent color and black stays black.
        final int mul = accentColor;
        final int add = 0x00000000;
        return new LightingColorFilter(mul, add);
    }

    private int getThemeAccentColor() {
        // Passed as the fallback to ThemeUtils; the same value is TitleAdapter's initial text
        // color.
        int defaultColor = 0xFF33B5E5;
        return ThemeUtils.getThemeColor(mContext, defaultColor);
    }

    /**
     * Update which item in the category section is currently marked as selected.
     *
     * @param oldSortmode The previous sort mode.
     * @param newSortmode The new sort mode.
     */
    public void updateSelectedSortModeItem(AppTrayPreferenceManager.SortMode oldSortmode,
            AppTrayPreferenceManager.SortMode newSortmode) {
        String sectionTitle = mLoadHelper.getCategoriesTitle();
        SectionAdapter sectionAdapter = mSectionAdapters.get(sectionTitle);
        AppTrayDrawerItemType itemType;
        // Nothing changes until the categories section exists.
        if (sectionAdapter != null) {
            itemType = convertSortModeToItemType(oldSortmode);
            int index = sectionAdapter.getPosition(itemType);
            if (index != -1) {
                // The old row loses its selected background and both of its filters, which also
                // marks it enabled.
                sectionAdapter.setBackgroundDrawable(null, index);
                enableColorFilters(itemType, sectionAdapter, null, null);
            }

            itemType = convertSortModeToItemType(newSortmode);
            index = sectionAdapter.getPosition(itemType);
            if (index != -1) {
                // The new row gets the selected background, and the accent filter tints that
                // background in getView.
                Drawable selectedDrawable = mLoadHelper.getSelectedBackgroundDrawable();

                sectionAdapter.setBackgroundDrawable(selectedDrawable, index);
                LightingColorFilter themeAccentColorFilter = null;
                int themeColor = getThemeAccentColor();
                themeAccentColorFilter = createThemeAccentColorFilter(themeColor);

                enableColorFilters(itemType, sectionAdapter, null, themeAccentColorFilter);
            }
            // Runs last because the steps above can leave the downloaded row out of step with the
            // download count. Example: leaving recently installed with 0 downloads first clears
            // the downloaded row's filters, then disables that row again here.
            applyColorFilterOnDownloadedAndUninstallItemIfNeeded();
            notifyDataSetChanged();
        }
    }

    private AppTrayDrawerItemType convertSortModeToItemType(AppTrayPreferenceManager.SortMode sortMode) {
        AppTrayDrawerItemType itemType;
        switch (sortMode) {
            case RECENTLY_INSTALLED:
                itemType = AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_DOWNLOADED;
                break;
            case MOST_USED:
                itemType = AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_MOST_USED;
                break;
            case ALPHABETICAL:
                itemType = AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_ALPHABETICAL;
                break;
            // Any sort mode other than the three named maps to the own-order row.
            default:
                itemType = AppTrayDrawerItemType.APPTRAY_DRAWER_ITEM_TYPE_OWN_ORDER;
                break;
        }
        return itemType;
    }

    /**
     * Should be called to update the number of downloaded items since these might have changed
     * since the tray drawer was closed.
     */
    public void updateConfiguration() {
        // Like the stat callbacks, this changes nothing until STATE_RUNNING.
        handleApptrayAppStatChange(mAppTrayModel.getTotalNumberOfActivities(),
                mAppTrayModel.getNumberOfDownloadedActivities());
    }

    @Override
    public void onModelChanged() {
        // Ignored until the model reports it is loaded. In every state other than loading,
        // including while the load task is pending, only the folder flag is tracked.
        if (mAppTrayModel.isLoaded()) {
            switch (mState) {
                case STATE_LOADING:
                    // initialize when tray model is loaded
                    initialize();
                    break;

                default:
                    // update the uninstall item when the folder state changes
                    final boolean hasFolders = mAppTrayModel.hasFolders();
                    if (hasFolders != mAppTrayHasFolders) {
                        mAppTrayHasFolders = hasFolders;
                        updateUninstallItemIsEnabled();
                    }
                    break;
            }
        }
    }

    @Override
    public void onModelItemChanged(Item item) {
    }

    private void initialize() {
        if (mState == STATE_LOADING && mAppTrayModel.isLoaded()) {
            // Leaving STATE_LOADING before posting means later onModelChanged calls do not post a
            // second load.
            mState = STATE_UNINITIALIZED;
            // Filled by the task's onExecute and read in onFinish; its keys are the section titles
            // from the load helper.
            final Map<String, List<AppTrayDrawerItemData>> itemDataMap
                    = new HashMap<String, List<AppTrayDrawerItemData>>();
            final AppTrayPreferenceManager.SortMode sortMode
                    = mAppTrayModel.getPreferences().getSortMode();
            final int numberOfDownloadedItems = mAppTrayModel.getNumberOfDownloadedActivities();
            mAppTrayHasFolders = mAppTrayModel.hasFolders();
            // These values are taken now, and the load and the uninstall state use them even if
            // the model changes before the task finishes.
            mUninstallItemIsEnabled = mAppTrayHasFolders || numberOfDownloadedItems != 0;
            mWorker.post(new Worker.Task() {
                @Override
                public void onExecute() {
                    mLoadHelper.loadItemData(sortMode, numberOfDownloadedItems, itemDataMap);
                }

                @Override
                public void onFinish() {
                    // Insertion order here fixes the list order as actions, categories, then apps.
                    // The actions title is added with showTitle false, so its header row takes no
                    // visible space but still counts as position 0.
                    String title = mLoadHelper.getActionsTitle();
                    String appsTitle = mLoadHelper.getAppsTitle();
                    String categoriesTitle = mLoadHelper.getCategoriesTitle();
                    List<AppTrayDrawerItemData> actionItemsData = itemDataMap.get(title);
                    mSectionAdapters.put(title,
                            new SectionAdapter(mContext, actionItemsData));
                    mTitleAdapter.addTitle(title, false);

                    List<AppTrayDrawerItemData> categoryItemsData = itemDataMap
                            .get(categoriesTitle);
                    mSectionAdapters.put(categoriesTitle, new SectionAdapter(mContext,
                            categoryItemsData));
                    mTitleAdapter.addTitle(categoriesTitle, true);

                    List<AppTrayDrawerItemData> appItemsData = itemDataMap
                            .get(appsTitle);
                    // The apps section is optional; when no list exists for it, neither a section
                    // nor a title is added, which keeps the two indexes aligned.
                    if (appItemsData != null) {
                        mSectionAdapters.put(appsTitle, new SectionAdapter(mContext,
                                appItemsData));
                        mTitleAdapter.addTitle(appsTitle, true);
                    }

                    // Set directly because updateNumberOfDownloadedItems ignores counts before the
                    // running state; setupColorFilters then reads it for the downloaded row.
                    mNumberOfDownloadedItems = numberOfDownloadedItems;
                    setupColorFilters(false);
                    // Set only after the colors are applied, so stat callbacks start updating once
                    // the sections exist.
                    mState = STATE_RUNNING;
                }
            });
        }
    }

    /**
     * Example: with no folders, a count dropping from 1 to 0 turns this false, disables the
     * uninstall row and refreshes the list; unchanged values do nothing.
     */
    private void updateUninstallItemIsEnabled() {
        boolean uninstallItemIsEnabled = mAppTrayHasFolders || mNumberOfDownloadedItems != 0;
        if (uninstallItemIsEnabled != mUninstallItemIsEnabled) {
            mUninstallItemIsEnabled = uninstallItemIsEnabled;
            applyColorFilterOnDownloadedAndUninstallItemIfNeeded();
            notifyDataSetChanged();
        }
    }

    /**
     * Holds one title per section in section order, and the outer adapter calls getView with that
     * section index.
     */
    private static class TitleAdapter extends BaseAdapter {

        private final Context mContext;

        private final List<AppTrayDrawerTitleData> mTitleDataList;

        private int mTextColor = 0xFF33B5E5;

        public TitleAdapter(Context context) {
            mContext = context;
            mTitleDataList = new ArrayList<>();
        }

        public void addTitle(String title, boolean showTitle) {
            mTitleDataList.add(new AppTrayDrawerTitleData(title, showTitle));
        }

        public void clearTitles() {
            mTitleDataList.clear();
        }

        private void setTextColor(int color) {
            mTextColor = color;
        }

        @Override
        public int getCount() {
            return mTitleDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTitleDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return VIEWTYPE_TITLE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView recycles views per view type, so a reused view here comes from another
            // title row and already has the header layout.
            View resultView = convertView;
            if (resultView == null) {
                resultView = LayoutInflater.from(mContext).inflate(
                        R.layout.apptraydrawer_list_header, parent, false);
            }

            TextView titleTextView = (TextView) resultView
                    .findViewById(R.id.apptraydrawer_list_header_title);
            titleTextView.setTextColor(mTextColor);
            AppTrayDrawerTitleData titleData = mTitleDataList.get(position);
            titleTextView.setText(titleData.mTitle);

            // Hidden titles keep their list position but are set to GONE with zero max height.
            // Both settings are reset when a title is shown, because recycled views carry them
            // over between titles.
            if (!titleData.mShowTitle) {
                resultView.setVisibility(View.GONE);
                titleTextView.setMaxHeight(0);
            } else {
                resultView.setVisibility(View.VISIBLE);
                titleTextView.setMaxHeight(Integer.MAX_VALUE);
            }
            return resultView;
        }

    }

    private static class AppTrayDrawerTitleData {

        private final String mTitle;

        private final boolean mShowTitle;

        public AppTrayDrawerTitleData(String title, boolean showTitle) {
            this.mTitle = title;
            this.mShowTitle = showTitle;
        }

    }

    /**
     * Wraps one section's item list and edits its items in place; the changes appear only after
     * the outer adapter calls notifyDataSetChanged.
     */
    private static class SectionAdapter extends BaseAdapter {

        private final Context mContext;

        private final List<AppTrayDrawerItemData> mItemDataList;

        public SectionAdapter(Context context, List<AppTrayDrawerItemData> itemDataList) {
            mContext = context;
            mItemDataList = itemDataList;
        }

        public void setColorFilter(LightingColorFilter disabledColorFilter,
                LightingColorFilter themeAccentColorFilter,
                int position) {
            // Callers check that getPosition did not return -1 before calling, so this bound is
            // not reached through the outer adapter.
            if (position < 0 || position >= getCount()) {
                throw new IndexOutOfBoundsException();
            }
            mItemDataList.get(position).mDisabledColorFilter = disabledColorFilter;
            mItemDataList.get(position).mThemeAccentColorFilter = themeAccentColorFilter;
        }

        public boolean hasDisabledColorFilter(int position) {
            if (position < 0 || position >= getCount()) {
                throw new IndexOutOfBoundsException();
            }
            return mItemDataList.get(position).mDisabledColorFilter != null;
        }

        public void setBackgroundDrawable(Drawable backgroundDrawable, int position) {
            if (position < 0 || position >= getCount()) {
                throw new IndexOutOfBoundsException();
            }
            AppTrayDrawerItemData data = mItemDataList.get(position);
            data.mBackgroundDrawable = backgroundDrawable;
        }

        public void setBadgeText(String badgeText, int position) {
            if (position < 0 || position >= getCount()) {
                throw new IndexOutOfBoundsException();
            }
            AppTrayDrawerItemData data = mItemDataList.get(position);
            data.mBadgeText = badgeText;
        }

        public int getPosition(AppTrayDrawerItemType itemType) {
            // Linear search that returns the index of the first item of the type, or -1 when the
            // type is absent.
            int index = -1;
            for (int i = 0; i < getCount(); ++i) {
                AppTrayDrawerItemData data = mItemDataList.get(i);
                if (data.mItemType == itemType) {
                    index = i;
                    break;
                }
            }
            return index;
        }

        @Override
        public int getCount() {
            return mItemDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return VIEWTYPE_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every visual property is set on each call, including null filters and a hidden
            // badge, because a recycled view keeps the state of the row it showed before.
            View resultView = convertView;
            if (resultView == null) {
                resultView = LayoutInflater.from(mContext).inflate(R.layout.apptraydrawer_list_item,
                        parent, false);
            }

            TextView textView = (TextView) resultView.findViewById(R.id.apptray_drawer_item_text);
            AppTrayDrawerItemData data = mItemDataList.get(position);

            resultView.setBackground(data.mBackgroundDrawable);
            textView.setText(data.mText);
            // The disabled filter dims the text, the icon and the badge, while the accent filter
            // tints only the background drawable.
            textView.getPaint().setColorFilter(data.mDisabledColorFilter);
            textView.setCompoundDrawablesRelative(data.mDrawable, null, null, null);
            if (data.mDrawable != null) {
                data.mDrawable.setColorFilter(data.mDisabledColorFilter);
            }
            if (data.mBackgroundDrawable != null) {
                data.mBackgroundDrawable.setColorFilter(
                        data.mThemeAccentColorFilter);
            }
            TextView badgeTextView = (TextView)
                    resultView.findViewById(R.id.apptray_drawer_item_badge_icon);
            // Rows without badge text hide the badge; the downloaded row gets its text from
            // setBadgeText.
            if (data.mBadgeText != null) {
                badgeTextView.setText(data.mBadgeText);
                badgeTextView.getPaint().setColorFilter(data.mDisabledColorFilter);
                badgeTextView.setVisibility(View.VISIBLE);
            } else {
                badgeTextView.setVisibility(View.GONE);
            }
            return resultView;
        }

    }

    /**
     * Class used to hold the data needed for a tray drawer item.
     */
    public static class AppTrayDrawerItemData {

        /**
         * The text to show in the item.
         */
        public String mText;

        /**
         * The icon to show in the item.
         */
        public Drawable mDrawable;

        /**
         * The background drawable to use for the item.
         */
        public Drawable mBackgroundDrawable;

        /**
         * The badge text to use for the item.
         */
        public String mBadgeText;

        /**
         * The type of the item.
         */
        public AppTrayDrawerItemType mItemType;

        /**
         * The intent that can be used when launching the activity associated with this item.
         */
        public Intent mIntent;

        /**
         * The disabled color filter to use for the item. If this is null no disabled color filter
         * will be used for the item.
         */
        public LightingColorFilter mDisabledColorFilter;

        /**
         * The theme accent color filter to use for the item. If this is null no theme accent color
         * filter will be used for the item.
         */
        public LightingColorFilter mThemeAccentColorFilter;

        /**
         * Constructor. Creates a tray drawer item.
         *
         * @param text The text to show as the name of the item.
         * @param drawable The drawable to use as the main icon of the item.
         * @param backgroundDrawable The background drawable to use for the item.
         * @param badgeText The text to show in a small badge-like background.
         * @param itemType The type of the item.
         * @param intent The intent that can be used when launching the activity associated with the
         *            item.
         * @param disabledColorFilter The color filter to apply to the item when disabled or null
         *            if the disabled color filter should not be used.
         * @param themeAccentColorFilter The color filter to apply to the item when using the theme
         *            accent color or null if the theme accent color filter should not be used.
         */
        public AppTrayDrawerItemData(String text, Drawable drawable, Drawable backgroundDrawable,
                String badgeText, AppTrayDrawerItemType itemType, Intent intent,
                LightingColorFilter disabledColorFilter, LightingColorFilter themeAccentColorFilter) {
            mText = text;
            mDrawable = drawable;
            mBackgroundDrawable = backgroundDrawable;
            mBadgeText = badgeText;
            mItemType = itemType;
            mIntent = intent;
            // A non-null value here makes the row start as not clickable through isItemClickable,
            // until enableColorFilters replaces it.
            mDisabledColorFilter = disabledColorFilter;
            mThemeAccentColorFilter = themeAccentColorFilter;
        }
    }

}
