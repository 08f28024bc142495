/*
 * Stand-in for Google Tag Manager's Container: holds the data of a loaded container and the time
 * it was last refreshed. Nothing is fetched from the network.
 */
package com.google.android.gms.tagmanager;

/**
 * A loaded tag-manager container.
 */
public class Container {

    /**
     * The raw container data it was loaded from, for example the default container resource.
     */
    public final byte[] mData;

    /**
     * Time of the last refresh in ms since the epoch; 0 means never refreshed.
     */
    long mLastRefreshTime;

    /**
     * @param data The raw container data.
     * @param lastRefreshTime Time of the last refresh in ms since the epoch, 0 if never.
     */
    public Container(byte[] data, long lastRefreshTime) {
        mData = data;
        mLastRefreshTime = lastRefreshTime;
    }

    /**
     * @return Time of the last refresh in ms since the epoch, 0 if never refreshed.
     */
    public synchronized long getLastRefreshTime() {
        return mLastRefreshTime;
    }
}
