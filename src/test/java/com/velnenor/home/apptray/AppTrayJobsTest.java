/*
 * Robolectric tests that drive the app tray with touches on the running home screen. They cover
 * opening and paging, the drawer's sort modes, launches and start counts, dragging to reorder or
 * make folders, copying to the desktop, uninstall mode and search. Each test first calls start,
 * which installs the default apps and any numbered extras and then restarts the activity, filling
 * mController and mView for every helper to read. Helpers sort the visible tray icons into reading
 * order, open the drawer with a drag from the left edge, and aim drags by the transfer image.
 * Results are checked against the stored layout, the sort preference and the started activities.
 */
package com.velnenor.home.apptray;

import static com.velnenor.home.HomeTestSupport.dragTo;
import static com.velnenor.home.HomeTestSupport.findAll;
import static com.velnenor.home.HomeTestSupport.findByName;
import static com.velnenor.home.HomeTestSupport.nextStartedActivity;
import static com.velnenor.home.HomeTestSupport.pressAndHold;
import static com.velnenor.home.HomeTestSupport.screenCenter;
import static com.velnenor.home.HomeTestSupport.tap;
import static com.velnenor.home.HomeTestSupport.touch;
import static com.velnenor.home.StartExample.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.MainView;
import com.velnenor.home.StartExample;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.folder.OpenFolderHeaderView;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** The app tray's jobs, driven from the running home screen as a person uses it. */
@RunWith(RobolectricTestRunner.class)
public class AppTrayJobsTest {

    /**
     * The labels in the tray's order when no sort has been chosen and only the default apps are
     * installed. Tests compare whole label lists against it.
     */
    private static final List<String> OWN_ORDER = Arrays.asList("Settings", "Camera", "Phone",
            "Browser", "Contacts", "Messaging");

    /**
     * Set by start and replaced after each restart. mView must be read again from the new
     * controller, because all lookups go through its scene.
     */
    private ActivityController<HomeActivity> mController;
    private MainView mView;
    /**
     * Set by startSearch and passed back by returnResult, so the home receives the result for the
     * same request it made.
     */
    private Intent mSearchIntent;

    @Before
    public void freshProcess() throws Exception {
        // Runs before every test, ahead of any start, so no test depends on process-wide state
        // left by an earlier one.
        HomeTestSupport.freshProcessSingletons();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowPackageManager pm() {
        return shadowOf(app().getPackageManager());
    }

    /**
     * Labels are numbered with two digits from 1, so n = 3 gives "Extra 01", "Extra 02" and "Extra
     * 03". The padding keeps label order equal to number order up to 99.
     */
    private static String[] extras(int n) {
        String[] labels = new String[n];
        for (int i = 0; i < n; i++) {
            labels[i] = String.format("Extra %02d", i + 1);
        }
        return labels;
    }

    /** Installs apps com.example.appN with these labels, one after the other, and starts. */
    private void start(boolean defaultsAreSystemApps, String... labels) {
        // When asked, FLAG_SYSTEM is ORed into each default app's package info, so sorting and
        // uninstall treat the defaults as system apps while the extras stay downloaded.
        for (String[] a : StartExample.APPS) {
            StartExample.installApp(a[0], a[1], a[2]);
            if (defaultsAreSystemApps) {
                pm().getInternalMutablePackageInfo(a[0]).applicationInfo.flags |=
                        ApplicationInfo.FLAG_SYSTEM;
            }
        }
        // Extra i becomes com.example.appi with a first install time of 1000 * i ms. A higher
        // number is therefore a newer install: with three extras, app3 at 3000 is the newest.
        for (int i = 1; i <= labels.length; i++) {
            String pkg = "com.example.app" + i;
            StartExample.installApp(pkg, pkg + ".Main", labels[i - 1]);
            pm().getInternalMutablePackageInfo(pkg).firstInstallTime = 1000L * i;
        }
        // restart comes after all the installs, so the tray is built from the full set of
        // packages.
        mController = StartExample.restart();
        mView = HomeTestSupport.mainView(mController.get());
    }

    private Component find(int id) {
        return mView.getScene().findById(id);
    }

    private AppTrayView trayView() {
        return (AppTrayView) find(R.id.apptray);
    }

    private void openTray() {
        tap(mView, screenCenter(find(R.id.app_tray_button)));
    }

    /** The icons the tray shows, page by page and row by row. */
    private List<PageItemView> trayIcons() {
        // Visible icons from every page, with hidden ones left out, sorted by place so that index
        // 0 is the first icon on the first page.
        List<PageItemView> views = new ArrayList<PageItemView>();
        for (PageView page : findAll(trayView(), PageView.class)) {
            for (PageItemView v : findAll(page, PageItemView.class)) {
                if (v.isVisible()) {
                    views.add(v);
                }
            }
        }
        Collections.sort(views, new Comparator<PageItemView>() {
            @Override
            public int compare(PageItemView a, PageItemView b) {
                return Float.compare(place(a), place(b));
            }
        });
        return views;
    }

    /** Page's x, then row, then column. */
    private static float place(PageItemView v) {
        // If icons share one width, screenCenter minus getX is the page's screen offset plus half
        // an icon width, which grows from page to page. The weights 1000 and 10 then rank page
        // above row and row above column. For example, width 80 with y 200 and x 120 on the first
        // page gives 40 * 1000 + 2000 + 120 = 42120.
        return (screenCenter(v)[0] - v.getX()) * 1000 + v.getY() * 10 + v.getX();
    }

    private List<String> trayLabels() {
        List<String> labels = new ArrayList<String>();
        for (PageItemView v : trayIcons()) {
            labels.add(v.getName());
        }
        return labels;
    }

    /**
     * A missing label fails with the full label list, so the error shows what the tray held.
     */
    private PageItemView trayIcon(String label) {
        for (PageItemView v : trayIcons()) {
            if (label.equals(v.getName())) {
                return v;
            }
        }
        // Reached only when no visible icon has this label.
        throw new AssertionError("no icon " + label + " in " + trayLabels());
    }

    private void tapIcon(String label) {
        tap(mView, screenCenter(trayIcon(label)));
    }

    private Component indicator() {
        return findByName(mView.getScene(), "AppTrayPageIndicatorView");
    }

    /** The page whose dot the page indicator shows selected. */
    private int indicatorPage() {
        // Child 1 of the indicator holds the dots, and their index is taken as the page. The first
        // dot that is visible and more than half opaque counts, and -1 means none is.
        Component selected = indicator().getChild(1);
        for (int i = 0; i < selected.getNbrChildren(); i++) {
            if (selected.getChild(i).isVisible() && selected.getChild(i).getAlpha() > 0.5f) {
                return i;
            }
        }
        return -1;
    }

    /** Pulls the drawer out from the tray's left edge. */
    private void openDrawer() {
        // Presses at x 8 near the tray's left edge and drags along y 320 to x 330. pressAndHold
        // returns the down time, which dragTo reuses for the rest of the gesture.
        dragTo(mView, pressAndHold(mView, new float[] {8, 320}), new float[] {8, 320},
                new float[] {330, 320});
    }

    private View drawerRow(int textId) {
        AppTrayDrawerView drawer = (AppTrayDrawerView) find(R.id.app_tray_drawer);
        // The drawer's wrapped view holds the ListView as its first child.
        ListView list = (ListView) ((ViewGroup) drawer.getViewWrapper().getView()).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.apptray_drawer_item_text);
            // Only rows the ListView has laid out as children are searched, and rows without the
            // text view are skipped. The match is against the resource string, so it holds in any
            // locale.
            if (t != null && app().getString(textId).contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no drawer row " + app().getString(textId));
    }

    /** Opens the drawer and taps a row (the list's content shows from the screen's left). */
    private void tapDrawerRow(int textId) {
        openDrawer();
        View row = drawerRow(textId);
        // The row's left includes the list's left padding. Subtracting that padding and adding
        // half the width gives the row's centre on screen, so left 16, padding 16 and width 300
        // give x 150.
        tap(mView, new float[] {row.getLeft() - ((View) row.getParent()).getPaddingLeft()
                + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f});
    }

    private static float[] onScreen(Component c, float fx, float fy) {
        float[] at = new float[2];
        // fx and fy are fractions of the component, as the 0.5 centre and 0.9 right-part calls
        // show, mapped into screen coordinates.
        ComponentTransform.transformComponentPointToScreen(c, fx, fy, at);
        return at;
    }

    /** Long-presses an icon and drags its image's centre over a point of the target. */
    private void dragIcon(PageItemView icon, Component target, float fx, float fy) {
        float[] from = screenCenter(icon);
        long down = pressAndHold(mView, from);
        // The drag image need not sit under the finger, so the finger is moved by the gap between
        // the image's centre and the aim, from + (aim - image). For example, finger 100, image
        // centre 110 and aim 300 end the finger at 290, which puts the image on 300.
        float[] image = onScreen(findByName(mView.getScene(), "TransferImage"), 0.5f, 0.5f);
        float[] aim = onScreen(target, fx, fy);
        dragTo(mView, down, from, new float[] {from[0] + aim[0] - image[0],
                from[1] + aim[1] - image[1]});
    }

    private static List<Item> stored(String view) {
        return StorageManager.getStorage(app()).getPageViewItems(view);
    }

    private static FolderItem storedFolder() {
        // Returns the first folder stored for the tray, or null when none is stored, as after a
        // folder is deleted.
        for (Item item : stored("apptray")) {
            if (item instanceof FolderItem) {
                return (FolderItem) item;
            }
        }
        return null;
    }

    private static List<String> packages(List<Item> items) {
        List<String> packages = new ArrayList<String>();
        for (Item item : items) {
            packages.add(item.getPackageName());
        }
        return packages;
    }

    private static List<String> folderApps() {
        // The folder's apps in the order storage returns them; the assertions expect the drop
        // target first, then each app that joined.
        return packages(StorageManager.getStorage(app()).getFolderItems(storedFolder()));
    }

    private static String sortPref() {
        return app().getSharedPreferences("apptray", Context.MODE_PRIVATE)
                .getString("sort_order", null);
    }

    /**
     * Settles after the click, so the button's effects have run before the caller asserts.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** The system's part once a package is uninstalled: it goes, and the home is told. */
    private static void systemRemovesPackage(String pkg) {
        // The package is removed before the broadcast, so the home no longer finds it in the
        // package manager when it handles the removal.
        pm().removePackage(pkg);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        settle();
    }

    private String startedPackage() {
        Intent started = nextStartedActivity();
        // null when no activity was started since the last read; otherwise the started component's
        // package.
        return started == null ? null : started.getComponent().getPackageName();
    }

    private boolean hasDeleteBadge(String label) {
        // A badge that is absent or hidden both count as no badge.
        Component badge = findByName(trayIcon(label), "DeleteBadge");
        return badge != null && badge.isVisible();
    }

    @Test
    public void openSwipePagesAndClose() {
        // Six default apps and 14 extras give the 20 icons counted across all pages.
        start(false, extras(14));
        assertFalse(trayView().isVisible());
        openTray();
        assertTrue(trayView().isVisible());
        assertEquals(1f, trayView().getDescendantAlpha(), 0.01f);
        assertEquals(20, trayLabels().size());
        // A swipe below the icons turns the page.
        long down = SystemClock.uptimeMillis();
        // The swipe runs from x 300 to x 60 at y 580, below the icons, and must turn the tray to
        // page 1.
        touch(mView, down, MotionEvent.ACTION_DOWN, 300, 580);
        dragTo(mView, down, new float[] {300, 580}, new float[] {60, 580});
        assertEquals(1, trayView().getCurrentPage());
        assertEquals(1, indicatorPage());
        // A tap on a dot shows its page; a drag along the dots follows the finger.
        float[] dot0 = screenCenter(indicator().getChild(0).getChild(0));
        tap(mView, dot0);
        assertEquals(0, trayView().getCurrentPage());
        assertEquals(0, indicatorPage());
        // A drag of only 30 px along the dots is enough to move to the next page.
        dragTo(mView, pressAndHold(mView, dot0), dot0, new float[] {dot0[0] + 30, dot0[1]});
        assertEquals(1, trayView().getCurrentPage());
        assertEquals(1, indicatorPage());

        // Both Back and a new home intent must close the tray, and the tray is reopened in between
        // to test the second.
        mController.get().onBackPressed();
        settle();
        assertFalse(trayView().isVisible());
        openTray();
        assertTrue(trayView().isVisible());
        mController.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        settle();
        assertFalse(trayView().isVisible());
    }

    @Test
    public void sortModeChosenInDrawerComesBackAfterRestart() {
        start(false);
        openTray();
        // Before any choice is made the tray shows its own order.
        assertEquals(OWN_ORDER, trayLabels());
        tapDrawerRow(R.string.app_tray_drawer_list_item_categories_alphabetical);
        List<String> alphabetical = Arrays.asList("Browser", "Camera", "Contacts", "Messaging",
                "Phone", "Settings");
        assertEquals(alphabetical, trayLabels());
        assertFalse(trayView().isDrawerOpen());
        // The choice is kept under "sort_order" in the "apptray" preferences, so the restart below
        // brings back the alphabetical order.
        assertEquals("alpha", sortPref());

        mController.pause().stop().destroy();
        mController = StartExample.restart();
        mView = HomeTestSupport.mainView(mController.get());
        openTray();
        assertEquals(alphabetical, trayLabels());
    }

    @Test
    public void tappedAppStartsAndCountsTowardMostUsed() {
        start(false);
        openTray();
        for (String label : Arrays.asList("Messaging", "Phone", "Messaging")) {
            tapIcon(label);
            // The label is the failure message. Each tap must start exactly the component of the
            // tapped icon.
            assertEquals(label, trayIcon(label).getItem().getIntent().getComponent(),
                    nextStartedActivity().getComponent());
        }
        // Messaging was tapped twice, so its start count is 2 and Phone's is 1.
        assertEquals(2, StorageManager.getStatistics(app(), ((HomeApplication) app())
                .getPackageHandler()).getStartCount("com.android.mms",
                "com.android.mms.ui.ConversationList"));

        tapDrawerRow(R.string.app_tray_drawer_list_item_categories_most_used);
        // Messaging with 2 starts comes before Phone with 1.
        assertEquals(Arrays.asList("Messaging", "Phone"), trayLabels().subList(0, 2));
        // Starts re-sort the tray while it shows them.
        for (int i = 0; i < 3; i++) {
            // Three Camera starts pass Messaging's two. The test expects Camera first without
            // choosing the mode again.
            tapIcon("Camera");
        }
        assertEquals(Arrays.asList("Camera", "Messaging", "Phone"), trayLabels().subList(0, 3));
    }

    @Test
    public void dragInOwnOrderReordersMakesAFolderAndJoinsIt() {
        start(false);
        openTray();
        // Onto the right part of Browser: after it.
        dragIcon(trayIcon("Settings"), trayIcon("Browser"), 0.9f, 0.5f);
        // Settings leaves the front, the others move up one, and Settings lands right after
        // Browser.
        assertEquals(Arrays.asList("Camera", "Phone", "Browser", "Settings", "Contacts",
                "Messaging"), trayLabels());
        // Settings, and only Settings, must be stored at position 3, the zero-based index it now
        // shows at.
        for (Item item : stored("apptray")) {
            assertEquals(item.getLocation().position == 3,
                    "com.android.settings".equals(item.getPackageName()));
        }

        // Onto the middle of Phone: a folder of both takes Phone's place.
        dragIcon(trayIcon("Camera"), trayIcon("Phone"), 0.5f, 0.5f);
        // The folder lists Phone, the drop target, first and the dragged Camera second.
        assertEquals(Arrays.asList("com.android.dialer", "com.android.camera"), folderApps());
        assertEquals(1, findAll(trayView(), FolderItemView.class).size());
        // A folder counts as one icon, so 6 apps become 5 icons, and 4 once Contacts joins.
        assertEquals(5, trayLabels().size());

        dragIcon(trayIcon("Contacts"), findAll(trayView(), FolderItemView.class).get(0),
                0.5f, 0.5f);
        assertEquals(Arrays.asList("com.android.dialer", "com.android.camera",
                "com.android.contacts"), folderApps());
        assertEquals(4, trayLabels().size());
    }

    @Test
    public void dragTowardTopShowsDropZoneAndCopiesAppToDesktop() {
        start(false);
        // The desktop may already hold Contacts, so the test counts existing copies and expects
        // exactly one more after the drop.
        int onDesktop = Collections.frequency(packages(stored("desktop")), "com.android.contacts");
        openTray();
        float[] from = screenCenter(trayIcon("Contacts"));
        long down = pressAndHold(mView, from);
        assertTrue(find(R.id.dropzone).isVisible());
        // Up onto the drop zone: the tray closes and the desktop takes over the drag.
        float top = screenCenter(find(R.id.dropzone_droparea))[1] + 10;
        // Moves up in eight even steps with a settle after each, so the drop zone can react to the
        // move before the drag goes on.
        for (int i = 1; i <= 8; i++) {
            touch(mView, down, MotionEvent.ACTION_MOVE, from[0], from[1] + (top - from[1]) * i / 8);
            settle();
        }
        assertFalse(trayView().isVisible());
        // Ends the drag on the desktop at (300, 380).
        dragTo(mView, down, new float[] {from[0], top}, new float[] {300, 380});
        assertEquals(onDesktop + 1, Collections.frequency(packages(stored("desktop")),
                "com.android.contacts"));
        openTray();
        // The tray still lists Contacts in its place, so the drop copied the app rather than
        // moving it.
        assertEquals(OWN_ORDER, trayLabels());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ?> pendingDeletes() throws ReflectiveOperationException {
        // Reads Robolectric's private static pendingDeleteCallbacks map by reflection. A key for a
        // package is the sign that its uninstall was asked of the package manager.
        java.lang.reflect.Field f = ShadowPackageManager.class.getDeclaredField(
                "pendingDeleteCallbacks");
        f.setAccessible(true);
        return (Map<String, ?>) f.get(null);
    }

    @Test
    public void uninstallModeRemovesAppsAndEmptiesFolders() throws Exception {
        // The defaults are system apps and three extras can be uninstalled; Extra 02 and 03 are
        // made into a folder first, so emptying it can be tested.
        start(true, extras(3));
        openTray();
        dragIcon(trayIcon("Extra 03"), trayIcon("Extra 02"), 0.5f, 0.5f);
        assertNotNull(storedFolder());

        tapDrawerRow(R.string.app_tray_drawer_list_item_uninstall);
        assertTrue(hasDeleteBadge("Extra 01"));
        tapIcon("Extra 01");
        // The first dialog is kept so the folder's later dialog can be told apart from it.
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pendingDeletes().containsKey("com.example.app1"));
        // Asking to uninstall does not remove the package, so the test does the system's part
        // itself.
        systemRemovesPackage("com.example.app1");
        assertFalse(trayLabels().contains("Extra 01"));

        // The folder opens; its delete button asks, and its apps go back to the tray.
        tap(mView, screenCenter(findAll(trayView(), FolderItemView.class).get(0)));
        OpenFolderHeaderView header = findAll(mView.getScene(), OpenFolderHeaderView.class)
                .get(0);
        // The header's last child is the folder's delete button.
        tap(mView, onScreen(header.getChild(header.getNbrChildren() - 1), 0.5f, 0.5f));
        assertTrue(ShadowDialog.getLatestDialog() != asked);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(storedFolder());
        // Deleting the folder puts its apps back in the tray and leaves no folder stored or shown.
        assertTrue(trayLabels().containsAll(Arrays.asList("Extra 02", "Extra 03")));
        assertEquals(0, findAll(trayView(), FolderItemView.class).size());
        // Back leaves uninstall mode, and a tap starts apps again.
        mController.get().onBackPressed();
        settle();
        assertFalse(hasDeleteBadge("Extra 02"));
        tapIcon("Extra 02");
        assertEquals("com.example.app2", startedPackage());
    }

    /** Taps Search in the drawer and starts the activity the app asked for, as the system. */
    private ActivityController<AppTraySearchActivity> startSearch() {
        tapDrawerRow(R.string.app_tray_drawer_list_item_search);
        // The request is read from the home activity's recorded starts, and its class must be the
        // search activity before that activity is built from it.
        mSearchIntent = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(AppTraySearchActivity.class.getName(),
                mSearchIntent.getComponent().getClassName());
        return Robolectric.buildActivity(AppTraySearchActivity.class, mSearchIntent).setup();
    }

    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        SearchView found = null;
        // Depth-first: the first SearchView found is kept, and later children are not searched
        // once one is found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = found != null ? found : findSearchView(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** Types a query in the action bar's search field; returns the suggestion rows. */
    private static List<View> suggestions(AppTraySearchActivity search, String query) {
        // The looper is idled before and after setQuery, so the field exists and its suggestion
        // query has run before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        SearchView field = findSearchView(search.getWindow().getDecorView());
        field.setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idle();
        CursorAdapter adapter = field.getSuggestionsAdapter();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no view to reuse, under a throwaway FrameLayout parent.
            rows.add(adapter.getView(i, null, new FrameLayout(search)));
        }
        return rows;
    }

    private static List<String> texts(List<View> rows) {
        List<String> texts = new ArrayList<String>();
        for (View row : rows) {
            texts.add(text(row, R.id.search_suggestion_app_name));
        }
        return texts;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Hands the finished search's result back to the home, as the system does. */
    private void returnResult(ActivityController<AppTraySearchActivity> search) {
        // Idling lets finish take effect. The result is then handed to the home through
        // receiveResult, the search activity is torn down, and the home resumes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.get().isFinishing());
        shadowOf(mController.get()).receiveResult(mSearchIntent,
                shadowOf(search.get()).getResultCode(), shadowOf(search.get()).getResultIntent());
        search.pause().stop().destroy();
        mController.resume();
        settle();
    }

    @Test
    public void searchLaunchesAndLocatesApps() {
        start(false, extras(14));
        openTray();
        ActivityController<AppTraySearchActivity> search = startSearch();
        List<View> rows = suggestions(search.get(), "mes");
        assertEquals(Arrays.asList("Messaging"), texts(rows));
        // The info button must start the app it shows.
        rows.get(0).findViewById(R.id.search_suggestion_app_info).performClick();
        returnResult(search);
        assertEquals("com.android.mms", startedPackage());

        // The locate button turns the tray to the app's page.
        String onPage2 = trayLabels().get(19);
        search = startSearch();
        rows = suggestions(search.get(), onPage2);
        assertEquals(Arrays.asList(onPage2), texts(rows));
        rows.get(0).findViewById(R.id.app_search_locate_button).performClick();
        returnResult(search);
        // Locate turns the tray to page 1 and starts nothing.
        assertEquals(1, trayView().getCurrentPage());
        assertNull(startedPackage());
        // The home screen takes touches again.
        tapIcon(onPage2);
        assertNotNull(startedPackage());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void sortedModesFollowLabelsStartsAndInstallTimes() {
        // The extras are zebra (install time 1000), Äpple (2000) and Mango (3000). Alphabetical
        // order below puts Äpple first and lowercase zebra last, so case and the umlaut do not
        // push them out of order.
        start(true, "zebra", "\u00c4pple", "Mango");
        openTray();
        tapDrawerRow(R.string.app_tray_drawer_list_item_categories_alphabetical);
        assertEquals(Arrays.asList("\u00c4pple", "Browser", "Camera", "Contacts", "Mango",
                "Messaging", "Phone", "Settings", "zebra"), trayLabels());

        // Two zebra starts and one Mango start put them first under most used.
        tapIcon("zebra");
        tapIcon("zebra");
        tapIcon("Mango");
        tapDrawerRow(R.string.app_tray_drawer_list_item_categories_most_used);
        assertEquals(Arrays.asList("zebra", "Mango"), trayLabels().subList(0, 2));
        // Most used still lists all 9 apps: 6 defaults and 3 extras.
        assertEquals(9, trayLabels().size());

        // Only apps that are not part of the system, newest first; the row counts them.
        tapDrawerRow(R.string.app_tray_pagination_title_downloaded);
        // Only the non-system extras show, newest install first: 3000, 2000, 1000.
        assertEquals(Arrays.asList("Mango", "\u00c4pple", "zebra"), trayLabels());
        assertEquals("recent-inst", sortPref());
        openDrawer();
        // The drawer row's badge counts the downloaded apps, 3 here.
        assertEquals("3", text(drawerRow(R.string.app_tray_pagination_title_downloaded),
                R.id.apptray_drawer_item_badge_icon));
        mController.get().onBackPressed();
        settle();

        // Removing app3 (Mango) leaves the other two in install order.
        systemRemovesPackage("com.example.app3");
        assertEquals(Arrays.asList("\u00c4pple", "zebra"), trayLabels());
        // With none left the tray goes back to own order.
        systemRemovesPackage("com.example.app2");
        systemRemovesPackage("com.example.app1");
        // With no downloaded apps left, the preference becomes "free" and the drawer count drops
        // to "0".
        assertEquals("free", sortPref());
        assertEquals(OWN_ORDER, trayLabels());
        openDrawer();
        assertEquals("0", text(drawerRow(R.string.app_tray_pagination_title_downloaded),
                R.id.apptray_drawer_item_badge_icon));
    }

    @Test
    public void searchMatchesTheLabelOrAWordOfItFromTheStart() {
        // Four labels that test matching on the whole label, on later words, on accents, and
        // inside a word.
        start(false, "Maps", "Caf\u00e9 Maps", "Road Map Pro", "Bitmap Editor");
        openTray();
        AppTraySearchActivity search = startSearch().get();
        // The whole label first, then by the word that matched, then by label.
        assertEquals(Arrays.asList("Maps", "Caf\u00e9 Maps", "Road Map Pro"),
                texts(suggestions(search, "map")));
        // "CA" matches Café and Camera regardless of case.
        assertEquals(Arrays.asList("Caf\u00e9 Maps", "Camera"), texts(suggestions(search, "CA")));
        // "cafe" finds Café, so the accent does not block a match.
        assertEquals(Arrays.asList("Caf\u00e9 Maps"), texts(suggestions(search, "cafe")));
        assertEquals(Arrays.asList("Road Map Pro"), texts(suggestions(search, "pro")));
        // "itmap" lies inside Bitmap but not at the start of a word, so only the single
        // no-app-found row shows.
        assertEquals(Arrays.asList(app().getString(R.string.app_tray_drawer_search_no_app_found)),
                texts(suggestions(search, "itmap")));
        // A blank query gives no rows at all, not even the no-app-found row.
        assertEquals(0, suggestions(search, " ").size());
    }

    @Test
    public void appsThatCannotBeUninstalledAreGreyedAndAskNothing() {
        // One extra is the only app that can be uninstalled, because the defaults are flagged as
        // system apps.
        start(true, extras(1));
        openTray();
        tapDrawerRow(R.string.app_tray_drawer_list_item_uninstall);
        assertTrue(hasDeleteBadge("Extra 01"));
        // Taps on system apps must open no new dialog and start nothing, so the latest dialog
        // stays this one.
        Dialog shown = ShadowDialog.getLatestDialog();
        for (String label : Arrays.asList("Phone", "Camera", "Settings")) {
            assertFalse(label, hasDeleteBadge(label));
            tapIcon(label);
            assertEquals(shown, ShadowDialog.getLatestDialog());
            assertNull(startedPackage());
        }
        // When the last app that can be uninstalled is gone, uninstall mode ends by itself.
        tapIcon("Extra 01");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        systemRemovesPackage("com.example.app1");
        // A tap on Phone starts the dialer again, showing that uninstall mode has ended.
        tapIcon("Phone");
        assertEquals("com.android.dialer", startedPackage());
    }
}
