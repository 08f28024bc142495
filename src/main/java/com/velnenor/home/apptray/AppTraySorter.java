/*
 * Keeps the app tray adapter's item list ordered by the sort mode stored in the tray preferences.
 * Each trigger (a mode change, a model change, a single item change, or a statistics update in
 * most-used mode) calls sort. sort builds the new list from the own-order model, compares it with
 * the adapter's list and pushes it only if it differs. Callers then choose a full adapter refresh
 * or a single-item one. Statistics callbacks are posted to the main thread, and onDestroy detaches
 * the observer, drops queued posts and clears the adapter.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageLocation;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AppTraySorter implements ModelObserver {

    private final AppTrayModel mOwnOrderModel;
    private final AppTrayAdapter mAdapter;
    private final AppTrayPreferenceManager mPreferences;
    private final StatisticsManager.StatisticsObserver mStatisticsObserver;
    private final StatisticsManager mStatisticsManager;
    private final ResourceHandler mResourceHandler;
    private final PackageHandler mPackageHandler;
    /**
     * Posting through this handler runs the statistics-driven re-sort on the main looper,
     * whichever thread delivered the callback.
     */
    private final Handler mMainThreadHandler;

    public AppTraySorter(Context context, AppTrayModel model, AppTrayAdapter adapter,
            ResourceHandler resourceHandler, PackageHandler packageHandler) {
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mOwnOrderModel = model;
        mAdapter = adapter;
        mResourceHandler = resourceHandler;
        mPackageHandler = packageHandler;
        mPreferences = mOwnOrderModel.getPreferences();
        mStatisticsManager = StorageManager.getStatistics(context, packageHandler);
        mStatisticsObserver = createStatisticsManagerCallbacks();
        // The observer is registered here, so onDestroy must be called to unregister it.
        mStatisticsManager.addStatisticsObserver(mStatisticsObserver);
    }

    /**
     * Removing all callbacks and messages drops any re-sort the statistics observer posted but
     * that has not run, so it cannot touch the adapter after teardown.
     */
    public void onDestroy() {
        mAdapter.setModelItems(null, false);
        mStatisticsManager.removeStatisticsObserver(mStatisticsObserver);
        mMainThreadHandler.removeCallbacksAndMessages(null);
    }

    private StatisticsManager.StatisticsObserver createStatisticsManagerCallbacks() {
        return new StatisticsManager.StatisticsObserver() {

            @Override
            public void onStatisticsItemChanged(StatisticsItem item) {
                // Other modes do not depend on start counts, so they ignore the update. The
                // runnable reads the mode again, since it may change before the post runs.
                AppTrayPreferenceManager.SortMode sortMode = getSortMode();
                if (sortMode == AppTrayPreferenceManager.SortMode.MOST_USED) {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean hasChanged = sort(getSortMode());
                            if (hasChanged) {
                                mAdapter.onModelChanged();
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Setting the current mode again does nothing. The new mode is saved before sorting because
     * sort receives getSortMode(), which reads it back, and storePreferencesAsync persists it.
     */
    public void setSortMode(AppTrayPreferenceManager.SortMode newSortMode) {
        AppTrayPreferenceManager.SortMode oldSortMode = getSortMode();
        if (newSortMode != oldSortMode) {
            mPreferences.setSortMode(newSortMode);
            mOwnOrderModel.storePreferencesAsync();
            boolean hasChanged = sort(getSortMode());
            if (hasChanged) {
                mAdapter.onModelChanged();
            }
        }
    }

    public AppTrayPreferenceManager.SortMode getSortMode() {
        return mPreferences.getSortMode();
    }

    /**
     * Returns whether the adapter's list was replaced. Sorted modes use the list from
     * getActivityItems and tell the adapter to ignore item locations; own order passes the model's
     * items with their locations.
     */
    private boolean sort(AppTrayPreferenceManager.SortMode sortOrder) {
        List<Item> oldList = mAdapter.getModelItems();
        List<Item> newList;
        boolean ignoreLocation = false;
        switch (sortOrder) {
            case ALPHABETICAL:
            case MOST_USED:
            case RECENTLY_INSTALLED:
                // Collections.sort is stable, so items with equal keys keep their relative order
                // from getActivityItems.
                newList = mOwnOrderModel.getActivityItems();
                Comparator<Item> comparator = getComparatorForSortMode(sortOrder);
                Collections.sort(newList, comparator);
                // Runs after sorting so that removing items keeps the sorted order; only recently
                // installed mode removes anything.
                filterItemsIfNeeded(newList, sortOrder);
                ignoreLocation = true;
                break;
            case OWN_ORDER:
            default:
                newList = mOwnOrderModel.getItems();
                break;
        }
        // compareLists returns true when the lists match, so hasChanged is its negation; locations
        // count only in own order.
        boolean hasChanged = !compareLists(newList, oldList, ignoreLocation);
        if (hasChanged) {
            mAdapter.setModelItems(newList, ignoreLocation);
        }
        return hasChanged;
    }

    /**
     * Returns null for own order, which sort never requests. Each map is fetched once here and
     * captured by the comparator instead of being looked up on every comparison.
     */
    private Comparator<Item> getComparatorForSortMode(AppTrayPreferenceManager.SortMode sortOrder) {
        Comparator<Item> comparator = null;
        switch (sortOrder) {
            case ALPHABETICAL:
                final Map<Item, ResourceItem> resources = mResourceHandler.getResources();
                comparator = new Comparator<Item>() {
                    private final Collator collator = Collator.getInstance();

                    @Override
                    public int compare(Item lhv, Item rhv) {
                        // An item with no resource compares as an empty label, which collates
                        // before non-empty labels.
                        String l = "";
                        ResourceItem resourceL = resources.get(lhv);
                        if (resourceL != null) {
                            l = resourceL.getLabel();
                        }
                        String r = "";
                        ResourceItem resourceR = resources.get(rhv);
                        if (resourceR != null) {
                            r = resourceR.getLabel();
                        }
                        return collator.compare(l, r);
                    }
                };
                break;
            case RECENTLY_INSTALLED:
                // Newest install first: an item installed at time 200 against one at 100 returns
                // -1, so the 200 item comes earlier.
                final Map<String, Long> installTimes = mPackageHandler.getInstallTimes();
                comparator = new Comparator<Item>() {
                    @Override
                    public int compare(Item lhv, Item rhv) {
                        long l = PackageHandler.getPackageInstallTime(lhv.getPackageName(),
                                installTimes);
                        long r = PackageHandler.getPackageInstallTime(rhv.getPackageName(),
                                installTimes);
                        if (l > r) {
                            return -1;
                        } else if (l < r) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                };
                break;
            case MOST_USED:
                // Highest start count first. Each item is cast to ActivityItem, so the list being
                // sorted must hold only activity items.
                final Map<StatisticsManager.StatisticsKey, StatisticsItem> statisticsItems =
                        mStatisticsManager.getStatisticsItems();
                comparator = new Comparator<Item>() {
                    @Override
                    public int compare(Item lhv, Item rhv) {
                        int l = StatisticsManager.getStartCount(lhv.getPackageName(),
                                ((ActivityItem)lhv).getName(), statisticsItems);
                        int r = StatisticsManager.getStartCount(rhv.getPackageName(),
                                ((ActivityItem)rhv).getName(), statisticsItems);
                        if (l > r) {
                            return -1;
                        } else if (l < r) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                };
                break;
            case OWN_ORDER:
                break;
            default:
                break;
        }

        return comparator;
    }

    /**
     * Removes items from the passed list in place when their package is not downloaded, and
     * returns true if any were removed; other modes leave the list untouched.
     */
    private boolean filterItemsIfNeeded(List<Item> items, AppTrayPreferenceManager.SortMode mode) {
        boolean hasChanged;
        switch (mode) {
            case RECENTLY_INSTALLED:
                List<Item> removable = new ArrayList<Item>();
                for (Item item : items) {
                    if (!mPackageHandler.isPackageDownloaded(item.getPackageName())) {
                        removable.add(item);
                    }
                }
                items.removeAll(removable);
                hasChanged = !removable.isEmpty();
                break;
            default:
                hasChanged = false;
                break;
        }
        return hasChanged;
    }

    /**
     * True only when both lists have the same size and equal items at every index, and, when
     * ignoreLocation is false, each pair's getLocation() values are also equal. Two empty lists
     * count as identical.
     */
    private static boolean compareLists(List<Item> l1, List<Item> l2, boolean ignoreLocation) {
        boolean isIdentical = false;
        int numItems = l1.size();
        int numOldItems = l2.size();
        if (numItems == numOldItems) {
            isIdentical = true;
            for (int index = 0; index < numItems; index++) {
                Item xa = l1.get(index);
                Item xb = l2.get(index);
                if (!xa.equals(xb)) {
                    isIdentical = false;
                    break;
                } else if (!ignoreLocation) {
                    ItemLocation xLoc = xa.getLocation();
                    ItemLocation yLoc = xb.getLocation();
                    if (!xLoc.equals(yLoc)) {
                        isIdentical = false;
                        break;
                    }
                }
            }
        }
        return isIdentical;
    }

    /**
     * Finds the item by unique id in the adapter's current order and reads its page into a pooled
     * PageLocation, recycling it afterwards. An item not in the adapter gives Integer.MAX_VALUE.
     */
    public int getPageFromItem(Item item) {
        int index =
                mAdapter.getIndex(item.getUniqueId());
        if (index != -1) {
            PageLocation loc = PageLocation.obtain();
            mAdapter.getLocation(index, loc);
            int page = loc.page;
            loc.recycle();
            return page;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * The adapter gets a full refresh whether or not sort replaced its list.
     */
    @Override
    public void onModelChanged() {
        sort(getSortMode());
        mAdapter.onModelChanged();
    }

    @Override
    public void onModelItemChanged(Item item) {
        switch (getSortMode()) {
            case ALPHABETICAL:
            case MOST_USED:
            case RECENTLY_INSTALLED:
                boolean hasChanged = sort(getSortMode());
                if (hasChanged) {
                    mAdapter.onModelChanged();
                } else {
                    mAdapter.onModelItemChanged(item);
                }
                break;
            case OWN_ORDER:
            default:
                mAdapter.onModelItemChanged(item);
        }
    }

}
