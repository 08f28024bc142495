/*
 * HomeAdvWidget drives one AdvancedWidget instance through setup and an ordered lifecycle held in
 * mLifeCycleState. Setup runs in order: createClazz loads the widget class through a package
 * context, createProxy builds the proxy from that class, and createHostView wraps the proxy's
 * content view at a size taken from the provider info. Forward lifecycle calls (onCreate up to
 * onFocus) first climb through any skipped earlier states, and backward calls (onPause down to
 * onRemove) first unwind any later states. Each lifecycle call returns true only when it made its
 * own proxy call.
 */
package com.velnenor.home.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.sahaab.home.R;
import com.sonyericsson.advancedwidget.framework.AdvWidgetHost;
import com.sonyericsson.advancedwidget.framework.AdvWidgetProxy;
import com.velnenor.flix.debug.Logx;

import java.util.UUID;

/**
 * AdvancedWidgets lifecycle helper class for AdvWidgetProxy.
 */
public class HomeAdvWidget {

    /*
     * AdvancedWidget lifecycle
     */
    /** The state of an instance before initialization */
    private static final int WIDGET_PRE_INIT = 0;

    /** init() called, may do proxy-side initialization */
    static final int WIDGET_INIT = 1;

    /** onCreate() called, proxy->app context set */
    static final int WIDGET_CREATED = 2;

    /** onStart() called */
    private static final int WIDGET_STARTED = 3;

    /** onResume() called */
    private static final int WIDGET_RESUMED = 4;

    /** onFocus() called */
    private static final int WIDGET_FOCUSED = 5;

    private Activity mHostActivity;
    private Context mHostContext;
    private Context mWidgetContext;
    private AdvWidgetProxy mProxy;
    private AdvWidgetHost mHost;
    private AdvWidgetHostView mHostView;
    private UUID mId;
    private Class<?> mClazz;
    /**
     * Starts at WIDGET_PRE_INIT (0); every lifecycle check compares numerically, so the state
     * constants must keep their ascending order.
     */
    private int mLifeCycleState = 0;
    /**
     * Stays 0 until onInit reads it from the proxy; onTrimMemory uses it as a gate.
     */
    private int mFwkVersion;
    private final AdvWidgetProviderInfo mAdvWidgetProviderInfo;

    /**
     * Create the HomeAdvWidget object
     *
     * @param ctx Application context
     * @param widget AdvancedWidget
     */
    public HomeAdvWidget(Context ctx, AdvWidgetProviderInfo widget) {
        mAdvWidgetProviderInfo = widget;
        mHostContext = ctx;
    }

    public String getPackageName() {
        // Both name getters return null when the provider component is unset.
        return mAdvWidgetProviderInfo.provider != null ? mAdvWidgetProviderInfo.provider
                .getPackageName() : null;
    }

    public String getClassName() {
        return mAdvWidgetProviderInfo.provider != null ? mAdvWidgetProviderInfo.provider
                .getClassName() : null;
    }

    public void setHostActivity(Activity a) {
        mHostActivity = a;
    }

    public void setHost(AdvWidgetHost h) {
        mHost = h;
    }

    public void setWidgetContext(Context c) {
        mWidgetContext = c;
    }

    public Context getWidgetContext() {
        return mWidgetContext;
    }

    public void setId(UUID id) {
        mId = id;
    }

    public UUID getId() {
        return mId;
    }

    public void setProxy(AdvWidgetProxy proxy) {
        mProxy = proxy;
    }

    public AdvWidgetProxy getProxy() {
        return mProxy;
    }

    public void setHostView(AdvWidgetHostView hostView) {
        mHostView = hostView;
    }

    public AdvWidgetHostView getHostView() {
        return mHostView;
    }

    public int getLifeCycleState() {
        return mLifeCycleState;
    }

    public AdvWidgetProviderInfo getAppWidgetInfo() {
        return mAdvWidgetProviderInfo;
    }

    public void createClazz() {
        try {
            // CONTEXT_INCLUDE_CODE gives the package context a class loader that can load the
            // widget's own classes; this context also becomes the widget context that
            // createHostView and onCreate use.
            Context pctx = mHostContext.createPackageContext(getPackageName(),
                    Context.CONTEXT_INCLUDE_CODE);
            setWidgetContext(pctx);
            mClazz = AdvWidgetProxy.createAdvWidgetClass(pctx, getClassName());
        } catch (PackageManager.NameNotFoundException e) {
            // On this path mClazz stays null and no widget context is set, so a later createProxy
            // returns false without building anything.
            Log.w("HomeAdvWidget", "AdvWidget not found: " + getClassName());
        }
    }

    /**
     * The id and activity are copied to the proxy (and the id to the host) here, so setId,
     * setHost and setHostActivity must come first. A RuntimeException from creation gives false.
     */
    public boolean createProxy() {
        boolean result = false;
        try {
            if (mClazz != null) {
                AdvWidgetProxy proxy = AdvWidgetProxy.createAdvWidgetProxy(mClazz);
                if (proxy != null) {
                    setProxy(proxy);
                    proxy.setId(getId());
                    // The host receives the same id as the proxy, so this needs setHost to have
                    // been called first.
                    mHost.put("setId", getId());
                    proxy.setActivity(mHostActivity);
                    result = true;
                } else {
                    Logx.Short.w("Failed to create AdvWidgetProxy for " + getClassName());
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean createHostView() {
        final Resources res = mHostContext.getResources();
        final AdvWidgetProxy proxy = getProxy();
        boolean success = false;
        // The spans are multiplied by pixel cell sizes; for example, a 2x1 span with 80x100 px
        // cells gives 160x100 layout params.
        final int[] wh = getSpanXY();
        final int pcellWidth = res.getDimensionPixelSize(R.dimen.desktop_cell_width);
        final int pcellHeight = res.getDimensionPixelSize(R.dimen.desktop_cell_height);
        final int pwidth = wh[0] * pcellWidth;
        final int pheight = wh[1] * pcellHeight;

        try {
            // AdvWidgetHostView throws IllegalStateException when the proxy has no content view;
            // that case is caught here, leaving no host view and a false result.
            AdvWidgetHostView hostView = new AdvWidgetHostView(getWidgetContext(), proxy);
            hostView.setLayoutParams(new ViewGroup.LayoutParams(pwidth, pheight));
            setHostView(hostView);
            success = true;
        } catch (IllegalStateException e) {
            setHostView(null);
        }
        if (!success) {
            Log.e("HomeAdvWidget", "createHostView failed: " + mAdvWidgetProviderInfo.provider);
        }
        return success;
    }

    public int[] getSpanXY() {
        int[] result = null;
        AppWidgetProviderInfo info = getAppWidgetInfo();
        // The provider's minWidth and minHeight are used directly as cell spans; if either is
        // zero, or there is no info, the span falls back to 1x1.
        if (info != null && info.minWidth != 0 && info.minHeight != 0) {
            result = new int[ 2 ];
            result[ 0 ] = info.minWidth;
            result[ 1 ] = info.minHeight;
        }

        if (result == null) {
            Logx.Short.w("getSpanXY could not get widget size");
            result = new int[] {
                    1, 1
            }; // Assume min size if all else fails.
        }
        return result;
    }

    public boolean onCustomize(Bundle initialState) {
        // This method, onConfigure, and every lifecycle call dereference the proxy, so createProxy
        // must have succeeded before any of them.
        return getProxy().customize(initialState);
    }

    public int onConfigure() {
        return getProxy().configure(mHostContext);
    }

    public void onConfigurationSuccess() {
        // A configuration result reaches the proxy only before onStart: 1 for success here, -1 for
        // failure below. After the widget has started, both calls do nothing.
        if (mLifeCycleState < WIDGET_STARTED) {
            getProxy().onConfigured(1);
        }
    }

    public void onConfigurationFail() {
        if (mLifeCycleState < WIDGET_STARTED) {
            getProxy().onConfigured(-1);
        }
    }

    public boolean onInit() {
        boolean result = false;
        // Runs only from PRE_INIT; any later state returns false and makes no proxy call.
        if (mLifeCycleState == WIDGET_PRE_INIT) {
            getProxy().init(mHost);
            mFwkVersion = getProxy().getFrameworkVersion();
            mLifeCycleState = WIDGET_INIT;
            result = true;
        }
        return result;
    }

    public boolean onCreate() {
        boolean result = false;
        // A widget that was never initialized is initialized here first, so callers may skip
        // onInit.
        if (mLifeCycleState < WIDGET_INIT) {
            onInit();
        }
        if (mLifeCycleState < WIDGET_CREATED) {
            getProxy().onCreate(getWidgetContext());
            mLifeCycleState = WIDGET_CREATED;
            result = true;
        }
        return result;
    }

    public boolean onStart() {
        boolean result = false;

        if (mLifeCycleState < WIDGET_CREATED) {
            onCreate();
        }
        if (mLifeCycleState < WIDGET_STARTED) {
            getProxy().onStart();
            mLifeCycleState = WIDGET_STARTED;
            result = true;
        }
        return result;
    }

    public boolean onResume() {
        boolean result = false;
        if (mLifeCycleState < WIDGET_STARTED) {
            onStart();
        }
        if (mLifeCycleState < WIDGET_RESUMED) {
            getProxy().onResume();
            mLifeCycleState = WIDGET_RESUMED;
            result = true;
        }
        return result;
    }

    public boolean onFocus() {
        boolean result = false;
        // From PRE_INIT, onFocus chains through onResume, onStart, onCreate and onInit, so the
        // proxy sees init, onCreate, onStart, onResume and onFocus in that order, and the state
        // ends at WIDGET_FOCUSED (5).
        if (mLifeCycleState < WIDGET_RESUMED) {
            onResume();
        }
        if (mLifeCycleState < WIDGET_FOCUSED) {
            getProxy().onFocus();
            mLifeCycleState = WIDGET_FOCUSED;
            result = true;
        }
        return result;
    }

    public boolean onDefocus() {
        boolean result = false;
        // Valid only from FOCUSED; the widget drops back to RESUMED.
        if (mLifeCycleState == WIDGET_FOCUSED) {
            getProxy().onDefocus();
            mLifeCycleState = WIDGET_RESUMED;
            result = true;
        }
        return result;
    }

    public boolean onPause() {
        boolean result = false;
        // Unwinds focus first, so the proxy always sees onDefocus before onPause; afterwards the
        // state is STARTED.
        if (mLifeCycleState >= WIDGET_FOCUSED) {
            onDefocus();
        }
        if (mLifeCycleState >= WIDGET_RESUMED) {
            getProxy().onPause();
            mLifeCycleState = WIDGET_STARTED;
            result = true;
        }
        return result;
    }

    public boolean onStop() {
        boolean result = false;
        // From FOCUSED, this unwinds onDefocus and onPause before onStop and leaves the state at
        // CREATED.
        if (mLifeCycleState >= WIDGET_RESUMED) {
            onPause();
        }
        if (mLifeCycleState >= WIDGET_STARTED) {
            getProxy().onStop();
            mLifeCycleState = WIDGET_CREATED;
            result = true;
        }
        return result;
    }

    public boolean onDestroy() {
        boolean result = false;
        if (mLifeCycleState >= WIDGET_STARTED) {
            onStop();
        }
        // When the widget was created, onDestroy returns it to INIT and keeps the host view; only
        // a widget that never reached CREATED has its host view reference cleared.
        if (mLifeCycleState >= WIDGET_CREATED) {
            getProxy().onDestroy();
            mLifeCycleState = WIDGET_INIT;
            result = true;
        } else {
            setHostView(null);
        }
        return result;
    }

    public boolean onRemove() {
        boolean result = false;
        // From any created state, this unwinds all the way down before proxy.remove. The state
        // ends at PRE_INIT, which is the only state from which onInit will run again.
        if (mLifeCycleState >= WIDGET_CREATED) {
            onDestroy();
        }
        if (mLifeCycleState >= WIDGET_INIT) {
            getProxy().remove();
            mLifeCycleState = WIDGET_PRE_INIT;
            result = true;
        }
        return result;
    }

    public void onTrimMemory(int level) {
        // Trim requests reach the proxy only when the framework version reported at init is at
        // least 0x301 and the widget is created or later; before onInit the version is 0, so
        // nothing is forwarded.
        if (mFwkVersion >= 0x301 && mLifeCycleState >= WIDGET_CREATED) {
            mProxy.onTrimMemory(level);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(getClass().getName());
        sb.append('[').append(getPackageName()).append('/');
        sb.append(getClassName()).append("] : mLifeCycleState=");
        sb.append(mLifeCycleState);
        sb.append(", mID=").append(mId);
        // Printed in hex so it reads in the same form as the 0x301 threshold in onTrimMemory.
        sb.append(", mFrwkVersion=").append(Integer.toHexString(mFwkVersion));
        return sb.toString();
    }

}
