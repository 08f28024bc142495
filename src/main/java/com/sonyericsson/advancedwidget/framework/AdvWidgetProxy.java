package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Map;
import java.util.UUID;

/**
 * The AdvWidgetProxy provides a common interface for the advanced
 * widget to use. Note that the actual instance is created in another
 * context, provided by a separate APK. Use the createAdvWidgetProxy
 * methods to create an AdvWidgetProxy instance.
 *
 * @see AdvWidgetHost
 */
public final class AdvWidgetProxy extends Proxy {

    /**
     * These four flags mirror what has already been forwarded to the widget, so repeated or
     * out-of-order lifecycle calls are filtered before they cross the proxy.
     */
    private boolean mCreated;

    private boolean mFocused;

    private boolean mResumed;

    private boolean mStarted;

    /**
     * Returns the AdvWidgetFramework version supported by the
     * framework.
     * @return The version number.
     */
    public final int getFrameworkVersion() {
        // Unboxing throws if the other side returns null, for example when it does not handle
        // "getFrameworkVersion".
        return (int)(Integer) call("getFrameworkVersion", null);
    }

    /**
     * Sets the widget id.
     * @param id the widget id
     */
    public void setId(UUID id) {
        call("setId", id);
    }

    /**
     * Initializes the widget. This must be called once after the widget has been created.
     * @param host the host to associate with the widget
     */
    public void init(AdvWidgetHost host) {
        call("init", host);
    }

    /**
     * Call remove on the widget. This will do any cleanup needed.
     */
    public void remove() {
        // Destroy first so the widget always sees the full stop and destroy sequence before it is
        // told to clean up.
        if (mCreated) {
            onDestroy();
        }

        call("remove", null);
    }

    /**
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    public void onCreate(Context context) {
        // defensive checking to disallow double create calls.
        if (!mCreated) {
            mCreated = true;
            call("onCreate", context);
        }
    }

    /**
     * @see android.app.Fragment#onPause()
     */
    public void onDefocus() {
        // Defensive check to disallow double defocus calls.
        // Defocus is only passed on while resumed.
        if (mFocused && mResumed) {
            // Cleared before the call so a re-entrant onDefocus from the widget is ignored.
            mFocused = false;
            call("onDefocus", null);
        }
    }

    /**
     * @see android.app.Fragment#onResume()
     */
    public void onFocus() {
        // defensive checking to disallow double focus calls
        // Focus is only passed on while resumed.
        if (!mFocused && mResumed) {
            mFocused = true;
            call("onFocus", null);
        }
    }

    /**
     * @see android.app.Fragment#onResume()
     */
    public void onResume() {
        // defensive checking to disallow double resume calls
        if (!mResumed) {
            mResumed = true;
            call("onResume", null);
        }
    }

    /**
     * @see android.app.Fragment#onPause()
     */
    public void onPause() {
        // defensive checking for resume, call defocus if focused and call
        // pause only if resumed.
        if (mResumed) {
            // Defocus must be delivered before pause; onDefocus only acts while mResumed is still
            // true, so this must run before the flag is cleared.
            if (mFocused) {
                onDefocus();
            }
            // Cleared after the nested onDefocus, which itself requires mResumed to be true.
            mResumed = false;
            call("onPause", null);
        }
    }

    /**
     * @see android.app.Fragment#onStart()
     */
    public void onStart() {
        // defensive checking to disallow double start calls
        if (!mStarted) {
            mStarted = true;
            call("onStart", null);
        }
    }

    /**
     * @see android.app.Fragment#onStop()
     */
    public void onStop() {
        // defensive checking on stopped, call paused if running and can
        // then call stop as usual.
        if (mStarted) {
            // Cascades: a resumed widget is paused (and defocused) before it is stopped.
            if (mResumed) {
                onPause();
            }
            mStarted = false;
            call("onStop", null);
        }
    }

    /**
     * @see android.app.Fragment#onDestroy()
     */
    public void onDestroy() {
        // defensive checking on created, call stop if started and can
        // then call destroy as usual.
        if (mCreated) {
            // Cascades through onStop, so destroy always follows stop, pause and defocus in order.
            if (mStarted) {
                onStop();
            }
            mCreated = false;
            call("onDestroy", null);
        }
    }

    /**
     * Passes the result of an asynchronous configuration to the widget.
     */
    public void onConfigured(int code) {
        call("onConfigured", code);
    }

    /**
     * @see android.content.ComponentCallbacks2#onTrimMemory(int)
     */
    public void onTrimMemory(int level) {
        call("onTrimMemory", level);
    }

    /**
     * This method is responsible for setting up a link between the activity and the widget (and to
     * set up the widget).
     * @param hostActivity Do not use any other type of context than an activity, there is no way of telling
     * if the context is valid otherwise.
     * @return 1 if the configuration is done, 0 if it is pending and -1 if it was cancelled.
     * When pending, a callback is made into the host when the configuration is done.
     */
    public int configure(Context hostActivity) {
        // No null check here unlike customize(): a null reply throws NullPointerException.
        Integer res = (Integer) call("configure", hostActivity);
        return res.intValue();
    }

    /**
     * Lets the widget do customizations.
     * @param versionInfo The customization data passed to the widget.
     * @return true if the customization was handled, false otherwise
     */
    public boolean customize(Bundle versionInfo) {
        Boolean res = (Boolean) call("customize", versionInfo);
        // A null reply, such as from a widget that ignores "customize", counts as not handled.
        return (res != null) ? res : false;
    }

    /**
     * Returns the content view for the proxied widget.
     * @return the content view
     */
    public View getContentView() {
        return (View) call("getContentView", null);
    }

    /**
     * Returns a snapshot image of the widget.
     * @return the snapshot image
     */
    public Bitmap getSnapshot() {
        return (Bitmap) call("getSnapshot", null);
    }

    /**
     * Returns the widget type.
     * @return the widget type
     */
    public int getType() {
        return (Integer) call("getType", null);
    }

    /**
     * Informs the widget about the activity it is running in.
     * @param activity the activity running the widget
     */
    public void setActivity(Activity activity) {
        call("setActivity", activity);
    }

    /**
     * Constructor for remote messaging interface object.
     * @param comm The map used as transport layer to the widget.
     */
    private AdvWidgetProxy(Map<String, Object> comm) {
        // Strong reference: the proxy keeps the widget map alive for its own lifetime.
        super(comm, false);
    }

    /**
     * Create a AdvWidgetProxy instance for the SemcWidget instance.
     * @param ctx The host context
     * @param packageName The package containing the SemcWidget class.
     * @return The AdvWidgetProxy or null if it failed to instantiate the
     * proxy.
     */
    public static AdvWidgetProxy createAdvWidgetProxy(Context ctx, String packageName) {
        AdvWidgetProxy proxy = null;
        try {
            Context widgetpackageContext = createAdvWidgetContext(ctx, packageName);
            if (widgetpackageContext != null) {
                // The widget class must be named SemcWidget directly inside the given package.
                Class<?> clazz = widgetpackageContext.getClassLoader().loadClass(packageName + ".SemcWidget");
                proxy = createAdvWidgetProxy(clazz);
            }
        } catch (Exception e) {
            // Any failure, including a missing class or a class that is not a Map, is swallowed
            // and yields null.
            e.printStackTrace();
        }
        return proxy;
    }

    /**
     * Create a AdvWidgetProxy instance for the SemcWidget instance.
     * @param clazz the SemcWidget class
     * @return the AdvWidgetProxy or null if it failed to instantiate the
     * proxy.
     */
    public static AdvWidgetProxy createAdvWidgetProxy(Class<?> clazz) {
        AdvWidgetProxy proxy = null;
        if (clazz != null) {
            try {
                // Unchecked cast; a class that is not a Map fails here with ClassCastException,
                // which this overload does not catch.
                proxy = new AdvWidgetProxy((Map<String, Object>) clazz.newInstance());
            } catch (InstantiationException e) {
                Log.w("AdvWidgetProxy", "Failed to instantiate adv widget", e);
            } catch (IllegalAccessException e) {
                Log.w("AdvWidgetProxy", "Failed to access adv widget", e);
            }
        }
        return proxy;
    }

    /**
     * Gets the advanced widget class specified by the given class name.
     *
     * @param widgetPackageContext The context of the widget provider
     * @param className The class name
     * @return the class or null if class not found
     */
    public static Class<?> createAdvWidgetClass(Context widgetPackageContext, String className) {
        Class<?> clazz = null;
        try {
            clazz = widgetPackageContext.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            Log.w("AdvWidgetProxy", "Failed to load advanced widget " + className, e);
            // Extra hint only on eng builds, where loading is expected to fail.
            if ("eng".equals(Build.TYPE)) {
                Log.w("AdvWidgetProxy",
                        "Advanced widgets are currently not supported in eng builds.");
            }
        }
        return clazz;
    }

    /**
     * Gets the advanced widget context specified by the given package name.
     *
     * @param hostContext The context of the host
     * @param packageName The packagename for the widget context
     * @return The context or null if the context was not created
     */
    public static Context createAdvWidgetContext(Context hostContext, String packageName) {
        Context widgetpackageContext = null;
        // Same package: reuse the host context instead of creating a package context for
        // ourselves.
        if (packageName.equals(hostContext.getPackageName())){
            widgetpackageContext = hostContext;
        } else {
            try {
                // CONTEXT_INCLUDE_CODE is needed so the returned context's class loader can load
                // the widget's classes.
                widgetpackageContext = hostContext.createPackageContext(packageName,
                        Context.CONTEXT_INCLUDE_CODE);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return widgetpackageContext;
    }
}
