/*
 * Drives the home screen's search bar under Robolectric and checks which intents it starts. Taps,
 * the search key and search requests should open global search at the installed handler, and the
 * mic should start a web-search voice intent. Long presses should open a settings dialog whose
 * checkbox toggles the bar and persists that choice. install() registers fake activities with the
 * shadow package manager, and the GlobalSearch shadow reads those registrations back, so
 * SearchManager reports the first global-search handler. Tests that expect an intent install their
 * handlers before start(), because start() turns on activity checking.
 */
package com.velnenor.home.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.MainView;
import com.velnenor.home.StartExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;

import java.util.List;

/** The search bar's jobs on the running home screen: search, voice search, settings, search key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchBarTest.GlobalSearch.class)
public class SearchBarTest {

    /** The system's part: the global search activity is the one that handles the global search. */
    @Implements(SearchManager.class)
    public static class GlobalSearch extends ShadowSearchManager {
        /**
         * Stands in for SearchManager's lookup by querying the package manager for activities that
         * handle the global search action. It returns null when nothing matches, which is the case
         * withoutSearchActivityTapStartsNothing depends on.
         */
        @Implementation
        protected ComponentName getGlobalSearchActivity() {
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH), 0);
            // Only the first match is used, so when several handlers are installed, the first one
            // the query returns wins.
            return found.isEmpty() ? null : new ComponentName(
                    found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        }
    }

    /**
     * PROVIDER owns the search activity and possibly a voice activity; OTHER has only a voice
     * handler, so the mic's fallback can be told apart from the provider's own handler.
     */
    private static final String PROVIDER = "com.example.search";
    private static final String OTHER = "com.example.voice";

    /**
     * Replaced on restart, so bar(), mic() and the gestures read whichever activity is current.
     */
    private ActivityController<HomeActivity> mController;
    private MainView mView;

    /** Installs an activity handling the action, as a device has it. */
    private static void install(String pkg, String cls, String action) {
        ComponentName component = new ComponentName(pkg, cls);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component)
                .applicationInfo.sourceDir = app.getPackageCodePath();
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents only resolve against filters that carry the default category,
        // so without it the installed activity would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private HomeActivity start() {
        // A device throws when nothing handles an intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        mController = StartExample.start();
        mView = HomeTestSupport.mainView(mController.get());
        return mController.get();
    }

    private SearchBarView bar() {
        // Expects at least one SearchBarView in the scene; get(0) throws if there is none.
        return HomeTestSupport.findAll(mView.getScene(), SearchBarView.class).get(0);
    }

    private float[] searchButton() {
        // The bar's first child serves as the search button, and taps and long presses aim at its
        // screen point.
        return HomeTestSupport.screenPoint(bar().getChild(0));
    }

    private Component mic() {
        return HomeTestSupport.findAll(bar(), AccessibleImageButton.class).get(0);
    }

    private void longPress(float[] at) {
        // The down time returned by pressAndHold is reused for the ACTION_UP, so both events
        // belong to one gesture.
        long down = HomeTestSupport.pressAndHold(mView, at);
        HomeTestSupport.touch(mView, down, MotionEvent.ACTION_UP, at[0], at[1]);
        StartExample.settle();
    }

    private void assertGlobalSearch(Intent started) {
        assertEquals(SearchManager.INTENT_ACTION_GLOBAL_SEARCH, started.getAction());
        // The started intent must be explicit and name the activity install() registered, not just
        // carry the action.
        assertEquals(new ComponentName(PROVIDER, PROVIDER + ".Search"), started.getComponent());
        // A missing APP_DATA bundle makes getBundleExtra return null, and this line then fails
        // with an exception rather than an assertion message.
        assertEquals("launcher-search",
                started.getBundleExtra(SearchManager.APP_DATA).getString("source"));
    }

    /** A tap on the bar opens the global search activity. */
    @Test
    public void tapOpensGlobalSearch() {
        install(PROVIDER, PROVIDER + ".Search", SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
        start();
        HomeTestSupport.tap(mView, searchButton());
        assertGlobalSearch(HomeTestSupport.nextStartedActivity());
    }

    /** The mic opens the provider's voice search; without one there, any voice search handler. */
    @Test
    public void micOpensProvidersVoiceSearchElseAnyHandler() {
        // Both packages handle web search, so an intent naming PROVIDER shows that the provider's
        // own voice handler is preferred.
        install(PROVIDER, PROVIDER + ".Search", SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
        install(PROVIDER, PROVIDER + ".Voice", RecognizerIntent.ACTION_WEB_SEARCH);
        install(OTHER, OTHER + ".Voice", RecognizerIntent.ACTION_WEB_SEARCH);
        start();
        HomeTestSupport.tap(mView, HomeTestSupport.screenPoint(mic()));
        Intent started = HomeTestSupport.nextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_WEB_SEARCH, started.getAction());
        assertEquals(PROVIDER, started.getPackage());

        // After the provider's voice activity is removed only OTHER's remains, and the second tap
        // sends an intent with no package for the system to resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeActivity(new ComponentName(PROVIDER, PROVIDER + ".Voice"));
        HomeTestSupport.tap(mView, HomeTestSupport.screenPoint(mic()));
        started = HomeTestSupport.nextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_WEB_SEARCH, started.getAction());
        assertNull(started.getPackage());
        // Nothing beyond the two checked intents was started.
        assertNull(HomeTestSupport.nextStartedActivity());
    }

    /** A long press opens the settings dialog; its checkbox hides and shows the bar, and is kept. */
    @Test
    public void longPressSettingsCheckboxHidesAndShowsBar() throws Exception {
        HomeActivity activity = start();
        longPress(searchButton());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The long press gives a 50 ms vibration.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.settings_search_bar_dialog_title),
                shadowOf(dialog).getTitle().toString());
        CheckBox box = dialog.findViewById(R.id.search_bar_visible_checkbox);
        assertTrue(box.isShown());
        // The box starts checked because nothing has been stored yet and stored() defaults to
        // true.
        assertTrue(box.isChecked());

        // Each click flips both the bar and the stored value; awaitBar polls because the bar does
        // not necessarily change within the click.
        box.performClick();
        awaitBar(false);
        assertFalse(stored(activity));
        box.performClick();
        awaitBar(true);
        assertTrue(stored(activity));

        // Back is sent as a down and an up pair, which closes the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StartExample.settle();
        assertFalse(dialog.isShowing());
        longPress(searchButton());
        box = ShadowDialog.getLatestDialog().findViewById(R.id.search_bar_visible_checkbox);
        // The reopened dialog reads the stored true back, so the box shows checked again.
        assertTrue(box.isChecked());
        box.performClick();
        awaitBar(false);

        // A full pause, stop and destroy comes before the restart; the hidden bar afterwards shows
        // that the unchecked state survived a new activity.
        mController.pause().stop().destroy();
        mController = StartExample.restart();
        mView = HomeTestSupport.mainView(mController.get());
        assertFalse(bar().isVisible());
    }

    /**
     * One name serves as both the preferences file and the key; the default of true means
     * "visible" whenever nothing has been written.
     */
    private static boolean stored(Context context) {
        return context.getSharedPreferences("SEARCH_BAR_SHARED_PREFERENCES_KEY",
                Context.MODE_PRIVATE).getBoolean("SEARCH_BAR_SHARED_PREFERENCES_KEY", true);
    }

    /**
     * Polls up to 50 times with 20 ms sleeps (about one second) and calls settle() between polls;
     * it stops early once the visibility matches, and the final assert reports a timeout.
     */
    private void awaitBar(boolean visible) throws InterruptedException {
        for (int i = 0; i < 50 && bar().isVisible() != visible; i++) {
            Thread.sleep(20);
            StartExample.settle();
        }
        assertEquals(visible, bar().isVisible());
    }

    /** The search key and a search request open the global search. */
    @Test
    public void searchKeyAndSearchRequestOpenGlobalSearch() {
        install(PROVIDER, PROVIDER + ".Search", SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
        HomeActivity activity = start();
        // The key is sent to the activity as a down and an up pair, as hardware would deliver it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        StartExample.settle();
        assertGlobalSearch(HomeTestSupport.nextStartedActivity());

        // onSearchRequested must report the request as handled and start the same global search as
        // the key.
        assertTrue(activity.onSearchRequested());
        StartExample.settle();
        assertGlobalSearch(HomeTestSupport.nextStartedActivity());
    }

    /** With the app tray open, the search key closes it and opens the global search. */
    @Test
    public void searchKeyWithAppTrayOpenOpensGlobalSearch() {
        install(PROVIDER, PROVIDER + ".Search", SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
        HomeActivity activity = start();
        HomeTestSupport.tap(mView, HomeTestSupport.screenCenter(
                mView.getScene().findById(R.id.app_tray_button)));
        // Confirms the tray is really open before the search key is pressed.
        assertTrue(mView.getScene().findById(R.id.apptray).isVisible());
        HomeTestSupport.pressKey(activity, KeyEvent.KEYCODE_SEARCH);
        assertGlobalSearch(HomeTestSupport.nextStartedActivity());
    }

    /** A long press on the mic opens the settings dialog and starts no voice search. */
    @Test
    public void longPressOnMicOpensSettings() {
        install(PROVIDER, PROVIDER + ".Search", SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
        install(PROVIDER, PROVIDER + ".Voice", RecognizerIntent.ACTION_WEB_SEARCH);
        start();
        longPress(HomeTestSupport.screenPoint(mic()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog()
                .findViewById(R.id.search_bar_visible_checkbox));
        // The long press on the mic must open only the dialog, with no voice intent started.
        assertNull(HomeTestSupport.nextStartedActivity());
    }

    /** With no search activity and no voice search, the bar shows no mic and a tap starts nothing. */
    @Test
    public void withoutSearchActivityTapStartsNothing() {
        // With nothing installed, the bar still shows but the mic is hidden, and the lookup
        // returns null, so a tap starts nothing.
        start();
        assertTrue(bar().isVisible());
        assertFalse(mic().isVisible());
        HomeTestSupport.tap(mView, searchButton());
        assertNull(HomeTestSupport.nextStartedActivity());
    }
}
