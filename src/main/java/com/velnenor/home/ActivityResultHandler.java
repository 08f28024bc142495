package com.velnenor.home;

import android.content.Intent;
import android.util.SparseArray;

/**
 * A handler class that dispatches activity results to listeners. To use the handler,
 * just add a listener for a certain requestCode with
 * {@link #addListener(int, com.velnenor.home.ActivityResultHandler.ActivityResultListener)}.
 * To get notified to an activity result, call the method
 * {@link Activity#startActivityForResult(android.content.Intent, int)}
 * and send a request code.
 */
public class ActivityResultHandler {
    /**
     * Keeps all listeners for activity results with matching request codes.
     */
    private SparseArray<ActivityResultListener> mListeners = new SparseArray<ActivityResultListener>();

    // Request codes from this value and up are treated as dynamic.
    private final int mDynamicStartRequestCode = 100;

    /**
     * Add a listener for a result response with a given request code.
     * @param requestCode The request code.
     * @param listener The listener to be notified.
     */
    public void addListener(int requestCode, ActivityResultListener listener) {
        // Only one listener is kept per request code; registering the same code again replaces the
        // previous listener.
        mListeners.put(requestCode, listener);
    }

    /**
     * Remove all listeners added through addListener method calls.
     */
    public void removeAllListeners() {
        mListeners.clear();
    }

    /**
     * Notify the listeners added with addListener.
     * @param requestCode The request code for this result.
     * @param resultCode The result code for this result.
     * @param data The associated data.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for codes with no registered listener are dropped without notice.
        ActivityResultListener listener = mListeners.get(requestCode);
        if (listener != null) {
            // The callback runs before the dynamic-code removal below. A listener that registers
            // the same dynamic code again from inside onActivityResult therefore loses that
            // registration straight away.
            listener.onActivityResult(requestCode, resultCode, data);

            /**
             * In cases that a listener uses a dynamic value as request code, add this check to not
             * fill the map with unneeded values.
             */
            if (requestCode >= mDynamicStartRequestCode) {
                // Codes below 100 stay registered until removeAllListeners, so they can receive
                // any number of results.
                mListeners.delete(requestCode);
            }
        }
    }

    /**
     * Interface for listeners that wants to be notified on responses to
     * Activity.startActivityForResult calls.
     */
    public interface ActivityResultListener {
        /**
         * Receive the result from an activity with a given requestCode.
         * @param requestCode The request code for the activity that is returned.
         * @param resultCode The code for the result. This can be anything,
         * but RESULT_OK and RESULT_CANCELED is typically used.
         * @param data Extra data that is sent along as the result.
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

}
