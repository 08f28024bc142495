/*
 * Drives the home activity the way a device does, with key presses, hover events, a touch swipe
 * and a broadcast. It then checks the outcome through the keyboard focus manager, the scene's
 * components, the events sent through the accessibility manager, and the window's view tree. Every
 * test calls start() first, which fills mActivity and mView; all the helpers that read them depend
 * on that. Tests that check announcements turn accessibility on before start() and read the sent
 * events from the same manager afterwards.
 */
package com.velnenor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.test.ProxyTextView;
import com.velnenor.flix.test.TestProxy;
import com.velnenor.home.apptray.AppTrayView;
import com.velnenor.home.cui.CuiGridView;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.desktop.DesktopView;
import com.velnenor.home.presenter.view.ActivityItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Keyboard focus, accessibility and test mode, driven as the device drives the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FocusAccessibilityTestModeTest {

    /**
     * Set by start(); the focus, key and view helpers fail if it has not run.
     */
    private HomeActivity mActivity;
    private MainView mView;

    private void start() {
        mActivity = StartExample.start().get();
        mView = HomeTestSupport.mainView(mActivity);
    }

    private void key(int keyCode) {
        HomeTestSupport.pressKey(mActivity, keyCode);
    }

    /** "Area/label" of the keyboard-focused component, e.g. "StageView/Phone". */
    private String focus() {
        // The label is the focused item's own name when it is an app item, and otherwise its
        // parent's name. For example, the focused app tray button yields "AppTrayButton", which
        // has no area prefix.
        Component f = mView.mKeyboardFocusManager.getFocused();
        String label = f instanceof ActivityItemView ? f.getName() : f.getParent().getName();
        // The walk starts at the focused component itself and takes the first of the three area
        // names it meets going up.
        for (Component c = f; c != null; c = c.getParent()) {
            if (Arrays.asList("DesktopView", "StageView", "AppTrayView").contains(c.getName())) {
                return c.getName() + "/" + label;
            }
        }
        return label;
    }

    /** From the start: the desktop, Settings, Contacts on the stage, the app tray button. */
    private void toAppTrayButton() {
        // As in the arrows test, the first DOWN only leaves touch mode. Two more DOWNs reach
        // Settings and then the stage, and RIGHT lands on the button.
        for (int k : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT}) {
            key(k);
        }
        assertEquals("AppTrayButton", focus());
    }

    private static String started() {
        // Reads the package from the intent's component, so the launch intent has to name a
        // component.
        return HomeTestSupport.nextStartedActivity().getComponent().getPackageName();
    }

    private static AccessibilityManager accessibilityOn() {
        AccessibilityManager am = (AccessibilityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both flags are set on the shadow of the same manager that the test later reads sent
        // events from.
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        return am;
    }

    private static List<String> announced(AccessibilityManager am) {
        List<String> said = new ArrayList<String>();
        for (AccessibilityEvent e : shadowOf(am).getSentAccessibilityEvents()) {
            if (e.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
                // An announcement with an empty text list gives its content description instead;
                // otherwise only the first text entry is taken.
                said.add(e.getText().isEmpty() ? String.valueOf(e.getContentDescription())
                        : String.valueOf(e.getText().get(0)));
            }
        }
        return said;
    }

    /** The window's views, as far as they are visible. */
    private List<View> views() {
        // Appending children while indexing the same list gives a breadth-first walk. A view that
        // is not VISIBLE is still listed when its parent is visible, but its children are not.
        List<View> all = new ArrayList<View>(Arrays.asList(mActivity.getWindow().getDecorView()));
        for (int n = 0; n < all.size(); n++) {
            View v = all.get(n);
            for (int i = 0; v instanceof ViewGroup && v.getVisibility() == View.VISIBLE
                    && i < ((ViewGroup) v).getChildCount(); i++) {
                all.add(((ViewGroup) v).getChildAt(i));
            }
        }
        return all;
    }

    @Test
    public void arrowsMoveFocusOverDesktopAndStageAndEnterStartsTheApp() {
        start();
        key(KeyEvent.KEYCODE_DPAD_DOWN); // leaves touch mode: the home screen takes focus
        assertNotNull(mView.mKeyboardFocusManager.getFocused());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("DesktopView/Settings", focus());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("DesktopView/Camera", focus());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("StageView/Phone", focus());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("StageView/Contacts", focus());
        // Enter on the focused stage item is expected to launch that item's app, which is Contacts
        // here.
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals("com.android.contacts", started());
    }

    @Test
    public void enterOnAppTrayButtonOpensTheTrayWhereArrowsAndEnterWork() {
        start();
        toAppTrayButton();
        key(KeyEvent.KEYCODE_ENTER);
        assertTrue(HomeTestSupport.findAll(mView.getScene(), AppTrayView.class).get(0).isVisible());
        String first = focus();
        assertTrue(first, first.startsWith("AppTrayView/"));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Kept before Enter so that its package can be compared with the activity that is started.
        Component item = mView.mKeyboardFocusManager.getFocused();
        assertTrue(focus().startsWith("AppTrayView/"));
        // RIGHT must move focus to another tray item rather than stay on the first one.
        assertFalse(first.equals(focus()));
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals(((ActivityItemView) item).getItem().getPackageName(), started());
    }

    @Test
    public void focusingTheHiddenCustomizeComponentEntersCustomizeMode() {
        start();
        toAppTrayButton();
        assertFalse(DesktopPresenter.getInstance().isInCUIMode());
        key(KeyEvent.KEYCODE_DPAD_DOWN); // nothing below but the hidden customize component
        // Moving focus onto the hidden component alone switches the presenter into customize mode;
        // no Enter is pressed.
        assertTrue(DesktopPresenter.getInstance().isInCUIMode());
        assertTrue(HomeTestSupport.findAll(mView.getScene(), CuiGridView.class).get(0).isVisible());
    }

    @Test
    public void touchExplorationAnnouncesAndDescribesTheItemUnderTheFinger() {
        AccessibilityManager am = accessibilityOn();
        start();
        Component settings = null;
        // Keeps the last app item named Settings inside the first desktop view; settings stays
        // null if there is none.
        for (ActivityItemView v : HomeTestSupport.findAll(HomeTestSupport.findAll(
                mView.getScene(), DesktopView.class).get(0), ActivityItemView.class)) {
            settings = "Settings".equals(v.getName()) ? v : settings;
        }
        float[] at = HomeTestSupport.screenPoint(settings);
        long down = SystemClock.uptimeMillis();
        // Enter and then a move at the same point, both from a touchscreen source, as a finger
        // exploring the screen sends them.
        for (int action : new int[] {MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE}) {
            MotionEvent hover = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    at[0], at[1], 0);
            hover.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            mActivity.dispatchGenericMotionEvent(hover);
        }
        // Lets queued work run so that the announcement is sent before it is read.
        StartExample.settle();
        assertTrue(announced(am).contains("Settings"));
        List<String> descriptions = new ArrayList<String>();
        // Reads node info from Android views, so the description must be on a real view and not
        // only on the scene component.
        for (View v : views()) {
            descriptions.add(String.valueOf(v.createAccessibilityNodeInfo().getContentDescription()));
        }
        assertTrue(descriptions.toString(), descriptions.contains("Settings"));
    }

    @Test
    public void swipingToAnotherPaneAnnouncesIt() {
        AccessibilityManager am = accessibilityOn();
        start();
        DesktopView desktop = HomeTestSupport.findAll(mView.getScene(), DesktopView.class).get(0);
        long down = SystemClock.uptimeMillis();
        // Drags left from x 300 to 50 in ten steps of 25 pixels, a 250-pixel swipe, settling after
        // each move so the scene follows the drag.
        HomeTestSupport.touch(mView, down, MotionEvent.ACTION_DOWN, 300, 300);
        for (int i = 1; i <= 10; i++) {
            HomeTestSupport.touch(mView, down, MotionEvent.ACTION_MOVE, 300 - 25 * i, 300);
            StartExample.settle();
        }
        HomeTestSupport.touch(mView, down, MotionEvent.ACTION_UP, 50, 300);
        StartExample.settle();
        // The expected text is the pane-switched string with pane 2 out of the desktop's page
        // count, so the swipe has to land on the next pane.
        String pane = String.format(mActivity.getString(
                R.string.home_accessibility_desktop_pane_switched), 2, desktop.getPageCount());
        assertTrue(announced(am).toString(), announced(am).contains(pane));
    }

    @Test
    public void testModeBroadcastMirrorsTheSceneInProxyViews() {
        start();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("com.velnenor.home.permission.TEST_MODE");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.velnenor.home.action.TEST_MODE"));
        StartExample.settle();

        // In test mode the tray button's id must resolve to a real view that proxies the scene
        // component with the same id.
        View button = mActivity.findViewById(R.id.app_tray_button);
        assertTrue(button instanceof TestProxy);
        assertSame(mView.getScene().findById(R.id.app_tray_button),
                ((TestProxy) button).getComponent());
        assertTrue(button.isShown());
        List<String> shown = new ArrayList<String>();
        for (View v : views()) {
            if (v instanceof ProxyTextView && v.isShown()) {
                shown.add(((ProxyTextView) v).getText().toString());
            }
        }
        // The desktop and stage app labels must each appear as a shown proxy text view.
        assertTrue(shown.containsAll(Arrays.asList("Camera", "Settings", "Phone", "Browser")));

        // UI automation taps where the proxy is: the app tray opens, and its proxies show.
        int[] at = new int[2];
        // The tap goes to the centre of the proxy, in window coordinates.
        button.getLocationInWindow(at);
        HomeTestSupport.tap(mView, new float[] {at[0] + button.getWidth() / 2f,
                at[1] + button.getHeight() / 2f});
        assertTrue(HomeTestSupport.findAll(mView.getScene(), AppTrayView.class).get(0).isVisible());
        int trayLabels = 0;
        for (View v : views()) {
            Component c = v instanceof ProxyTextView ? ((ProxyTextView) v).getComponent() : null;
            // Each shown proxy adds one for every AppTrayView among its component and its
            // ancestors. With a single tray this gives one per tray label, and the total must
            // equal the number of example apps.
            for (; c != null; c = c.getParent()) {
                trayLabels += v.isShown() && c instanceof AppTrayView ? 1 : 0;
            }
        }
        assertEquals(StartExample.APPS.length, trayLabels);
    }
}
