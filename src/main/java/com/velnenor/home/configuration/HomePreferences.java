package com.velnenor.home.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Access the shared preferences asynchronously. To use, call load() and then add an
 * {@link com.velnenor.home.configuration.HomePreferences.OnPreferencesLoadedListener} if you
 * want to receive a callback when the preferences have been loaded.
 */
public class HomePreferences {

    private static final String PREFS_NAME = "home_preferences";

    private static final String KEY_RESTORE_CUSTOMIZATION = "restore_customization";

    /**
     * Volatile because it is written on an AsyncTask pool thread and read from the caller's
     * thread.
     */
    private volatile boolean mRestoreCustomization;

    private final ArrayList<OnPreferencesLoadedListener> mOnPreferencesLoadedListeners =
            new ArrayList<OnPreferencesLoadedListener>();

    private final SharedPreferences mPrefs;

    /**
     * Set on the main thread in onPostExecute. Once it is true, new listeners are called at once
     * instead of queued.
     */
    private boolean mLoadingDone;

    /**
     * Callback for when the preferences have been loaded.
     */
    public interface OnPreferencesLoadedListener {

        /**
         * Called upon completion of preference loading, or immediately if loading has already
         * been completed.
         * @param preferences The loaded preferences
         */
        void onPreferencesLoaded(HomePreferences preferences);
    }

    /**
     * Create a new HomePreferences object using the given context.
     * @param context The context to be used when loading the preferences.
     */
    public HomePreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Load the shared preferences asynchronously.
     * Register OnPreferencesLoadedListeners to receive a callback when loading is done.
     */
    public void load() {
        // Each call starts a new read. Listeners queued before it finishes are called once and
        // then dropped.
        AsyncTask<Void, Void, Void> prefsLoadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Defaults to false when the key has never been written.
                mRestoreCustomization = mPrefs.getBoolean(KEY_RESTORE_CUSTOMIZATION, false);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Set before the listeners run, so a listener that adds another listener gets it
                // called directly rather than added to the list being iterated.
                mLoadingDone = true;
                for (OnPreferencesLoadedListener listener : mOnPreferencesLoadedListeners) {
                    listener.onPreferencesLoaded(HomePreferences.this);
                }
                mOnPreferencesLoadedListeners.clear();
            }
        };
        // THREAD_POOL_EXECUTOR keeps this read from waiting behind other AsyncTasks on the default
        // serial executor.
        prefsLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Add a listener that will be notified when preferences have been loaded.
     * If loading is already completed, the listener will be called immediately.
     * @param listener the listener will be notified when preferences have been loaded.
     */
    public void addOnLoadedListener(OnPreferencesLoadedListener listener) {
        if (mLoadingDone) {
            listener.onPreferencesLoaded(this);
        } else {
            mOnPreferencesLoadedListeners.add(listener);
        }
    }

    /**
     * @return Whether the device should restore the default customization.
     */
    public boolean getRestoreCustomization() {
        return mRestoreCustomization;
    }

    /**
     * Set whether the device should restore the customization.
     * Apply changes synchronously
     * @param restore True if the device should restore to the default customization.
     * @see #setRestoreCustomization
     */
    public void setRestoreCustomizationSync(boolean restore) {
        mRestoreCustomization = restore;
        // commit() writes to disk before returning, so a process exit right after this call keeps
        // the value.
        mPrefs.edit()
                .putBoolean(KEY_RESTORE_CUSTOMIZATION, restore)
                .commit();
    }

    /**
     * Set whether the device should restore the customization.
     * @param restore True if the device should restore to the default customization.
     */
    public void setRestoreCustomization(boolean restore) {
        // The field changes at once, but apply() persists in the background, so an immediate
        // process exit can lose the stored value.
        mRestoreCustomization = restore;
        mPrefs.edit()
                .putBoolean(KEY_RESTORE_CUSTOMIZATION, restore)
                .apply();
    }

}
