package com.velnenor.home.apptray;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The app tray preference manager.
 * Stores and fetches app tray settings from the shared preferences.
 * It tracks changes and optimized the number of writes that are made.
 */
public class AppTrayPreferenceManager {

    /**
     * Available app tray sort modes
     */
    public enum SortMode {
        /** Sorts the apps with locale order */
        ALPHABETICAL("alpha"),
        /** Sorts the apps with the most used app first */
        MOST_USED("most-used"),
        /** Sorts the apps with the most recently installed app first */
        RECENTLY_INSTALLED("recent-inst"),
        /** No sorting of the apps */
        OWN_ORDER("free");

        private final String mText;

        private SortMode(String text) {
            mText = text;
        }

        /**
         * Fetches the sort mode string.
         *
         * @return The sort mode string
         */
        public String getString() {
            return mText;
        }

        /**
         * Fetches the sort mode based the sort mode string.
         *
         * @param text The sort mode string to check.
         *
         * @return The sort mode
         * @throws IllegalArgumentException is thrown if input string is
         *           not a legal sort mode.
         */
        public static SortMode getSortMode(String text) throws IllegalArgumentException {
            // The match is exact and case sensitive. Null or unknown text falls through to the
            // exception.
            for (SortMode sortMode : values()) {
                if (sortMode.getString().equals(text)) {
                    return sortMode;
                }
            }
            throw new IllegalArgumentException("Not a valid sort mode");
        }
    }

    /**
     * DEFAULT_SORT_MODE is a static constant and is already set when instances are built, even
     * though it is declared below.
     */
    private SortMode mSortMode = DEFAULT_SORT_MODE;
    private boolean mAppTrayDrawerTutorial;
    private final Context mContext;
    private static final SortMode DEFAULT_SORT_MODE = SortMode.OWN_ORDER;
    private final Object mPreferenceLock = new Object();
    /**
     * Starts true, so the first store() writes both keys even if no setter changed anything.
     */
    private boolean mHasChanged = true;

    public AppTrayPreferenceManager(Context context) {
        mContext = context;
    }

    /**
     * Reads the preferences into memory.
     */
    public void read() {
        SharedPreferences prefs = mContext.getSharedPreferences("apptray",
                Context.MODE_PRIVATE);

        SortMode sortMode = DEFAULT_SORT_MODE;
        String sortModeString = prefs.getString("sort_order", null);
        // A missing string keeps OWN_ORDER. An unknown string also keeps OWN_ORDER and is logged.
        if (sortModeString != null) {
            try {
                sortMode = SortMode.getSortMode(sortModeString);
            } catch (IllegalArgumentException e) {
                Log.e("AppTrayPreferenceManager",
                        "Couldn't convert sort order preference");
            }
        }

        // Defaults to true, so the tutorial runs until false has been stored.
        boolean appTrayDrawerTutorial = prefs.getBoolean("apptray_drawer_tutorial",
                true);

        synchronized (mPreferenceLock) {
            mSortMode = sortMode;
            mAppTrayDrawerTutorial = appTrayDrawerTutorial;
        }
    }

    /**
     * Stores the preferences in memory to the shared preferences.
     */
    public void store() {
        boolean hasChanged;
        // The dirty flag is read and cleared under the lock before writing. A setter that runs
        // during the commit sets it again, so the next store() writes once more.
        synchronized (mPreferenceLock) {
            hasChanged = mHasChanged;
            mHasChanged = false;
        }

        if (hasChanged) {
            SharedPreferences prefs = mContext.getSharedPreferences("apptray",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            synchronized (mPreferenceLock) {
                // Both values are read under one lock, so the stored pair always comes from the
                // same moment.
                editor.putString("sort_order", mSortMode.getString());
                editor.putBoolean("apptray_drawer_tutorial", mAppTrayDrawerTutorial);
            }

            boolean success = editor.commit();
            // A failed commit restores the flag so that the next store() tries again.
            if (!success) {
                synchronized (mPreferenceLock) {
                    mHasChanged = true;
                }
            }
        }
    }

    /**
     * Gets the app tray sort mode
     *
     * @return The sort mode of the apps in the content
     */
    public SortMode getSortMode() {
        synchronized (mPreferenceLock) {
            return mSortMode;
        }
    }

    /**
     * Updates the sort mode preference
     *
     * @param sortMode The sort mode to store
     */
    public void setSortMode(SortMode sortMode) {
        synchronized (mPreferenceLock) {
            if (sortMode != mSortMode) {
                mHasChanged = true;
            }
            mSortMode = sortMode;
        }
    }

    /**
     * Gets the default sort mode
     *
     * @return The default sort mode
     */
    public static SortMode getDefaultSortOrder() {
        return DEFAULT_SORT_MODE;
    }

    /**
     * Returns if the app tray drawer tutorial shall run or not.
     * @return if the tutorial shall run or not.
     */
    public boolean shouldAppTrayDrawerTutorialRun() {
        synchronized (mPreferenceLock) {
            return mAppTrayDrawerTutorial;
        }
    }

    /**
     * Will change the state of the app tray drawer tutorial.
     * @param shouldTutorialRun the state of the app tray drawer tutorial
     */
    public void setAppTrayDrawerTutorial(boolean shouldTutorialRun) {
        synchronized (mPreferenceLock) {
            if (shouldTutorialRun != mAppTrayDrawerTutorial) {
                mHasChanged = true;
            }
            mAppTrayDrawerTutorial = shouldTutorialRun;
        }
    }

    /**
     * Synchronously stores the sort order to the apptray preferences.
     * It does not update the app tray preference manager memory cache.
     *
     * @param context Context to use when fetching shared preferences
     * @param sortMode The mode to store
     * @return true if store operation succeeds, false if it fails
     */
    public static boolean storeSortOrderSync(Context context, SortMode sortMode) {
        // Writes only the sort order. The in-memory value of any manager instance is not touched,
        // so a later store() from an instance with pending changes writes its own sort order over
        // this one.
        SharedPreferences prefs = context.getSharedPreferences("apptray", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sort_order", sortMode.getString());
        return editor.commit();
    }

    /**
     * Clears all preferences related to the app tray.
     * This method is executed synchronously.
     *
     * @param context Context to use when fetching shared preferences.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apptray", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

}
