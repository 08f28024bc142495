/*
 * Robolectric tests, run with native graphics, for events that come from outside the home's own
 * UI: a SIM toolkit menu command, accessory and wireless display broadcasts, safe mode at start,
 * an idle screen broadcast on resume, and analytics. Each test starts HomeActivity through
 * StartExample and sends its intents through broadcast, which settles after sending. It then
 * checks the scene, the requested orientation, the latest toast, stored preferences, or the
 * broadcasts and analytics entries recorded. awaitLabel polls the scene until an icon's label
 * changes. idleScreenBroadcasts and hasEvent scan what the shadow application and the analytics
 * helper recorded.
 */
package com.velnenor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Parcel;

import com.android.internal.telephony.cat.AppInterface;
import com.android.internal.telephony.cat.CatCmdMessage;
import com.android.internal.telephony.cat.CommandDetails;
import com.android.internal.telephony.cat.Menu;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.sahaab.home.R;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.home.apptray.AppTrayView;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.stk.StkCommandService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;

/**
 * Jobs that the system and other apps start: the SIM toolkit menu, orientation requests, the idle
 * screen broadcast and safe mode, and analytics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemEventsTest {

    /**
     * All helpers share this one Robolectric application, so broadcasts, started services and
     * preferences from a test are all read from the same place.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends a broadcast as the system does, and lets the app handle it. */
    private static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        StartExample.settle();
    }

    /** The label that the scene shows on the SIM toolkit icon, once it is the expected one. */
    private static String awaitLabel(HomeActivity activity, String expected) {
        // label starts as null so the loop runs at least once. expected.equals(null) is false, so
        // a missing icon keeps the loop going.
        String label = null;
        // Polls at most 20 rounds and settles before each read, because the label changes only
        // after queued work runs. It returns the last label seen, which is null if no icon matched
        // and may still differ from expected.
        for (int i = 0; i < 20 && !expected.equals(label); i++) {
            StartExample.settle();
            MainView view = HomeTestSupport.mainView(activity);
            for (IconLabelView icon : HomeTestSupport.findAll(view.getScene(),
                    IconLabelView.class)) {
                // Icons without an item, intent or component are skipped. If several icons point
                // at the SIM toolkit launcher, the last one visited decides the label.
                Intent intent = icon.getItem() != null ? icon.getItem().getIntent() : null;
                if (intent != null && intent.getComponent() != null
                        && "com.android.stk.StkLauncherActivity".equals(
                        intent.getComponent().getClassName())) {
                    label = icon.getLabel();
                }
            }
        }
        return label;
    }

    @Test
    public void simToolkitMenuTitleShowsOnItsIcon() throws Exception {
        // Installed before the start, so the scene already has the toolkit icon with its own label
        // when the test first reads it.
        StartExample.installApp("com.android.stk", "com.android.stk.StkLauncherActivity",
                "SIM Toolkit");
        HomeActivity activity = StartExample.start().get();
        assertEquals("SIM Toolkit", awaitLabel(activity, "SIM Toolkit"));

        // getDeclaredConstructor with setAccessible reaches the no-argument constructor whatever
        // its access, so the test can fill in the command type itself.
        Constructor<CommandDetails> details = CommandDetails.class.getDeclaredConstructor();
        details.setAccessible(true);
        CommandDetails cmd = details.newInstance();
        cmd.typeOfCommand = AppInterface.CommandType.SET_UP_MENU.value();
        Menu menu = new Menu();
        menu.title = "Operator services";
        // A Parcel keeps no field names, so values must be written in the exact order
        // CatCmdMessage.CREATOR reads them back. Changing the order makes createFromParcel read
        // values into the wrong fields.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(cmd, 0);
        parcel.writeParcelable(null, 0);
        parcel.writeParcelable(menu, 0);
        parcel.writeParcelable(null, 0);
        parcel.writeByte((byte) 0);
        // Rewinds the parcel so createFromParcel reads from the first value written and not from
        // the end.
        parcel.setDataPosition(0);
        CatCmdMessage message = CatCmdMessage.CREATOR.createFromParcel(parcel);
        // The message is already built, so the parcel can go back to the pool.
        parcel.recycle();

        // The broadcast carries the message and slot 0. The test then expects a service start to
        // be recorded rather than a direct label change.
        broadcast(new Intent("android.intent.action.stk.command")
                .putExtra("STK CMD", message).putExtra("SLOT_ID", 0));
        Intent service = shadowOf(app()).getNextStartedService();
        assertNotNull(service);
        // Robolectric only records service starts, so the test builds StkCommandService from the
        // recorded intent and calls startCommand with flags 0 and start id 1.
        Robolectric.buildService(StkCommandService.class, service).create().startCommand(0, 1);
        String label = awaitLabel(activity, "Operator services");
        // The preference key ends in 0, the same number as the SLOT_ID extra sent with the
        // broadcast.
        assertEquals("Operator services", app().getSharedPreferences(
                "home_application_preferences", 0).getString("stk_preference_set_up_menu_title0",
                null));
        assertEquals("Operator services", label);
    }

    @Test
    public void dockAndWifiDisplaySetOrientation() {
        UiModeManager uiMode = (UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE);
        // The UI mode is set to normal before the start, so the first requested orientation
        // reflects a phone that is neither docked nor projecting.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        HomeActivity activity = StartExample.start().get();
        // autoRotate is off and the phone is in its normal UI mode.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());

        // One prefix builds both the action and the extra names of the accessory broadcast.
        String dock = "com.sonyericsson.extras.liveware.";
        // With type 1 and connection state 1 the activity requests SENSOR. The same type with
        // state 0 puts it back to NOSENSOR, so a disconnect undoes the change.
        broadcast(new Intent(dock + "ACCESSORY_CONFIGURATION_CHANGE")
                .putExtra(dock + "extra.EXTRA_ACCESSORY_CONFIGURATION_TYPES", 1)
                .putExtra(dock + "extra.EXTRA_ACCESSORY_CONNECTION_STATE", 1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        broadcast(new Intent(dock + "ACCESSORY_CONFIGURATION_CHANGE")
                .putExtra(dock + "extra.EXTRA_ACCESSORY_CONFIGURATION_TYPES", 1)
                .putExtra(dock + "extra.EXTRA_ACCESSORY_CONNECTION_STATE", 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());

        String wifi = "com.velnenor.tvout.wifidisplay.intent.";
        // Wireless display state 5 gives USER and state 0 returns to NOSENSOR, the same value the
        // activity had right after starting.
        broadcast(new Intent(wifi + "action.WIFI_DISPLAY_STATE_CHANGED")
                .putExtra(wifi + "extra.WIFI_DISPLAY_STATE", 5));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        broadcast(new Intent(wifi + "action.WIFI_DISPLAY_STATE_CHANGED")
                .putExtra(wifi + "extra.WIFI_DISPLAY_STATE", 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void resumeSendsIdleScreenAndSafeModeShowsToast() {
        // Safe mode must be on before the start, because the toast is expected to come from the
        // start itself.
        shadowOf(app().getPackageManager()).setSafeMode(true);
        ActivityController<HomeActivity> controller = StartExample.start();
        assertEquals(app().getString(R.string.home_safe_mode_remove_widget_toast_txt),
                ShadowToast.getTextOfLatestToast());
        // One broadcast after the start; one pause and resume must add exactly one more, for a
        // total of 2.
        assertEquals(1, idleScreenBroadcasts());

        controller.pause().resume();
        StartExample.settle();
        assertEquals(2, idleScreenBroadcasts());
    }

    private static int idleScreenBroadcasts() {
        int count = 0;
        // Counts only intents that have this action and SCREEN_IDLE true; a missing extra reads as
        // false and is not counted.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("org.codeaurora.intent.action.stk.idle_screen".equals(intent.getAction())
                    && intent.getBooleanExtra("SCREEN_IDLE", false)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void analyticsFollowsScreensEventsAndSessions() {
        // These static lists live as long as the process, so they are cleared before the start.
        // The last-entry check and hasEvent then see only this test's entries.
        GaGtmUtils.sAppViews.clear();
        GaGtmUtils.sEvents.clear();
        ActivityController<HomeActivity> controller = StartExample.start();
        HomeActivity activity = controller.get();
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
        // After the start the activity is listed as started with the analytics instance, and after
        // the stop at the end it must be listed as stopped.
        assertTrue(analytics.mStartedActivities.contains(activity));

        MainView view = HomeTestSupport.mainView(activity);
        HomeTestSupport.tap(view, HomeTestSupport.screenCenter(
                HomeTestSupport.findByName(view.getScene(), "AppTrayButton")));
        // The newest screen view recorded after the tap must be the tray's.
        assertEquals("Apptray", GaGtmUtils.sAppViews.get(GaGtmUtils.sAppViews.size() - 1));

        // The app tray reports the first of every twenty launches in the process.
        AppTrayView tray = HomeTestSupport.findAll(view.getScene(), AppTrayView.class).get(0);
        float[] camera = HomeTestSupport.screenCenter(HomeTestSupport.findByName(tray, "Camera"));
        // The loop stops at the first tap that logs the event, so it does not depend on how many
        // launches earlier tests made in the process. Twenty taps cover a whole cycle of twenty,
        // and each tap must start Camera.
        for (int i = 0; i < 20 && !hasEvent("Apptray", "AppLaunched"); i++) {
            HomeTestSupport.tap(view, camera);
            assertEquals("com.android.camera",
                    HomeTestSupport.nextStartedActivity().getComponent().getPackageName());
        }
        assertTrue(hasEvent("Apptray", "AppLaunched"));

        // pause and stop without destroy are enough to record the activity as stopped.
        controller.pause().stop();
        assertTrue(analytics.mStoppedActivities.contains(activity));
    }

    /**
     * Each event is an array with the category at index 0 and the action at index 1. The first
     * match returns true, and no match, including an empty list, returns false.
     */
    private static boolean hasEvent(String category, String action) {
        for (String[] event : GaGtmUtils.sEvents) {
            if (category.equals(event[0]) && action.equals(event[1])) {
                return true;
            }
        }
        return false;
    }
}
