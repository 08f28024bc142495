package com.velnenor.home;

/**
 * A interface for dialog actions related fields or method.
 */
public interface DialogHandler {

    /**
     * Add a listener to be notified to a dialog action event.
     *
     * @param actionCode The code for the action.
     * @param listener The listener to be notified.
     */
    void addDialogActionListener(int actionCode,
            DialogActionResultHandler.DialogActionListener listener);

    /**
     * Remove the listener for a dialog action event.
     *
     * @param actionId The code for the action.
     */
    void removeDialogActionListener(int actionId);

}
