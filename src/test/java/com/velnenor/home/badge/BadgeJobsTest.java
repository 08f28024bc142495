/*
 * Robolectric tests for badges that other apps put on the home screen's icons, either by a
 * broadcast that ends in a BadgeService start or by inserts and queries on the badge content
 * provider. Each test starts the home activity through StartExample and drives one of the two
 * paths. It then polls the scene's icon views, whose private badge text is read by reflection,
 * until they show the expected badges, and checks the value kept in storage. Provider calls run
 * under a faked binder calling uid, built by caller with only the named permissions granted.
 * Badges live in process-wide managers, so clearBadges takes them off after each test.
 */
package com.velnenor.home.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;

import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.MainView;
import com.velnenor.home.StartExample;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.presenter.view.ActivityItemView;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.resourceproviders.BadgeProviderContract;
import com.velnenor.home.storage.StorageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Other apps' badges: the broadcast through BadgeService, and the badge provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BadgeJobsTest {
    private static final String CAMERA = "com.android.camera";
    private static final String CAMERA_CLS = "com.android.camera.CameraActivity";
    private static final String SETTINGS_CLS = "com.android.settings.Settings";
    private static final String DIALER = "com.android.dialer";
    private static final String DIALER_CLS = "com.android.dialer.DialtactsActivity";
    private static final String MMS = "com.android.mms";
    private static final String MMS_CLS = "com.android.mms.ui.ConversationList";
    /**
     * Prefix of the provider permissions; the tests append INSERT_BADGE, READ_BADGE or
     * INSERT_BADGE_PROXY.
     */
    private static final String PERM = "com.velnenor.home.permission.PROVIDER_";
    /**
     * Prefix of the broadcast's extra keys; broadcast appends PACKAGE_NAME, ACTIVITY_NAME, MESSAGE
     * and SHOW_MESSAGE to it.
     */
    private static final String EXTRA = "com.sonyericsson.home.intent.extra.badge.";

    /**
     * Shared by every helper; the same application object serves the broadcasts, the content
     * resolver and the storage lookups.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The app's managers are process-wide and outlive a test: take off what the test put on. */
    @After
    public void clearBadges() {
        // Calls handleNewBadge with show false and no message for each example app, the same shape
        // as the clearing broadcasts in badgesAreCleared.
        for (String[] app : StartExample.APPS) {
            StorageManager.getBadgeManager(mApp).handleNewBadge(app[0], app[1], false, null);
        }
    }

    @Test
    public void broadcastBadgesTheAppsIconsOnDesktopStageAndAppTray() {
        HomeActivity activity = StartExample.start().get();
        broadcast(CAMERA, CAMERA_CLS, "7", true);
        broadcast(DIALER, DIALER_CLS, "3", true);
        // One list entry per icon of the package, in scene order, so Camera needs two entries
        // here.
        assertBadges(Arrays.asList("7", "7"), activity, CAMERA); // desktop, app tray
        assertBadges(Arrays.asList("3", "3"), activity, DIALER); // stage, app tray
        // Storage keeps the broadcast's message string as sent, not a parsed number.
        assertEquals("7", stored(CAMERA, CAMERA_CLS));
    }

    @Test
    public void folderShowsTheSumOfItsAppsBadges() {
        HomeActivity activity = StartExample.start().get();
        // Waiting for two unbadged Camera icons also makes sure the main view exists before its
        // scene is searched below.
        assertBadges(Arrays.asList(null, null), activity, CAMERA); // the scene is up
        MainView view = HomeTestSupport.mainView(activity);
        float[] camera = HomeTestSupport.screenCenter(HomeTestSupport.findByName(view.getScene(), "Camera"));
        float[] settings = HomeTestSupport.screenCenter(HomeTestSupport.findByName(view.getScene(), "Settings"));
        // Drops Camera's icon onto Settings' icon; the folder that folder() finds later comes from
        // this drop.
        HomeTestSupport.dragTo(view, HomeTestSupport.pressAndHold(view, camera), camera, settings);
        broadcast(CAMERA, CAMERA_CLS, "7", true);
        assertEquals("7", folderBadge(activity, "7"));
        broadcast("com.android.settings", SETTINGS_CLS, "5", true);
        // The folder adds its apps' counts: Camera's 7 plus Settings' 5 gives 12.
        assertEquals("12", folderBadge(activity, "12"));
        broadcast(CAMERA, CAMERA_CLS, "995", true);
        // Camera now counts 995, so 995 + 5 = 1000, which is past the cap and shows as "999+".
        assertEquals("999+", folderBadge(activity, "999+"));
        HomeTestSupport.tap(view, HomeTestSupport.screenCenter(folder(activity)));
        // After the tap opens the folder, Camera's icons are the one inside the open folder and
        // the one in the app tray.
        assertBadges(Arrays.asList("995", "995"), activity, CAMERA); // open folder, app tray
    }

    @Test
    public void providerInsertBadgesTheCallersOwnIcon() {
        HomeActivity activity = StartExample.start().get();
        // caller gives MMS uid 10100 with only the insert permission granted.
        ShadowBinder.setCallingUid(caller(MMS, PERM + "INSERT_BADGE"));
        // A successful insert returns the contract's CONTENT_URI itself, not a row URI.
        assertEquals(BadgeProviderContract.CONTENT_URI, insert(MMS, MMS_CLS, 4));
        // The calling uid goes back to this process's own before the main looper runs the
        // follow-up work.
        ShadowBinder.setCallingUid(Process.myUid());
        StartExample.settle();
        // The int count 4 comes out on the icons as the string "4".
        assertBadges(Arrays.asList("4", "4"), activity, MMS); // stage, app tray
        assertEquals("4", stored(MMS, MMS_CLS));
    }

    @Test
    public void providerQueryListsTheStoredBadges() {
        StartExample.start();
        broadcast(CAMERA, CAMERA_CLS, "7", true);
        // Only the read permission is granted here; the badge being read was stored by the
        // broadcast above.
        ShadowBinder.setCallingUid(caller(MMS, PERM + "READ_BADGE"));
        Cursor cursor = mApp.getContentResolver().query(BadgeProviderContract.CONTENT_URI,
                null, null, null, null);
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // Each row becomes "package/activity=count", so a whole row can be compared with one
            // string.
            rows.add(cursor.getString(cursor.getColumnIndex("package_name")) + "/"
                    + cursor.getString(cursor.getColumnIndex("activity_name")) + "="
                    + cursor.getInt(cursor.getColumnIndex("badge_count")));
        }
        cursor.close();
        // Only Camera has a badge, so exactly one row is expected.
        assertEquals(Arrays.asList(CAMERA + "/" + CAMERA_CLS + "=7"), rows);
    }

    @Test
    public void badgesSurviveARestart() {
        StartExample.start();
        broadcast(CAMERA, CAMERA_CLS, "7", true);
        // restart returns a new activity, so its badges can only come from what was stored before.
        HomeActivity later = StartExample.restart().get();
        assertBadges(Arrays.asList("7", "7"), later, CAMERA);
        assertEquals("7", stored(CAMERA, CAMERA_CLS));
    }

    @Test
    public void badgeCountsAreCapped() {
        HomeActivity activity = StartExample.start().get();
        broadcast(CAMERA, CAMERA_CLS, "5000", true);
        // A broadcast message of "5000" shows as the capped text "999+".
        assertBadges(Arrays.asList("999+", "999+"), activity, CAMERA);
        ShadowBinder.setCallingUid(caller(MMS, PERM + "INSERT_BADGE"));
        // The same count through the provider is clamped instead: 5000 is stored and shown as
        // "999" below.
        insert(MMS, MMS_CLS, 5000);
        ShadowBinder.setCallingUid(Process.myUid());
        StartExample.settle();
        assertBadges(Arrays.asList("999", "999"), activity, MMS);
        assertEquals("999", stored(MMS, MMS_CLS));
    }

    @Test
    public void badgesAreCleared() {
        HomeActivity activity = StartExample.start().get();
        // Each row is a message and a show flag: a shown "5" with show false, a shown "0", and a
        // non-numeric "new"; each must clear the badge.
        String[][] clears = {{"5", "false"}, {"0", "true"}, {"new", "true"}};
        for (String[] clear : clears) {
            broadcast(CAMERA, CAMERA_CLS, "7", true);
            assertBadges(Arrays.asList("7", "7"), activity, CAMERA);
            broadcast(CAMERA, CAMERA_CLS, clear[0], Boolean.parseBoolean(clear[1]));
            assertBadges(Arrays.asList(null, null), activity, CAMERA);
            // clear[0] is the assertion message, so a failure names the case that did not clear.
            assertNull(clear[0], stored(CAMERA, CAMERA_CLS));
        }
        ShadowBinder.setCallingUid(caller(MMS, PERM + "INSERT_BADGE"));
        insert(MMS, MMS_CLS, 4);
        StartExample.settle();
        assertBadges(Arrays.asList("4", "4"), activity, MMS);
        // A provider insert with count 0 clears the badge the insert of 4 set.
        insert(MMS, MMS_CLS, 0);
        ShadowBinder.setCallingUid(Process.myUid());
        StartExample.settle();
        assertBadges(Arrays.asList(null, null), activity, MMS);
        assertNull(stored(MMS, MMS_CLS));
    }

    @Test
    public void callerWithoutPermissionIsRefused() {
        HomeActivity activity = StartExample.start().get();
        // With no permissions listed, caller grants none, so both provider calls below must throw
        // SecurityException.
        ShadowBinder.setCallingUid(caller(MMS));
        try {
            insert(MMS, MMS_CLS, 4);
            fail("insert without PROVIDER_INSERT_BADGE");
        } catch (SecurityException expected) {
        }
        try {
            mApp.getContentResolver().query(BadgeProviderContract.CONTENT_URI, null, null, null, null);
            fail("query without PROVIDER_READ_BADGE");
        } catch (SecurityException expected) {
        }
        ShadowBinder.setCallingUid(Process.myUid());
        StartExample.settle();
        // The refused calls must leave no badge shown and none stored.
        assertBadges(Arrays.asList(null, null), activity, MMS);
        assertNull(stored(MMS, MMS_CLS));
    }

    @Test
    public void anotherPackagesActivityNeedsTheProxyPermission() {
        HomeActivity activity = StartExample.start().get();
        ShadowBinder.setCallingUid(caller(MMS, PERM + "INSERT_BADGE"));
        try {
            // INSERT_BADGE alone lets MMS badge only its own activities, so this insert for
            // Camera's activity is refused.
            insert(CAMERA, CAMERA_CLS, 4);
            fail("insert for another package without PROVIDER_INSERT_BADGE_PROXY");
        } catch (SecurityException expected) {
        }
        assertNull(stored(CAMERA, CAMERA_CLS));
        // caller replaces the whole granted list, so here MMS holds only the proxy permission, and
        // that is enough.
        ShadowBinder.setCallingUid(caller(MMS, PERM + "INSERT_BADGE_PROXY"));
        insert(CAMERA, CAMERA_CLS, 4);
        ShadowBinder.setCallingUid(Process.myUid());
        StartExample.settle();
        assertBadges(Arrays.asList("4", "4"), activity, CAMERA);
    }

    /** Another app's badge broadcast; the system runs the service the receiver starts. */
    private void broadcast(String pkg, String cls, String message, boolean show) {
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        intent.putExtra(EXTRA + "PACKAGE_NAME", pkg);
        intent.putExtra(EXTRA + "ACTIVITY_NAME", cls);
        intent.putExtra(EXTRA + "MESSAGE", message);
        intent.putExtra(EXTRA + "SHOW_MESSAGE", show);
        // Robolectric runs the receiver but only records the service it starts, so the rest of
        // this method runs the service by hand.
        mApp.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        // getNextStartedService gives null when no service was started, so this line throws then;
        // it also fails if some other service was started.
        assertEquals(BadgeService.class.getName(), started.getComponent().getClassName());
        // Loopers that exist before the service is created, so those the service makes can be told
        // apart below.
        List<Looper> before = new ArrayList<Looper>(ShadowLooper.getAllLoopers());
        ServiceController<BadgeService> service =
                Robolectric.buildService(BadgeService.class, started).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (!before.contains(looper)) {
                shadowOf(looper).idle(); // the service's worker thread
            }
        }
        // Destroying the service before settling keeps each broadcast's service separate from the
        // next.
        service.destroy();
        StartExample.settle();
    }

    /** Makes an installed app a caller with its own uid, granted just these permissions. */
    private int caller(String pkg, String... permissions) {
        // getInternalMutablePackageInfo needs the package to be installed already; its info is
        // edited in place.
        PackageInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(pkg);
        // Replaces any list an earlier call granted, so only these permissions hold afterwards.
        info.requestedPermissions = permissions;
        // One flag per permission, each marked granted.
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        // MMS gets 10100 and CAMERA 10101; a package not in the list gets indexOf -1 and so 10099.
        int uid = 10000 + Arrays.asList(MMS, CAMERA).indexOf(pkg) + 100;
        info.applicationInfo.uid = uid;
        // Maps the uid back to the package, so the package manager can name the calling package.
        shadowOf(mApp.getPackageManager()).setPackagesForUid(uid, pkg);
        return uid;
    }

    private android.net.Uri insert(String pkg, String cls, int count) {
        ContentValues values = new ContentValues();
        values.put("package_name", pkg);
        values.put("activity_name", cls);
        // The provider columns are package_name, activity_name and badge_count, the same names the
        // query test reads back.
        values.put("badge_count", count);
        return mApp.getContentResolver().insert(BadgeProviderContract.CONTENT_URI, values);
    }

    private String stored(String pkg, String cls) {
        // Gives null when no badge is stored for that package and activity, which the clearing
        // tests check.
        return StorageManager.getStorage(mApp).getBadges().get(new ActivityItem(pkg, cls));
    }

    /** The folder's badge, once its icon, which workers redraw, shows the expected one. */
    private static String folderBadge(Activity activity, String expected) {
        // Up to 20 settle rounds; the result is returned whether or not it matched, so the
        // caller's assertEquals reports what is shown.
        for (int i = 0; i < 20 && !expected.equals(badge(folder(activity))); i++) {
            StartExample.settle();
        }
        return badge(folder(activity));
    }

    private static FolderItemView folder(Activity activity) {
        // The first folder in the scene; the folder test makes only one.
        return HomeTestSupport.findAll(HomeTestSupport.mainView(activity).getScene(),
                FolderItemView.class).get(0);
    }

    /** The app's icons show these badges once the main looper and workers are done. */
    private static void assertBadges(List<String> expected, Activity activity, String pkg) {
        // At most 20 settle rounds, then the assertion reports whatever the icons show.
        for (int i = 0; i < 20 && !expected.equals(badges(activity, pkg)); i++) {
            StartExample.settle();
        }
        assertEquals(expected, badges(activity, pkg));
    }

    /** The badge each of the app's icons in the scene shows, in scene order. */
    private static List<String> badges(Activity activity, String pkg) {
        List<String> found = new ArrayList<String>();
        // An empty list is returned while the main view is missing, so the polling above keeps
        // settling.
        if (HomeTestSupport.mainView(activity) == null) {
            return found; // the first start's customization is still running
        }
        for (ActivityItemView view : HomeTestSupport.findAll(
                HomeTestSupport.mainView(activity).getScene(), ActivityItemView.class)) {
            // Icons are matched by package only, so every icon of the app in the scene is counted.
            if (pkg.equals(view.getItem().getPackageName())) {
                found.add(badge(view));
            }
        }
        return found;
    }

    private static String badge(IconLabelView view) {
        try {
            // mBadgeText is private; a null value means the icon shows no badge.
            Field text = IconLabelView.class.getDeclaredField("mBadgeText");
            text.setAccessible(true);
            return (String) text.get(view);
        } catch (ReflectiveOperationException e) {
            // A missing field turns into a test failure rather than an unexpected error.
            throw new AssertionError(e);
        }
    }
}
