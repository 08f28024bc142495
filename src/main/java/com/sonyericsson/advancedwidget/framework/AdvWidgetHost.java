package com.sonyericsson.advancedwidget.framework;

import android.util.Log;
import android.view.View;

import java.util.UUID;

/**
 * The AdvWidgetHost is the host side of the advanced widget framework
 * messaging interface. It receives calls from {@link AdvWidgetProxy}
 * instances.
 * <p>
 * An example usage of this class is shown below:
 * <pre>
 * protected void onCreate(Bundle savedInstanceState) {
 *     ...
 *     AdvWidgetHost host = new AdvWidgetHost() {
 *         {@code @Override}
 *          public void addFullScreenEffect(View view) {
 *               // Implementation
 *          }
 *
 *          {@code @Override}
 *          public void removeFullScreenEffect(View view) {
 *               // Implementation
 *          }
 *
 *          {@code @Override}
 *          public void onConfigured(int code) {
 *               // Implementation
 *          }
 *      };
 *
 *     AdvWidgetProxy proxy = AdvWidgetProxy.createAdvWidgetProxy(context, packageName);
 *     proxy.init(host);
 *     ...
 * }
 * </pre>
 */
public abstract class AdvWidgetHost extends Stub {
    /**
     * Set only through the "setId" message in call(), which HomeAdvWidget.createProxy sends.
     */
    private UUID mId;

    /**
     * Add a view to be displayed in fullscreen mode.
     *
     * @param view The view to be added.
     */
    public abstract void addFullScreenEffect(View view);

    /**
     * Remove a view from the fullscreen mode.
     *
     * @param view The view to be removed.
     */
    public abstract void removeFullScreenEffect(View view);

    /**
     * Callback called when the configuration has been completed.
     * @param code The requested result code from the asynchronous
     *             configuration request.
     */
    public abstract void onConfigured(int code);

    /**
     * Returns the AdvWidgetFramework version supported by the
     * framework.
     * @return The version number.
     */
    public final int getFrameworkVersion() {
        // Fixed value reported to the widget side through the "getFrameworkVersion" message;
        // callers compare it as a plain int.
        return 1280;
    }

    /**
     * Returns the widget id.
     * @return the widget id
     */
    public UUID getId() {
        return mId;
    }

    /**
     * The call function called by the Stub.
     */
    @Override
    protected Object call(String func, Object context) {
        // Stays null for every void message, so the sender only gets a meaningful value back for
        // "getFrameworkVersion".
        Object retVal = null;
        if ("addFullScreenEffect".equals(func)) {
            addFullScreenEffect((View) context);
        } else if ("removeFullScreenEffect".equals(func)) {
            removeFullScreenEffect((View) context);
        } else if ("onConfigured".equals(func)) {
            // Unboxes the payload, so a null or non-Integer context throws here rather than
            // reaching onConfigured.
            onConfigured((Integer) context);
        } else if ("setId".equals(func)) {
            mId = (UUID) context;
        } else if ("getFrameworkVersion".equals(func)) {
            retVal = getFrameworkVersion();
        } else {
            // Unknown names are logged and answered with null instead of throwing, so a newer peer
            // sending extra messages does not crash the host.
            Log.e("AdvWidgetHost", "Unknown function: " + func);
        }
        return retVal;
    }
}
