package com.velnenor.home.stage;

import static com.velnenor.home.HomeTestSupport.dragTo;
import static com.velnenor.home.HomeTestSupport.findAll;
import static com.velnenor.home.HomeTestSupport.findByName;
import static com.velnenor.home.HomeTestSupport.mainView;
import static com.velnenor.home.HomeTestSupport.nextStartedActivity;
import static com.velnenor.home.HomeTestSupport.pressAndHold;
import static com.velnenor.home.HomeTestSupport.screenCenter;
import static com.velnenor.home.HomeTestSupport.tap;
import static com.velnenor.home.HomeTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.MainView;
import com.velnenor.home.StartExample;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

/**
 * The stage (dock) under the desktop, used by touch from the running home screen: tap, drag out
 * to the desktop or the delete area, between slots, onto apps and folders, in from the desktop and
 * the app tray, and hiding around customize mode. Every change must be stored.
 */
@RunWith(RobolectricTestRunner.class)
public class StageJobsTest {

    /**
     * The stage as first started: four apps in slots 0 to 3, written as storedStage() prints it.
     */
    private static final String FULL = "{0=dialer, 1=contacts, 2=mms, 3=browser}";

    /** A free desktop cell (col 2, row 2); the stage row and its first slot. */
    private static final float[] DESKTOP_CELL = {220, 370};
    /**
     * Screen y of the stage row; checks after a restart compare icon centres with these
     * coordinates to within one pixel.
     */
    private static final float STAGE_Y = 552;
    private static final float[] SLOT_0 = {36, STAGE_Y};
    /** The button's centre slot, below the delete area that covers the button while dragging. */
    private static final float[] CENTRE_BELOW_BUTTON = {180, 615};

    private MainView mView;

    private void start() {
        mView = mainView(StartExample.start().get());
    }

    private static Storage storage() {
        return StorageManager.getStorage(RuntimeEnvironment.getApplication());
    }

    /**
     * A folder reads as "folder" then its contents in stored order, e.g. "folder:mms:contacts". An
     * app reads as its package's last segment, e.g. "com.android.dialer" gives "dialer". With no
     * dot, lastIndexOf gives -1 and the whole name is kept.
     */
    private static String name(Item item) {
        if (item instanceof FolderItem) {
            StringBuilder names = new StringBuilder("folder");
            for (Item inside : storage().getFolderItems((FolderItem) item)) {
                names.append(':').append(name(inside));
            }
            return names.toString();
        }
        String pkg = item.getPackageName();
        return pkg == null ? "" : pkg.substring(pkg.lastIndexOf('.') + 1);
    }

    /** What storage holds for the stage: position -> name. */
    private static String storedStage() {
        // Sorted by position, so the result does not depend on storage order. Two items at one
        // position would collapse to the last one read.
        Map<Integer, String> slots = new TreeMap<Integer, String>();
        for (Item item : storage().getPageViewItems("stage")) {
            slots.put(item.getLocation().position, name(item));
        }
        return slots.toString();
    }

    private static boolean storedOnDesktop(String name) {
        for (Item item : storage().getPageViewItems("desktop")) {
            // A whole-name match, so a folder ("folder:...") never counts as one of its apps.
            if (name.equals(name(item))) {
                return true;
            }
        }
        return false;
    }

    private Component stageView() {
        return findByName(mView.getScene(), "StageView");
    }

    /** The stage's icon whose name starts with the given one (a folder is "folder..."). */
    private PageItemView onStage(String name) {
        for (PageItemView v : findAll(stageView(), PageItemView.class)) {
            // A prefix match, so "folder" finds any folder on the stage. The first match is
            // returned, or null when none is shown.
            if (name(v.getItem()).startsWith(name)) {
                return v;
            }
        }
        return null;
    }

    /** Long-presses at one point and drags to another, where the finger lifts. */
    private void drag(float[] from, float[] to) {
        // The down time from the press is passed on, so the moves and the lift belong to the same
        // gesture.
        dragTo(mView, pressAndHold(mView, from), from, to);
    }

    /** Long-presses a stage icon and drops it on the delete area that shows for the drag. */
    private void deleteFromStage(String name) {
        float[] from = screenCenter(onStage(name));
        long down = pressAndHold(mView, from);
        // The delete area is looked up only after the press, because it shows only for a drag.
        dragTo(mView, down, from, screenCenter(mView.getScene().findById(R.id.delete_droparea)));
    }

    /** A later launch of the home screen on the same data. */
    private void restart() {
        // Reloads from the same data, so what is checked afterwards must have been stored, not
        // only shown.
        mView = mainView(StartExample.restart().get());
    }

    @Test
    public void tapOnStageIconLaunchesIt() {
        start();
        tap(mView, screenCenter(onStage("dialer")));
        assertEquals("com.android.dialer", nextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void stageIconDraggedOntoDesktopMovesThere() {
        start();
        drag(screenCenter(onStage("dialer")), DESKTOP_CELL);
        assertEquals("{1=contacts, 2=mms, 3=browser}", storedStage());
        assertTrue(storedOnDesktop("dialer"));
        restart();
        // The other icons keep their stored slots (1 to 3); slot 0 is left empty rather than
        // closed up.
        assertEquals(null, onStage("dialer"));
        assertEquals(3, findAll(stageView(), PageItemView.class).size());
    }

    @Test
    public void stageIconDroppedOnDeleteAreaIsRemoved() {
        start();
        deleteFromStage("dialer");
        assertEquals("{1=contacts, 2=mms, 3=browser}", storedStage());
        assertFalse(storedOnDesktop("dialer"));
        restart();
        assertEquals(null, onStage("dialer"));
    }

    @Test
    public void stageIconMovesToAnotherSlot() {
        start();
        // Frees slot 0 first. On a full stage, a drop on an app makes a folder instead of a move.
        deleteFromStage("dialer");
        drag(screenCenter(onStage("browser")), SLOT_0);
        assertEquals("{0=browser, 1=contacts, 2=mms}", storedStage());
        restart();
        assertEquals(SLOT_0[0], screenCenter(onStage("browser"))[0], 1);
    }

    @Test
    public void stageIconDroppedOnStageAppMakesFolderAndOnFolderJoinsIt() {
        start();
        drag(screenCenter(onStage("contacts")), screenCenter(onStage("mms")));
        // The folder takes the slot of the app it landed on (2), with that app first. Contacts'
        // slot 1 is left empty.
        assertEquals("{0=dialer, 2=folder:mms:contacts, 3=browser}", storedStage());
        drag(screenCenter(onStage("browser")), screenCenter(onStage("folder")));
        // Joining the folder frees browser's slot 3.
        assertEquals("{0=dialer, 2=folder:mms:contacts:browser}", storedStage());
        restart();
        tap(mView, screenCenter(onStage("folder")));
        Component open = mView.getScene().findById(R.id.open_folder);
        assertTrue(open != null && open.isVisible());
        assertEquals(3, findAll(open, PageItemView.class).size());
    }

    @Test
    public void desktopIconDraggedOntoStageMovesThere() {
        start();
        deleteFromStage("dialer");
        drag(screenCenter(onDesktop("camera")), SLOT_0);
        assertEquals("{0=camera, 1=contacts, 2=mms, 3=browser}", storedStage());
        assertFalse(storedOnDesktop("camera"));
        restart();
        assertEquals(SLOT_0[0], screenCenter(onStage("camera"))[0], 1);
    }

    @Test
    public void appTrayIconDraggedOntoStageIsAdded() {
        start();
        deleteFromStage("dialer");
        // x 180 is the centre slot, the app-tray button, so this tap opens the tray.
        tap(mView, new float[] {180, STAGE_Y});
        Component tray = mView.getScene().findById(R.id.apptray);
        PageItemView settings = null;
        // There is no break, so the last match wins; settings stays null if the tray has no such
        // icon.
        for (PageItemView v : findAll(tray, PageItemView.class)) {
            if (name(v.getItem()).equals("settings")) {
                settings = v;
            }
        }
        float[] from = screenCenter(settings);
        long down = pressAndHold(mView, from);
        // Into the drop zone at the top, which closes the app tray, then down onto the stage.
        float[] zone = screenCenter(mView.getScene().findById(R.id.dropzone_droparea));
        // moveTo keeps the finger down; dragTo below continues the same gesture from the zone.
        moveTo(down, from, zone);
        assertFalse(tray.isVisible());
        dragTo(mView, down, zone, SLOT_0);
        assertEquals("{0=settings, 1=contacts, 2=mms, 3=browser}", storedStage());
        // The stage gets settings while the desktop still holds it: a drag from the tray adds and
        // does not move.
        assertTrue(storedOnDesktop("settings"));
    }

    @Test
    public void stageHidesInCustomizeModeShowsForItsDragsAndComesBack() {
        HomeActivity activity = StartExample.start().get();
        mView = mainView(activity);
        float[] empty = {300, 370};
        // A press held on an empty desktop point and then lifted enters customize mode. The settle
        // lets the stage hide.
        touch(mView, pressAndHold(mView, empty), MotionEvent.ACTION_UP, empty[0], empty[1]);
        StartExample.settle();
        assertFalse(stageView().isVisible());
        // A desktop icon lifted in customize mode brings the stage up as a drop target.
        float[] camera = screenCenter(onDesktop("camera"));
        long down = pressAndHold(mView, camera);
        assertTrue(stageView().isVisible());
        // Dropped where it was lifted; the stage must hide again once the drag ends.
        dragTo(mView, down, camera, camera);
        assertFalse(stageView().isVisible());
        // Back leaves customize mode, and the stage must return to its usual row.
        activity.onBackPressed();
        StartExample.settle();
        assertTrue(stageView().isVisible());
        assertEquals(STAGE_Y, screenCenter(onStage("dialer"))[1], 1);
    }

    /**
     * The slot rules: the centre slot is the app-tray button's and takes no item, a full stage
     * takes a new item only as a folder with the app it lands on, and the folder keeps that app's
     * slot with that app first.
     */
    @Test
    public void slotRules() {
        start();
        // A stage icon carried over Messaging (round the delete area over the button) into the
        // centre slot goes back to its own slot.
        float[] browser = screenCenter(onStage("browser"));
        float[] belowMms = {screenCenter(onStage("mms"))[0], CENTRE_BELOW_BUTTON[1]};
        long down = pressAndHold(mView, browser);
        moveTo(down, browser, screenCenter(onStage("mms")));
        moveTo(down, screenCenter(onStage("mms")), belowMms);
        dragTo(mView, down, belowMms, CENTRE_BELOW_BUTTON);
        assertEquals(FULL, storedStage());
        // A refused drop must leave every stage icon visible, the carried one included. The
        // message names any hidden icon.
        for (PageItemView v : findAll(stageView(), PageItemView.class)) {
            assertTrue(name(v.getItem()), v.isVisible());
        }
        // A desktop icon dropped in the centre slot stays on the desktop.
        drag(screenCenter(onDesktop("camera")), CENTRE_BELOW_BUTTON);
        assertEquals(FULL, storedStage());
        assertTrue(storedOnDesktop("camera"));
        // On the full stage it lands on Phone and makes a folder in Phone's slot.
        drag(screenCenter(onDesktop("camera")), SLOT_0);
        assertEquals("{0=folder:dialer:camera, 1=contacts, 2=mms, 3=browser}", storedStage());
        assertFalse(storedOnDesktop("camera"));
    }

    /**
     * Exact name match, unlike onStage, and only within the desktop view; null when not shown.
     */
    private PageItemView onDesktop(String name) {
        for (PageItemView v : findAll(mView.getScene().findById(R.id.desktop), PageItemView.class)) {
            if (name(v.getItem()).equals(name)) {
                return v;
            }
        }
        return null;
    }

    /** Moves a held finger in steps and rests there, without lifting it. */
    private void moveTo(long down, float[] from, float[] to) {
        // Ten equal steps, each settled; the tenth lands exactly on the target. E.g. from x 100 to
        // 200 the moves are 110, 120 ... 200.
        for (int i = 1; i <= 10; i++) {
            touch(mView, down, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 10,
                    from[1] + (to[1] - from[1]) * i / 10);
            StartExample.settle();
        }
        // The finger rests half a second so actions that fire while hovering can run, such as the
        // drop zone closing the tray.
        android.os.SystemClock.sleep(500);
        StartExample.settle();
    }
}
