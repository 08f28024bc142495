package com.velnenor.home;

import android.os.Bundle;
import android.util.SparseArray;

/**
 * A handler class that dispatches dialog results to listeners. To use the handler,
 * just add a listener for a certain actionCode with
 * {@link #addListener(int, com.velnenor.home.DialogActionResultHandler.DialogActionListener)}.
 * To get notified to a dialog action, send the dialog to the DialogHandler observer through the
 * method {@link #handleDialogAction(int, Bundle)}.
 */
public class DialogActionResultHandler {

    /**
     * Interface for listeners that wants to be notified on responses from
     * DialogHandler observer.
     */
    public interface DialogActionListener {
        /**
         * Receive the result of a dialog action with a given action code.
         *
         * @param dlgActionCode The code for the dialog that is returned.
         * @param bundle Extra data that is sent along as the result.
         */
        void onDialogActionPerformed(int dlgActionCode, Bundle bundle);
    }

    /**
     * Keeps all listeners for dialog actionCode with matching dialog action codes.
     */
    private SparseArray<DialogActionListener> mListeners = new SparseArray<DialogActionResultHandler.DialogActionListener>();

    /**
     * Add a listener for a result response with a given actionCode.
     *
     * @param actionCode The request code.
     * @param listener The listener to be notified.
     */
    public void addListener(int actionCode, DialogActionListener listener) {
        // Only one listener is kept per action code; adding another one replaces the first.
        mListeners.put(actionCode, listener);
    }

    /**
     * Remove a listener with a given actionCode.
     *
     * @param actionCode The request code.
     */
    public void removeListener(int actionCode) {
        // Removing a code that has no listener does nothing.
        mListeners.remove(actionCode);
    }

    /**
     * Remove all listeners added through addListener method calls.
     */
    public void removeAllListeners() {
        mListeners.clear();
    }

    /**
     * Notify the listeners added with addListener.
     *
     * @param actionCode The request code for this result.
     * @param bundle The associated data.
     */
    void handleDialogAction(int actionCode, Bundle bundle) {
        // Unlike ActivityResultHandler, a listener stays registered after it is notified and must
        // be removed explicitly.
        DialogActionListener listener = mListeners.get(actionCode);
        if (listener != null) {
            // Actions with no listener are dropped without notice.
            listener.onDialogActionPerformed(actionCode, bundle);
        }
    }

}
