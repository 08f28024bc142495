/*
 * Robolectric tests of how the home screen comes up: the first start, a density change, and a
 * restart after the layout changed. Each test starts HomeActivity through StartExample and reads
 * the scene from its main view. The checks compare the labels the scene shows, collected by
 * labels, with the package names the desktop model or the storage holds, collected by packages.
 * The restart test destroys the first activity before StartExample.restart, so the second start
 * must find the changed layout in storage.
 */
package com.velnenor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import com.velnenor.flix.components.Component;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopView;
import com.velnenor.home.search.SearchBarView;
import com.velnenor.home.desktop.DesktopPageIndicatorView;
import com.velnenor.home.presenter.view.ActivityItemView;
import com.velnenor.home.stage.StageView;
import com.velnenor.home.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Keeps the items' order and any duplicates, so callers can check equality, size and indexOf
     * on plain strings.
     */
    private static List<String> packages(List<Item> items) {
        List<String> names = new ArrayList<String>();
        for (Item item : items) {
            names.add(item.getPackageName());
        }
        return names;
    }

    /**
     * The names come in the order HomeTestSupport.findAll returns the views, and the equality
     * checks below rely on that order.
     */
    private static List<String> labels(Component root) {
        List<String> names = new ArrayList<String>();
        for (ActivityItemView view : HomeTestSupport.findAll(root, ActivityItemView.class)) {
            names.add(view.getName());
        }
        return names;
    }

    @Test
    public void firstStartShowsTheDefaultDesktopAndStage() {
        HomeActivity activity = StartExample.start().get();
        Component scene = HomeTestSupport.mainView(activity).getScene();
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();

        List<String> desktop = packages(app.getDesktopModel().getItems());
        // containsAll rather than equality, because the desktop model may hold items besides these
        // two.
        assertTrue(desktop.containsAll(java.util.Arrays.asList("com.android.camera",
                "com.android.settings")));
        // Only the first DesktopView found is checked, and it must show exactly these two labels
        // in this order.
        assertEquals(java.util.Arrays.asList("Camera", "Settings"),
                labels(HomeTestSupport.findAll(scene, DesktopView.class).get(0)));
        assertEquals(java.util.Arrays.asList("Phone", "Contacts", "Messaging", "Browser"),
                labels(HomeTestSupport.findAll(scene, StageView.class).get(0)));
        // The count of stored stage items must match the four labels the stage view shows above.
        assertEquals(packages(StorageManager.getStorage(app).getPageViewItems("stage")).size(), 4);
        assertTrue(HomeTestSupport.findAll(scene, SearchBarView.class).get(0).isVisible());
        assertFalse(HomeTestSupport.findAll(scene, DesktopPageIndicatorView.class).isEmpty());
    }

    @Test
    public void densityChangeBuildsTheHomeScreenAnew() {
        ActivityController<HomeActivity> controller = StartExample.start();
        MainView before = HomeTestSupport.mainView(controller.get());
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        // Doubling the density, for example from 420 to 840, is a real configuration change. The
        // assertions expect a different MainView built with the new density.
        config.densityDpi *= 2;
        controller.configurationChange(config);
        // Settle before reading the main view again, so the view built for the new configuration
        // is the one compared.
        StartExample.settle();
        MainView after = HomeTestSupport.mainView(controller.get());
        assertNotSame(before, after);
        assertEquals(config.densityDpi, after.getResources().getConfiguration().densityDpi);
    }

    @Test
    public void secondStartKeepsTheChangedLayout() {
        ActivityController<HomeActivity> first = StartExample.start();
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        DesktopModel model = app.getDesktopModel();
        // Finds Settings by the index of its package name, which works because packages keeps the
        // model's order; a missing package gives -1 and get throws.
        Item settings = model.getItems().get(packages(model.getItems()).indexOf("com.android.settings"));
        model.removeItemAndUpdate("desktop", settings);
        // Settling before the first activity is destroyed lets the removal's queued work finish
        // while that activity still runs.
        StartExample.settle();
        first.pause().stop().destroy();

        HomeActivity second = StartExample.restart().get();
        Component desktop = HomeTestSupport.findAll(HomeTestSupport.mainView(second).getScene(),
                DesktopView.class).get(0);
        // Only Camera is left, so the layout the second start shows came from storage and not from
        // the defaults.
        assertEquals(java.util.Arrays.asList("Camera"), labels(desktop));
        List<String> stored = packages(StorageManager.getStorage(app).getPageViewItems("desktop"));
        assertTrue(stored.contains("com.android.camera"));
        assertFalse(stored.contains("com.android.settings"));
    }
}
