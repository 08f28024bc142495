package com.velnenor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.Item;
import com.velnenor.home.deletearea.DeleteAreaViewTablet;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.desktop.DesktopView;
import com.velnenor.home.desktop.DesktopViewWithoutStage;
import com.velnenor.home.stage.StageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The home screen on a large screen: the tablet layout, with no stage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class LargeScreenTest {

    private ActivityController<HomeActivity> mController;
    private MainView mView;

    private void start() {
        mController = StartExample.start();
        mView = HomeTestSupport.mainView(mController.get());
    }

    private Component find(int id) {
        return mView.getScene().findById(id);
    }

    private static List<String> desktopItems() {
        List<String> items = new ArrayList<String>();
        for (Item item : ((HomeApplication) RuntimeEnvironment.getApplication())
                .getDesktopModel().getItems()) {
            items.add(item.getClass().getSimpleName() + " " + item.getLocation().grid.col + ","
                    + item.getLocation().grid.row);
        }
        Collections.sort(items);
        return items;
    }

    /** A cell's centre on the screen, with the desktop at rest. */
    private float[] cell(int col, int row) {
        Grid grid = DesktopPresenter.createDesktopGrid(
                HomeApplication.getResourceManager(RuntimeEnvironment.getApplication()));
        float[] c = HomeTestSupport.screenCenter(HomeTestSupport.findByName(
                HomeTestSupport.findAll(mView.getScene(), DesktopView.class).get(0),
                "ScrollableContent"));
        return new float[] {c[0] + (col + 0.5f - grid.getNumCols() / 2f) * grid.getCellWidth(),
                c[1] + (row + 0.5f - grid.getNumRows() / 2f) * grid.getCellHeight()};
    }

    /** The start: tablet layout, no stage, the default items; the tray's desktop button. */
    @Test
    public void startsInTabletLayoutAndTraysDesktopButtonClosesIt() throws Exception {
        start();
        assertTrue(HomeApplication.useTabletLayout());
        assertTrue(HomeTestSupport.findAll(mView.getScene(), StageView.class).isEmpty());
        assertEquals(1, HomeTestSupport.findAll(mView.getScene(),
                DesktopViewWithoutStage.class).size());
        assertEquals(Arrays.asList("ActivityItem 0,3", "ActivityItem 1,3",
                "TipItem 0,0"), desktopItems());
        // The app-tray button is at the top of the screen.
        assertTrue(HomeTestSupport.screenPoint(find(R.id.app_tray_button))[1]
                < mView.getHeight() / 4f);

        HomeTestSupport.tap(mView, HomeTestSupport.screenPoint(find(R.id.app_tray_button)));
        assertTrue(find(R.id.apptray).isVisible());
        assertTrue(find(R.id.desktop_button).isVisible());
        HomeTestSupport.tap(mView, HomeTestSupport.screenPoint(find(R.id.desktop_button)));
        assertFalse(find(R.id.apptray).isVisible());
        HomeTestSupport.tap(mView, cell(0, 3));
        assertEquals("com.android.camera.CameraActivity",
                HomeTestSupport.nextStartedActivity().getComponent().getClassName());
    }

    /** In portrait, an icon held and dragged onto the tablet delete area is removed. */
    @Test
    @Config(qualifiers = "sw720dp-w800dp-h1280dp-port")
    public void iconDraggedToDeleteAreaIsRemoved() throws Exception {
        start();
        float[] from = cell(1, 3);
        long down = HomeTestSupport.pressAndHold(mView, from);
        Component trash = HomeTestSupport.findAll(mView.getScene(),
                DeleteAreaViewTablet.class).get(0);
        assertTrue(trash.isVisible());
        float[] to = HomeTestSupport.screenPoint(trash);
        for (int i = 1; i <= 10; i++) {
            moveTo(down, new float[] {from[0] + (to[0] - from[0]) * i / 10,
                    from[1] + (to[1] - from[1]) * i / 10}, 2);
        }
        moveTo(down, to, 30);
        HomeTestSupport.touch(mView, down, MotionEvent.ACTION_UP, to[0], to[1]);
        StartExample.settle();
        assertEquals(Arrays.asList("ActivityItem 0,3", "TipItem 0,0"), desktopItems());
    }

    /** A finger's move, then the given number of display frames (a drag's hover never idles). */
    private void moveTo(long down, float[] to, int frames) {
        HomeTestSupport.touch(mView, down, MotionEvent.ACTION_MOVE, to[0], to[1]);
        View window = mController.get().getWindow().getDecorView();
        Canvas display = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < frames; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            window.draw(display);
        }
    }
}
