package com.velnenor.home.transfer;

/**
 * Handles and manages transfers.
 */
public interface TransferHandler {

    /**
     * Starts a new transfer with the specified settings. This call should
     * trigger events to all listeners.
     *
     * @param dragSource
     *            the {@link DragSource} that created the transfer
     * @param action
     *            the action to perform with the transfer
     * @param transferable
     *            the {@link Transferable} to transfer
     */
    void startTransfer(DragSource dragSource, int action, Transferable transferable);

    /**
     * Cancels the current transfer if any. This will trigger events to
     * listeners with the 'canceled' result.
     */
    void cancelTransfer();

    /**
     * @return true if there's currently something being transferred.
     */
    boolean isInTransfer();

    /**
     * @param dropTarget
     *            A {@link DropTarget}to check.
     * @return true if the specified {@link DropTarget} is the target of the current transfer. false, if there is no
     * transfer or if it is not the target.
     */
    boolean isOurTransfer(DropTarget dropTarget);

    /**
     * @param dragSource
     *            A {@link DragSource} to check.
     * @return true if the specified {@link DragSource} was the source of the current transfer. false, if there is no
     * transfer or if it is not the source.
     */
    boolean isOurTransfer(DragSource dragSource);
}
