/*
 * Drives the running home screen with simulated touches, Back and Home keys and HOME intents, then
 * checks the desktop model, the scene's components and, by polling, what worker threads wrote to
 * storage. Before each test, the home is started and awaitHome waits until the model has loaded
 * and each item on the current page has a view. mView is refreshed on every readiness check,
 * because a restart brings a new activity. A shadowed WallpaperManager records the last x offset.
 * Items are found by a substring of their toString, and cells are turned into screen points of the
 * desktop at rest.
 */
package com.velnenor.home.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.MainView;
import com.velnenor.home.StartExample;
import com.velnenor.home.WidgetService;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.deletearea.DeleteAreaViewBase;
import com.velnenor.home.folder.OpenFolderView;
import com.velnenor.home.presenter.view.TipItemView;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/** The desktop's jobs, done on the running home screen as a person does them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DesktopJobsTest.WallpaperOffsets.class)
public class DesktopJobsTest {

    /** The system side of the wallpaper: keeps the last x offset the home screen set. */
    @Implements(WallpaperManager.class)
    public static class WallpaperOffsets extends ShadowWallpaperManager {
        /**
         * This is written wherever the home sets the offsets and read by the polling test thread.
         * It starts as NaN, so a wait for 0f cannot pass before the home has set any offset.
         */
        static volatile float sX = Float.NaN;

        @Implementation
        protected void setWallpaperOffsets(IBinder window, float x, float y) {
            sX = x;
        }
    }

    /**
     * These are class names, matched as substrings of an item's toString by find.
     */
    private static final String CAMERA = "com.android.camera.CameraActivity";
    private static final String SETTINGS = "com.android.settings.Settings";
    private static final String PHONE = "com.android.dialer.DialtactsActivity";

    /**
     * Owns the home activity. The tip test replaces it when it restarts the app.
     */
    private ActivityController<HomeActivity> mController;
    private MainView mView;

    @Before
    public void startHome() {
        // The default desktop is expected to have the camera at cell 0,3, Settings at 1,3 and the
        // tip near the top of page 0.
        mController = StartExample.start();
        awaitHome();
    }

    /** Tap: an app and a launcher shortcut start and their start counts go up. */
    @Test
    public void tapStartsAppOrShortcutAndCountsIt() throws Exception {
        HomeTestSupport.tap(mView, cell(0, 3));
        assertEquals(CAMERA, HomeTestSupport.nextStartedActivity().getComponent().getClassName());
        // Start counts are stored by a worker thread, so they are polled rather than read once.
        awaitEquals(1, () -> startCount("com.android.camera"));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        place(new ShortcutItem("com.android.browser", "News", launch), 3, 3);
        HomeTestSupport.tap(mView, cell(3, 3));
        assertEquals("com.android.browser.BrowserActivity",
                HomeTestSupport.nextStartedActivity().getComponent().getClassName());
        awaitEquals(1, () -> startCount("com.android.browser"));
    }

    /** Drag to a free cell on the same page, then past the right edge onto another page. */
    @Test
    public void dragMovesItemToFreeCellOnThisOrAnotherPage() throws Exception {
        // Both targets are computed before any drag, because cell assumes the desktop is at rest.
        float[] to = cell(3, 2);
        float[] onNext = cell(2, 1);
        drag(cell(0, 3), to);
        assertEquals(at(0, 3, 2), item(CAMERA).getLocation());
        awaitEquals(at(0, 3, 2), () -> stored(CAMERA));

        // The second drag begins where the first one dropped the camera. holdAtRightEdge returns
        // the pulled-back point, from which the drag continues to the next page's cell.
        long down = HomeTestSupport.pressAndHold(mView, to);
        HomeTestSupport.dragFrames(mView, down, holdAtRightEdge(down, to), onNext);
        int page = desktop().getCurrentPage();
        assertTrue(page > 0);
        assertEquals(at(page, 2, 1), item(CAMERA).getLocation());
        awaitEquals(at(page, 2, 1), () -> stored(CAMERA));
    }

    /** An app dropped on an app makes a folder there; one dropped on that folder joins it. */
    @Test
    public void dropOnAppMakesFolderAndOnFolderJoinsIt() throws Exception {
        // Dropping the camera on Settings at 1,3 is expected to put a folder at that cell.
        drag(cell(0, 3), cell(1, 3));
        awaitEquals(at(0, 1, 3), () -> location(folder()));
        FolderItem folder = folder();
        assertNull(item(CAMERA));
        assertNull(item(SETTINGS));

        place(new ActivityItem("com.android.dialer", PHONE), 3, 2);
        drag(cell(3, 2), cell(1, 3));
        assertNull(item(PHONE));
        Storage storage = StorageManager.getStorage(RuntimeEnvironment.getApplication());
        // The folder should hold three items: the camera, Settings and the phone.
        awaitEquals(3, () -> storage.getFolderItems(folder).size());
        awaitEquals(at(0, 1, 3), () -> stored(folder.getName()));
        // The activities now live only inside the folder, so they are no longer stored as desktop
        // items.
        assertNull(stored(CAMERA));
        assertNull(stored(PHONE));
    }

    /** Released where nothing can take it (over the tip), the icon goes back to its cell. */
    @Test
    public void releasedWhereNothingTakesItGoesBack() throws Exception {
        // Cell 2,1 lies over the tip. The camera keeps its cell, its view is visible again, and
        // its stored place is unchanged.
        drag(cell(0, 3), cell(2, 1));
        Item camera = item(CAMERA);
        assertEquals(at(0, 0, 3), camera.getLocation());
        assertTrue(desktop().getPageItem(camera.getUniqueId()).isVisible());
        assertEquals(at(0, 0, 3), stored(CAMERA));
    }

    /** The delete area removes an item; for a folder it asks first. */
    @Test
    public void deleteAreaRemovesItemAndAsksFirstForFolder() throws Exception {
        float[] trash = HomeTestSupport.screenCenter(
                HomeTestSupport.findAll(mView.getScene(), DeleteAreaViewBase.class).get(0));
        place(new ActivityItem("com.android.dialer", PHONE), 3, 2);
        drag(cell(3, 2), trash);
        assertNull(item(PHONE));
        awaitEquals(null, () -> stored(PHONE));

        drag(cell(0, 3), cell(1, 3));
        awaitEquals(at(0, 1, 3), () -> location(folder()));
        FolderItem folder = folder();
        awaitEquals(at(0, 1, 3), () -> stored(folder.getName()));
        // Dropping a folder on the delete area opens a confirmation. Until it is confirmed, the
        // stored folder stays where it was.
        drag(cell(1, 3), trash);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(at(0, 1, 3), stored(folder.getName()));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(folder());
        awaitEquals(null, () -> stored(folder.getName()));
    }

    /** Customize mode: long press on empty space or pinch in enters; Back, pinch out, Home leave. */
    @Test
    public void customizeModeEntersAndLeaves() {
        longPressEmpty();
        assertTrue(inCustomize());
        back();
        assertFalse(inCustomize());
        // The spans shrink from 340 to 180, which is a pinch in, and enters customize mode. Spans
        // growing to 350 leave it.
        pinch(340, 180);
        assertTrue(inCustomize());
        pinch(180, 350);
        assertFalse(inCustomize());
        pinch(340, 180);
        home();
        assertFalse(inCustomize());
    }

    /** Customize mode: make a page home, add a page with "+", delete an empty and a full page. */
    @Test
    public void customizeModeEditsPages() throws Exception {
        longPressEmpty();
        tapNamed("SelectHomePage 1");
        assertEquals(1, model().getHomePageId());
        assertEquals(1, homeIcon());
        goToPage(desktop().getRightmostPage());
        // Tapping the rightmost page (the "+" page) adds a page and moves to it, so four pages
        // with page 3 current.
        HomeTestSupport.tap(mView, HomeTestSupport.screenPoint(
                desktop().findPage(desktop().getRightmostPage())));
        assertEquals(4, model().getPageCount());
        assertEquals(3, desktop().getCurrentPage());
        // The new page is empty, so it goes without a dialog. Page 0 holds the camera, so deleting
        // it asks first.
        tapNamed("DeletePage 3");
        assertEquals(3, model().getPageCount());
        goToPage(0);
        tapNamed("DeletePage 0");
        assertEquals(0, model().getLeftPageId());
        confirm();
        // Page ids are not renumbered: once page 0 is gone, the leftmost page is id 1.
        assertEquals(1, model().getLeftPageId());
        assertEquals(2, model().getPageCount());
        assertNull(item(CAMERA));
        awaitEquals(null, () -> stored(CAMERA));
        SharedPreferences pages = RuntimeEnvironment.getApplication()
                .getSharedPreferences("home_desktop_preferences", 0);
        // The page settings are written asynchronously; once the home page has arrived, the other
        // two values are read directly.
        awaitEquals(1, () -> pages.getInt("desktop_home_page", -1));
        assertEquals(1, pages.getInt("desktop_left_most_page", -1));
        assertEquals(2, pages.getInt("desktop_number_of_pages", -1));
    }

    /** A resizable widget's frame: a handle drag resizes it, pushes a neighbour, and is stored. */
    @Test
    public void widgetFrameResizesAndPushesNeighbours() throws Exception {
        WidgetItem widget = installWidget(100, 80);
        // A 100 by 80 provider takes 2 by 2 cells at column 2, row 2 of page 0.
        assertEquals(at(0, 2, 2, 2, 2), widget.getLocation());
        ResizableFrame frame = showFrame(widget);
        // The test takes this child as the frame's left handle.
        float[] left = HomeTestSupport.screenPoint(frame.getChild(1).getChild(0));
        long down = SystemClock.uptimeMillis();
        HomeTestSupport.touch(mView, down, MotionEvent.ACTION_DOWN, left[0], left[1]);
        settle();
        // Dragging the handle 80 px left grows the widget one column leftward, to column 1 with
        // span 3. That covers Settings' cell 1,3, so Settings must be pushed elsewhere.
        HomeTestSupport.dragFrames(mView, down, left, new float[] {left[0] - 80, left[1]});
        assertEquals(at(0, 1, 2, 3, 2), widget.getLocation());
        assertFalse(at(0, 1, 3).equals(item(SETTINGS).getLocation()));
        // The widget is found in storage by its "widgetId=" text.
        awaitEquals(at(0, 1, 2, 3, 2), () -> stored("widgetId=" + widget.getAppWidgetId()));
        awaitEquals(item(SETTINGS).getLocation(), () -> stored(SETTINGS));
        back();
        assertNull(frame.getParent());
        showFrame(widget);
        home();
        assertNull(frame.getParent());
    }

    /** The tip placed by the desktop settings shows on its page; its close button ends it. */
    @Test
    public void tipShowsOnItsPageAndCloseRemovesItForGood() throws Exception {
        TipItem tip = tip();
        assertEquals(0, tip.getLocation().page);
        PageItemView view = desktop().getPageItem(tip.getUniqueId());
        assertTrue(view instanceof TipItemView && view.isVisible());
        HomeTestSupport.tap(mView, HomeTestSupport.screenPoint(
                HomeTestSupport.findAll(view, AccessibleImageButton.class).get(0)));
        assertNull(tip());
        assertNull(TipManager.getInstance().getTipItem(0));
        awaitEquals(null, () -> stored("TipItem"));
        // The tip must stay gone after the activity is destroyed, the process is reset and the
        // home starts again.
        mController.pause().stop().destroy();
        HomeTestSupport.newProcess();
        mController = StartExample.restart();
        awaitHome();
        assertNull(tip());
    }

    /** Swiping moves the page indicator and the wallpaper; Home scrolls back to the home page. */
    @Test
    public void swipeMovesIndicatorAndWallpaperAndHomeReturns() throws Exception {
        // A swipe from x 300 to 40 moves to the next page. With three pages the expected offsets
        // are page/(count-1): 0.5 on page 1, 1 on page 2 and 0 on page 0.
        swipe(300, 40);
        assertEquals(1, desktop().getCurrentPage());
        assertEquals(1, selectedDot());
        awaitEquals(0.5f, () -> WallpaperOffsets.sX);
        swipe(300, 40);
        assertEquals(2, selectedDot());
        awaitEquals(1f, () -> WallpaperOffsets.sX);
        home();
        assertEquals(0, desktop().getCurrentPage());
        assertEquals(0, selectedDot());
        awaitEquals(0f, () -> WallpaperOffsets.sX);
    }

    /** A tapped folder opens; Back closes it, and so does Home. */
    @Test
    public void tapOpensFolderAndBackOrHomeClosesIt() throws Exception {
        drag(cell(0, 3), cell(1, 3));
        awaitEquals(at(0, 1, 3), () -> location(folder()));
        // Waits for the folder's view to exist before tapping it.
        awaitHome();
        HomeTestSupport.tap(mView, cell(1, 3));
        assertTrue(folderOpen());
        back();
        assertFalse(folderOpen());
        HomeTestSupport.tap(mView, cell(1, 3));
        assertTrue(folderOpen());
        home();
        assertFalse(folderOpen());
    }

    /** Rules of a drop: an occupied cell, a full page, a full desktop. */
    @Test
    public void dropOnOccupiedCellOrFullPage() throws Exception {
        // The tip under the drop makes room by moving down a row.
        drag(cell(0, 3), cell(0, 0));
        // The camera lands on cell 0,0, and the tip, a 4 by 2 item, moves down one row.
        assertEquals(at(0, 0, 0), item(CAMERA).getLocation());
        assertEquals(at(0, 0, 1, 4, 2), tip().getLocation());
        awaitEquals(at(0, 0, 1, 4, 2), () -> stored("TipItem"));
        // Pages 1 and 2 are filled by widgets; a third has no room anywhere.
        assertEquals(at(1, 0, 0, 4, 4), installWidget(250, 250).getLocation());
        assertEquals(at(2, 0, 0, 4, 4), installWidget(250, 250).getLocation());
        assertNull(installWidget(250, 250));
        assertEquals("No room on the home screen", ShadowToast.getTextOfLatestToast());
        // Over a full page the page is tinted and the drop goes back.
        float[] from = cell(0, 0);
        long down = HomeTestSupport.pressAndHold(mView, from);
        holdAtRightEdge(down, from);
        // After the page has switched, the drag moves over the full page in five frames.
        HomeTestSupport.moveFrames(mView, down, new float[] {180, 320}, 5);
        assertTrue(desktop().getCurrentPage() > 0);
        BackplatePageView page = (BackplatePageView) desktop().getCurrentPageView();
        // A colour filter on the page's first content child is the tint that marks a page with no
        // room.
        assertNotNull(page.getContent().getChild(0).getPaint().getColorFilter());
        // A 10 px move and release over the full page sends the camera back to 0,0 and clears the
        // tint.
        HomeTestSupport.dragFrames(mView, down, new float[] {180, 320}, new float[] {180, 330});
        assertEquals(at(0, 0, 0), item(CAMERA).getLocation());
        assertNull(page.getContent().getChild(0).getPaint().getColorFilter());
    }

    /** Rules of pages: deleting the home page moves home; the last page cannot be deleted. */
    @Test
    public void deletingHomePageAndTheLastPage() {
        longPressEmpty();
        tapNamed("SelectHomePage 1");
        goToPage(1);
        // No dialog is confirmed here, so the empty home page goes at once and home moves to page
        // 0.
        tapNamed("DeletePage 1");
        assertEquals(2, model().getPageCount());
        assertEquals(0, model().getHomePageId());
        assertEquals(0, homeIcon());
        goToPage(1);
        tapNamed("DeletePage 1");
        assertEquals(1, model().getPageCount());
        assertEquals(0, model().getHomePageId());
        // With one page left, its delete control is hidden.
        assertFalse(HomeTestSupport.findByName(mView.getScene(), "DeletePage 0").isVisible());
    }

    // ---- the home screen as the person sees it

    private static void settle() {
        StartExample.settle();
    }

    private void awaitHome() {
        // Settles up to 100 times until ready, fails if it never gets there, then settles once
        // more so pending work finishes.
        for (int i = 0; i < 100 && !ready(); i++) {
            settle();
        }
        assertTrue(ready());
        settle();
    }

    private boolean ready() {
        // mView is fetched again each time because a restart brings a new activity.
        mView = HomeTestSupport.mainView(mController.get());
        boolean ready = mView != null && DesktopPresenter.getInstance() != null
                && model().isLoaded();
        // When not ready, an empty list is used so that desktop() is not called while mView may be
        // null.
        for (Item item : ready ? model().getItemsOnPage(desktop().getCurrentPage())
                : java.util.Collections.<Item>emptyList()) {
            ready &= desktop().getPageItem(item.getUniqueId()) != null;
        }
        return ready;
    }

    private static DesktopModel model() {
        return ((HomeApplication) RuntimeEnvironment.getApplication()).getDesktopModel();
    }

    private DesktopView desktop() {
        return HomeTestSupport.findAll(mView.getScene(), DesktopView.class).get(0);
    }

    /** A cell's centre on the screen, with the desktop at rest. */
    private float[] cell(int col, int row) {
        return HomeTestSupport.desktopCell(mView, col, row);
    }

    private static ItemLocation at(int page, int col, int row) {
        // A single item spans one column and one row.
        return at(page, col, row, 1, 1);
    }

    private static ItemLocation at(int page, int col, int row, int colSpan, int rowSpan) {
        return new ItemLocation(page, col, row, colSpan, rowSpan);
    }

    private static Item item(String what) {
        return find(model().getItems(), what);
    }

    private static Item find(List<Item> items, String what) {
        for (Item item : items) {
            // Returns the first item whose toString contains the text, or null if none does, so
            // callers should pass text that only one item contains.
            if (item.toString().contains(what)) {
                return item;
            }
        }
        return null;
    }

    private static ItemLocation location(Item item) {
        return item != null ? item.getLocation() : null;
    }

    private static FolderItem folder() {
        // The leading space is part of the text matched, so only an item whose toString contains "
        // Folder" is taken.
        return (FolderItem) item(" Folder");
    }

    private static TipItem tip() {
        return (TipItem) item("TipItem");
    }

    private static Storage storage() {
        return StorageManager.getStorage(RuntimeEnvironment.getApplication());
    }

    /** Where the storage has the desktop item, or null. */
    private static ItemLocation stored(String what) {
        return location(find(storage().getPageViewItems("desktop"), what));
    }

    private static int startCount(String packageName) {
        int count = 0;
        for (StatisticsItem item : storage().getApplicationStatistics()) {
            // Adds the counts of every statistics entry of that package.
            count += packageName.equals(item.getPackageName()) ? item.getStartCount() : 0;
        }
        return count;
    }

    /** Waits for the app's worker threads to bring a value to what is expected. */
    private static <T> void awaitEquals(T expected, Callable<T> actual) throws Exception {
        // Up to 40 rounds of settle plus 50 ms, about two seconds. The final assert reports the
        // last value if it never matched.
        for (int i = 0; i < 40 && !java.util.Objects.equals(expected, actual.call()); i++) {
            settle();
            Thread.sleep(50);
        }
        assertEquals(expected, actual.call());
    }

    /** Puts an item on page 0 through the desktop model, as the app's own adding does. */
    private void place(Item item, int col, int row) {
        // Both the page view name and the location must be set before the model accepts the item.
        // A false result fails the test.
        item.setPageViewName("desktop");
        item.setLocation(at(0, col, row));
        assertTrue(model().addItemToDesktop(item));
        // Waits until the new item has a view on the current page.
        awaitHome();
    }

    /** A widget provider on the device, installed through the app's install-widget service. */
    private WidgetItem installWidget(int minWidth, int minHeight) {
        String pkg = "com.example.clock";
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + ".ClockWidget");
        info.minWidth = minWidth;
        info.minHeight = minHeight;
        info.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        info.initialLayout = android.R.layout.simple_list_item_1;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = pkg;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = pkg;
        StartExample.installApp(pkg, pkg + ".Clock", "Clock");
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(manager).addInstalledProvider(info);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        // The widget host is told which id to hand out, so the test knows the item text to search
        // for.
        int id = model().getItems().size() + 10;
        shadowOf((AppWidgetHost) ReflectionHelpers.getField(HomeWidgetManagerFactory
                .getHomeAppWidgetManagerInstance(), "mHomeAppWidgetHost"))
                .setAppWidgetIdToAllocate(id);
        // A new toast means the install failed, so counting toasts lets the loop below stop early.
        int toasts = ShadowToast.shownToastCount();
        Robolectric.buildService(WidgetService.class, new Intent()
                .putExtra("com.velnenor.home.extra.PACKAGE_NAME", pkg)
                .putExtra("com.velnenor.home.extra.CLASS_NAME", info.provider.getClassName()))
                .create().startCommand(0, 1);
        // The trailing space keeps id 1 from matching an item with id 12.
        String name = "widgetId=" + id + " ";
        for (int i = 0; i < 100 && item(name) == null && ShadowToast.shownToastCount() == toasts;
                i++) {
            settle();
        }
        awaitHome();
        // Returns null when no item appeared, for example when the desktop has no room.
        return (WidgetItem) item(name);
    }

    /** Long press on a widget and let go in place: its resize frame appears. */
    private ResizableFrame showFrame(WidgetItem widget) {
        float[] at = HomeTestSupport.screenCenter(desktop().getPageItem(widget.getUniqueId()));
        // A 2 px move then release acts as a long press in place, which shows the frame.
        drag(at, new float[] {at[0] + 2, at[1] + 2});
        ResizableFrame frame = HomeTestSupport.findAll(desktop(), ResizableFrame.class).get(0);
        assertTrue(frame.isVisible());
        return frame;
    }

    /** Holds a dragged item at the right edge, frame by frame, until pages switch. */
    private float[] holdAtRightEdge(long down, float[] from) {
        // The edge point is 4 px inside the right edge; the back point is 100 px left of it.
        float[] edge = {mView.getWidth() - 4, from[1]};
        float[] back = {edge[0] - 100, edge[1]};
        HomeTestSupport.moveFrames(mView, down, back, 1);
        int page = desktop().getCurrentPage();
        // Moves to the edge one frame at a time, up to 200 frames, until the current page changes.
        // It then pulls back so the pages stop switching, and returns that point so the drag can
        // continue from it.
        for (int i = 0; i < 200 && desktop().getCurrentPage() == page; i++) {
            HomeTestSupport.moveFrames(mView, down, edge, 1);
        }
        HomeTestSupport.moveFrames(mView, down, back, 1);
        settle();
        return back;
    }

    private void drag(float[] from, float[] to) {
        HomeTestSupport.dragFrames(mView, HomeTestSupport.pressAndHold(mView, from), from, to);
    }

    private void swipe(float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        // Sends seven events: DOWN at i 0, MOVE for 1 to 5 and UP at 6. Math.min keeps UP at the
        // last x. For 300 to 40, the x values are 300, 248, 196, 144, 92, 40 and 40, all at y 300.
        for (int i = 0; i <= 6; i++) {
            HomeTestSupport.touch(mView, down, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * Math.min(i, 5) / 5, 300);
        }
        settle();
    }

    /** Two fingers over the pages, as the desktop shows them now. */
    private void pinch(float fromSpan, float toSpan) {
        // The pinch is centred on the current page view.
        HomeTestSupport.pinch(mView, HomeTestSupport.screenPoint(desktop().getCurrentPageView()),
                fromSpan, toSpan);
    }

    private void longPressEmpty() {
        // Cell 3,3 is expected to be empty, so the long press lands on free space rather than on
        // an item.
        float[] at = cell(3, 3);
        long down = HomeTestSupport.pressAndHold(mView, at);
        HomeTestSupport.touch(mView, down, MotionEvent.ACTION_UP, at[0], at[1]);
        settle();
    }

    private void tapNamed(String name) {
        HomeTestSupport.tap(mView,
                HomeTestSupport.screenPoint(HomeTestSupport.findByName(mView.getScene(), name)));
    }

    private void goToPage(int page) {
        // Swipes toward the page, at most ten times, then asserts that it arrived.
        for (int i = 0; i < 10 && desktop().getCurrentPage() != page; i++) {
            swipe(desktop().getCurrentPage() < page ? 300 : 40,
                    desktop().getCurrentPage() < page ? 40 : 300);
        }
        assertEquals(page, desktop().getCurrentPage());
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        settle();
    }

    private void back() {
        // Both DOWN and UP are sent, as a real key press would.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            mController.get().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    private void home() {
        // Delivering a HOME intent to the running activity is how pressing Home reaches a home
        // screen that is already showing.
        mController.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        settle();
    }

    /** Customize mode as the scene shows it: "+" pages on either side of the pages. */
    private boolean inCustomize() {
        return !HomeTestSupport.findAll(desktop(), ExpandBoundsPageView.class).isEmpty();
    }

    private boolean folderOpen() {
        List<OpenFolderView> open = HomeTestSupport.findAll(mView.getScene(), OpenFolderView.class);
        // The folder counts as open only if its view exists and is visible.
        return !open.isEmpty() && open.get(0).isVisible();
    }

    /** The indicator's dots: layer 0 the plain ones, layer 1 the selected ones. */
    private Component dots(int layer) {
        return HomeTestSupport.findByName(mView.getScene(), "DesktopPageIndicatorView")
                .getChild(layer);
    }

    /** The page whose selected dot is fully shown. */
    private int selectedDot() {
        for (int i = 0; i < dots(1).getNbrChildren(); i++) {
            // Only a selected dot at full alpha counts, so a dot that is still fading is ignored.
            if (dots(1).getChild(i).isVisible() && dots(1).getChild(i).getAlpha() == 1f) {
                return i;
            }
        }
        return -1;
    }

    /** The dot that shows the home icon, which is wider than the plain dots. */
    private int homeIcon() {
        // First finds the narrowest plain dot, then returns the first dot wider than it, or -1 if
        // all are the same width.
        float plain = Float.MAX_VALUE;
        for (int i = 0; i < dots(0).getNbrChildren(); i++) {
            plain = Math.min(plain, dots(0).getChild(i).getWidth());
        }
        for (int i = 0; i < dots(0).getNbrChildren(); i++) {
            if (dots(0).getChild(i).getWidth() > plain) {
                return i;
            }
        }
        return -1;
    }
}
