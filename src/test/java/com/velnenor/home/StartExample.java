package com.velnenor.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The start example: does the host's part of starting the home screen, as a device would, and
 * writes a picture of the window to target/home-screen.png. Run it with
 * {@code mvn -B test -Dtest=StartExample}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    /** The launcher apps that the default settings XML names: package, activity, label. */
    public static final String[][] APPS = {
            {"com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone"},
            {"com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts"},
            {"com.android.mms", "com.android.mms.ui.ConversationList", "Messaging"},
            {"com.android.browser", "com.android.browser.BrowserActivity", "Browser"},
            {"com.android.camera", "com.android.camera.CameraActivity", "Camera"},
            {"com.android.settings", "com.android.settings.Settings", "Settings"},
    };

    /** Installs a launcher app in the package manager, as the device has it. */
    public static void installApp(String packageName, String className, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, className);
        // The activity is added only if absent. The label goes on both the activity and its
        // application, so either lookup finds it.
        ActivityInfo activity = pm.addActivityIfNotPresent(component);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo.nonLocalizedLabel = label;
        activity.applicationInfo.sourceDir = apkFile(packageName);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // MAIN with LAUNCHER is what a query for launchable activities matches.
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(component, filter);
    }

    /** An installed app's APK file, which the device has for every app. */
    static String apkFile(String packageName) {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), packageName + ".apk");
        try {
            // An existing file is left as it is; a new one stays empty.
            apk.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return apk.getPath();
    }

    /**
     * Installs the default apps and starts the home screen through its whole lifecycle, in a new
     * process: the runner keeps the app's process-wide singletons from an earlier test.
     */
    public static ActivityController<HomeActivity> start() {
        try {
            // Cleared before the apps are installed and the activity is built, so nothing held
            // from an earlier test reaches this test's activity.
            HomeTestSupport.freshProcessSingletons();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (String[] app : APPS) {
            installApp(app[0], app[1], app[2]);
        }
        return restart();
    }

    /** Starts HomeActivity on the data already there (a later launch) and lets it settle. */
    public static ActivityController<HomeActivity> restart() {
        // Android's runtime always has a default handler, which the activity wraps.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // Set only when there is none, so a handler set earlier stays; this one only prints.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    ex.printStackTrace();
                }
            });
        }
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        // Settle draws this window, so it must be set before the first settle below.
        sWindow = controller.get().getWindow().getDecorView();
        controller.setup();
        // The home screen shows once the start's customization check has run on its thread.
        ViewGroup content = (ViewGroup) sWindow.findViewById(android.R.id.content);
        // At most 100 settles; if the content is still empty, the start goes on without failing.
        for (int i = 0; i < 100 && content.getChildCount() == 0; i++) {
            settle();
        }
        settle();
        return controller;
    }

    /** The window of the activity started last, which the display draws. */
    private static View sWindow;

    /**
     * Lets the main looper and the app's worker threads finish what they have to do, drawing the
     * window as the display does (the scene finds what a touch hits from where it last drew).
     */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Canvas display = new Canvas(Bitmap.createBitmap(sWindow.getWidth(), sWindow.getHeight(),
                Bitmap.Config.ARGB_8888));
        int quiet = 0;
        // Stops after 8 rounds in a row that found the looper idle, or after 400 rounds: 6.4 s of
        // looper time and at least 4 s of real time.
        for (int i = 0; i < 400 && quiet < 8; i++) {
            // Idleness is read before idling, so a round that had work resets the count.
            boolean idle = main.isIdle();
            main.idleFor(16, TimeUnit.MILLISECONDS);
            sWindow.draw(display);
            quiet = idle ? quiet + 1 : 0;
            try {
                // Real time for the app's worker threads. An interrupt is kept as the thread's
                // flag, and the loop goes on.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void showHomeScreen() throws IOException {
        HomeActivity activity = start().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The wallpaper that the window shows through; the test host has none of its own.
        canvas.drawColor(0xFF303848);
        root.draw(canvas);
        // Relative to the working directory; if target is missing, the stream's constructor throws
        // FileNotFoundException.
        File out = new File("target/home-screen.png");
        FileOutputStream stream = new FileOutputStream(out);
        try {
            // PNG is lossless, so the quality value makes no difference.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } finally {
            stream.close();
        }
        System.out.println("Home screen written to " + out.getAbsolutePath());
    }
}
