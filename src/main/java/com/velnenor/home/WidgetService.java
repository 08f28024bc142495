/*
 * Registers an App Widget for a requested provider and places it on the desktop, driven by a
 * broadcast that is turned into a started-service request. InstallWidgetReceiver copies the
 * broadcast's extras into an explicit intent for this service. onStartCommand reads the package
 * and class extras, fetches the shared widget manager and desktop presenter, and starts an
 * asynchronous registration whose callbacks run on the main thread. Every exit path, including
 * both callbacks, stops only its own request through the captured startId.
 */
package com.velnenor.home;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

/**
 * Service that installs widgets on the desktop.
 */
public class WidgetService extends Service {

    /**
     * Action set on the forwarding intent; onStartCommand does not check it and only reads the
     * extras.
     */
    private static final String ACTION_INSTALL_WIDGET = "WidgetService.INSTALL_WIDGET";

    private Handler mMainThreadHandler;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        // Created again on each start request; the registration callbacks are posted to it so they
        // run on the main thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        if (intent == null) {
            // Without an intent there is nothing to install, so only this start request is
            // stopped.
            stopSelf(startId);
        } else {
            final String packageName =
                    intent.getStringExtra("com.velnenor.home.extra.PACKAGE_NAME");
            final String className =
                    intent.getStringExtra("com.velnenor.home.extra.CLASS_NAME");
            // Both extras are required to name the widget provider; if either is missing, the
            // request ends before anything is registered.
            if (packageName == null || className == null) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            final HomeAppWidgetManager appWidgetManager =
                    HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
            final DesktopPresenter desktopPresenter = DesktopPresenter.getInstance();

            // If either shared instance is not available yet, the request is dropped rather than
            // registering a widget that could not be placed.
            if (appWidgetManager == null || desktopPresenter == null) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }

            // startId is captured by the callbacks so that each asynchronous result stops the
            // request that started it, not a later one.
            appWidgetManager.registerAppWidgetAsync(packageName, className,
                    new HomeAppWidgetManager.AppWidgetRegisteredCallback() {

                        @Override
                        public void onAppWidgetRegistered(ComponentName cmp, int appWidgetId) {
                            final WidgetItem widgetItem =
                                    new WidgetItem(appWidgetId, className, packageName);
                            widgetItem.setPageViewName("desktop");

                            // The provider's default size in cells, with spans[0] as the width and
                            // spans[1] as the height passed to the desktop.
                            int[] spans = appWidgetManager.getDefaultSpanXY(appWidgetId);
                            // If the desktop refuses the item, for example for lack of room, the
                            // freshly allocated widget id is removed so it is not left registered
                            // without a view.
                            if (!desktopPresenter.addItemToDesktop(
                                    widgetItem, spans[0], spans[1])) {
                                appWidgetManager.removeAppWidget(widgetItem.getAppWidgetId());
                            }

                            stopSelf(startId);
                        }

                        @Override
                        public void onAppWidgetRegistrationFailed(boolean userInterrupted) {
                            // User interruption and other failures end the request the same way;
                            // the flag is not used.
                            stopSelf(startId);
                        }
                    }, mMainThreadHandler);
        }
        // START_NOT_STICKY on every return, so the system does not recreate the service after
        // killing it unless a new request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Broadcast receiver that starts the WidgetService with the received extras,
     * so that the App Widget gets registered.
     */
    public static class InstallWidgetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent widgetIntent = new Intent(context, WidgetService.class);
            widgetIntent.setAction(ACTION_INSTALL_WIDGET);
            // Copies all of the broadcast's extras, so the package and class extras reach
            // onStartCommand unchanged.
            widgetIntent.putExtras(intent);
            context.startService(widgetIntent);
        }
    }

}
