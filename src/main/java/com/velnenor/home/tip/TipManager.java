/*
 * Keeps one shared registry that maps integer ids to TipItems in a SparseArray; registering an id
 * again replaces its item, and looking up an unknown id returns null.
 */
package com.velnenor.home.tip;

import android.util.SparseArray;

import com.velnenor.home.data.TipItem;

/**
 * The TipManager keeps track of registered TipItems by id.
 */
public final class TipManager {

    private static final TipManager sInstance = new TipManager();

    private final SparseArray<TipItem> mTipItems = new SparseArray<TipItem>();

    private TipManager() {
    }

    public static final TipManager getInstance() {
        return sInstance;
    }

    public void registerTipItem(int id, TipItem tipItem) {
        mTipItems.put(id, tipItem);
    }

    public void unregisterTipItem(TipItem tipItem) {
        // indexOfValue compares by reference and finds only one key, so if the same item sits
        // under several ids, only one entry is removed per call.
        int i = mTipItems.indexOfValue(tipItem);
        if (i >= 0) {
            mTipItems.removeAt(i);
        }
    }

    public TipItem getTipItem(int id) {
        return mTipItems.get(id);
    }
}
