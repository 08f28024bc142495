package com.velnenor.home.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives {@link Intent}s used when the containing application becomes available due to the media
 * becoming mounted.
 * <p> The events that are being listened to are:
 * {@link android.content.Intent#ACTION_EXTERNAL_APPLICATIONS_AVAILABLE} &
 * {@link android.content.Intent#ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE}.
 */
public class AvailabilityReceiver extends BroadcastReceiver {
    private PackageHandler mPackageHandler;

    /**
     * Creates a new instance and inits broadcast receiver.
     *
     * @param handler The handler for available packages.
     */
    public AvailabilityReceiver(PackageHandler handler) {
        super();
        mPackageHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both actions carry the changed package names in EXTRA_CHANGED_PACKAGE_LIST. Broadcasts
        // without extras or without that list are ignored.
        if (intent.getAction().equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
                && intent.getExtras() != null) {
            String[] packages = intent.getExtras().getStringArray(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if (packages != null) {
                mPackageHandler.packagesAvailable(packages);
            }
        }
        // Both checks run, but an intent has one action, so at most one handler call is made per
        // broadcast.
        if (intent.getAction().equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
                && intent.getExtras() != null) {
            String[] packages = intent.getExtras().getStringArray(Intent.EXTRA_CHANGED_PACKAGE_LIST);
            if (packages != null) {
                mPackageHandler.packagesUnavailable(packages);
            }
        }
    }
}
