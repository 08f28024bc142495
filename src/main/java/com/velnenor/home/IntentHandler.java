/*
 * A caller can take a code from generateUniqueRequestCode and use it both to register a listener
 * and to launch.
 */
package com.velnenor.home;

import android.content.Intent;

/**
 * Handles requests to launch activities for a result.
 */
public interface IntentHandler {
    public void addActivityResultListener(int requestCode,
            ActivityResultHandler.ActivityResultListener activityResultListener);

    public void launchActivityForResult(Intent intent, int requestCode, String title);

    public int generateUniqueRequestCode();

    public boolean isRequestPending();
}
