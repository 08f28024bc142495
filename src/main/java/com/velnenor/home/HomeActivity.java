/*
 * Runs the home screen as an activity that owns one HomeFragment, added under the tag
 * "HomeFragment" without a container view, and forwards back, home, search, window focus and
 * dialog events to it. On creation it checks whether the resource configuration differs from the
 * snapshot saved by the previous instance, or whether HomeConfigStateHandler reports a grid
 * change. On a change it swaps in a fresh fragment; otherwise it reuses or adds one and updates
 * the wallpaper size. The constructor installs a process-wide uncaught exception handler that
 * passes every exception to the handler that was in place before the first instance.
 */
package com.velnenor.home;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.Logx;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.home.desktop.WallpaperWorker;

import java.util.Locale;

/**
 * The main activity of the home screen.
 */
public class HomeActivity extends Activity implements HomeDialogFragment.HomeDialogFragmentEventListener {
    /**
     * Set in onCreate to the fragment found by tag, a newly added one, or the replacement built by
     * replaceCurrentHomeFragment; every forwarding method uses this reference.
     */
    private HomeFragment mHomeFragment;
    private Configuration mCurrentConfiguration;
    /**
     * Static so it survives activity recreation; it holds the handler that existed before any
     * HomeActivity was constructed.
     */
    private static Thread.UncaughtExceptionHandler sDefaultUncaughtExceptionHandler;

    static {
        /* Enable usage warnings */
        FlixUsageWarnings.setEnabled(true);
    }

    /**
     * Creates a new instance of the {@link HomeActivity} class.
     */
    public HomeActivity() {
        Logx.setLogTag("Home");
        Logx.setPrefix("###");

        // Captured only while still null: a second construction would otherwise read back a
        // HomeUncaughtExceptionHandler and delegate to itself.
        if (sDefaultUncaughtExceptionHandler == null) {
            sDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(new HomeUncaughtExceptionHandler());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy, so the snapshot compared in hasConfigChanged and saved in onSaveInstanceState is
        // independent of the object returned by getResources(). It must be set before
        // hasConfigChanged runs, because that method reads it.
        mCurrentConfiguration = new Configuration(getResources().getConfiguration());

        // System.nanoTime values only measure elapsed time, so this is useful only when subtracted
        // from a later nanoTime reading.
        sDebugStartTime = System.nanoTime();

        boolean configChanged = hasConfigChanged(savedInstanceState);
        if (configChanged) {
            // Resource configuration has been changed
            mHomeFragment = replaceCurrentHomeFragment();
        } else {
            FragmentManager fragmentManager = getFragmentManager();
            // After recreation the fragment manager restores the fragment added earlier, so
            // looking it up by tag reuses it instead of adding a second one.
            mHomeFragment = (HomeFragment) fragmentManager.findFragmentByTag("HomeFragment");
            if (mHomeFragment == null) {
                // No instance of fragment
                mHomeFragment = new HomeFragment();
                fragmentManager.beginTransaction().add(mHomeFragment, "HomeFragment").commit();
            }
            updateWallpaperDimensions();
        }
        Window window = getWindow();
        if (null != window) {
            // Keeps the soft keyboard hidden when the window gets focus, and pans the window
            // instead of resizing it when the keyboard does appear.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

    }

    /**
     * Replaces the current HomeFragment with a new one. Should only be used if
     * resource configuration has been changed.
     *
     * @return The new HomeFragment
     */
    private HomeFragment replaceCurrentHomeFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // Removal of the old fragment and addition of the new one share this transaction, so they
        // are committed together.
        FragmentTransaction transation = fragmentManager.beginTransaction();
        HomeFragment homeFragment =
                (HomeFragment) fragmentManager.findFragmentByTag("HomeFragment");
        if (homeFragment != null) {
            // This HomeFragment should be removed since it's using an old configuration
            homeFragment.setRemoved();
            transation.remove(homeFragment);
        }
        homeFragment = new HomeFragment();
        transation.add(homeFragment, "HomeFragment").commit();
        return homeFragment;
    }

    /**
     * Checks if the resource configuration state reports a change, or if the locale or
     * the resource relevant configuration differs from the one saved in the instance state.
     */
    private boolean hasConfigChanged(Bundle savedInstanceState) {
        boolean updateStartupConfig = false;
        // An ongoing grid change counts as a change even with no saved state. Without one, a first
        // launch with a null bundle returns false.
        if (HomeConfigStateHandler.hasConfigChanged()) {
            updateStartupConfig = true;
        } else if (savedInstanceState != null) {
            Configuration savedConfig =
                    savedInstanceState.getParcelable(INSTANCE_STATE_CONFIGURATION);
            if (savedConfig != null && mCurrentConfiguration != null) {
                Locale savedLocale = savedConfig.locale;
                Locale locale = mCurrentConfiguration.locale;
                // The locale is compared on its own because the mask passed to needNewResources
                // below has no locale bit.
                if (!savedLocale.equals(locale)) {
                    updateStartupConfig = true;
                } else {
                    // updateFrom rewrites savedConfig in place and returns a bitmask of the fields
                    // that differed. That bitmask is then tested against density, smallest screen
                    // size and screen layout, so a pure orientation difference is not in the mask.
                    int config = savedConfig.updateFrom(mCurrentConfiguration);
                    // Examine relevant Resource fields.
                    if (Configuration.needNewResources(
                            config,
                            ActivityInfo.CONFIG_DENSITY
                                    | ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE
                                    | ActivityInfo.CONFIG_SCREEN_LAYOUT)) {
                        updateStartupConfig = true;
                    }
                }
            }
        }
        return updateStartupConfig;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Intent.ACTION_MAIN.equals(intent.getAction()) && mHomeFragment != null) {
            // True when the intent lacks FLAG_ACTIVITY_BROUGHT_TO_FRONT. For example, flags of 0
            // give true, and flags containing that bit give false.
            boolean forceBackToHomeScreen =
                    (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                            != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
            updateWallpaperDimensions();
            mHomeFragment.onHomeButtonPressed(forceBackToHomeScreen);
        }
    }

    @Override
    public void onBackPressed() {
        if (mHomeFragment != null) {
            mHomeFragment.onBackButtonPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        // Menu key releases are consumed with no action, so super.onKeyUp never sees them.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
            if (!handled) {
                // A search key release reaches here only when super did not handle it and the key
                // was not canceled. The overridden startSearch then routes it to the fragment.
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && (event.getFlags() & KeyEvent.FLAG_CANCELED) == 0) {
                    startSearch("", false, null, true);
                    handled = true;
                }
            }
        }
        return handled;
    }

    @Override
    public void onDialogButtonClicked(int actionCode, Bundle extras) {
        if (mHomeFragment != null) {
            mHomeFragment.onDialogButtonClicked(actionCode, extras);
        }
    }

    @Override
    public void onDialogFragmentCreated(HomeDialogFragment dialogFragment) {
        if (mHomeFragment != null) {
            mHomeFragment.onDialogFragmentCreated(dialogFragment);
        }
    }

    @Override
    public void onDialogFragmentDestroyed(HomeDialogFragment dialogFragment) {
        if (mHomeFragment != null) {
            mHomeFragment.onDialogFragmentDestroyed(dialogFragment);
        }
    }

    @Override
    protected void onStart() {
        GaGtmUtils.readAndSetGaEnabled(this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves a copy of the creation-time snapshot rather than the live configuration. The next
        // onCreate compares against this copy.
        outState.putParcelable(
                INSTANCE_STATE_CONFIGURATION,
                new Configuration(mCurrentConfiguration));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mHomeFragment.setFocused(hasFocus);
    }

    /**
     * Suggests wallpaper dimensions of (2 * shorter screen side) x longer screen side, or
     * (1.5 * longer screen side) x longer screen side on large screen devices, if they differ
     * from the current desired dimensions.
     */
    protected void updateWallpaperDimensions() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
        Point displaySize = new Point();
        // The real size includes system bars. Orientation does not matter because only the larger
        // and smaller sides are used below.
        Display display = getWindowManager().getDefaultDisplay();

        // Use the real size of the display, including navigation bars.
        display.getRealSize(displaySize);

        int maxDimension = Math.max(displaySize.x, displaySize.y);
        int minDimension = Math.min(displaySize.x, displaySize.y);
        int desiredWallpaperWidth;
        int desiredWallpaperHeight;
        // For example, a 1080x1920 phone gives 2160x1920, while a 1600x2560 tablet gives
        // 3840x2560. The float product is truncated, so a 2561 side gives 3841.
        if (HomeApplication.useTabletLayout()) {
            // The device is for large screens (e.g. tablet) and for the wallpaper we want a
            // panorama wallpaper with a specified ratio (e.g. width = 1.5 * height).
            desiredWallpaperWidth = (int) (maxDimension * 1.5f);
            desiredWallpaperHeight = maxDimension;
        } else {
            desiredWallpaperWidth = minDimension * 2;
            desiredWallpaperHeight = maxDimension;
        }
        // The worker is only asked when either value differs from what WallpaperManager currently
        // holds, so repeated calls with an unchanged display do no extra work.
        if (desiredWallpaperWidth != wallpaperManager.getDesiredMinimumWidth()
                || desiredWallpaperHeight != wallpaperManager.getDesiredMinimumHeight()) {
            WallpaperWorker worker = WallpaperWorker.getInstance(getApplicationContext());
            worker.suggestDesiredDimensionsAsync(desiredWallpaperWidth, desiredWallpaperHeight);
        }
    }

    @Override
    public void startSearch(
            String initialQuery, boolean selectInitialQuery, Bundle appSearchData,
            boolean globalSearch) {
        if (mHomeFragment != null) {
            // The globalSearch flag is dropped, and the platform's default search is never
            // invoked; only the fragment handles the request.
            mHomeFragment.startSearch(initialQuery, selectInitialQuery, appSearchData);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returns false when no fragment exists, telling the caller that no search started.
        boolean result = false;
        if (mHomeFragment != null) {
            mHomeFragment.startSearch(null, false, null);
            result = true;
        }
        return result;
    }

    private static class HomeUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The handler holds no state of its own and only hands the exception to the handler
            // captured in the constructor.
            sDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Overwritten on every onCreate, so it reflects the most recent activity creation.
     */
    public static long sDebugStartTime;

    /**
     * The bundle key under which onSaveInstanceState stores the configuration snapshot and
     * hasConfigChanged reads it back.
     */
    private static final String INSTANCE_STATE_CONFIGURATION = "instance_state_configuration";
}
