/*
 * Tests how the launcher handles the INSTALL_SHORTCUT and UNINSTALL_SHORTCUT broadcasts. Each
 * broadcast is sent, the service its receiver starts is run by hand, and the test waits for that
 * service to stop itself. Results are then checked in three places that must agree: the stored
 * desktop items, the desktop presenter's in-memory model and the shortcut views in the scene. The
 * toast text is checked as well. Every test calls start() first, so the home screen exists when
 * the broadcast arrives.
 */
package com.velnenor.home.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.os.Looper;

import com.sahaab.home.R;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.MainView;
import com.velnenor.home.StartExample;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.presenter.resource.ShortcutResource;
import com.velnenor.home.presenter.resource.ShortcutResourceLoader;
import com.velnenor.home.presenter.view.ShortcutItemView;
import com.velnenor.home.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Shortcuts that other apps install and uninstall with the launcher broadcasts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortcutJobsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private HomeActivity mActivity;

    private static Intent request(String action, String name, String url) {
        // The action is built from a suffix, so "INSTALL_SHORTCUT" becomes
        // com.android.launcher.action.INSTALL_SHORTCUT.
        Intent broadcast = new Intent("com.android.launcher.action." + action);
        // The shortcut's target is a VIEW of the URL, which the launch test later expects back
        // unchanged.
        broadcast.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        broadcast.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        return broadcast;
    }

    /** Another app sends the broadcast; the system runs the service the receiver started. */
    private void send(Intent broadcast) {
        mApp.sendBroadcast(broadcast);
        // Idling the main looper lets the receiver run and start its service before the service is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        // The service is created and started with start id 1, the id the wait loop below looks
        // for.
        ShortcutService service = Robolectric.buildService(ShortcutService.class, started)
                .create().startCommand(0, 1).get();
        // Waits up to 500 × 10 ms (five seconds) for the service to call stopSelf(1); on a timeout
        // the loop simply ends, and the later assertions catch the missing work.
        for (int i = 0; i < 500 && shadowOf(service).getStopSelfId() != 1; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void start() {
        mActivity = StartExample.start().get();
    }

    private List<ShortcutItem> stored() {
        List<ShortcutItem> found = new ArrayList<ShortcutItem>();
        // Reads what is persisted for the desktop page, as opposed to the in-memory model.
        for (Item item : StorageManager.getStorage(mApp).getPageViewItems("desktop")) {
            if (item instanceof ShortcutItem) {
                found.add((ShortcutItem) item);
            }
        }
        return found;
    }

    private List<ShortcutItem> inModel() {
        // mModel is private, so it is read by reflection to check the presenter's in-memory item
        // list.
        DesktopModel model = ReflectionHelpers.getField(DesktopPresenter.getInstance(), "mModel");
        List<ShortcutItem> found = new ArrayList<ShortcutItem>();
        for (Item item : model.getItems()) {
            if (item instanceof ShortcutItem) {
                found.add((ShortcutItem) item);
            }
        }
        return found;
    }

    private ShortcutItemView view(String label) {
        MainView main = HomeTestSupport.mainView(mActivity);
        for (ShortcutItemView v : HomeTestSupport.findAll(main.getScene(), ShortcutItemView.class)) {
            // Returns the first view with that label, or null when none is shown.
            if (label.equals(v.getLabel())) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void installedShortcutLandsInFirstFreeCellIsStoredAndStartsItsIntent() {
        start();
        send(request("INSTALL_SHORTCUT", "Example", "http://example.com/"));
        StartExample.settle();

        assertEquals("Shortcut Example created", ShadowToast.getTextOfLatestToast());
        ShortcutItem item = stored().get(0);
        assertEquals("Example", item.getLabel());
        // The first installed shortcut must take the expected first free cell.
        assertEquals(new ItemLocation(0, 0, 2, 1, 1), item.getLocation());
        assertEquals(1, inModel().size());
        assertNotNull(view("Example"));

        // After a restart the view is rebuilt from storage alone, and a tap must launch the stored
        // VIEW intent.
        mActivity = StartExample.restart().get();
        ShortcutItemView view = view("Example");
        assertNotNull(view);
        HomeTestSupport.tap(HomeTestSupport.mainView(mActivity), HomeTestSupport.screenCenter(view));
        Intent launched = HomeTestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals("http://example.com/", launched.getDataString());
    }

    @Test
    public void uninstalledShortcutLeavesStorageModelAndScene() {
        start();
        send(request("INSTALL_SHORTCUT", "Example", "http://example.com/"));
        StartExample.settle();
        assertNotNull(view("Example"));

        send(request("UNINSTALL_SHORTCUT", "Example", "http://example.com/"));
        StartExample.settle();

        assertEquals("Shortcut Example removed", ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());
        assertTrue(inModel().isEmpty());
        assertNull(view("Example"));
    }

    @Test
    public void duplicateIsRefusedWhenTheSenderSaysSo() {
        start();
        send(request("INSTALL_SHORTCUT", "Example", "http://example.com/"));
        Intent again = request("INSTALL_SHORTCUT", "Example", "http://example.com/");
        // duplicate=false asks the launcher to refuse a shortcut equal to one already present.
        again.putExtra("duplicate", false);
        send(again);
        StartExample.settle();

        assertEquals("Example already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().size());
        assertEquals(1, inModel().size());
    }

    @Test
    public void fullDesktopTakesNoMoreShortcuts() {
        start();
        int added = 0;
        // Sends until a send leaves the stored count unchanged, capped at 60; added includes the
        // refused send. For example, a desktop with room for N shortcuts ends with N stored and
        // added = N + 1.
        for (int i = 0; i < 60 && stored().size() == added; i++) {
            send(request("INSTALL_SHORTCUT", "S" + i, "http://example.com/" + i));
            added++;
        }
        StartExample.settle();

        assertEquals(mApp.getString(R.string.home_error_desktop_full_txt), ShadowToast.getTextOfLatestToast());
        assertEquals(added - 1, stored().size());
        assertEquals(added - 1, inModel().size());
    }

    @Test
    public void iconGivenAsBitmapOrAsResourceIsShown() {
        start();
        Bitmap red = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFFF0000);
        Intent withBitmap = request("INSTALL_SHORTCUT", "Bitmap", "http://example.com/b");
        withBitmap.putExtra(Intent.EXTRA_SHORTCUT_ICON, red);
        send(withBitmap);
        Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
        icon.packageName = "com.android.settings";
        icon.resourceName = "android:drawable/sym_def_app_icon";
        Intent withResource = request("INSTALL_SHORTCUT", "Resource", "http://example.com/r");
        withResource.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, (Parcelable) icon);
        send(withResource);
        StartExample.settle();

        // Storage order is taken to follow install order: bitmap first, resource second.
        ShortcutItem fromBitmap = stored().get(0);
        ShortcutItem fromResource = stored().get(1);
        assertEquals("Resource", fromResource.getLabel());
        assertNotNull(fromBitmap.getBitmap());
        // A resource icon is stored as package and resource names with no bitmap.
        assertNull(fromResource.getBitmap());
        assertEquals("com.android.settings", fromResource.getPackageResourceName());
        assertEquals("android:drawable/sym_def_app_icon", fromResource.getIconResourceName());
        // The loader's default image is the placeholder; both shown icons must differ from it and
        // from each other.
        Bitmap placeholder = ((ShortcutResource) new ShortcutResourceLoader(mApp)
                .getDefaultResource(mApp, fromBitmap)).getBitmap();
        Bitmap shownBitmap = view("Bitmap").getImage().getBitmap();
        Bitmap shownResource = view("Resource").getImage().getBitmap();
        assertFalse(shownBitmap.sameAs(placeholder));
        assertFalse(shownResource.sameAs(placeholder));
        assertFalse(shownBitmap.sameAs(shownResource));
    }
}
