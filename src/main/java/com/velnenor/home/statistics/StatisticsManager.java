package com.velnenor.home.statistics;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manager for loading and manipulating statistics data (start counts).
 */
public class StatisticsManager {

    /**
     * How the value in the statistics map is set. This key contains all needed to uniquely identify
     * an item
     */
    public static class StatisticsKey {
        private final String mPackageName;
        private final String mName;
        /**
         * Create the statistics key
         *
         * @param packageName
         *            Package name for component name
         * @param name
         *            ComponentName for statistic
         */
        public StatisticsKey(String packageName, String name) {
            mPackageName = packageName;
            mName = name;
        }

        /**
         * Hash covers exactly the two fields compared in equals, so keys built separately from
         * equal strings find the same map entry.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mName == null) ? 0 : mName.hashCode());
            result = prime * result + ((mPackageName == null) ? 0 : mPackageName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class comparison, so a subclass key never equals a StatisticsKey even with the
            // same names.
            if (getClass() != obj.getClass()) {
                return false;
            }
            StatisticsKey other = (StatisticsKey) obj;
            if (mName == null) {
                if (other.mName != null) {
                    return false;
                }
            } else if (!mName.equals(other.mName)) {
                return false;
            }
            if (mPackageName == null) {
                if (other.mPackageName != null) {
                    return false;
                }
            } else if (!mPackageName.equals(other.mPackageName)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Listener for statistic changes.
     */
    public static interface StatisticsObserver {

        /**
         * Called when statistic item is changed and saved.
         * @param item
         *            Statistic item
         */
        void onStatisticsItemChanged(StatisticsItem item);
    }

    private Storage mStorage;
    private PackageHandler mPackageHandler;
    private OnPackageChangeListener mPackageChangeListener;

    /**
     * The current data for statistics
     */
    private ConcurrentMap<StatisticsKey, StatisticsItem> mStatisticsItems =
            new ConcurrentHashMap<StatisticsKey, StatisticsItem>();

    private List<StatisticsObserver> mStatisticsObservers = new ArrayList<StatisticsObserver>();

    /**
     * Mark when the items are loaded. This is used to prevent double loading of items
     */
    private AtomicBoolean mIsLoaded = new AtomicBoolean(false);

    /**
     * Create the manager for statistics
     *
     * @param storage
     *            Storage instance
     * @param packageHandler
     *            Package handler instance
     */
    public StatisticsManager(Storage storage, PackageHandler packageHandler) {
        // Package callbacks are delivered on the main thread, where the AsyncTask callbacks that
        // also edit the map run.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mStorage = storage;
        mPackageHandler = packageHandler;
        mPackageChangeListener = new OnPackageChangeListener() {
            @Override
            public void onPackageRemoved(String packageName) {
                removeStatisticsData(packageName);
            }

            @Override
            public void onPackageChanged(String packageName) {
                // Only the activities still present survive; statistics for names missing from
                // this set are deleted. An empty set deletes nothing, leaving all entries.
                Set<ActivityItem> itemSet = mPackageHandler.getActivityItemSet(packageName);
                if (!itemSet.isEmpty()) {
                    Set<String> activityNames = new HashSet<String>();
                    for (ActivityItem item : itemSet) {
                        activityNames.add(item.getName());
                    }
                    removeStatisticsData(packageName, activityNames);
                }
            }

            @Override
            public void onPackageAdded(String packageName) {
                // Never doing anything on package added.
            }
        };
        mPackageHandler.addOnPackageChangeListener(mPackageChangeListener, mainThreadHandler);
    }

    /**
     * Return a copy of the loaded map with statistics data
     *
     * @return The map with statistics data
     */
    public Map<StatisticsKey, StatisticsItem> getStatisticsItems() {
        // return a new map so that if data is loaded from it and then updated it won't mess with
        // something else.
        return new HashMap<StatisticsKey, StatisticsItem>(mStatisticsItems);
    }

    /**
     * Absent entries count as zero, so callers never need to distinguish "never started" from "not
     * loaded".
     */
    public static int getStartCount(String packageName, String name, Map<StatisticsKey, StatisticsItem> statisticsItems) {
        int retValue = 0;
        StatisticsKey key = new StatisticsKey(packageName, name);
        StatisticsItem item = statisticsItems.get(key);
        if (item != null) {
            retValue = item.getStartCount();
        }
        return retValue;
    }

    public int getStartCount(String packageName, String name) {
        return getStartCount(packageName, name, mStatisticsItems);
    }

    /**
     * Increment an activity start count and store it in the database.
     *
     * @param packageName
     *            Package name for component name
     * @param name
     *            ComponentName for statistic
     */
    public void incrementStartCount(String packageName, String name) {
        StatisticsKey key = new StatisticsKey(packageName, name);

        // Get-then-put is not atomic; two concurrent first increments for one key can each create
        // an item and one count is lost.
        StatisticsItem item = mStatisticsItems.get(key);
        if (item == null) {
            item = new StatisticsItem(key.mPackageName, key.mName);
            mStatisticsItems.put(key, item);
        }

        int startCount = item.getStartCount();
        startCount++;
        item.setStartCount(startCount);

        // The map already holds the new count; if the write fails, the entry is dropped from the
        // map rather than rolled back.
        writeItemToStorage(key, item);
    }

    /**
     * Convenience method for calling {@link #incrementStartCount(String, String)} with the
     * package and class name of an activity or launcher shortcut item.
     *
     * @param item
     *            item to increment start count for
     */
    public void incrementStartCount(Item item) {
        if (item instanceof ActivityItem) {
            String packageName = item.getPackageName();
            String name = ((ActivityItem) item).getName();
            incrementStartCount(packageName, name);
        } else if (item instanceof ShortcutItem) {
            ShortcutItem shortcutItem = (ShortcutItem) item;
            String pkgName = shortcutItem.getPackageName();
            // Only launcher shortcuts with both package and class name are counted; other
            // shortcuts and item types are ignored.
            if (pkgName != null && shortcutItem.isLauncherShortcut()) {
                String className = shortcutItem.getClassName();
                if (className != null) {
                    incrementStartCount(pkgName, className);
                }
            }
        }
    }

    /**
     * Register an observer to listen to statistics updates.
     *
     * @param statisticsObserver
     *            The observer that should be notified when statistics changes.
     */
    public void addStatisticsObserver(StatisticsObserver statisticsObserver) {
        // Plain ArrayList, so add, remove and notification are expected on the same thread.
        mStatisticsObservers.add(statisticsObserver);
    }

    /**
     * Unregister an observer that has already been registered with
     * {@link #addStatisticsObserver(StatisticsObserver)}.
     *
     * @param statisticsObserver
     *            The observer to remove.
     */
    public void removeStatisticsObserver(StatisticsObserver statisticsObserver) {
        mStatisticsObservers.remove(statisticsObserver);
    }

    /**
     * Sync version of loading statistics data. This method should be used with care so the main
     * thread isn't stopped.
     *
     * This method checks the already loaded flag and should be called once in the lifetime of a
     * {@link StatisticsManager} instance.
     *
     * @see #syncStatisticsData()
     */
    public void readStatisticsDataFromStorageSync() {
        // Check and set are separate steps, so two threads calling at once could both load;
        // entries would be overwritten with equal data.
        if (!mIsLoaded.get()) {
            List<StatisticsItem> statisticsItems = mStorage.getApplicationStatistics();
            for (StatisticsItem statisticsItem : statisticsItems) {
                StatisticsKey statisticsKey = new StatisticsKey(
                        statisticsItem.getPackageName(), statisticsItem.getName());
                // Loaded items are put after any increments already made, replacing them for the
                // same key.
                mStatisticsItems.put(statisticsKey, statisticsItem);
            }
            mIsLoaded.set(true);
        }
    }

    /**
     * Check if all items loaded by readStatisticsDataFromStorageSync() are still installed in
     * the system, and remove those that are not.
     */
    public void syncStatisticsData() {
        // Does nothing before loading, so an empty map is never mistaken for "everything
        // uninstalled".
        if (mIsLoaded.get()) {
            List<StatisticsKey> toBeRemoved = new ArrayList<StatisticsKey>();
            for (Iterator<StatisticsKey> it = mStatisticsItems.keySet().iterator(); it.hasNext();) {
                StatisticsKey statisticsKey = it.next();
                StatisticsItem statisticsItem = mStatisticsItems.get(statisticsKey);
                // Removal is deferred to a second pass so the key set is not modified during this
                // scan.
                if (!mPackageHandler.isActivityInstalled(statisticsItem.getPackageName(),
                        statisticsItem.getName())) {
                    toBeRemoved.add(statisticsKey);
                }
            }
            for (Iterator<StatisticsKey> it = toBeRemoved.iterator(); it.hasNext();) {
                StatisticsKey statisticsKey = it.next();
                // Removed from memory right away, while the database delete runs later on a
                // background task.
                StatisticsItem statisticsItem = mStatisticsItems.remove(statisticsKey);
                removeStatisticsData(statisticsItem.getPackageName(), statisticsItem.getName());
            }
        }
    }

    /**
     * Send request to the storage to remove a statistics item
     * @param packagename The package to remove
     * @param activityname the activity to remove
     */
    public void removeStatisticsData(final String packagename, final String activityname) {
        AsyncTask<Void, Void, Void> storeTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                StatisticsItem item = new StatisticsItem(packagename, activityname);
                mStorage.deleteStatisticsItem(item);
                return null;
            }
        };
        // Run the statistics store operation.
        storeTask.execute();
    }

    /**
     * Send request to the storage for removing all relevant statistic for a package name.
     * @param packagename the package to remove data for.
     */
    public void removeStatisticsData(final String packagename) {
        AsyncTask<Void, Void, Void> storeTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mStorage.deleteStatistics(packagename);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Memory is cleared only after the database delete finishes, on the main thread.
                List<StatisticsKey> toBeRemoved = new ArrayList<StatisticsKey>();
                for (Iterator<StatisticsKey> iterator = mStatisticsItems.keySet().iterator(); iterator
                        .hasNext();) {
                    StatisticsKey key = iterator.next();
                    // Keys with a null package name would throw here; keys come from
                    // incrementStartCount or storage.
                    if (key != null && key.mPackageName.equals(packagename)) {
                        toBeRemoved.add(key);
                    }
                }
                for (Iterator<StatisticsKey> iterator = toBeRemoved.iterator(); iterator.hasNext();) {
                    StatisticsKey key = iterator.next();
                    mStatisticsItems.remove(key);
                }
            }
        };
        // Run the statistics store operation.
        storeTask.execute();
    }

    /**
     * Send request to the storage for removing all relevant statistic for a package name with
     * exceptions for it's current activity names
     *
     * @param packagename the package to remove data for.
     * @param activityNames
     *            The activity names not to remove
     */
    public void removeStatisticsData(final String packagename, final Set<String> activityNames) {
        AsyncTask<Void, Void, List<StatisticsKey>> storeTask = new AsyncTask<Void, Void, List<StatisticsKey>>() {
            @Override
            protected List<StatisticsKey> doInBackground(Void... params) {
                List<StatisticsKey> allKeys = new ArrayList<StatisticsKey>();
                List<StatisticsKey> toBeRemoved = new ArrayList<StatisticsKey>();

                for (Iterator<StatisticsKey> iterator = mStatisticsItems.keySet().iterator(); iterator
                        .hasNext();) {
                    StatisticsKey key = iterator.next();
                    // Runs on a background thread, reading the concurrent map; items removed
                    // meanwhile are skipped by the null check below.
                    if (key != null && packagename.equals(key.mPackageName)) {
                        allKeys.add(key);
                    }
                }
                for (Iterator<StatisticsKey> iterator = allKeys.iterator(); iterator.hasNext();) {
                    StatisticsKey key = iterator.next();
                    if (!activityNames.contains(key.mName)) {
                        toBeRemoved.add(key);
                    }
                }
                // iterate over activity statistics and remove
                for (Iterator<StatisticsKey> iterator = toBeRemoved.iterator(); iterator.hasNext();) {
                    StatisticsKey key = iterator.next();
                    StatisticsItem item = mStatisticsItems.get(key);
                    if (item != null) {
                        mStorage.deleteStatisticsItem(item);
                    }
                }
                return toBeRemoved;
            }

            // In-memory removal happens on the main thread after every listed database delete has
            // been issued.
            @Override
            protected void onPostExecute(List<StatisticsKey> removed) {
                for (StatisticsKey key : removed) {
                    mStatisticsItems.remove(key);
                }
            }
        };
        // Run the statistics store operation.
        storeTask.execute();
    }

    /**
     * Send request to the observers that an item have been changed
     * @param item the change item
     */
    private void notifyStatisticsItemChanged(StatisticsItem item) {
        for (StatisticsObserver observer : mStatisticsObservers) {
            observer.onStatisticsItemChanged(item);
        }
    }

    /**
     * Write a new item to storage
     * @param key The key for storing
     * @param item the item to update
     */
    private void writeItemToStorage(final StatisticsKey key, final StatisticsItem item) {
        AsyncTask<StatisticsItem, Void, Long> storeTask = new AsyncTask<StatisticsItem, Void, Long>() {
            @Override
            protected Long doInBackground(StatisticsItem... params) {
                StatisticsItem statisticsItemItem = params[0];
                // The insert result is a row id; null or -1 is treated as failure.
                return mStorage.insertStatisticsItem(statisticsItemItem);
            }

            @Override
            protected void onPostExecute(Long result) {
                if (result != null && result != -1) {
                    notifyStatisticsItemChanged(item);
                } else {
                    // Remove from map to not have old values.
                    // The statistics observers will not be notified.
                    mStatisticsItems.remove(key, item);
                }
            }
        };

        // Run the statistics store operation.
        storeTask.execute(item);
    }
}
