/*
 * Checks the home screen in a large-screen configuration, landscape by default and portrait for
 * the delete-area test. Each test calls start() first, which sets mController and mView; find()
 * and the taps rely on both. Touches go through HomeTestSupport onto the main view, and results
 * are read from the scene's components, the desktop model and the intents the app sent.
 * desktopItems() turns the model into sorted "Class col,row" strings, so the checks do not depend
 * on the model's item order.
 */
package com.velnenor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.home.data.Item;
import com.velnenor.home.deletearea.DeleteAreaViewTablet;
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

/** The home screen on a large screen: the tablet layout, with no stage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class LargeScreenTest {

    private ActivityController<HomeActivity> mController;
    private MainView mView;

    private void start() {
        // StartExample.start() clears the singletons left by an earlier test, installs the default
        // apps and settles the started activity.
        mController = StartExample.start();
        mView = HomeTestSupport.mainView(mController.get());
    }

    private Component find(int id) {
        // Looks the component up by resource id in the live scene, so each call sees the state
        // after the last settle.
        return mView.getScene().findById(id);
    }

    private static List<String> desktopItems() {
        List<String> items = new ArrayList<String>();
        for (Item item : ((HomeApplication) RuntimeEnvironment.getApplication())
                .getDesktopModel().getItems()) {
            items.add(item.getClass().getSimpleName() + " " + item.getLocation().grid.col + ","
                    + item.getLocation().grid.row);
        }
        // Sorting gives a stable list, e.g. "ActivityItem 0,3", "ActivityItem 1,3", "TipItem 0,0".
        Collections.sort(items);
        return items;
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

        // screenPoint uses the scene's current projection, so the tap lands on the button as it is
        // drawn now.
        HomeTestSupport.tap(mView, HomeTestSupport.screenPoint(find(R.id.app_tray_button)));
        assertTrue(find(R.id.apptray).isVisible());
        assertTrue(find(R.id.desktop_button).isVisible());
        HomeTestSupport.tap(mView, HomeTestSupport.screenPoint(find(R.id.desktop_button)));
        assertFalse(find(R.id.apptray).isVisible());
        // desktopCell computes the point from the desktop grid; the item at column 0, row 3 is
        // expected to start the camera activity.
        HomeTestSupport.tap(mView, HomeTestSupport.desktopCell(mView, 0, 3));
        assertEquals("com.android.camera.CameraActivity",
                HomeTestSupport.nextStartedActivity().getComponent().getClassName());
    }

    /** In portrait, an icon held and dragged onto the tablet delete area is removed. */
    @Test
    @Config(qualifiers = "sw720dp-w800dp-h1280dp-port")
    public void iconDraggedToDeleteAreaIsRemoved() throws Exception {
        start();
        float[] from = HomeTestSupport.desktopCell(mView, 1, 3);
        // The returned down time must be passed to the drag, so its moves and lift belong to the
        // same gesture.
        long down = HomeTestSupport.pressAndHold(mView, from);
        Component trash = HomeTestSupport.findAll(mView.getScene(),
                DeleteAreaViewTablet.class).get(0);
        assertTrue(trash.isVisible());
        float[] to = HomeTestSupport.screenPoint(trash);
        // dragFrames advances display frames directly, because settle() cannot wait for an idle
        // looper while a dragged icon hovers.
        HomeTestSupport.dragFrames(mView, down, from, to);
        assertEquals(Arrays.asList("ActivityItem 0,3", "TipItem 0,0"), desktopItems());
    }
}
