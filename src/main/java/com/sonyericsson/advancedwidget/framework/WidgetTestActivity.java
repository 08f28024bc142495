/*
 * Loads the advanced widget from this activity's own package and hosts it in a full-screen test
 * layout. onCreate builds a root layout holding a placeholder for fullscreen effects, then creates
 * the proxy and hands it an id, the host callbacks and this activity before asking it to
 * configure. A done result adds the widget's content view, sized from span metadata; a pending
 * result waits for the host's onConfigured callback; a cancel removes the widget. Lifecycle
 * callbacks are forwarded to the proxy. mDummy skips the framework super calls, setContentView and
 * the cancel-path finish.
 */
package com.sonyericsson.advancedwidget.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.UUID;

/**
 * This is a test activity for advanced widgets.
 */
public abstract class WidgetTestActivity extends Activity {
    private RelativeLayout mRoot;

    private RelativeLayout mPlaceholder;

    private AdvWidgetProxy mWidget;

    /**
     * Set only when configure returns 0. The host's onConfigured ignores any result unless this is
     * set.
     */
    private boolean mConfigPending = false;

    private boolean mDummy = false; // For mocking tests.

    private AdvWidgetHost mHost = new AdvWidgetHost() {
        @Override
        public void removeFullScreenEffect(View view) {
            mPlaceholder.removeView(view);
        }

        @Override
        public void addFullScreenEffect(View view) {
            mPlaceholder.addView(view);
        }

        @Override
        public void onConfigured(int res) {
            // Clearing the flag first means a repeated callback is ignored rather than adding or
            // removing the widget twice.
            if (mConfigPending) {
                mConfigPending = false;
                mWidget.onConfigured(res);
                // Only 1 means done; any other code, including 0, removes the widget and finishes
                // the activity.
                if (res == 1) {
                    addWidget();
                } else {
                    mWidget.remove();
                    finish();
                }
            }
        }
    };

    /**
     * Gets the classname of the advanced widget to launch.
     *
     * @return Full classname of the advanced widget
     */
    protected abstract String getWidgetClassName();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Taken before super.onCreate because the layouts and the proxy are built from it;
        // subclasses may override getContext.
        Context context = getContext();

        if (!mDummy) {
            super.onCreate(savedInstanceState);
        }

        mRoot = new RelativeLayout(context);
        mPlaceholder = new RelativeLayout(context);
        mRoot.addView(mPlaceholder);

        // The context's package name doubles as the widget package, so the proxy loads
        // "<package>.SemcWidget" from this app's own class loader.
        String className = context.getPackageName();
        mWidget = AdvWidgetProxy.createAdvWidgetProxy(context, className);

        if (mWidget != null) {
            // The id, host and activity are passed before onCreate and configure, so the widget
            // has them by the time either runs.
            mWidget.setId(UUID.randomUUID());
            mWidget.init(mHost);
            mWidget.setActivity(this);
            mWidget.onCreate(context);

            // 1: done, 0: pending, -1: cancelled
            int configState = mWidget.configure(context);
            switch (configState) {
                case 1:
                    addWidget();
                    break;
                case 0:
                    mConfigPending = true;
                    break;
                case -1:
                    mWidget.remove();
                    if (!mDummy) {
                        finish();
                    }
                    break;
                default:
                    // Any other value aborts onCreate before setContentView is reached.
                    throw new IllegalArgumentException(
                            "Unknown configuration return value from widget.");
            }
        } else {
            throw new RuntimeException("createAdvWidgetProxy failed!");
        }

        if (!mDummy) {
            setContentView(mRoot);
        }
    }

    protected Context getContext() {
        return this;
    }

    private void addWidget() {
        // Add the widget content view sized from its default span
        DisplayMetrics displaymetrics = getContext().getResources().getDisplayMetrics();
        int[] spanXY = getSpanXY(getContext(), getWidgetClassName());
        // Width treats the screen as 4 columns and height as 5 rows; for example, a 2x3 span on a
        // 1080x1920 display gives 2*1080/4 = 540 by 3*1920/5 = 1152 pixels.
        int widgetWidth = spanXY[0] * displaymetrics.widthPixels / 4;
        int widgetHeight = spanXY[1] * displaymetrics.heightPixels / 5;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
        // Index 0 places the content view below the placeholder, so fullscreen effects draw on top
        // of the widget.
        mRoot.addView(mWidget.getContentView(), 0, layoutParams);
    }

    @Override
    protected void onPause() {
        if (!mDummy) {
            super.onPause();
        }
        mWidget.onPause();
    }

    @Override
    protected void onResume() {
        if (!mDummy) {
            super.onResume();
        }
        mWidget.onResume();
    }

    @Override
    protected void onStop() {
        if (!mDummy) {
            super.onStop();
        }
        mWidget.onStop();
    }

    @Override
    protected void onStart() {
        if (!mDummy) {
            super.onStart();
        }
        mWidget.onStart();
    }

    @Override
    protected void onDestroy() {

        if (!mDummy) {
            super.onDestroy();
        }

        // After this call the proxy is no longer created, so remove() skips its own onDestroy and
        // only sends "remove".
        mWidget.onDestroy();
        mWidget.remove();
    }

    /**
     * Returns the default span of a widget.
     *
     * @param context The application context
     * @param className The full class name of the widget
     * @return An array with the width as first element and the height as second element
     */
    private static int[] getSpanXY(Context context, String className) {
        PackageManager packageManager = context.getPackageManager();
        // Both stay -1 if the activity info lookup throws.
        int valueWidth = -1;
        int valueHeight = -1;
        try {
            ActivityInfo activityInfo = packageManager.getActivityInfo(new ComponentName(
                    context.getPackageName(), className),
                    PackageManager.GET_META_DATA);

            Bundle metaData = activityInfo.metaData;
            if (metaData == null) {
                metaData = new Bundle();
            }
            // A missing key yields a span of 1.
            valueWidth = metaData.getInt("com.sonyericsson.advwidget.defaultspanx", 1);
            valueHeight = metaData.getInt("com.sonyericsson.advwidget.defaultspany", 1);

            // When both values exceed 4 they are read as integer resource ids and resolved in the
            // widget's application resources; otherwise they are used as spans directly.
            if (valueWidth > 4 && valueHeight > 4) {
                Resources resources = packageManager.getResourcesForApplication(
                        activityInfo.applicationInfo);
                valueWidth = resources.getInteger(valueWidth);
                valueHeight = resources.getInteger(valueHeight);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("WidgetTestActivity", "Failed fetching widget activity info for " + className);
        }
        return new int[] {
                valueWidth, valueHeight
        };
    }
}
