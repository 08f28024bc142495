/*
 * Exercises the home screen's folders end to end under Robolectric by tapping, long-pressing and
 * dragging at screen points of a freshly started activity, then checking both what the scene shows
 * and what Storage holds. Each test first builds a folder with stageFolder by dropping stage apps
 * onto one another, then acts on the closed icon or on the open folder, which is found inside a
 * dedicated layer of the scene. Package names read back from storage are compared with labels of
 * the views, sorted into grid order by shown. Several steps call StartExample.settle before
 * asserting, so queued work has run.
 */
package com.velnenor.home.folder;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.MainView;
import com.velnenor.home.StartExample;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.resource.FolderResource;
import com.velnenor.home.presenter.view.ActivityItemView;
import com.velnenor.home.presenter.view.BadgeView;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The folder jobs, done on the running home screen as a person would. */
@RunWith(RobolectricTestRunner.class)
public class FolderJobsTest {
    /**
     * Package names that stored items are compared against; on-screen labels such as "Phone" or
     * "Contacts" are matched separately by name.
     */
    private static final String PHONE = "com.android.dialer";
    private static final String CONTACTS = "com.android.contacts";
    private static final String MMS = "com.android.mms";
    private static final String BROWSER = "com.android.browser";
    private static final String CAMERA = "com.android.camera";
    private static final String SETTINGS = "com.android.settings";

    /**
     * Set again in setUp before every test; mView is the view that every tap and drag is sent
     * through.
     */
    private ActivityController<HomeActivity> mController;
    private MainView mView;
    private Storage mStorage;

    @Before
    public void setUp() {
        mController = StartExample.start();
        mView = HomeTestSupport.mainView(mController.get());
        // Storage is taken from the application context so that tests read back what the running
        // home has written.
        mStorage = StorageManager.getStorage(RuntimeEnvironment.getApplication());
    }

    /**
     * Two-level lookup, first the named container such as "StageView" and then a component by name
     * inside it, so equal names in stage, desktop and tray stay apart;
     * lastItemLeavingRemovesFolder relies on it returning null once a component is gone.
     */
    private Component find(String parent, String name) {
        return HomeTestSupport.findByName(HomeTestSupport.findByName(mView.getScene(), parent), name);
    }

    private static float[] at(Component c) {
        return HomeTestSupport.screenCenter(c);
    }

    /**
     * Moves horizontally only; a negative dx lands left of the centre, so -25 reaches the left
     * half of an icon and +25 the right half.
     */
    private static float[] rightOf(Component c, float dx) {
        float[] p = at(c);
        return new float[] {p[0] + dx, p[1]};
    }

    /** Long-presses a component and drops it at a point. */
    private void drag(Component c, float[] to) {
        float[] from = at(c);
        // The value returned by pressAndHold is handed on to dragTo; reorderAtFirstAndLastPosition
        // makes these two calls separately so it can uninstall an app while the press is still
        // held.
        HomeTestSupport.dragTo(mView, HomeTestSupport.pressAndHold(mView, from), from, to);
    }

    /** Drops the stage's Phone on Contacts, then each further stage app on the new folder. */
    private FolderItemView stageFolder(String... more) {
        // The first drop creates the folder with Contacts before Phone; the folder is then looked
        // up once and reused as the drop target, and each extra name is appended in the order
        // given, as the stored list CONTACTS, PHONE, MMS, BROWSER in
        // iconShowsFirstItemsAndSumOfBadges shows.
        drag(find("StageView", "Phone"), at(find("StageView", "Contacts")));
        FolderItemView folder = (FolderItemView) find("StageView", "Folder");
        for (String name : more) {
            drag(find("StageView", name), at(folder));
        }
        return folder;
    }

    private List<String> stored(FolderItemView folder) {
        List<String> packages = new ArrayList<String>();
        // Reads storage rather than the view, so the list is in stored order; after the folder has
        // been removed it comes back empty.
        for (Item item : mStorage.getFolderItems((FolderItem) folder.getItem())) {
            packages.add(item.getPackageName());
        }
        return packages;
    }

    /**
     * Returns the first FolderItem on the named page view, or null when there is none, which is
     * how tests prove that a folder was removed.
     */
    private FolderItem storedFolder(String pageView) {
        for (Item item : mStorage.getPageViewItems(pageView)) {
            if (item instanceof FolderItem) {
                return (FolderItem) item;
            }
        }
        return null;
    }

    private Component layer() {
        return mView.getScene().findById(R.id.open_folder_layer);
    }

    private boolean isOpen() {
        // An empty layer counts as closed, and a child that is still present but hidden also
        // counts as closed.
        return layer().getNbrChildren() > 0 && layer().getChild(0).isVisible();
    }

    private Component inFolder(String name) {
        return HomeTestSupport.findByName(layer(), name);
    }

    /** Labels of the open folder's items, in the order the grid shows them. */
    private List<String> shown() {
        List<ActivityItemView> views = HomeTestSupport.findAll(layer(), ActivityItemView.class);
        // Sorts by y and then by x, giving row-major order: items on one row go left to right
        // before the next row starts.
        Collections.sort(views, (a, b) -> a.getY() != b.getY()
                ? Float.compare(a.getY(), b.getY()) : Float.compare(a.getX(), b.getX()));
        List<String> labels = new ArrayList<String>();
        for (ActivityItemView v : views) {
            labels.add(v.getName());
        }
        return labels;
    }

    @Test
    public void dropAppOnAppMakesFolderWithDefaultName() {
        // The first entry of the default-name array is the name every newly made folder is
        // expected to carry, whether on stage, desktop or tray.
        String name = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.home_folder_name_default_txt)[0];
        FolderItemView stage = stageFolder();
        assertEquals(name, storedFolder("stage").getName());
        assertEquals(asList(CONTACTS, PHONE), stored(stage));

        drag(find("DesktopView", "Settings"), at(find("DesktopView", "Camera")));
        FolderItemView desktop = (FolderItemView) find("DesktopView", "Folder");
        assertEquals(name, storedFolder("desktop").getName());
        assertEquals(asList(CAMERA, SETTINGS), stored(desktop));

        // The tray has to be opened first, or no "AppTrayView" components exist to find.
        HomeTestSupport.tap(mView, at(mView.getScene().findById(R.id.app_tray_button)));
        drag(find("AppTrayView", "Phone"), at(find("AppTrayView", "Browser")));
        FolderItemView tray = (FolderItemView) find("AppTrayView", "Folder");
        assertEquals(name, storedFolder("apptray").getName());
        assertEquals(asList(BROWSER, PHONE), stored(tray));
    }

    @Test
    public void tapOpensOverDimmedScreenAndOutsideTapBackHomeClose() {
        FolderItemView folder = stageFolder();
        HomeTestSupport.tap(mView, at(folder));
        assertTrue(isOpen());
        // The top byte of the ARGB background colour is its alpha, so shifting right by 24
        // isolates it for comparison with the dim constant.
        assertEquals(OpenFolderView.DIM_ALPHA, ((OpenFolderView) layer().getChild(0))
                .getBackgroundColor() >>> 24);
        assertEquals(asList("Contacts", "Phone"), shown());

        // Over the search bar: the tap closes the folder and reaches nothing behind it.
        HomeTestSupport.tap(mView, new float[] {180, 56});
        assertFalse(isOpen());
        // No started activity shows that the outside tap only closed the folder and reached
        // nothing underneath.
        assertNull(HomeTestSupport.nextStartedActivity());

        HomeTestSupport.tap(mView, at(folder));
        assertTrue(isOpen());
        mController.get().onBackPressed();
        StartExample.settle();
        assertFalse(isOpen());

        HomeTestSupport.tap(mView, at(folder));
        assertTrue(isOpen());
        // Delivering a new home intent, like pressing Back above, must close an open folder.
        mController.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        StartExample.settle();
        assertFalse(isOpen());
    }

    @Test
    public void tapOnNameRenamesAndStores() {
        FolderItemView folder = stageFolder();
        HomeTestSupport.tap(mView, at(folder));
        HomeTestSupport.tap(mView, at(mView.getScene().findById(R.id.open_folder_header_button)));
        // The rename dialog is found through its fragment tag, taken from the dialog action rather
        // than written out.
        FolderNameDialogFragment fragment = (FolderNameDialogFragment) mController.get()
                .getFragmentManager().findFragmentByTag(DialogFactory.Action.FOLDER_NAME.getTag());
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        EditText edit = editText(dialog.getWindow().getDecorView());
        // The field is prefilled with the folder's current name.
        assertEquals("Folder", edit.getText().toString());
        edit.setText("Talk");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Storage is read only after settling; both the stored name and the icon's label must
        // change.
        StartExample.settle();

        assertEquals("Talk", storedFolder("stage").getName());
        assertEquals("Talk", folder.getLabel());
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null; for a leaf that
     * is not a ViewGroup the loop condition fails at once.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void longPressInsideReorders() {
        FolderItemView folder = stageFolder("Messaging");
        HomeTestSupport.tap(mView, at(folder));
        // Dropping 25 px right of Contacts' centre hits its right half, so Messaging moves from
        // last place to just after Contacts, in storage and on screen alike.
        drag(inFolder("Messaging"), rightOf(inFolder("Contacts"), 25));
        assertTrue(isOpen());
        assertEquals(asList("Contacts", "Messaging", "Phone"), shown());
        assertEquals(asList(CONTACTS, MMS, PHONE), stored(folder));
    }

    @Test
    public void dragOutLeavesFolderAndClosesIt() {
        FolderItemView folder = stageFolder("Messaging");
        HomeTestSupport.tap(mView, at(folder));
        // Dropping outside the open grid takes Phone out of the folder and closes it; Phone's
        // centre must then lie within 1 px of the drop x.
        float[] emptySlot = {36, 552};
        drag(inFolder("Phone"), emptySlot);
        assertFalse(isOpen());
        assertEquals(asList(CONTACTS, MMS), stored(folder));
        assertEquals(emptySlot[0], at(find("StageView", "Phone"))[0], 1);
    }

    @Test
    public void iconShowsFirstItemsAndSumOfBadges() {
        FolderItemView folder = stageFolder("Messaging", "Browser");
        drag(find("DesktopView", "Camera"), at(folder));
        assertEquals(asList(CONTACTS, PHONE, MMS, BROWSER, CAMERA), stored(folder));
        // Badges of 3 and 4 on two of the five apps must add up to "7" on the folder icon, shown
        // by exactly one BadgeView.
        badge(PHONE, "com.android.dialer.DialtactsActivity", "3");
        badge(CAMERA, "com.android.camera.CameraActivity", "4");
        StartExample.settle();

        FolderResource icon = (FolderResource) HomeTestSupport.resource(mView, folder.getItem());
        List<String> miniatures = new ArrayList<String>();
        for (Item item : icon.getFolderItems()) {
            miniatures.add(item.getPackageName());
        }
        // Only the first four stored items appear as miniatures; Camera, the fifth, is left out.
        assertEquals(asList(CONTACTS, PHONE, MMS, BROWSER), miniatures);
        assertEquals("7", icon.getBadge());
        assertEquals(1, HomeTestSupport.findAll(folder, BadgeView.class).size());
    }

    /** What an app's badge broadcast hands the badge manager. */
    private static void badge(String packageName, String className, String message) {
        // Builds the badge update intent with package, activity and message extras and hands it
        // straight to the badge manager's onReceive instead of broadcasting it.
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", packageName);
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", className);
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", message);
        StorageManager.getBadgeManager(RuntimeEnvironment.getApplication()).onReceive(intent);
    }

    @Test
    public void reorderAtFirstAndLastPosition() {
        FolderItemView folder = stageFolder("Messaging");
        HomeTestSupport.tap(mView, at(folder));
        // The last item onto the left half of the first.
        drag(inFolder("Messaging"), rightOf(inFolder("Contacts"), -25));
        assertEquals(asList(MMS, CONTACTS, PHONE), stored(folder));
        assertEquals(asList("Messaging", "Contacts", "Phone"), shown());
        // The first item into the empty cell after the last.
        drag(inFolder("Messaging"), rightOf(inFolder("Phone"), 80));
        assertEquals(asList(CONTACTS, PHONE, MMS), stored(folder));
        assertEquals(asList("Contacts", "Phone", "Messaging"), shown());
        // The first item onto the right half of the last.
        drag(inFolder("Contacts"), rightOf(inFolder("Messaging"), 25));
        assertEquals(asList(PHONE, MMS, CONTACTS), stored(folder));
        assertEquals(asList("Phone", "Messaging", "Contacts"), shown());
        // Held from the first position while another app of the folder is uninstalled.
        float[] from = at(inFolder("Phone"));
        long down = HomeTestSupport.pressAndHold(mView, from);
        Application app = RuntimeEnvironment.getApplication();
        // The package is removed from the shadow package manager and the removal is then
        // broadcast, with a package: URI naming Contacts, while Phone is still held.
        shadowOf(app.getPackageManager()).removePackage(CONTACTS);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + CONTACTS)));
        StartExample.settle();
        HomeTestSupport.dragTo(mView, down, from, rightOf(inFolder("Messaging"), 25));
        // Contacts has left the folder, and Phone, which was held from the front, lands after
        // Messaging: MMS, PHONE.
        assertEquals(asList(MMS, PHONE), stored(folder));
        assertEquals(asList("Messaging", "Phone"), shown());
    }

    @Test
    public void lastItemLeavingRemovesFolder() {
        FolderItemView folder = stageFolder();
        HomeTestSupport.tap(mView, at(folder));
        drag(inFolder("Contacts"), new float[] {36, 552});
        assertEquals(asList(PHONE), stored(folder));
        // A folder left with a single item stays stored and is not undone.
        assertNotNull(storedFolder("stage"));

        HomeTestSupport.tap(mView, at(folder));
        assertEquals(asList("Phone"), shown());
        drag(inFolder("Phone"), new float[] {220, 370});
        assertFalse(isOpen());
        assertEquals(0, stored(folder).size());
        // When the last item is dragged out, the folder is gone from storage and from the stage,
        // and the checks show Phone placed on the desktop.
        assertNull(storedFolder("stage"));
        assertNull(find("StageView", "Folder"));
        assertNotNull(find("DesktopView", "Phone"));
    }
}
