/*
 * Tests an advanced widget end to end under Robolectric. Setup installs a fake package that shares
 * the app's uid, with SemcWidget as its one activity and framework meta-data. It then starts the
 * home activity and drives the widget through long presses, the customize menu, drags and key
 * events. The widget is reached by reading the proxy's "mMap" field through reflection. Its public
 * fields (id, configuredCode, lifecycle, removed) are checked against the desktop model and
 * storage. The static sConfigureLater flag is shared by all tests and is reset after each one.
 */
package com.velnenor.home.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sonyericsson.advancedwidget.clock.SemcWidget;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.MainView;
import com.velnenor.home.StartExample;
import com.velnenor.home.cui.CuiGridItemView;
import com.velnenor.home.cui.CuiGridView;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.deletearea.DeleteAreaViewBase;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.desktop.DesktopView;
import com.velnenor.home.presenter.view.AdvWidgetComponent;
import com.velnenor.home.storage.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** An advanced widget from a package sharing the app's uid, added and used as a person does. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedWidgetJobsTest {

    /**
     * Same name as the Java package SemcWidget is declared in; installWidgetPackage registers the
     * activity under this package.
     */
    private static final String PKG = "com.sonyericsson.advancedwidget.clock";

    /**
     * Replaced in keptAcrossRestart, so each helper reads it afresh rather than caching the
     * activity.
     */
    private ActivityController<HomeActivity> mController;
    private MainView mView;

    @Before
    public void startWithWidgetPackage() throws Exception {
        // Installed first, so the package is already in the shadow package manager when the home
        // activity starts.
        installWidgetPackage();
        mController = StartExample.start();
        mView = HomeTestSupport.mainView(mController.get());
        DesktopModel model = ((HomeApplication) RuntimeEnvironment.getApplication()).getDesktopModel();
        // Up to 100 settle passes, stopping once the model is loaded, the presenter exists and the
        // first item on page 0 has a view on the desktop. The operators short-circuit, so the page
        // lookup runs only when the first two conditions hold. If readiness never comes, the loop
        // ends without failing.
        for (int i = 0; i < 100 && !(model.isLoaded() && DesktopPresenter.getInstance() != null
                && desktop().getPageItem(model.getItemsOnPage(0).get(0).getUniqueId()) != null);
                i++) {
            StartExample.settle();
        }
    }

    @After
    public void reset() {
        // The flag is static, so a value set by one test would otherwise carry into the tests that
        // run after it.
        SemcWidget.sConfigureLater = false;
    }

    /** The widgets menu lists it; tapped, it lands on the page configured, its view shown. */
    @Test
    public void menuListsWidgetAndAddingShowsIt() throws Exception {
        AdvWidgetItem item = addFromMenu();
        SemcWidget widget = shownWidget();
        assertEquals(item.getId(), widget.id);
        // With sConfigureLater false, "configure" returns 1, and the host passes that code back to
        // the widget through "onConfigured".
        assertEquals(1, widget.configuredCode);
        assertEquals(0, item.getLocation().page);
        // A span of 2 is the SPAN_X meta-data set in installWidgetPackage.
        assertEquals(2, item.getLocation().grid.colSpan);
        assertSame(mController.get(), widget.activity);
        assertTrue(widget.contentView.isShown());
        // Storage is awaited rather than read once, because the write may land after the model
        // already holds the item.
        HomeTestSupport.await(() -> storedWidget());
    }

    /** A widget that configures later is added once it tells the host it is done. */
    @Test
    public void configuredLaterThroughTheHost() throws Exception {
        // Makes "configure" return 0, which the widget treats as pending.
        SemcWidget.sConfigureLater = true;
        customize();
        tap("Widgets");
        tap("Clock");
        StartExample.settle();
        // While configuration is pending, no item reaches the model.
        assertNull(widgetItem());
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        // Takes the first value of the manager's private pending map, which assumes exactly one
        // widget is waiting.
        java.util.Map<?, ?> pending = ReflectionHelpers.getField(manager, "mPendingWidgets");
        HomeAdvWidget loaded = ReflectionHelpers.getField(pending.values().iterator().next(),
                "mAdvWidget");
        SemcWidget widget = ReflectionHelpers.getField(loaded.getProxy(), "mMap");
        // Answers through the host map the widget received in "init", as the widget itself would
        // once its own configuration finished.
        widget.finishConfiguration(1);
        AdvWidgetItem item = HomeTestSupport.await(() -> widgetItem());
        assertEquals(1, widget.configuredCode);
        assertSame(widget, shownWidget());
        assertEquals(item.getId(), widget.id);
    }

    /** The widget follows the activity's lifecycle and gets focus while its page is shown. */
    @Test
    public void lifecycleAndFocusPassToWidget() throws Exception {
        addFromMenu();
        SemcWidget widget = shownWidget();
        // Pressed before the lifecycle check; the expected list below includes "onFocus".
        back();
        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onFocus"), widget.lifecycle);
        widget.lifecycle.clear();
        // Pausing must defocus before "onPause"; resuming must run "onResume" before "onFocus".
        mController.pause();
        StartExample.settle();
        assertEquals(Arrays.asList("onDefocus", "onPause"), widget.lifecycle);
        widget.lifecycle.clear();
        mController.resume();
        StartExample.settle();
        assertEquals(Arrays.asList("onResume", "onFocus"), widget.lifecycle);
    }

    /** After the process ends, the widget is on its page again under the same id. */
    @Test
    public void keptAcrossRestart() throws Exception {
        AdvWidgetItem item = addFromMenu();
        SemcWidget before = shownWidget();
        mController.pause().stop().destroy();
        // The controller is destroyed before the new process, so the restart has no live activity
        // to reuse.
        HomeTestSupport.newProcess();
        mController = StartExample.restart();
        // The old view belongs to the destroyed activity.
        mView = HomeTestSupport.mainView(mController.get());
        SemcWidget after = HomeTestSupport.await(() -> findAllShown());
        // Reference comparison: the restart must build a new SemcWidget, yet give it the stored
        // id.
        assertTrue(after != before);
        assertEquals(item.getId(), after.id);
        assertEquals(item.getLocation(), widgetItem().getLocation());
        assertTrue(after.contentView.isShown());
        // A restart must not call "remove" on the widget.
        assertEquals(false, after.removed);
    }

    /** Dragged to the delete area, the widget is told to remove itself and leaves storage. */
    @Test
    public void removingCallsRemove() throws Exception {
        addFromMenu();
        SemcWidget widget = shownWidget();
        back();
        float[] from = HomeTestSupport.screenPoint(
                HomeTestSupport.findAll(desktop(), AdvWidgetComponent.class).get(0));
        float[] trash = HomeTestSupport.screenCenter(
                HomeTestSupport.findAll(mView.getScene(), DeleteAreaViewBase.class).get(0));
        HomeTestSupport.dragTo(mView, HomeTestSupport.pressAndHold(mView, from), from, trash);
        assertNull(widgetItem());
        assertTrue(widget.removed);
        // Storage is polled up to 40 times with 50 ms real sleeps, about 2 s in all, because
        // settling alone may not finish the deletion.
        for (int i = 0; i < 40 && storedWidget() != null; i++) {
            StartExample.settle();
            Thread.sleep(50);
        }
        assertNull(storedWidget());
    }

    // ---- the device: the widget package, same uid as the app, with its framework meta-data

    private static void installWidgetPackage() throws Exception {
        // Copying the home's uid makes the widget package share the app's user id.
        ApplicationInfo home = RuntimeEnvironment.getApplication().getApplicationInfo();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PKG;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = PKG;
        pkg.applicationInfo.uid = home.uid;
        pkg.applicationInfo.enabled = true;
        // Its APK: a readable one (the build's resources), as createPackageContext opens it.
        pkg.applicationInfo.sourceDir = home.sourceDir;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PKG;
        activity.name = SemcWidget.class.getName();
        // The label tap() and menuLabels() look for.
        activity.nonLocalizedLabel = "Clock";
        activity.applicationInfo = pkg.applicationInfo;
        activity.metaData = new Bundle();
        // A framework version of 3.0 and a 2 x 1 default span; menuListsWidgetAndAddingShowsIt
        // checks the span of 2.
        activity.metaData.putFloat(SemcWidget.FRAMEWORK_VERSION, 3.0f);
        activity.metaData.putInt(SemcWidget.SPAN_X, 2);
        activity.metaData.putInt(SemcWidget.SPAN_Y, 1);
        pkg.activities = new ActivityInfo[] {activity};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
    }

    // ---- the home screen as the person sees it

    private AdvWidgetItem addFromMenu() throws Exception {
        customize();
        tap("Widgets");
        assertTrue(menuLabels().contains("Clock"));
        tap("Clock");
        return HomeTestSupport.await(() -> widgetItem());
    }

    private void customize() {
        float[] at = new float[2];
        // The press point is 3.5/4 = 0.875 of the way across and down the current page view,
        // converted to screen coordinates in at.
        ComponentTransform.transformComponentPointToScreen(desktop().getCurrentPageView(),
                3.5f / 4, 3.5f / 4, at);
        // A long press, then an up event with the same down time, must leave the desktop in
        // customize mode.
        long down = HomeTestSupport.pressAndHold(mView, at);
        HomeTestSupport.touch(mView, down, MotionEvent.ACTION_UP, at[0], at[1]);
        StartExample.settle();
        assertTrue(DesktopPresenter.getInstance().isInCUIMode());
    }

    private void back() {
        // Both key events are sent, a down and then an up.
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StartExample.settle();
    }

    private DesktopView desktop() {
        return HomeTestSupport.findAll(mView.getScene(), DesktopView.class).get(0);
    }

    private List<String> menuLabels() {
        CuiGridView menu = null;
        // Settles up to 40 times until a visible grid with items is found. When several grids are
        // visible, the last one in scene order wins. If none appears, menu stays null.
        for (int i = 0; i < 40 && (menu == null || !menu.hasItems()); i++) {
            StartExample.settle();
            for (CuiGridView grid : HomeTestSupport.findAll(mView.getScene(), CuiGridView.class)) {
                menu = grid.isVisible() ? grid : menu;
            }
        }
        List<String> labels = new java.util.ArrayList<String>();
        for (CuiGridItemView view : HomeTestSupport.findAll(menu, CuiGridItemView.class)) {
            labels.add(view.getName());
        }
        return labels;
    }

    private void tap(String label) {
        // Called only to wait for the menu; its labels are discarded.
        menuLabels();
        // Searches the whole scene, not only the menu grid, and taps the first visible item whose
        // name matches.
        for (CuiGridItemView view : HomeTestSupport.findAll(mView.getScene(), CuiGridItemView.class)) {
            if (label.equals(view.getName()) && view.isVisible()) {
                HomeTestSupport.tap(mView, HomeTestSupport.screenPoint(view));
                return;
            }
        }
        // The message lists the labels shown at the time, to show what was there instead.
        throw new AssertionError("No menu item " + label + " in " + menuLabels());
    }

    /** The widget whose content view the desktop shows. */
    private SemcWidget shownWidget() throws Exception {
        SemcWidget widget = HomeTestSupport.await(() -> findAllShown());
        return widget;
    }

    /**
     * Returns null while no widget component is shown, so await keeps polling.
     */
    private SemcWidget findAllShown() {
        List<AdvWidgetComponent> shown = HomeTestSupport.findAll(desktop(), AdvWidgetComponent.class);
        if (shown.isEmpty()) {
            return null;
        }
        SemcWidget widget = ReflectionHelpers.getField(
                shown.get(0).getHomeAdvWidget().getProxy(), "mMap");
        // The widget's content view must be the host view's first child, which ties the shown view
        // to this widget instance.
        assertSame(widget.contentView, shown.get(0).getHomeAdvWidget().getHostView().getChildAt(0));
        return widget;
    }

    /**
     * The first AdvWidgetItem in the model; the tests add at most one.
     */
    private static AdvWidgetItem widgetItem() {
        DesktopModel model = ((HomeApplication) RuntimeEnvironment.getApplication()).getDesktopModel();
        return first(model.getItems());
    }

    private static AdvWidgetItem storedWidget() {
        return first(StorageManager.getStorage(RuntimeEnvironment.getApplication())
                .getPageViewItems("desktop"));
    }

    /**
     * Returns null when the list holds no AdvWidgetItem.
     */
    private static AdvWidgetItem first(List<Item> items) {
        for (Item item : items) {
            if (item instanceof AdvWidgetItem) {
                return (AdvWidgetItem) item;
            }
        }
        return null;
    }
}
