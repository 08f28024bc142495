/*
 * Drives a launcher search bar. It launches the system's global search or voice search activity
 * from the bar's icons, loads those icons from the search activity's manifest meta-data, and shows
 * or hides the bar from a stored boolean preference. The constructor listens for changes of the
 * global search activity and queues a task on a single-thread executor. That task opens the
 * preferences, subscribes to their changes and posts the visibility to the main thread, where
 * mShowSearchBarUserConfiguration is written and the listener and view are updated. setView must
 * come before any search, icon, show or hide call, since those dereference mSearchBarView without
 * a check.
 */
package com.velnenor.home.search;

import android.app.ActivityOptions;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.debug.Logx;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.settings.SearchBarSettingsFragment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class SearchBarPresenter implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SearchBarPresenter";

    /**
     * The same string names both the preferences file and the boolean key inside it, and
     * onSharedPreferenceChanged compares incoming keys against it.
     */
    private static final String SEARCH_BAR_SHARED_PREFERENCES_KEY = "SEARCH_BAR_SHARED_PREFERENCES_KEY";

    private static final String SEARCH_BAR_OPTIONS_FRAGMENT_TAG = "SEARCH_BAR_OPTIONS_FRAGMENT";

    private final Handler mMainHandler;

    private final Context mContext;

    private final SearchManager mSearchManager;

    private final SearchActivityReceiver mSearchActivityReceiver = new SearchActivityReceiver();

    private final SearchBarSettingsFragment mSearchBarSettingsFragment;

    /**
     * Completes with the preferences once the background task has run; onDestroy waits on it so
     * the change listener is removed from the same instance it was added to.
     */
    private final FutureTask<SharedPreferences> mSearchBarPreferencesFuture;

    /**
     * One thread runs all preference reads in submission order, so a later visibility read cannot
     * finish before an earlier one.
     */
    private final ExecutorService mPreferenceExecutor = Executors.newSingleThreadExecutor();

    private SearchBarPresenterListener mListener;

    private SearchBarView mSearchBarView;

    private Vibrator mVibrator;

    /**
     * Written only on the main thread through mMainHandler; it stays false until the first
     * preference read is posted, so show and hide do nothing before then.
     */
    private boolean mShowSearchBarUserConfiguration;

    /**
     * Used as the preference value when nothing has been stored yet; it is read from a boolean
     * resource.
     */
    private final boolean mShowSearchBarDefaultConfiguration;

    public SearchBarPresenter(Context context, SearchManager searchManager) {
        mContext = context;
        mSearchManager = searchManager;

        mMainHandler = new Handler(mContext.getMainLooper());

        mSearchBarSettingsFragment = new SearchBarSettingsFragment();
        mSearchBarSettingsFragment.setStyle(0,
                R.style.SettingsSearchBarDialogTheme);

        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        mShowSearchBarDefaultConfiguration = HomeApplication.getResourceManager(context).getBoolean(
                R.bool.show_search_bar);

        // Paired with the unregisterReceiver call in onDestroy.
        registerSearchActivityReceiver();

        mSearchBarPreferencesFuture = new FutureTask<SharedPreferences>(
                new Callable<SharedPreferences>() {
                    @Override
                    public SharedPreferences call() throws Exception {
                        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                                SEARCH_BAR_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
                        // Registering inside the task ties the listener to the exact
                        // SharedPreferences the future returns, which onDestroy later unregisters
                        // from.
                        sharedPreferences.registerOnSharedPreferenceChangeListener(SearchBarPresenter.this);
                        updateSearchBarVisibility(sharedPreferences);
                        return sharedPreferences;
                    }
                });

        mPreferenceExecutor.submit(mSearchBarPreferencesFuture);
    }

    /**
     * get() blocks the calling thread until the constructor's preference task has finished. If
     * that task failed or the wait is interrupted, only a debug log is written and the rest of the
     * cleanup still runs. shutdown lets queued reads finish but accepts no new ones.
     */
    public void onDestroy() {
        mContext.unregisterReceiver(mSearchActivityReceiver);

        try {
            mSearchBarPreferencesFuture.get().unregisterOnSharedPreferenceChangeListener(this);
        } catch (InterruptedException e) {
            Logx.d("Could not unregister from SearchBarPreferences:" + e.getMessage());
        } catch (ExecutionException e) {
            Logx.d("Could not unregister from SearchBarPreferences." + e.getMessage());
        }

        if (mSearchBarView != null) {
            mSearchBarView.setListener(null);
        }

        mVibrator = null;
        mListener = null;

        mPreferenceExecutor.shutdown();
    }

    public void setSearchBarPresenterListener(SearchBarPresenterListener listener) {
        mListener = listener;
    }

    private void registerSearchActivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SearchManager.INTENT_GLOBAL_SEARCH_ACTIVITY_CHANGED);
        mContext.registerReceiver(mSearchActivityReceiver, filter);
    }

    /**
     * Wires the view's callbacks to search, voice search and the settings dialog, then applies the
     * visibility known so far and loads the icons. The preference read may still be pending, so
     * this can apply false and be corrected later by the posted update.
     */
    public void setView(SearchBarView searchBarView) {
        mSearchBarView = searchBarView;
        mSearchBarView.setListener(new SearchBarView.SearchBarViewListener() {
            @Override
            public void onVoiceSearchClicked() {
                startVoiceSearch();
            }

            @Override
            public void onSearchClicked() {
                startSearch(null, false, null);
            }

            @Override
            public void onSearchLongPressed() {
                // Gives a 50 ms vibration before the settings dialog opens.
                mVibrator.vibrate(50);
                showSearchBarDialog();
            }
        });
        mSearchBarView.setVisible(mShowSearchBarUserConfiguration);
        updateSearchIcons();
    }

    private void showSearchBarDialog() {
        DialogFactory.showDialog(SEARCH_BAR_OPTIONS_FRAGMENT_TAG, mSearchBarSettingsFragment);
    }

    /**
     * Start a global search activity.
     * 
     * @param initialQuery A query to jump-start the search. May be null.
     * @param selectInitialQuery Whether the initial query should be preselected, so that it's
     *            automatically replaced if the user starts to type.
     * @param appSearchData A setting-specific Bundle containing information that should be
     *            available to all global search providers.
     */
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        // With no global search activity there is nothing to target, so only a warning is logged
        // and no toast is shown, unlike a failed launch below.
        ComponentName globalSearchActivity = mSearchManager.getGlobalSearchActivity();
        if (globalSearchActivity == null) {
            Log.w(TAG, "No global search activity found.");
            return;
        }

        Intent intent = new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(globalSearchActivity);

        // The caller's bundle is copied, not modified, and "source" is always set to
        // "launcher-search", replacing any value the caller passed.
        Bundle appSearchData1;
        if (appSearchData == null) {
            appSearchData1 = new Bundle();
        } else {
            appSearchData1 = new Bundle(appSearchData);
        }
        appSearchData1.putString("source", "launcher-search");
        intent.putExtra(SearchManager.APP_DATA, appSearchData1);

        // A null or empty query adds no query extras; EXTRA_SELECT_QUERY is only added when true,
        // so false is expressed by its absence.
        if (!TextUtils.isEmpty(initialQuery)) {
            intent.putExtra(SearchManager.QUERY, initialQuery);
            if (selectInitialQuery) {
                intent.putExtra(SearchManager.EXTRA_SELECT_QUERY, selectInitialQuery);
            }
        }

        // The scale-up animation starts from the search icon's component.
        boolean success = startActivitySafely(intent, mSearchBarView.getSearchIconComponent());
        if (!success) {
            Toast.makeText(mContext, R.string.home_error_activity_not_found_txt, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First targets the web-search recognizer inside the global search activity's package, so that
     * text and voice search come from the same app. If that launch fails, it retries with any
     * handler. When there is no global search activity, both attempts are unrestricted.
     */
    public void startVoiceSearch() {
        ComponentName globalSearchActivity = mSearchManager.getGlobalSearchActivity();

        Intent intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (globalSearchActivity != null) {
            intent.setPackage(globalSearchActivity.getPackageName());
        }

        boolean success = startActivitySafely(intent, mSearchBarView.getVoiceSearchIconComponent());
        if (!success) {
            // Retry without restricting the package
            intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!startActivitySafely(intent, mSearchBarView.getVoiceSearchIconComponent())) {
                Toast.makeText(mContext, R.string.home_error_activity_not_found_txt, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns false instead of throwing when the target is missing or not permitted, so that
     * callers can retry or show a toast; other exceptions still propagate.
     */
    private boolean startActivitySafely(Intent intent, Component component) {
        boolean success = false;
        try {
            ActivityOptions opts = makeScaleUpAnimation(component);
            mContext.startActivity(intent, opts.toBundle());
            success = true;
        } catch (SecurityException e) {
            Log.w(TAG, "Failed to start activity " + component + " - " + e.getMessage());
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Failed to start activity " + component + " - " + e.getMessage());
        }

        return success;
    }

    /**
     * The animation origin is the component's world position plus its first point's offset,
     * truncated to int. Example: world X 100.7 and point X 4.5 give 105.2, so x = 105. The start
     * size is the component's width and height, also truncated.
     */
    private static ActivityOptions makeScaleUpAnimation(Component source) {
        int x = (int) (source.getWorldX() + source.getPointX(0));
        int y = (int) (source.getWorldY() + source.getPointY(0));
        return ActivityOptions.makeScaleUpAnimation(source.getScene().getView(), x, y,
                (int) source.getWidth(), (int) source.getHeight());
    }

    /**
     * Updates constraint to fit the global search- and voice search icons and create
     * {@link Bitmap} from the available resources.
     */
    public void updateSearchIcons() {
        // Search icon
        Bitmap searchIcon = null;
        // The search icon comes from the global search activity's meta-data, redrawn within the
        // view's maximum icon size. A decoded default is used when that lookup or the redraw
        // yields nothing.
        Drawable searchDrawable = getGlobalSearchIcon();
        if (searchDrawable != null) {
            searchIcon = createBitmapFromDrawable(searchDrawable, mSearchBarView.getMaxIconWidth(),
                    mSearchBarView.getMaxIconHeight());
        }
        if (searchIcon == null) {
            searchIcon = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.ic_home_search_normal_holo, null);
        }
        mSearchBarView.setSearchIcon(searchIcon);

        // Voice search icon
        ComponentName voiceSearchActivity = getVoiceSearchActivity();
        // Unlike the search icon, the voice icon stays null when no activity handles
        // ACTION_WEB_SEARCH, so the view is given null rather than a default.
        Bitmap voiceSearchIcon = null;
        if (voiceSearchActivity != null) {
            Drawable voiceSearchIconDrawable = getVoiceSearchIconFromActivity(voiceSearchActivity);
            if (voiceSearchIconDrawable != null) {
                voiceSearchIcon = createBitmapFromDrawable(voiceSearchIconDrawable,
                        mSearchBarView.getMaxIconWidth(), mSearchBarView.getMaxIconHeight());
            }
            if (voiceSearchIcon == null) {
                // Draw default icon if no suitable one was found.
                voiceSearchIcon = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_home_voice_search_holo, null);
            }
        }
        mSearchBarView.setVoiceSearchIcon(voiceSearchIcon);
    }

    /**
     * Returns null when either clipped dimension is not positive, so callers fall back to their
     * default resource.
     */
    private static Bitmap createBitmapFromDrawable(Drawable drawable, int maxWidth, int maxHeight) {
        Bitmap result = null;

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // Each side is clipped on its own, so the aspect ratio is not kept. Example: a 96x48
        // drawable with a 64x64 maximum becomes a 64x48 bitmap, squeezed horizontally.
        width = Math.min(maxWidth, width);
        height = Math.min(maxHeight, height);

        // A drawable without an intrinsic size reports -1, which survives Math.min and lands here
        // as no bitmap.
        if (width > 0 && height > 0) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }

        return result;
    }

    /**
     * Tries the search-specific meta-data key, then the generic toolbar key. The result is null
     * when there is no global search activity or when neither key gives an icon.
     */
    private Drawable getGlobalSearchIcon() {
        ComponentName globalSearchActivity = mSearchManager.getGlobalSearchActivity();
        Drawable icon = null;
        if (globalSearchActivity != null) {
            icon = getIconFromMetaData(globalSearchActivity,
                    "com.android.launcher.toolbar_search_icon");
            if (icon == null) {
                icon = getIconFromMetaData(globalSearchActivity, "com.android.launcher.toolbar_icon");
            }
        }

        return icon;
    }

    /**
     * Looks for a voice-search handler inside the global search package first, then for any
     * handler; the result is null if none resolves.
     */
    private ComponentName getVoiceSearchActivity() {
        ComponentName globalSearchActivity = mSearchManager.getGlobalSearchActivity();
        PackageManager pm = mContext.getPackageManager();
        ComponentName voiceSearchActivity = null;
        if (globalSearchActivity != null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
            intent.setPackage(globalSearchActivity.getPackageName());
            voiceSearchActivity = intent.resolveActivity(pm);
        }

        if (voiceSearchActivity == null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
            voiceSearchActivity = intent.resolveActivity(pm);
        }

        return voiceSearchActivity;
    }

    /**
     * Uses the same two-step lookup as the search icon, but with the voice-specific key first.
     */
    private Drawable getVoiceSearchIconFromActivity(ComponentName voiceSearchActivity) {
        Drawable icon = getIconFromMetaData(voiceSearchActivity,
                "com.android.launcher.toolbar_voice_search_icon");

        if (icon == null) {
            icon = getIconFromMetaData(voiceSearchActivity, "com.android.launcher.toolbar_icon");
        }

        return icon;
    }

    /**
     * Bundle.getInt returns 0 for a missing key, which is treated as no icon. The drawable is
     * loaded from the target activity's own resources. A missing package or resource only logs a
     * warning and returns null.
     */
    private Drawable getIconFromMetaData(ComponentName activityName, String iconMetaData) {
        Drawable icon = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            ActivityInfo info = pm.getActivityInfo(activityName, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;

            if (metaData != null) {
                int iconResourceId = metaData.getInt(iconMetaData);
                if (iconResourceId != 0) {
                    Resources res = pm.getResourcesForActivity(activityName);
                    icon = res.getDrawable(iconResourceId);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Failed to load toolbar icon; "
                    + activityName.flattenToShortString()
                    + " not found", e);
        } catch (Resources.NotFoundException nfe) {
            Log.w(TAG, "Failed to load toolbar icon from "
                    + activityName.flattenToShortString(), nfe);
        }

        return icon;
    }

    /**
     * Show search bar.
     */
    public void show() {
        // Only acts when the stored preference allows the bar, so a bar the user turned off is
        // never shown by callers.
        if (mShowSearchBarUserConfiguration) {
            mSearchBarView.show();
        }
    }

    /**
     * Hide search bar.
     */
    public void hide() {
        if (mShowSearchBarUserConfiguration) {
            mSearchBarView.hide();
        }
    }

    /**
     * Unlike show and hide, this does nothing when no view has been set. Icons are reloaded
     * because the view's maximum icon size may change.
     */
    public void updateConfiguration() {
        if (mSearchBarView != null) {
            mSearchBarView.updateConfiguration();
            updateSearchIcons();
        }
    }

    /** Called when the 'Show Search Bar' preferences has changed */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Re-reads on the preference executor instead of using the passed instance, so this read
        // is ordered after the initial task. The returned future is not kept.
        if (key.equals(SEARCH_BAR_SHARED_PREFERENCES_KEY)) {
            mPreferenceExecutor.submit(new FutureTask<SharedPreferences>(
                    new Callable<SharedPreferences>() {
                        @Override
                        public SharedPreferences call() throws Exception {
                            SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                                    SEARCH_BAR_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
                            updateSearchBarVisibility(sharedPreferences);
                            return sharedPreferences;
                        }
                    }));
        }
    }

    private void updateSearchBarVisibility(SharedPreferences sharedPreferences) {
        // Runs on the executor thread. Only the read happens here, and every field write and view
        // call is posted to the main thread.
        final boolean showSearchBar = sharedPreferences.getBoolean(SEARCH_BAR_SHARED_PREFERENCES_KEY, mShowSearchBarDefaultConfiguration);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The field is updated even without a listener, but the view is only shown or
                // hidden when a listener is set.
                mShowSearchBarUserConfiguration = showSearchBar;
                if (mListener != null) {
                    mListener.onSearchBarVisibilityChanged(mShowSearchBarUserConfiguration);
                    if (mShowSearchBarUserConfiguration) {
                        mSearchBarView.show();
                    } else {
                        mSearchBarView.hide();
                    }
                }
            }
        });
    }

    /**
     * Both icons are looked up first from the current global search activity's package, so a
     * change of that activity reloads them.
     */
    private class SearchActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SearchManager.INTENT_GLOBAL_SEARCH_ACTIVITY_CHANGED.equals(action)) {
                updateSearchIcons();
            }
        }
    }
}
