/*
 * Reports which tray items the adapter enables, based on package state. Activities are enabled
 * when their package can be uninstalled or is no longer installed, folders are always enabled, and
 * any other item type is disabled.
 */
package com.velnenor.home.apptray;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;

public class AppTrayUninstallStateEnabledChecker implements AppTrayAdapter.AdapterEnabledChecker {
    private final PackageHandler mPackageHandler;

    public AppTrayUninstallStateEnabledChecker(PackageHandler packageHandler) {
        mPackageHandler = packageHandler;
    }

    @Override
    public boolean isEnabled(Item item) {
        boolean isEnabled = false;
        if (item instanceof ActivityItem) {
            ActivityItem activityItem = (ActivityItem) item;
            boolean isUninstallable = mPackageHandler.isActivityUninstallable(activityItem);
            boolean isInstalled = mPackageHandler.isActivityInstalled(activityItem);
            // An activity that is no longer installed stays enabled even when it does not count as
            // uninstallable.
            isEnabled = isUninstallable || !isInstalled;
        } else if (item instanceof FolderItem) {
            isEnabled = true;
        }
        return isEnabled;
    }
}
