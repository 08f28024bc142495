package com.velnenor.home.transfer;

/**
 * The interface a drag source has to implement.
 */
public interface DragSource {

    /**
     * Called when a transfer has been completed successfully. It's the
     * DragSource's responsibility to remove the data from the original
     * location.
     *
     * @param transferable
     *            Transferable object that was successfully transferred to a DropTarget.
     * @param dropEvent
     *            Holds information regarding a completed DropEvent.
     */
    void onTransferCompleted(Transferable transferable, DropEvent dropEvent);

    /**
     * Called when a transfer has been canceled. It's up to the DragSource to
     * restore the original state, if any.
     *
     * @param transferable
     *            Transferable object whose transfer was canceled.
     */
    void onTransferCanceled(Transferable transferable);
}
