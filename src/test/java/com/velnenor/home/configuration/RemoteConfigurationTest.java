/*
 * Robolectric tests for remote configuration: broadcasts that set, read back or restore the
 * desktop layout through RemoteConfigurationService, and a grid content provider that reports and
 * changes the grid size. send delivers a broadcast, lets the receiver start the service and runs
 * that service's start command by hand. desktop then reads the HomeApplication desktop model as
 * "package@page,col,row" strings. The restore and grid-change tests install catchExit first, so
 * the process end they cause throws instead, then build a new process with
 * HomeTestSupport.newProcess and restart. letExitAgain removes that manager after each test.
 */
package com.velnenor.home.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.StartExample;
import com.velnenor.home.data.Item;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigurationTest {

    /**
     * Queried for the current grid and inserted into to ask for a new one.
     */
    private static final Uri GRID = Uri.parse("content://com.velnenor.home.configproviders/grid");

    @After
    public void letExitAgain() {
        // A manager left installed would make exits in later tests throw.
        System.setSecurityManager(null);
    }

    /** The process's exit stops here, so the test can go on as the system restarting it. */
    private static void catchExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Refuses exit with an exception, so the test keeps running where the process
                // would have ended.
                throw new SecurityException("process exit");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
    }

    /** Sends the broadcast as another app would, and runs the service the receiver starts. */
    private static void send(Intent broadcast) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(broadcast);
        // Settling first lets the receiver run and start the service.
        StartExample.settle();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the service is built and given start id 1
        // here.
        Robolectric.buildService(RemoteConfigurationService.class, started).create()
                .startCommand(0, 1);
        StartExample.settle();
    }

    private static String icon(int panel, int x, int y, String pkg, String cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(pkg, cls);
        // For example icon(1, 2, 1, ...) gives {"panel":1,"x":2,"y":1,"intent":"..."} with the
        // intent in URI form.
        return "{\"panel\":" + panel + ",\"x\":" + x + ",\"y\":" + y + ",\"intent\":\""
                + intent.toUri(0) + "\"}";
    }

    private static void setHomeScreen(String icons) {
        // Always declares two panels; only the icons vary between tests.
        send(new Intent("com.velnenor.home.SET_HOME_SCREEN").putExtra("configuration",
                "{\"type\":\"launcherConfiguration\",\"version\":1,\"numberOfPanels\":2,"
                        + "\"icons\":[" + icons + "]}"));
    }

    private static List<String> desktop() {
        List<String> names = new ArrayList<String>();
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        for (Item item : app.getDesktopModel().getItems()) {
            // For example an icon at panel 1, x 2, y 1 reads back as "com.android.camera@1,2,1".
            names.add(item.getPackageName() + "@" + item.getLocation().page + ","
                    + item.getLocation().grid.col + "," + item.getLocation().grid.row);
        }
        return names;
    }

    @Test
    public void setThenGetGivesBackTheLayout() throws Exception {
        StartExample.start();
        setHomeScreen(icon(0, 0, 0, "com.android.browser", "com.android.browser.BrowserActivity")
                + "," + icon(1, 2, 1, "com.android.camera", "com.android.camera.CameraActivity"));
        // panel becomes the page, x the column and y the row.
        assertEquals(java.util.Arrays.asList("com.android.browser@0,0,0",
                "com.android.camera@1,2,1"), desktop());

        Application app = RuntimeEnvironment.getApplication();
        // Mutable, so a fill-in intent's extras can be added when the service sends it.
        PendingIntent callback = PendingIntent.getBroadcast(app, 0, new Intent("test.CALLBACK"),
                PendingIntent.FLAG_MUTABLE);
        send(new Intent("com.velnenor.home.GET_HOME_SCREEN").putExtra("callback", callback));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The reply is taken as the last broadcast sent, carrying the layout JSON in
        // "configuration".
        JSONObject layout = new JSONObject(sent.get(sent.size() - 1).getStringExtra("configuration"));
        assertEquals(2, layout.getInt("numberOfPanels"));
        JSONArray icons = layout.getJSONArray("icons");
        assertEquals(2, icons.length());
        assertTrue(icons.toString().contains("com.android.camera"));
    }

    @Test
    public void invalidEntriesAreSkipped() {
        StartExample.start();
        // Of the four entries only the last is valid: x of 9 lies outside the 6x6 grid, one has a
        // VIEW intent, and one lacks y and intent.
        setHomeScreen(icon(0, 9, 0, "com.android.browser", "com.android.browser.BrowserActivity")
                + ",{\"panel\":0,\"x\":1,\"y\":1,\"intent\":\"#Intent;action=android.intent.action.VIEW;end\"}"
                + ",{\"panel\":0,\"x\":1}"
                + "," + icon(0, 3, 3, "com.android.camera", "com.android.camera.CameraActivity"));
        assertEquals(java.util.Arrays.asList("com.android.camera@0,3,3"), desktop());
    }

    @Test
    public void restoreBringsBackTheDefaultLayoutOnTheNextStart() throws Exception {
        StartExample.start();
        setHomeScreen(icon(1, 0, 0, "com.android.browser", "com.android.browser.BrowserActivity"));
        // Installed before the restore broadcast, so the process end it causes throws instead.
        catchExit();
        send(new Intent("com.velnenor.home.RESTORE_HOME_SCREEN"));
        HomeTestSupport.newProcess();
        StartExample.restart();
        List<String> restored = desktop();
        // The default layout puts Camera at page 0, column 0, row 3; the list itself is the
        // failure message.
        assertTrue(restored.toString(), restored.contains("com.android.camera@0,0,3"));
        assertFalse(restored.contains("com.android.browser@1,0,0"));
    }

    @Test
    public void gridQueryAndChange() throws Exception {
        StartExample.start();
        Cursor grid = RuntimeEnvironment.getApplication().getContentResolver()
                .query(GRID, null, null, null, null);
        grid.moveToFirst();
        // A fresh start reports the "6x6" grid.
        assertEquals("6x6", grid.getString(grid.getColumnIndex("current_grid")));

        catchExit();
        ContentValues wanted = new ContentValues();
        wanted.put("wanted_grid", "5x5");
        RuntimeEnvironment.getApplication().getContentResolver().insert(GRID, wanted);
        // Under Robolectric this moves the clock on 300 ms, so work the insert posted with a delay
        // can run in the settle below.
        SystemClock.sleep(300);
        try {
            StartExample.settle();
        } catch (SecurityException exited) {
            // the app's process ends here, as the provider asks
        }
        // The new process's application is kept, since the old desktop model belongs to the ended
        // process.
        HomeApplication app = HomeTestSupport.newProcess();
        StartExample.restart();
        // Both spans follow the "5x5" request after the restart.
        assertEquals(5, app.getDesktopModel().getColumnSpan());
        assertEquals(5, app.getDesktopModel().getRowSpan());
        grid = app.getContentResolver().query(GRID, null, null, null, null);
        grid.moveToFirst();
        assertEquals("5x5", grid.getString(grid.getColumnIndex("current_grid")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aGridThatIsNotAllowedIsRefused() {
        StartExample.start();
        ContentValues wanted = new ContentValues();
        // "7x7" is not an allowed grid, so the insert must throw IllegalArgumentException.
        wanted.put("wanted_grid", "7x7");
        RuntimeEnvironment.getApplication().getContentResolver().insert(GRID, wanted);
    }
}
