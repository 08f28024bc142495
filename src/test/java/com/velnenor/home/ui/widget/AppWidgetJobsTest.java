/*
 * Tests app widgets from another package's provider, run under Robolectric with native graphics.
 * Each test first registers a fake weather provider in the shadow AppWidgetManager. It then sends
 * the install-widget broadcast and runs the WidgetService that broadcast starts. When binding or
 * configuration is needed, it answers the activities the home started for a result. Results are
 * checked in three places: the desktop model, the "desktop" page items in storage, and the ids
 * held by the home's AppWidgetHost, read by reflection. The provider's RemoteViews are read back
 * from the widget's host view.
 */
package com.velnenor.home.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.AdapterViewFlipper;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.velnenor.home.AppWidgetHostIds;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.StartExample;
import com.velnenor.home.WidgetService;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.presenter.view.AppWidgetItemView;
import com.velnenor.home.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;


/** App widgets from other apps' providers on the desktop, and the install-widget broadcast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppWidgetJobsTest {
    private static final String PKG = "com.example.weather";
    private static final String CLS = PKG + ".WeatherWidget";

    private ActivityController<HomeActivity> mController;
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppWidgetManager mManager = AppWidgetManager.getInstance(mApp);

    @Before
    public void startHome() {
        // Runs before the activity is started in each test.
        AppWidgetHostIds.reset();
        mController = StartExample.start();
    }

    /** The broadcast places the provider's widget, bound, in a free area; it shows its views. */
    @Test
    public void installBroadcastPlacesWidgetShowingItsRemoteViews() {
        // No configure activity and no auto-advance view, so the widget is placed straight away.
        provider(null, 0);
        WidgetItem widget = install();
        assertNotNull(widget);
        assertEquals(CLS, mManager.getAppWidgetInfo(widget.getAppWidgetId()).provider.getClassName());
        assertEquals(widget.getLocation(), stored(widget).getLocation());
        // show() pushes RemoteViews carrying "21°", then reads text1 back from the placed widget's
        // host view.
        assertEquals("21°", text(show(widget, "21°")));
    }

    /** Binding not yet allowed: the bind prompt, then the provider's configure activity. */
    @Test
    public void bindPromptThenConfigureActivityThenPlaced() {
        provider(new ComponentName(PKG, PKG + ".Configure"), 0);
        // With binding not allowed, the home must ask through the bind prompt first.
        shadowOf(mManager).setAllowedToBindAppWidgets(false);
        broadcast();
        // Passing true makes answer() bind the id in the shadow manager before returning
        // RESULT_OK, standing in for the system.
        Intent bind = answer(Activity.RESULT_OK, true);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        Intent configure = answer(Activity.RESULT_OK, false);
        assertEquals(PKG + ".Configure", configure.getComponent().getClassName());
        int id = configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // The defaults differ (0 and -1), so a missing extra in either intent fails the test; the
        // id must travel unchanged from bind to configure.
        assertEquals(id, bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertNotNull(await(id));
    }

    /** A restart shows the same widget: same id, place and size, and its views. */
    @Test
    public void widgetKeepsIdAndSizeAcrossRestart() {
        provider(null, 0);
        WidgetItem before = install();
        show(before, "rain");
        mController.pause().stop().destroy();
        mController = StartExample.restart();
        StartExample.settle();
        WidgetItem after = widget(before.getAppWidgetId());
        assertEquals(before.getLocation(), after.getLocation());
        // Only the activity is recreated here, and the host view must still show "rain".
        assertEquals("rain", text(hostView(after)));
    }

    /** Removing the widget from the desktop frees its id. */
    @Test
    public void removedWidgetFreesItsId() {
        provider(null, 0);
        WidgetItem widget = install();
        show(widget, "sun");
        assertTrue(allocated().contains(widget.getAppWidgetId()));
        float[] trash = HomeTestSupport.screenCenter(HomeTestSupport.findAll(
                HomeTestSupport.mainView(mController.get()).getScene(),
                com.velnenor.home.deletearea.DeleteAreaViewBase.class).get(0));
        com.velnenor.home.MainView main = HomeTestSupport.mainView(mController.get());
        // A leftward swipe at y 300, from x 300 through moves at 260, 220, ... 20, all sharing one
        // down time, ends with an up event before the widget is located.
        long down = android.os.SystemClock.uptimeMillis();
        HomeTestSupport.touch(main, down, android.view.MotionEvent.ACTION_DOWN, 300, 300);
        for (int x = 260; x >= 20; x -= 40) {
            HomeTestSupport.touch(main, down, android.view.MotionEvent.ACTION_MOVE, x, 300);
        }
        HomeTestSupport.touch(main, down, android.view.MotionEvent.ACTION_UP, 20, 300);
        StartExample.settle();
        float[] from = HomeTestSupport.screenCenter(itemView(widget));
        HomeTestSupport.dragTo(HomeTestSupport.mainView(mController.get()),
                HomeTestSupport.pressAndHold(HomeTestSupport.mainView(mController.get()), from),
                from, trash);
        StartExample.settle();
        assertNull(widget(widget.getAppWidgetId()));
        // Removing the item must also drop its id from the host.
        assertFalse(allocated().contains(widget.getAppWidgetId()));
    }

    /** Bind refused or configure cancelled: nothing placed, the id is freed. */
    @Test
    public void bindRefusedOrConfigureCancelledPlacesNothing() {
        provider(new ComponentName(PKG, PKG + ".Configure"), 0);
        shadowOf(mManager).setAllowedToBindAppWidgets(false);
        // The item count before the two rounds, compared at the end.
        int items = model().size();
        broadcast();
        // First round: the bind prompt is cancelled.
        answer(Activity.RESULT_CANCELED, false);
        // Second round: binding is allowed, so the activity cancelled next is the configure one.
        shadowOf(mManager).setAllowedToBindAppWidgets(true);
        broadcast();
        answer(Activity.RESULT_CANCELED, false);
        StartExample.settle();
        assertEquals(items, model().size());
        // "[]" means the host holds no ids at all; neither round leaked one.
        assertEquals("[]", allocated().toString());
    }

    /** No room on any page: the desktop-full toast, and the id is freed. */
    @Test
    public void noRoomShowsDesktopFullToast() {
        provider(null, 0);
        // Installs up to 30 times and stops when install() returns null, which happens when no new
        // id stayed allocated.
        for (int i = 0; i < 30 && install() != null; i++) {
            StartExample.settle();
        }
        assertEquals(mApp.getString(com.sahaab.home.R.string.home_error_desktop_full_txt),
                ShadowToast.getTextOfLatestToast());
        int widgets = 0;
        for (Item item : model()) {
            widgets += item instanceof WidgetItem ? 1 : 0;
        }
        // Every allocated id must belong to a placed widget, so the id from the failed install was
        // freed.
        assertEquals(widgets, allocated().size());
    }

    /** A widget that asks for auto-advance advances every 20 seconds. */
    @Test
    public void autoAdvanceWidgetAdvances() {
        final int[] advanced = new int[1];
        // Counts advance() calls instead of flipping views.
        AdapterViewFlipper slides = new AdapterViewFlipper(mApp) {
            @Override
            public void advance() {
                advanced[0]++;
            }
        };
        // This id matches the autoAdvanceViewId given to provider().
        slides.setId(android.R.id.list);
        provider(null, android.R.id.list);
        AppWidgetHostIds.setProviderLayout(new ComponentName(PKG, CLS), slides);
        assertNotNull(install());
        // After 19 s no advance has happened; 22 s more brings the total to 41 s, which covers
        // advances at 20 s and 40 s, hence 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(0, advanced[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        assertEquals(2, advanced[0]);
    }

    // The device's part.

    private void provider(ComponentName configure, int autoAdvanceViewId) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(PKG, CLS);
        info.label = "Weather";
        // The minimum size the home uses to find room for the widget.
        info.minWidth = 250;
        info.minHeight = 110;
        info.configure = configure;
        info.autoAdvanceViewId = autoAdvanceViewId;
        info.initialLayout = android.R.layout.simple_list_item_1;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = PKG;
        info.providerInfo.name = CLS;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = PKG;
        // The provider's own app must be installed alongside the provider.
        StartExample.installApp(PKG, PKG + ".Weather", "Weather");
        shadowOf(mManager).addInstalledProvider(info);
        // Binding is allowed by default; the tests that need the prompt turn it off afterwards.
        shadowOf(mManager).setAllowedToBindAppWidgets(true);
    }

    /** The install-widget broadcast, sent as another app would; the started service runs. */
    private void broadcast() {
        mApp.sendBroadcast(new Intent("com.velnenor.home.action.INSTALL_WIDGET")
                .putExtra("com.velnenor.home.extra.PACKAGE_NAME", PKG)
                .putExtra("com.velnenor.home.extra.CLASS_NAME", CLS));
        StartExample.settle();
        // Robolectric only records started services, so the test reads the intent, checks its
        // target, and builds and runs WidgetService itself.
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(WidgetService.class.getName(), service.getComponent().getClassName());
        // Run with flags 0 and start id 1.
        Robolectric.buildService(WidgetService.class, service).create().startCommand(0, 1);
        StartExample.settle();
    }

    private WidgetItem install() {
        // The id count before the broadcast tells whether this install allocated a new id.
        int before = allocated().size();
        broadcast();
        int[] ids = ((AppWidgetHost) ReflectionHelpers.getField(
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance(), "mHomeAppWidgetHost"))
                .getAppWidgetIds();
        // The newest id is taken to be the last one the host returns; null when no id was added.
        return allocated().size() > before ? await(ids[ids.length - 1]) : null;
    }

    /** The user's answer to the next activity the home started for a result (the system binds). */
    private Intent answer(int result, boolean bind) {
        ShadowActivity home = shadowOf(mController.get());
        ShadowActivity.IntentForResult started = null;
        // Settles up to 50 times until the home has started an activity for a result.
        for (int i = 0; i < 50 && started == null; i++) {
            StartExample.settle();
            started = home.getNextStartedActivityForResult();
        }
        int id = started.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if (bind && result == Activity.RESULT_OK) {
            // Only an accepted bind prompt binds the id to the provider, as the system would.
            shadowOf(mManager).bindAppWidgetId(id, new ComponentName(PKG, CLS));
        }
        // The result carries the same widget id, which the home reads back.
        home.receiveResult(started.intent, result,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        StartExample.settle();
        return started.intent;
    }

    /** The provider updates its widget with a text; returns the widget's host view. */
    private AppWidgetHostView show(WidgetItem widget, String text) {
        // Uses simple_list_item_1, the provider's initialLayout, so text1 exists in the host view.
        RemoteViews views = new RemoteViews(mApp.getPackageName(), android.R.layout.simple_list_item_1);
        views.setTextViewText(android.R.id.text1, text);
        mManager.updateAppWidget(widget.getAppWidgetId(), views);
        StartExample.settle();
        return hostView(widget);
    }

    // The app's state.

    private WidgetItem await(int id) {
        // Settles up to 50 times; returns null if the widget never reaches the model.
        for (int i = 0; i < 50 && widget(id) == null; i++) {
            StartExample.settle();
        }
        return widget(id);
    }

    private static java.util.List<Item> model() {
        return ((HomeApplication) RuntimeEnvironment.getApplication()).getDesktopModel().getItems();
    }

    private static WidgetItem widget(int id) {
        for (Item item : model()) {
            if (item instanceof WidgetItem && ((WidgetItem) item).getAppWidgetId() == id) {
                return (WidgetItem) item;
            }
        }
        return null;
    }

    /**
     * Matches by app widget id among the items storage holds for the "desktop" page.
     */
    private static Item stored(WidgetItem widget) {
        for (Item item : StorageManager.getStorage(RuntimeEnvironment.getApplication())
                .getPageViewItems("desktop")) {
            if (item instanceof WidgetItem
                    && ((WidgetItem) item).getAppWidgetId() == widget.getAppWidgetId()) {
                return item;
            }
        }
        return null;
    }

    /**
     * The host's ids are copied into a new list each call, so each call reflects the current
     * allocation.
     */
    private java.util.List<Integer> allocated() {
        AppWidgetHost host = ReflectionHelpers.getField(
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance(), "mHomeAppWidgetHost");
        java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
        for (int id : host.getAppWidgetIds()) {
            ids.add(id);
        }
        return ids;
    }

    private AppWidgetItemView itemView(WidgetItem widget) {
        for (AppWidgetItemView view : HomeTestSupport.findAll(
                HomeTestSupport.mainView(mController.get()).getScene(), AppWidgetItemView.class)) {
            // Matches on the item's unique id; returns null if no view shows the widget.
            if (view.getItem().getUniqueId() == widget.getUniqueId()) {
                return view;
            }
        }
        return null;
    }

    private AppWidgetHostView hostView(WidgetItem widget) {
        // The wrapped view is cast to the host view that shows the provider's RemoteViews.
        return (AppWidgetHostView) itemView(widget).getViewWrapper().getView();
    }

    private static String text(AppWidgetHostView view) {
        return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
    }
}
