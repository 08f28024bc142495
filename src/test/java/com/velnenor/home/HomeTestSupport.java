package com.velnenor.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.velnenor.flix.components.Component;
import com.velnenor.grid.Grid;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.desktop.DesktopView;

import org.robolectric.shadows.ShadowApplication;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the tests do as a person would on the running home screen: find what the scene shows,
 * and touch it through MainView.
 */
public final class HomeTestSupport {

    private HomeTestSupport() {
    }

    /** The main view that the home fragment shows in the activity's window. */
    public static MainView mainView(Activity activity) {
        // Null when the window's view tree holds no MainView.
        return findMainView(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order: the first MainView reached wins, and null means there is none.
     */
    private static MainView findMainView(View view) {
        if (view instanceof MainView) {
            return (MainView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                MainView found = findMainView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every component under root (root included) of the given class, in tree order. */
    public static <T extends Component> List<T> findAll(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, List<T> found) {
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        for (int i = 0; i < c.getNbrChildren(); i++) {
            collect(c.getChild(i), type, found);
        }
    }

    /** The first component under root with the given name, or null. */
    public static Component findByName(Component root, String name) {
        // The name must be non-null; a component whose name is null never matches.
        if (name.equals(root.getName())) {
            return root;
        }
        for (int i = 0; i < root.getNbrChildren(); i++) {
            Component found = findByName(root.getChild(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Where a component's centre is on the screen, with the scene at rest (no zoom). */
    public static float[] screenCenter(Component c) {
        float x = 0;
        float y = 0;
        // Only offsets count, so zoom and rotation are ignored: a child at (10, 20) in a parent at
        // (100, 200) under a root at (0, 0) gives (110, 220).
        for (Component at = c; at != null; at = at.getParent()) {
            x += at.getX();
            y += at.getY();
        }
        return new float[] {x, y};
    }

    /** Sends one touch event to the main view. */
    public static void touch(MainView view, long downTime, int action, float x, float y) {
        // The caller's down time ties each event to its gesture. The event is recycled once
        // dispatch returns, so the view must not keep it.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A short tap at a point. */
    public static void tap(MainView view, float[] at) {
        // Down and up come with no time between them, well under the long-press timeout.
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(view, down, MotionEvent.ACTION_UP, at[0], at[1]);
        StartExample.settle();
    }

    /** Presses at a point and holds past the long-press time; the finger stays down. */
    public static long pressAndHold(MainView view, float[] at) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // 100 ms past the timeout, so the long-press check has come due and the settle runs it.
        // The returned down time must be carried by this gesture's later moves.
        SystemClock.sleep(ViewConfiguration.getLongPressTimeout() + 100);
        StartExample.settle();
        return down;
    }

    /** Moves a held finger to a point in small steps, holding there a while, then lifts it. */
    public static void dragTo(MainView view, long down, float[] from, float[] to) {
        // From (0, 0) to (100, 50) the moves go through (10, 5) and (20, 10) and end at (100, 50).
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            touch(view, down, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / steps,
                    from[1] + (to[1] - from[1]) * i / steps);
            StartExample.settle();
        }
        // The rest lets anything timed at the target run; the move after it still reports the
        // finger there before the lift.
        SystemClock.sleep(500);
        StartExample.settle();
        touch(view, down, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(view, down, MotionEvent.ACTION_UP, to[0], to[1]);
        StartExample.settle();
    }

    /** A desktop cell's centre on the screen, with the desktop at rest. */
    public static float[] desktopCell(MainView view, int col, int row) {
        // This assumes the cells are centred on ScrollableContent's centre. With 4 columns of
        // width 100, column 0 is 150 left of it and column 3 is 150 right.
        Grid grid = DesktopPresenter.createDesktopGrid(
                HomeApplication.getResourceManager(RuntimeEnvironment.getApplication()));
        float[] c = screenCenter(findByName(findAll(view.getScene(), DesktopView.class).get(0),
                "ScrollableContent"));
        return new float[] {c[0] + (col + 0.5f - grid.getNumCols() / 2f) * grid.getCellWidth(),
                c[1] + (row + 0.5f - grid.getNumRows() / 2f) * grid.getCellHeight()};
    }

    /**
     * Moves a held finger in steps, rests, lifts it; frame by frame, as a drag's hovering never
     * lets the main looper idle.
     */
    public static void dragFrames(MainView view, long down, float[] from, float[] to) {
        // Each step gets 2 frames (32 ms), then the target gets 30 frames (480 ms). Settle is not
        // used because it would run all 400 of its rounds.
        for (int i = 1; i <= 10; i++) {
            moveFrames(view, down, new float[] {from[0] + (to[0] - from[0]) * i / 10,
                    from[1] + (to[1] - from[1]) * i / 10}, 2);
        }
        moveFrames(view, down, to, 30);
        touch(view, down, MotionEvent.ACTION_UP, to[0], to[1]);
        StartExample.settle();
    }

    /** A held finger's move, then the given number of display frames. */
    public static void moveFrames(MainView view, long down, float[] to, int frames) {
        touch(view, down, MotionEvent.ACTION_MOVE, to[0], to[1]);
        View window = view.getRootView();
        // The window must be laid out by now: a zero width or height makes createBitmap throw.
        Canvas display = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < frames; i++) {
            // 16 ms a frame, about 60 a second; each drawing updates where the scene finds a
            // touch's target.
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            window.draw(display);
        }
    }

    /** The activity the app asked the system to start last, or null. */
    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * What the system does after the app's process exited: a new HomeApplication on the same
     * data, which every context hands out from then on. Start the activity again after it.
     */
    public static HomeApplication newProcess() throws Exception {
        // Taken before anything is replaced, so the new app works on the old one's data.
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        freshProcessSingletons();
        HomeApplication app = new HomeApplication();
        // Application.attach is not public, so it is called by reflection; it gives the new app
        // the old base context.
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, base);
        // Private fields of the platform's context and main thread; repointing them makes the
        // application they hand out the new one.
        setField(field(base, "mPackageInfo"), "mApplication", app);
        setField(field(base, "mMainThread"), "mInitialApplication", app);
        // Set before onCreate, so anything onCreate runs that reads the runtime's application gets
        // the new one.
        RuntimeEnvironment.application = app;
        app.onCreate();
        StartExample.settle();
        return app;
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses; a missing name
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** The resource (icon, label, badge) that the scene shows for an item, as the app has it. */
    public static com.velnenor.home.model.ResourceItem resource(MainView view,
            com.velnenor.home.data.Item item) {
        return view.mResourceHandler.getResource(item);
    }

    /**
     * What a new process starts without: the app's process-wide singletons (the storage and the
     * managers StorageManager hands out, the widget managers). The test runner keeps them from an
     * earlier test, still holding that test's application and package handler, so that package
     * events, statistics and widgets would go to a home that no longer runs. Call it before
     * StartExample.start(), e.g. in a @Before method.
     */
    public static void freshProcessSingletons() throws Exception {
        // Static fields, so they are set with a null owner; each name must exist on StorageManager
        // exactly.
        for (String name : new String[] {"sWrapper", "sStatisticsManager", "sBadgeManager",
                "sShortcutManager", "sFolderManager"}) {
            Field field = com.velnenor.home.storage.StorageManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        com.velnenor.home.ui.widget.HomeWidgetManagerFactory.setHomeAppWidgetManagerInstance(null);
        com.velnenor.home.ui.widget.HomeWidgetManagerFactory.setHomeAdvWidgetManagerInstance(null);
    }

    /** Where a component's centre is on the screen as the scene projects it now (zoom included). */
    public static float[] screenPoint(Component c) {
        // (0.5, 0.5) in the component's own coordinates is its middle. Unlike screenCenter, this
        // goes through the scene's projection, so zoom counts.
        float[] point = new float[2];
        com.velnenor.flix.components.ComponentTransform.transformComponentPointToScreen(c, 0.5f,
                0.5f, point);
        return point;
    }

    /**
     * Two fingers on a horizontal line through a point, moved from one distance apart to another
     * (closer: pinch in; further: pinch out), then lifted.
     */
    public static void pinch(MainView view, float[] center, float fromSpan, float toSpan) {
        // Step 0 puts one finger down and step 1 the second, both at fromSpan. Steps 2 to 11
        // change the span evenly and reach toSpan at step 11; step 12 lifts the second finger.
        // From 400 to 200, step 6 has a span of 300.
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].y = center[1];
            at[i].pressure = 1;
            at[i].size = 1;
        }
        // Pointer index 1 goes in the action's index bits, so the pointer down and up events name
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int step = 0; step <= 12; step++) {
            float span = fromSpan + (toSpan - fromSpan) * Math.min(Math.max(step - 1, 0), 10) / 10;
            at[0].x = center[0] - span / 2;
            at[1].x = center[0] + span / 2;
            int action = step == 0 ? MotionEvent.ACTION_DOWN
                    : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | second
                    : step == 12 ? MotionEvent.ACTION_POINTER_UP | second
                    : MotionEvent.ACTION_MOVE;
            // One pointer on the first event and two after. Meta and button state are 0, precision
            // is 1, and device, edge flags, source and flags are all 0.
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    step == 0 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
            StartExample.settle();
        }
        touch(view, down, MotionEvent.ACTION_UP, at[0].x, at[0].y);
        StartExample.settle();
    }

    /**
     * One press of a key as the device delivers it. As the window's view root does, a navigation
     * key pressed in touch mode first takes the window out of touch mode, which gives the first
     * focusable view focus and, if it did, consumes the key's down event. Otherwise the down and
     * up events go to the activity.
     */
    public static void pressKey(Activity activity, int keyCode) {
        View window = activity.getWindow().getDecorView();
        boolean consumed = false;
        if (window.isInTouchMode()) {
            try {
                Object root = window.getViewRootImpl();
                Method leave = root.getClass().getDeclaredMethod("ensureTouchMode", boolean.class);
                leave.setAccessible(true);
                consumed = (Boolean) leave.invoke(root, false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!consumed) {
            activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                    keyCode));
        }
        // The up event is sent even when the down event was consumed.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP,
                keyCode));
        StartExample.settle();
    }

    /** Waits for the app's threads to bring a value about (non-null), and returns it. */
    public static <T> T await(java.util.concurrent.Callable<T> value) throws Exception {
        // At most 40 rounds of a settle plus 50 ms. The callable is called up to 42 times, so
        // calling it must change nothing.
        for (int i = 0; i < 40 && value.call() == null; i++) {
            StartExample.settle();
            Thread.sleep(50);
        }
        T result = value.call();
        org.junit.Assert.assertNotNull(result);
        return result;
    }
}
