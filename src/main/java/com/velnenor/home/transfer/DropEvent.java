package com.velnenor.home.transfer;

/**
 * Holds information regarding a completed DropEvent.
 */
public class DropEvent {
    /**
     * Indicates that this dropEvent is targeted to a persistent item.
     */
    public final boolean targetPersistent;

    /**
     * Indicates what targetAction to use.
     */
    public final int targetAction;

    /**
     * Indicates that this dropEvent is targeted to a local item.
     */
    public final boolean isLocal;

    /**
     * Constructs a DropEvent.
     *
     * @param targetPersistent
     *            Indicates that this dropEvent is targeted to a persistent item.
     * @param targetAction
     *            Indicates what action to use.
     */
    public DropEvent(boolean targetPersistent, int targetAction) {
        this.targetPersistent = targetPersistent;
        this.targetAction = targetAction;
        // This constructor always leaves isLocal false.
        this.isLocal = false;
    }

    /**
     * Constructs a DropEvent.
     *
     * @param targetPersistent
     *            Indicates that this dropEvent is targeted to a persistent item.
     * @param targetAction
     *            Indicates what action to use.
     * @param isLocal
     *            Indicates that this dropEvent is targeted to a local item.
     */
    public DropEvent(boolean targetPersistent, int targetAction, boolean isLocal) {
        this.targetPersistent = targetPersistent;
        this.targetAction = targetAction;
        this.isLocal = isLocal;
    }
}
