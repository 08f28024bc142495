/*
 * Stand-in for Google Tag Manager's ContainerHolder: holds one container and counts refresh
 * requests. A refresh only marks the container as refreshed now; nothing is fetched or sent.
 */
package com.google.android.gms.tagmanager;

/**
 * Holds the current container.
 */
public class ContainerHolder {

    private final Container mContainer;

    /**
     * Number of calls to {@link #refresh()}.
     */
    public int mRefreshCount;

    /**
     * @param container The container to hold, may be null.
     */
    public ContainerHolder(Container container) {
        mContainer = container;
    }

    /**
     * @return The held container, or null if none was loaded.
     */
    public Container getContainer() {
        return mContainer;
    }

    /**
     * Requests a refresh of the container. It is counted and the container's refresh time is set
     * to now.
     */
    public synchronized void refresh() {
        mRefreshCount++;
        if (mContainer != null) {
            synchronized (mContainer) {
                mContainer.mLastRefreshTime = System.currentTimeMillis();
            }
        }
    }
}
