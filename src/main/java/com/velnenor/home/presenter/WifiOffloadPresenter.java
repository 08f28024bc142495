/*
 * Tells a separate receiver package which app was just launched, by broadcasting the launched
 * package name. It sends only when the package handler reports offload as enabled and that app has
 * internet permission.
 */
package com.velnenor.home.presenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.model.PackageHandler;

/**
 * Wifi offload helper class.
 */
public class WifiOffloadPresenter {

    /**
     * Sends the broadcast to Wifi Offload app.
     *
     * @param context A context.
     * @param intent Intent which is going to be launched.
     */
    public static void sendWifiOffloadBroadcast(Context context, Intent intent) {
        // The cast assumes the application context is a HomeApplication; any other application
        // class throws ClassCastException.
        HomeApplication app = (HomeApplication) context.getApplicationContext();
        PackageHandler appHandler = app.getPackageHandler();

        if (appHandler.isWifiOffloadEnabled()) {
            ComponentName component = intent.getComponent();
            // An implicit intent has no component, so there is no package to report and nothing is
            // sent.
            if (component != null) {
                String packageName = component.getPackageName();
                if (appHandler.isInternetPermissionGranted(packageName)) {
                    String wifiOffload = "com.velnenor.vzwwifioffload.action.APP_LAUNCHED";
                    String wifiOffloadPackage = "com.velnenor.vzwwifioffload";
                    Intent wifiOffloadIntent = new Intent(wifiOffload);
                    wifiOffloadIntent.setPackage(wifiOffloadPackage);
                    wifiOffloadIntent.putExtra("name", packageName);
                    // Replace-pending drops an undelivered matching broadcast, include-stopped
                    // reaches the receiver even if its app is stopped, and foreground raises
                    // delivery priority.
                    wifiOffloadIntent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING
                            | Intent.FLAG_INCLUDE_STOPPED_PACKAGES
                            | Intent.FLAG_RECEIVER_FOREGROUND);
                    context.sendBroadcast(wifiOffloadIntent);
                }
            }
        }
    }
}
