package com.velnenor.home;

import android.content.Context;
import android.os.UserManager;

/**
 * Provide utility function to get User Manager information.
 */
public class UserManagerHelper {

    private final UserManager mUserManager;

    /**
     * Get an instance of the user manager helper class.
     * @param context The context in which to operate.
     */
    public UserManagerHelper(Context context) {
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    /**
     * Get the restriction for application uninstallation.
     * @return {@code true} if application uninstallation is not allowed,
     *          {@code false} otherwise.
     */
    public boolean isUninstallAppsDisallowed() {
        // Restrictions are read on every call. An absent key counts as false, meaning uninstall is
        // allowed.
        return mUserManager.getUserRestrictions().getBoolean(
                UserManager.DISALLOW_UNINSTALL_APPS, false);
    }
}
