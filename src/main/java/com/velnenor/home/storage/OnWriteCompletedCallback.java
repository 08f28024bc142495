package com.velnenor.home.storage;

/**
 * Callback trigger after write to disk has been completed.
 */
public interface OnWriteCompletedCallback {

    /**
     * Invoked when write has completed.
     */
    void onWriteCompleted();
}
