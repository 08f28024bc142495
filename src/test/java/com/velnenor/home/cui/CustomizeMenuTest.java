/*
 * Robolectric tests that open the customize menu by a long press on an empty desktop cell, walk
 * its Widgets, Apps and Wallpapers entries by tapping and dragging on the MainView, and check
 * where the added item lands in the desktop model and in storage. Device helpers register
 * activities, widget providers, APK files and wallpaper files with Robolectric's shadow managers
 * before start. View helpers find the visible CuiGridView, wait for its items and work out screen
 * points. mView is set only by desktop(), which pageCell calls, so customize must run before tap,
 * menu and menuLabels. Files written under the wallpaper folder are recorded in mMadeFiles and
 * removed after each test.
 */
package com.velnenor.home.cui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;

import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.MainView;
import com.velnenor.home.StartExample;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.desktop.DesktopView;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The customize menu's jobs, done on the running home screen as a person does them. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeMenuTest {

    /**
     * The folder the menu lists device wallpapers from; deviceWallpaper writes its files here.
     */
    private static final File WALLPAPERS =
            new File("/etc/customization/content/com/sonyericsson/wallpaperpicker/wallpapers");

    private ActivityController<HomeActivity> mController;
    private MainView mView;
    /**
     * Directories made, outermost first, then files, in the order they were made.
     */
    private final List<File> mMadeFiles = new ArrayList<File>();

    @After
    public void removeDeviceFiles() {
        // Removing in reverse deletes the files before their folders, since a directory can only
        // be deleted when empty.
        for (int i = mMadeFiles.size() - 1; i >= 0; i--) {
            mMadeFiles.get(i).delete();
        }
    }

    /** Widgets: a group opens its providers, one tapped lands on the page; another is dragged. */
    @Test
    public void widgetAddedByTapOrDrag() throws Exception {
        provider("com.example.clock", "Clock", 40, 40, null, 0);
        // The two weather providers share the category "weather", with orders 2 and 1; Clock has
        // no category.
        provider("com.velnenor.weather", "Forecast", 100, 80, "weather", 2);
        provider("com.velnenor.weather", "Rain", 40, 40, "weather", 1);
        start();
        customize();
        tap("Widgets");
        // The two categorised providers show as one "Weather" entry, the label from the category's
        // string resource.
        assertEquals(asList("Clock", "Weather"), menuLabels());
        tap("Weather");
        // Inside the group, order 1 (Rain) comes before order 2 (Forecast).
        assertEquals(asList("Rain", "Forecast"), menuLabels());
        // The next id the host hands out is 31, so the new widget can be found by its id.
        allocateWidgetId(31);
        tap("Forecast");
        // The trailing space in "widgetId=31 " keeps it from matching a longer id such as 310.
        Item forecast = HomeTestSupport.await(() -> item("widgetId=31 "));
        assertEquals(new ItemLocation(0, 2, 2, 2, 2), forecast.getLocation());
        assertEquals(forecast.getLocation(), HomeTestSupport.await(() -> stored("widgetId=31 ")));

        // The header leads back to the top Widgets list.
        tapHeader();
        assertEquals(asList("Clock", "Weather"), menuLabels());
        allocateWidgetId(32);
        float[] from = HomeTestSupport.screenPoint(menuItem("Clock"));
        long down = HomeTestSupport.pressAndHold(mView, from);
        // Dragged from the menu to the centre of cell (0, 2) on the page.
        HomeTestSupport.dragTo(mView, down, from, pageCell(0, 2));
        ItemLocation at = HomeTestSupport.await(() -> item("widgetId=32 ")).getLocation();
        assertEquals(new ItemLocation(0, 0, 2, 1, 1), at);
        assertEquals(at, HomeTestSupport.await(() -> stored("widgetId=32 ")));
        // Dragging a widget out leaves its menu entry in place.
        assertTrue(menuItem("Clock").isVisible());
    }

    /** Apps: the "more shortcuts" entry and the launcher apps by label; a tapped app lands. */
    @Test
    public void appShortcutAdded() throws Exception {
        StartExample.installApp("com.example.notes", "com.example.notes.Notes", "Notes");
        start();
        customize();
        tap("Apps");
        // "Shortcuts" comes first, then the launcher apps sorted by label, the installed Notes
        // among them.
        assertEquals(asList("Shortcuts", "Browser", "Camera", "Contacts", "Messaging",
                "Notes", "Phone", "Settings"), menuLabels());
        tap("Notes");
        Item notes = HomeTestSupport.await(() -> item("com.example.notes.Notes"));
        assertTrue(notes instanceof ActivityItem);
        assertEquals(0, notes.getLocation().page);
        assertEquals(notes.getLocation(), HomeTestSupport.await(() -> stored("com.example.notes.Notes")));
    }

    /** Shortcuts: a shortcut app answers the app's request, and its shortcut lands. */
    @Test
    public void shortcutFromShortcutApp() throws Exception {
        ComponentName maker = new ComponentName("com.example.docs", "com.example.docs.MakeLink");
        // An activity answering ACTION_CREATE_SHORTCUT, which the Shortcuts list shows by its
        // label.
        install(maker, "Document link", new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        start();
        customize();
        tap("Apps");
        tap("Shortcuts");
        assertEquals(asList("Document link"), menuLabels());
        tap("Document link");
        // The app starts the shortcut activity for a result, and that request is what must be
        // answered.
        Intent asked = shadowOf(mController.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, asked.getAction());
        assertEquals(maker, asked.getComponent());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/7"));
        // The result carries the shortcut's intent and name, as a shortcut app would return them.
        shadowOf(mController.get()).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, link)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Plan"));
        StartExample.settle();
        ShortcutItem plan = (ShortcutItem) HomeTestSupport.await(() -> item(" label Plan"));
        assertEquals(link.getData(), plan.getIntent().getData());
        assertEquals(0, plan.getLocation().page);
        assertEquals(plan.getLocation(), HomeTestSupport.await(() -> stored(" label Plan")));
    }

    /** Wallpapers: the pickers, then the device's wallpapers; one chosen is set. */
    @Test
    public void wallpaperSet() throws Exception {
        ComponentName picker = new ComponentName("com.example.live", "com.example.live.Pick");
        install(picker, "Live wallpapers", new IntentFilter(Intent.ACTION_SET_WALLPAPER));
        deviceWallpaper("sea", 0xFF1060A0);
        start();
        customize();
        tap("Wallpapers");
        // The picker comes first; the null-named entry is the grid that holds the still
        // wallpapers.
        assertEquals(asList("Live wallpapers", null), menuLabels());
        List<WallpaperGridItemView> stills = HomeTestSupport.findAll(menu(),
                WallpaperGridItemView.class);
        // Only "sea" is listed; its "_small" file does not count as a wallpaper of its own.
        assertEquals(1, stills.size());
        HomeTestSupport.tap(mView, HomeTestSupport.screenPoint(stills.get(0)));
        WallpaperManager wm = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
        Bitmap set = HomeTestSupport.await(() -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The set bitmap's pixel has the colour the file was filled with.
        assertEquals(0xFF1060A0, set.getPixel(4, 4));

        tap("Live wallpapers");
        Intent started = HomeTestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_SET_WALLPAPER, started.getAction());
        assertEquals(picker, started.getComponent());
    }

    // ---- the device

    private static ShadowPackageManager pm() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    private static void install(ComponentName component, String label, IntentFilter filter)
            throws Exception {
        // Registers the activity with the shadow package manager, or returns the one already
        // there.
        ActivityInfo activity = pm().addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        apk(activity);
        pm().addIntentFilterForActivity(component, filter);
    }

    /** The package's APK file, which the device has for every app. */
    private static void apk(ActivityInfo component) throws Exception {
        // An empty file in the cache directory, set as the app's sourceDir.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(),
                component.packageName + ".apk");
        apk.createNewFile();
        component.applicationInfo.sourceDir = apk.getPath();
    }

    /** An app-widget provider; with a category, its receiver carries the category meta-data. */
    private static void provider(String pkg, String label, int minWidth, int minHeight,
            String category, int order) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // For example "com.example.clock" and "Clock" give com.example.clock.ClockWidget.
        info.provider = new ComponentName(pkg, pkg + "." + label + "Widget");
        info.label = label;
        info.minWidth = minWidth;
        info.minHeight = minHeight;
        // Any real layout resource will do as the widget's initial layout.
        info.initialLayout = android.R.layout.simple_list_item_1;
        info.providerInfo = pm().addReceiverIfNotPresent(info.provider);
        apk(info.providerInfo);
        if (category != null) {
            Bundle meta = new Bundle();
            meta.putString("com.sonyericsson.widget.category.id", category);
            // The label meta-data holds a resource id that addStringResource maps to "Weather" in
            // that package.
            meta.putInt("com.sonyericsson.widget.category.label", 0x7f990001);
            meta.putInt("com.sonyericsson.widget.category.order", order);
            info.providerInfo.metaData = meta;
            pm().addStringResource(pkg, 0x7f990001, "Weather");
        }
        AppWidgetManager widgets =
                AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(widgets).addInstalledProvider(info);
        // Lets widget ids be bound without asking, so adding a widget completes in the test.
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
    }

    private static void allocateWidgetId(int id) {
        // mHomeAppWidgetHost is private to the app's widget manager, so it is read by reflection.
        AppWidgetHost host = ReflectionHelpers.getField(
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance(), "mHomeAppWidgetHost");
        shadowOf(host).setAppWidgetIdToAllocate(id);
    }

    /** A static wallpaper where the device keeps them: the image and its "_small" thumbnail. */
    private void deviceWallpaper(String name, int color) throws Exception {
        // Walks up from the wallpaper folder until a directory exists, recording each missing one
        // at the front, so the list runs outermost first.
        for (File dir = WALLPAPERS; !dir.exists(); dir = dir.getParentFile()) {
            mMadeFiles.add(0, dir);
        }
        // mkdirs is false when the folder already exists, which is also fine.
        assertTrue(WALLPAPERS.mkdirs() || WALLPAPERS.isDirectory());
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        // The same 64x64 image is written as the wallpaper and as its "_small" thumbnail.
        for (String file : new String[] {name + ".png", name + "_small.png"}) {
            File out = new File(WALLPAPERS, file);
            mMadeFiles.add(out);
            FileOutputStream stream = new FileOutputStream(out);
            // PNG is lossless, so the quality value has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        }
    }

    // ---- the home screen as the person sees it

    private void start() throws Exception {
        mController = StartExample.start();
        // At most 100 settle rounds until the model has loaded and the desktop presenter exists,
        // then one more round.
        for (int i = 0; i < 100 && !(model().isLoaded() && DesktopPresenter.getInstance() != null);
                i++) {
            StartExample.settle();
        }
        StartExample.settle();
    }

    private static DesktopModel model() {
        return ((HomeApplication) RuntimeEnvironment.getApplication()).getDesktopModel();
    }

    private DesktopView desktop() {
        // This is the only place mView is set, so every view helper depends on a call to here
        // first.
        mView = HomeTestSupport.mainView(mController.get());
        return HomeTestSupport.findAll(mView.getScene(), DesktopView.class).get(0);
    }

    /** A long press on empty desktop space (the last cell of the page). */
    private void customize() {
        float[] at = pageCell(3, 3);
        long down = HomeTestSupport.pressAndHold(mView, at);
        HomeTestSupport.touch(mView, down, MotionEvent.ACTION_UP, at[0], at[1]);
        StartExample.settle();
        // The long press must have switched the desktop into customize mode with its four top
        // entries.
        assertTrue(DesktopPresenter.getInstance().isInCUIMode());
        assertEquals(asList("Widgets", "Apps", "Wallpapers", "Themes"), menuLabels());
    }

    /** A cell's centre on the screen, as the current page is shown now (zoomed out or not). */
    private float[] pageCell(int col, int row) {
        float[] point = new float[2];
        // The page is taken as a 4x4 grid: cell (3, 3) maps to (0.875, 0.875) of the page view.
        ComponentTransform.transformComponentPointToScreen(desktop().getCurrentPageView(),
                (col + 0.5f) / 4, (row + 0.5f) / 4, point);
        return point;
    }

    private CuiGridView menu() {
        for (CuiGridView grid : HomeTestSupport.findAll(mView.getScene(), CuiGridView.class)) {
            // Only one menu grid is visible at a time; null is returned when none is, and the
            // callers fail on it.
            if (grid.isVisible()) {
                return grid;
            }
        }
        return null;
    }

    /** The labels of the menu's items in order, once its model has loaded. */
    private List<String> menuLabels() {
        // At most 40 settle rounds while the visible menu has no items yet.
        for (int i = 0; i < 40 && !menu().hasItems(); i++) {
            StartExample.settle();
        }
        List<String> labels = new ArrayList<String>();
        for (CuiGridItemView item : HomeTestSupport.findAll(menu(), CuiGridItemView.class)) {
            labels.add(item.getName());
        }
        return labels;
    }

    private CuiGridItemView menuItem(String label) {
        // indexOf gives -1 for a missing label, so the get below throws.
        int at = menuLabels().indexOf(label);
        return HomeTestSupport.findAll(menu(), CuiGridItemView.class).get(at);
    }

    private void tap(String label) {
        HomeTestSupport.tap(mView, HomeTestSupport.screenPoint(menuItem(label)));
    }

    private void tapHeader() {
        HomeTestSupport.tap(mView, HomeTestSupport.screenPoint(
                HomeTestSupport.findAll(menu(), HeaderView.class).get(0)));
    }

    /** The desktop item (in the model, or else as stored) whose description has the text. */
    private static Item item(String what, boolean stored) {
        // The stored items are those of the "desktop" page view; otherwise the live model's items
        // are searched.
        for (Item item : stored ? StorageManager.getStorage(RuntimeEnvironment.getApplication())
                .getPageViewItems("desktop") : model().getItems()) {
            // Matched against toString, so callers pass text such as "widgetId=31 " or " label
            // Plan".
            if (item.toString().contains(what)) {
                return item;
            }
        }
        return null;
    }

    private static Item item(String what) {
        return item(what, false);
    }

    private static ItemLocation stored(String what) {
        Item item = item(what, true);
        // Null when no stored item matches yet, which lets HomeTestSupport.await keep waiting.
        return item != null ? item.getLocation() : null;
    }
}
