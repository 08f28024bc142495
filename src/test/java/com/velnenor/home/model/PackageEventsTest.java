/*
 * Robolectric tests that drive the running home with the package broadcasts the system sends on
 * install, removal, update, component change and removable-storage events, then check what the
 * home stored and shows. Each test starts the home through StartExample, changes the shadow
 * package manager, sends a broadcast and lets the main looper settle before asserting. Stored
 * state is compared as "name@page/position/col/row" strings from stored(), so a before and after
 * list shows any moved or lost item. The two nested shadows only apply to the widget test, which
 * lists them in its Config, and that test restarts the home in a new process.
 */
package com.velnenor.home.model;

import static com.velnenor.home.HomeTestSupport.*;
import static com.velnenor.home.StartExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sahaab.home.R;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.MainView;
import com.velnenor.home.StartExample;
import com.velnenor.home.WidgetService;
import com.velnenor.home.apptray.AppTrayDrawerView;
import com.velnenor.home.badge.BadgeService;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.presenter.view.ActivityItemView;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowResources;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Apps installed, removed, updated or changed, or on removable storage, while home runs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackageEventsTest {
    /**
     * The camera, settings and browser packages are already shown by the started home, as tests
     * find their icons by label right after start; the fresh and clock apps are installed by the
     * tests themselves.
     */
    private static final String FRESH = "com.example.fresh";
    private static final String CLOCK = "com.example.clock";
    private static final String CAMERA = "com.android.camera";
    private static final String CAMERA_CLS = "com.android.camera.CameraActivity";
    private static final String SETTINGS = "com.android.settings";
    private static final String BROWSER = "com.android.browser";
    private static final String BROWSER_CLS = "com.android.browser.BrowserActivity";

    /**
     * The application the home runs in, which the removable-storage test casts to HomeApplication
     * to read its PackageHandler.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * The shadow lets tests add, change and remove packages and components without a real install.
     */
    private ShadowPackageManager pm() {
        return shadowOf(mApp.getPackageManager());
    }

    private Storage storage() {
        return StorageManager.getStorage(mApp);
    }

    /** Sends a broadcast as the system does, and lets the home handle it. */
    private void send(Intent intent) {
        // Receivers run on the main looper, so the settle that follows is what makes the home's
        // handling visible to the next assert.
        mApp.sendBroadcast(intent);
        settle();
    }

    private static Intent packageIntent(String action, String pkg, boolean replacing) {
        // Package broadcasts carry the package as the scheme-specific part of a "package:" URI;
        // EXTRA_REPLACING marks the removed/added pair of an update, which the update test sends
        // without touching the package manager.
        Intent intent = new Intent(action, Uri.fromParts("package", pkg, null));
        return replacing ? intent.putExtra(Intent.EXTRA_REPLACING, true) : intent;
    }

    /** The system uninstalls a package. */
    private void remove(String pkg) {
        // The package manager forgets the package before the broadcast goes out, so any query the
        // home makes while handling it no longer finds the app.
        pm().removePackage(pkg);
        send(packageIntent(Intent.ACTION_PACKAGE_REMOVED, pkg, false));
    }

    /** A page view's stored items with their places, as "pkg@page/pos/col/row". */
    private List<String> stored(String view) {
        // Folders are named "folder", widgets by their class name and all other items by package;
        // for example the fresh app in the tray at page 0, position 6, col -1, row -1 reads
        // "com.example.fresh@0/6/-1/-1".
        List<String> found = new ArrayList<String>();
        for (Item item : storage().getPageViewItems(view)) {
            String name = item instanceof FolderItem ? "folder" : item instanceof WidgetItem
                    ? ((WidgetItem) item).getClassName() : item.getPackageName();
            found.add(name + "@" + item.getLocation().page + "/" + item.getLocation().position
                    + "/" + item.getLocation().grid.col + "/" + item.getLocation().grid.row);
        }
        return found;
    }

    private String place(String view, String name) {
        // Matching on the name plus "@" keeps one package from matching another whose name merely
        // starts with it; the first match wins and null means no stored item has that name.
        for (String s : stored(view)) {
            if (s.startsWith(name + "@")) {
                return s;
            }
        }
        return null;
    }

    /** The labels of a package's icons in the scene, once they show the expected ones. */
    private static List<String> labels(HomeActivity activity, String pkg, String... expected) {
        // Starting from null makes the loop run at least once; it settles and recollects up to 20
        // times until the labels equal the expected ones in scene order, then returns the last
        // collection, so on a timeout the caller's assert shows what was actually found.
        List<String> found = null;
        for (int i = 0; i < 20 && !Arrays.asList(expected).equals(found); i++) {
            settle();
            found = new ArrayList<String>();
            for (ActivityItemView view : findAll(mainView(activity).getScene(),
                    ActivityItemView.class)) {
                if (pkg.equals(view.getItem().getPackageName())) {
                    found.add(view.getLabel());
                }
            }
        }
        return found;
    }

    /** Another app's badge broadcast; the system runs the IntentService the receiver starts. */
    private void badge(String pkg, String cls, String message) {
        // The extra keys all share this prefix and differ only in their suffix.
        String extra = "com.sonyericsson.home.intent.extra.badge.";
        mApp.sendBroadcast(new Intent("com.sonyericsson.home.action.UPDATE_BADGE")
                .putExtra(extra + "PACKAGE_NAME", pkg).putExtra(extra + "ACTIVITY_NAME", cls)
                .putExtra(extra + "MESSAGE", message).putExtra(extra + "SHOW_MESSAGE", true));
        // Idling delivers the broadcast to the receiver, which only asks for the service;
        // Robolectric records the started service without running it, so the test takes that
        // intent, builds BadgeService and runs one start command with flags 0 and start id 1.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(BadgeService.class, shadowOf(mApp).getNextStartedService())
                .create().startCommand(0, 1);
        settle();
    }

    /**
     * The centre, in screen coordinates, of the scene node found by the icon's label.
     */
    private static float[] iconAt(MainView view, String label) {
        return screenCenter(findByName(view.getScene(), label));
    }

    private int startCount(String pkg) {
        // Sums the start counts of every statistics entry of the package, giving 0 when the
        // package has none.
        int count = 0;
        for (StatisticsItem item : storage().getApplicationStatistics()) {
            count += pkg.equals(item.getPackageName()) ? item.getStartCount() : 0;
        }
        return count;
    }

    /** The apps in the desktop's folder, or null without one. */
    private List<String> desktopFolderApps() {
        // Only the first folder on the desktop is read; null is what the removal test uses to show
        // the folder is gone.
        for (Item item : storage().getPageViewItems("desktop")) {
            if (item instanceof FolderItem) {
                List<String> apps = new ArrayList<String>();
                for (Item app : storage().getFolderItems((FolderItem) item)) {
                    apps.add(app.getPackageName());
                }
                return apps;
            }
        }
        return null;
    }

    /** Opens the tray, pulls its drawer out and taps the row with the given text. */
    private void trayDrawerRow(MainView view, int text) {
        tap(view, screenCenter(view.getScene().findById(R.id.app_tray_button)));
        // Pressing near the left edge at x 8 and dragging to x 330 at the same height pulls the
        // drawer out of the open tray.
        long down = pressAndHold(view, new float[] {8, 320});
        dragTo(view, down, new float[] {8, 320}, new float[] {330, 320});
        // The drawer's wrapped view holds the ListView as its first child; only rows the list has
        // laid out are searched.
        ListView list = (ListView) ((ViewGroup) ((AppTrayDrawerView) view.getScene()
                .findById(R.id.app_tray_drawer)).getViewWrapper().getView()).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.apptray_drawer_item_text);
            if (title != null && mApp.getString(text).contentEquals(title.getText())) {
                // The tap goes to the row's centre, with the list's left padding taken off the
                // row's left edge.
                tap(view, new float[] {row.getLeft() - list.getPaddingLeft()
                        + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f});
                return;
            }
        }
        // Failing here names the missing row instead of letting a later assert fail on the wrong
        // page.
        throw new AssertionError("no drawer row " + mApp.getString(text));
    }

    @Test
    public void installedAppJoinsTheTrayAndRecentlyInstalled() {
        HomeActivity activity = StartExample.start().get();
        StartExample.installApp(FRESH, FRESH + ".Main", "Fresh");
        // An install time of now is what lets the new app count as recently installed for the
        // drawer's downloaded page.
        pm().getInternalMutablePackageInfo(FRESH).firstInstallTime = System.currentTimeMillis();
        send(packageIntent(Intent.ACTION_PACKAGE_ADDED, FRESH, false));
        // The new app takes the next tray position, 6, on page 0.
        assertEquals(FRESH + "@0/6/-1/-1", place("apptray", FRESH));
        assertEquals(Arrays.asList("Fresh"), labels(activity, FRESH, "Fresh"));

        MainView view = mainView(activity);
        trayDrawerRow(view, R.string.app_tray_pagination_title_downloaded);
        // After choosing the downloaded row, the tray's first page item must be the new app.
        assertEquals("Fresh", findAll(view.getScene().findById(R.id.apptray),
                PageItemView.class).get(0).getName());
    }

    @Test
    public void removedAppLeavesEveryPlaceWithItsStatisticsAndBadge() {
        HomeActivity activity = StartExample.start().get();
        MainView view = mainView(activity);
        float[] camera = iconAt(view, "Camera");
        // Dragging Camera onto Settings puts both in one desktop folder, which the end of this
        // test empties.
        dragTo(view, pressAndHold(view, camera), camera, iconAt(view, "Settings"));
        // The tap records a start, and the badge gives the browser stored state, so the removal
        // must clear both.
        tap(view, iconAt(view, "Browser"));
        badge(BROWSER, BROWSER_CLS, "4");
        assertEquals(1, startCount(BROWSER));

        remove(BROWSER);
        assertNull(place("stage", BROWSER));
        assertNull(place("apptray", BROWSER));
        // No expected labels, so the poll stops as soon as the browser has no icon in the scene.
        assertEquals(Arrays.asList(), labels(activity, BROWSER));
        assertEquals(0, startCount(BROWSER));
        assertTrue(storage().getBadges().isEmpty());

        // The desktop's folder of Settings and Camera keeps its last app and goes once empty.
        remove(CAMERA);
        assertEquals(Arrays.asList(SETTINGS), desktopFolderApps());
        remove(SETTINGS);
        assertNull(desktopFolderApps());
        assertNull(place("desktop", "folder"));
    }

    @Test
    public void updateKeepsPlacesStatisticsAndBadge() {
        HomeActivity activity = StartExample.start().get();
        tap(mainView(activity), iconAt(mainView(activity), "Browser"));
        badge(BROWSER, BROWSER_CLS, "4");
        // Snapshots of both views taken before the update, to compare item by item afterwards.
        List<String> stage = stored("stage");
        List<String> tray = stored("apptray");
        // The package stays in the package manager, so only the replacing flag separates this from
        // a real removal.
        send(packageIntent(Intent.ACTION_PACKAGE_REMOVED, BROWSER, true));
        send(packageIntent(Intent.ACTION_PACKAGE_ADDED, BROWSER, true));
        assertEquals(stage, stored("stage"));
        assertEquals(tray, stored("apptray"));
        assertEquals(1, startCount(BROWSER));
        // The badge is keyed by package and activity, and keeps its message through the update.
        assertEquals("4", storage().getBadges().get(new ActivityItem(BROWSER, BROWSER_CLS)));
    }

    @Test
    public void changedPackageUpdatesItsIcons() {
        HomeActivity activity = StartExample.start().get();
        // A second activity joins the camera package while its first one is disabled, and both
        // class names go in the changed-component list the broadcast carries.
        String video = CAMERA + ".VideoActivity";
        StartExample.installApp(CAMERA, video, "Video");
        mApp.getPackageManager().setComponentEnabledSetting(new ComponentName(CAMERA, CAMERA_CLS),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        send(packageIntent(Intent.ACTION_PACKAGE_CHANGED, CAMERA, false).putExtra(
                Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST, new String[] {CAMERA_CLS, video}));
        // The desktop shortcut named the disabled activity and goes; the tray keeps a camera entry
        // at position 5, now showing only the video activity.
        assertNull(place("desktop", CAMERA));
        assertEquals(CAMERA + "@0/5/-1/-1", place("apptray", CAMERA));
        assertEquals(Arrays.asList("Video"), labels(activity, CAMERA, "Video"));
    }

    @Test
    public void appsOnRemovableStorageKeepTheirPlacesWhileAway() {
        StartExample.installApp(CAMERA, CAMERA_CLS, "Camera");
        // Installing with the external-storage flag before start makes the home know the app as
        // one on removable storage from the first load.
        pm().getInternalMutablePackageInfo(CAMERA).applicationInfo.flags |=
                ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        HomeActivity activity = StartExample.start().get();
        PackageHandler packages = ((HomeApplication) mApp).getPackageHandler();
        List<String> desktop = stored("desktop");
        List<String> tray = stored("apptray");
        String[] list = {CAMERA};
        // The card goes: the package manager no longer resolves the app's activities.
        pm().clearIntentFilterForActivity(new ComponentName(CAMERA, CAMERA_CLS));
        send(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
                .putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, list));
        // The app is listed as unavailable while every stored place stays as it was.
        assertTrue(packages.getUnavailableApps().contains(CAMERA));
        assertEquals(desktop, stored("desktop"));
        assertEquals(tray, stored("apptray"));

        // Installing again makes the activity resolvable before the available broadcast, so both
        // icons, on the desktop and in the tray, come back as Camera.
        StartExample.installApp(CAMERA, CAMERA_CLS, "Camera");
        send(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
                .putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, list));
        assertTrue(packages.getUnavailableApps().isEmpty());
        assertEquals(desktop, stored("desktop"));
        assertEquals(tray, stored("apptray"));
        assertEquals(Arrays.asList("Camera", "Camera"),
                labels(activity, CAMERA, "Camera", "Camera"));
    }

    /** A widget provider of the clock app, as the package manager and widget service have it. */
    private AppWidgetProviderInfo installWidgetProvider(String cls) {
        ComponentName provider = new ComponentName(CLOCK, cls);
        // A provider is a receiver with the widget update filter, plus an entry in the widget
        // manager's installed list.
        pm().addReceiverIfNotPresent(provider);
        pm().addIntentFilterForReceiver(provider,
                new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        info.minWidth = 100;
        info.minHeight = 100;
        // The layout comes from the platform, so the test needs no resources of its own.
        info.initialLayout = android.R.layout.simple_list_item_1;
        shadowOf(AppWidgetManager.getInstance(mApp)).addInstalledProvider(info);
        // Allowing binding lets the home bind the widget without a permission prompt.
        shadowOf(AppWidgetManager.getInstance(mApp)).setAllowedToBindAppWidgets(true);
        return info;
    }

    /** This product's default_replacements_desktop, as a device's resource overlay has it. */
    @Implements(Resources.class)
    public static class ReplacementsOverlay extends ShadowResources {
        @Implementation
        protected XmlResourceParser loadXmlResourceParser(int id, String type) {
            // Every other resource is loaded as usual.
            if (id != R.xml.default_replacements_desktop) {
                return super.loadXmlResourceParser(id, type);
            }
            final XmlPullParser xml = Xml.newPullParser();
            try {
                // One group of the replace-any-widget-with-app-widget type maps the clock's
                // OldClock to its NewClock, with a leading setting that has no key so the reader
                // must skip it.
                xml.setInput(new StringReader("<settings><groups type=\"replace-any-widget-with-"
                        + "app-widget\"><group><setting>no key, skipped</setting>"
                        + "<setting key=\"package-name-old\">" + CLOCK
                        + "</setting><setting key=\"name-old\">.OldClock</setting><setting key="
                        + "\"package-name\">" + CLOCK + "</setting><setting key=\"name\">"
                        + ".NewClock</setting></group></groups></settings>"));
            } catch (XmlPullParserException e) {
                throw new IllegalStateException(e);
            }
            // The proxy forwards each call to the pull parser by name and parameter types, so only
            // methods that XmlPullParser declares can be answered; close does nothing.
            return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {XmlResourceParser.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method m, Object[] args)
                                throws Throwable {
                            try {
                                return "close".equals(m.getName()) ? null : XmlPullParser.class
                                        .getMethod(m.getName(), m.getParameterTypes())
                                        .invoke(xml, args);
                            } catch (InvocationTargetException e) {
                                // Unwrapping rethrows the parser's own exception, such as
                                // XmlPullParserException, to the reader.
                                throw e.getCause();
                            }
                        }
                    });
        }
    }

    /** The system's widget host service: each allocation gets a new id. */
    @Implements(AppWidgetHost.class)
    public static class DeviceWidgetHost extends ShadowAppWidgetHost {
        /**
         * Static, so the count carries over between instances; each call returns one more than the
         * last, starting at 1.
         */
        private static int sLastId;

        @Implementation
        protected int allocateAppWidgetId() {
            return ++sLastId;
        }
    }

    @Test
    @Config(shadows = {ReplacementsOverlay.class, DeviceWidgetHost.class})
    public void widgetWhoseProviderWentIsReplacedOnTheNextStart() throws Exception {
        StartExample.installApp(CLOCK, CLOCK + ".Clock", "Clock");
        AppWidgetProviderInfo old = installWidgetProvider(CLOCK + ".OldClock");
        installWidgetProvider(CLOCK + ".NewClock");
        ActivityController<HomeActivity> controller = StartExample.start();
        // The home's install-widget broadcast names the old provider, so the widget is first
        // placed with it.
        mApp.sendBroadcast(new Intent("com.velnenor.home.action.INSTALL_WIDGET")
                .putExtra("com.velnenor.home.extra.PACKAGE_NAME", CLOCK)
                .putExtra("com.velnenor.home.extra.CLASS_NAME", CLOCK + ".OldClock"));
        shadowOf(Looper.getMainLooper()).idle();
        // As with badges, the started WidgetService is built and run by hand because Robolectric
        // only records it.
        Robolectric.buildService(WidgetService.class, shadowOf(mApp).getNextStartedService())
                .create().startCommand(0, 1);
        settle();
        String widget = place("desktop", CLOCK + ".OldClock");
        // The stored desktop list is the failure message, showing where the widget went if not
        // found.
        assertTrue(stored("desktop").toString(), widget != null);

        // A system update drops the old provider while the home's process is gone.
        controller.pause().stop().destroy();
        pm().removeReceiver(new ComponentName(CLOCK, CLOCK + ".OldClock"));
        shadowOf(AppWidgetManager.getInstance(mApp)).removeInstalledProvider(old);
        newProcess();
        StartExample.restart();
        assertNull(place("desktop", CLOCK + ".OldClock"));
        // Only the class name part changes, so page, position, column and row of the new widget
        // must all equal the old one's.
        assertEquals(widget.replace(".OldClock@", ".NewClock@"),
                place("desktop", CLOCK + ".NewClock"));
    }
}
