/*
 * Tracks app widget host views whose provider names an auto-advance subview that implements
 * Advanceable, and drives a repeating handler message that advances those subviews. The tick runs
 * only while enable(true) is in effect and at least one view is tracked; every add, remove and
 * enable call re-evaluates this through updateRunning. When ticking stops with views still
 * tracked, the unexpired part of the interval is saved and used as the first delay on restart.
 * Each tick posts one staggered advance() per tracked view and then schedules the next tick.
 */
package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetProviderInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Advanceable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Handles automatic advancing of app widgets' included views.
 *
 * Widgets are advanced if their autoAdvanceViewId is set and the view with that
 * id implements the Advanceable interface.
 *
 * When a widget is added, it is stored in a map along with the corresponding AppWidgetProviderInfo.
 * The map is used to find the actual view at advance time.
 *
 */
public class WidgetAutoAdvanceManager {

    /**
     * Keyed by host view, so adding the same view twice keeps one entry; the provider info is kept
     * so the auto-advance view id can be read again on every tick.
     */
    private final Map<View, AppWidgetProviderInfo> mWidgetsToAdvance =
            new HashMap<View, AppWidgetProviderInfo>();

    private final AutoAdvanceHandler mAutoAdvanceHandler;

    /**
     * True while an advance tick is scheduled; changed only by updateRunning and removeAllWidgets.
     */
    private boolean mIsRunning = false;
    private boolean mIsEnabled = false;

    /**
     * -1 means no saved delay; any other value is the milliseconds left of an interrupted
     * interval, used once by the next start and then reset to -1.
     */
    private long mAdvanceDelayLeft = -1;
    private long mTimeAdvanceMsgSent;

    public WidgetAutoAdvanceManager() {
        mAutoAdvanceHandler = new AutoAdvanceHandler(this);
    }

    public void enable(boolean enabled) {
        mIsEnabled = enabled;
        updateRunning();
    }

    public void onDestroy() {
        removeAllWidgets();
        mIsEnabled = false;
    }

    public void addWidgetIfNeeded(View hostView, AppWidgetProviderInfo appWidgetInfo) {
        if (hostView != null && appWidgetInfo != null) {
            int autoAdvanceViewId = appWidgetInfo.autoAdvanceViewId;
            // -1 is treated as the provider declaring no auto-advance view, so the widget is not
            // tracked.
            if (autoAdvanceViewId != -1) {
                View v = hostView.findViewById(autoAdvanceViewId);
                // Views that are not Advanceable are never tracked; tracked ones are told the host
                // will advance them.
                if (v instanceof Advanceable) {
                    mWidgetsToAdvance.put(hostView, appWidgetInfo);
                    ((Advanceable) v).fyiWillBeAdvancedByHostKThx();
                    updateRunning();
                }
            }
        }
    }

    public void removeWidget(View hostView) {
        // Recomputes running state only if the view was tracked, so unknown views cause no
        // rescheduling.
        if (mWidgetsToAdvance.containsKey(hostView)) {
            mWidgetsToAdvance.remove(hostView);
            updateRunning();
        }
    }

    public void removeAllWidgets() {
        mWidgetsToAdvance.clear();
        // Passing null drops every queued message and every staggered advance runnable; clearing
        // the saved delay makes the next start wait the full interval.
        mAutoAdvanceHandler.removeCallbacksAndMessages(null);
        mIsRunning = false;
        mAdvanceDelayLeft = -1;
        mTimeAdvanceMsgSent = 0;
    }

    private void updateRunning() {
        // Running requires both enable(true) and a non-empty map.
        boolean shouldBeRunning = mIsEnabled ? !mWidgetsToAdvance.isEmpty() : false;
        if (shouldBeRunning != mIsRunning) {
            mIsRunning = shouldBeRunning;
            if (mIsRunning) {
                long initialAdvanceDelay = AutoAdvanceHandler.ADVANCE_DELAY_MILLIS;
                if (mAdvanceDelayLeft != -1) {
                    initialAdvanceDelay = mAdvanceDelayLeft;
                    mAdvanceDelayLeft = -1;
                }
                sendAdvanceMessage(initialAdvanceDelay);
            } else {
                // Remember the remaining delay so advancing resumes on schedule
                if (!mWidgetsToAdvance.isEmpty()) {
                    // Example: a tick sent 15000 ms before stopping leaves 20000 - 15000 = 5000 ms
                    // saved; after more than 20000 ms the result is clamped to 0, so advancing
                    // resumes at once on restart.
                    mAdvanceDelayLeft = Math.max(0, AutoAdvanceHandler.ADVANCE_DELAY_MILLIS
                            - (System.currentTimeMillis() - mTimeAdvanceMsgSent));
                }
                mAutoAdvanceHandler.removeMessages(AutoAdvanceHandler.MSG_ID_DO_ADVANCE_WIDGETS);
                mAutoAdvanceHandler.removeMessages(AutoAdvanceHandler.MSG_ID_QUIT_HANDLER);
            }
        }
    }

    private void sendAdvanceMessage(long delay) {
        // Removing first keeps at most one pending tick even if sendAdvanceMessage is called while
        // one is queued.
        mAutoAdvanceHandler.removeMessages(AutoAdvanceHandler.MSG_ID_DO_ADVANCE_WIDGETS);
        Message m = mAutoAdvanceHandler.obtainMessage(AutoAdvanceHandler.MSG_ID_DO_ADVANCE_WIDGETS);
        mAutoAdvanceHandler.sendMessageDelayed(m, delay);
        // The send time is what the stop branch of updateRunning measures elapsed time against.
        mTimeAdvanceMsgSent = System.currentTimeMillis();
    }

    /*
     * Static handler class holding a WeakReference to the manager so that it doesn't
     * keep a strong reference to the enclosing class.
     */
    private static class AutoAdvanceHandler extends Handler {

        private static final int MSG_ID_DO_ADVANCE_WIDGETS = 1;
        public static final int MSG_ID_QUIT_HANDLER = 0;

        private static final int ADVANCE_DELAY_MILLIS = 20000;

        private static final int ADVANCE_STEP_MILLIS = 250;

        /**
         * Queued messages hold the handler, so a weak reference keeps them from keeping the
         * manager reachable; once it is collected, messages are ignored.
         */
        private final WeakReference<WidgetAutoAdvanceManager> mManager;

        public AutoAdvanceHandler(WidgetAutoAdvanceManager manager) {
            mManager = new WeakReference<WidgetAutoAdvanceManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            WidgetAutoAdvanceManager manager = mManager.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                case MSG_ID_DO_ADVANCE_WIDGETS:
                    int i = 0;
                    for (View widget : manager.mWidgetsToAdvance.keySet()) {
                        // Look up the advance view each time and stagger the advance calls
                        int resId = manager.mWidgetsToAdvance.get(widget).autoAdvanceViewId;
                        final View advanceView = widget.findViewById(resId);
                        // Example: the third view visited (i = 2) advances 2 * 250 = 500 ms after
                        // the tick; i grows even for views skipped below, so gaps stay in the
                        // stagger.
                        long delay = ADVANCE_STEP_MILLIS * i;
                        if (advanceView instanceof Advanceable) {
                            // Need final reference for the runnable
                            final Advanceable castAdvanceableView = (Advanceable) advanceView;
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    castAdvanceableView.advance();
                                }
                            }, delay);
                        }
                        i++;
                    }

                    // Send the next advance message.
                    manager.sendAdvanceMessage(ADVANCE_DELAY_MILLIS);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

}
