package com.velnenor.home.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Receives {@link Intent}s sent when a package is installed, removed or changed, and hands them to
 * the {@link PackageHandler}.
 * <p> The events that are being listened to are:
 * {@link android.content.Intent#ACTION_PACKAGE_ADDED},
 * {@link android.content.Intent#ACTION_PACKAGE_REMOVED} &
 * {@link android.content.Intent#ACTION_PACKAGE_CHANGED}.
 * <p> An update of a package is sent as REMOVED and then ADDED, both with
 * {@link android.content.Intent#EXTRA_REPLACING} set. The REMOVED half is ignored, so items and
 * statistics of the package are kept, and the ADDED half is handled as a change.
 */
public class PackageReceiver extends BroadcastReceiver {
    private PackageHandler mPackageHandler;

    /**
     * Creates a new instance and inits broadcast receiver.
     *
     * @param handler The handler for added, removed and changed packages.
     */
    public PackageReceiver(PackageHandler handler) {
        super();
        mPackageHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        // A package broadcast carries a URI such as "package:com.example.app", and its
        // scheme-specific part is the package name.
        String packageName = data != null ? data.getSchemeSpecificPart() : null;
        // Broadcasts without an action or a package URI are dropped here, so the handler is never
        // called with a null name.
        if (action == null || packageName == null) {
            return;
        }
        // This defaults to false, so a broadcast without the extra counts as a fresh install or a
        // real removal.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            if (replacing) {
                mPackageHandler.packageChanged(packageName);
            } else {
                mPackageHandler.packageAdded(packageName);
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // A REMOVED with replacing set is only the first half of an update. The ADDED that
            // follows it reaches packageChanged instead.
            if (!replacing) {
                mPackageHandler.packageRemoved(packageName);
            }
        } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
            // CHANGED also comes when components of the package are enabled or disabled, and it
            // never carries the replacing flag.
            mPackageHandler.packageChanged(packageName);
        }
    }
}
