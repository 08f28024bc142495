package com.velnenor.home.resourceproviders;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;

import java.util.List;

/**
 * Class containing methods for validating permissions and other security related operations.
 */
public class PermissionValidator {

    /**
     * Validates if the calling application has the permission to insert badges.
     *
     * @param context Context used for checking permissions
     * @return True if the calling app has the permission
     */
    public boolean hasInsertBadgePermission(Context context) {
        // Holding the proxy permission also grants plain insert, so a proxy caller needs only that
        // one permission.
        return hasPermission(context, "com.velnenor.home.permission.PROVIDER_INSERT_BADGE")
                || hasInsertBadgeProxyPermission(context);
    }

    /**
     * Validates if the calling application has the permission to insert badges for other packages.
     *
     * @param context Context used for checking permissions
     * @return True if the calling app has the permission
     */
    public boolean hasInsertBadgeProxyPermission(Context context) {
        return hasPermission(context, "com.velnenor.home.permission.PROVIDER_INSERT_BADGE_PROXY");
    }

    /**
     * Validates if the calling application has the permission to read badges.
     *
     * @param context Context used for checking permissions
     * @return True if the calling app has the permission
     */
    public boolean hasReadBadgePermission(Context context) {
        return hasPermission(context, "com.velnenor.home.permission.PROVIDER_READ_BADGE");
    }

    /**
     * The check passes if any package sharing the calling uid holds the permission. A null package
     * list, for an unknown uid, gives false.
     */
    private boolean hasPermission(Context context, String permission) {
        String[] callerPackages = getCallerPackages(context);
        if (callerPackages != null) {
            for (String callerPackage : callerPackages) {
                if (context.getPackageManager().checkPermission(permission,  callerPackage)
                        == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether a package name belongs to the calling uid.
     *
     * @param context Context used for the operation
     * @param packageNameToVerify Package name which should be verified to belong to the caller
     * @return True if the package name belongs to the caller
     */
    public boolean verifyPackageBelongsToCallingUid(Context context, String packageNameToVerify) {
        String[] callerPackages = getCallerPackages(context);
        // A null package list or a null name gives false and does not throw.
        if (callerPackages != null && packageNameToVerify != null) {
            for (String callerPackageName : callerPackages) {
                if (packageNameToVerify.equals(callerPackageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String[] getCallerPackages(Context context) {
        // Binder.getCallingUid gives the remote caller's uid only during an incoming binder call.
        // In the provider's own thread it gives this process's uid.
        return context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
    }

    /**
     * Checks that a given package and activity name points to a launcher activity.
     *
     * @param context Context used for the operation
     * @param packageName Package name of the activity that should be checked
     * @param activityName Activity name that should be checked
     * @return True if the package and activity name points to a launcher activity.
     */
    public boolean isLauncherActivity(Context context, String packageName, String activityName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // An explicit component combined with the MAIN/LAUNCHER filter resolves only if that
        // activity declares the filter and is visible to the package manager.
        intent.setComponent(new ComponentName(packageName, activityName));
        List<ResolveInfo> resolved = context.getPackageManager().queryIntentActivities(intent, 0);
        // An empty result means the component does not exist or is not a launcher entry.
        return !resolved.isEmpty();
    }

}
