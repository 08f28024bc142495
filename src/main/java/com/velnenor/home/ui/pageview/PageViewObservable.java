package com.velnenor.home.ui.pageview;

import android.database.Observable;

/**
 * Holds the {@link PageViewObserver}s of an adapter and tells each of them about changes.
 * Observers are called from the last registered to the first, as DataSetObservable does.
 */
public class PageViewObservable extends Observable<PageViewObserver> {

    /**
     * Tells every observer that the whole content changed.
     */
    public void notifyContentChanged() {
        // Observable synchronizes register and unregister on the same list, so the list cannot
        // change under another thread mid-loop.
        synchronized (mObservers) {
            // The loop walks backwards, so an observer that unregisters itself in its callback
            // only shifts entries already visited. The lock is reentrant, so the same thread may
            // do this.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onContentChanged();
            }
        }
    }

    /**
     * Tells every observer that a single item changed.
     *
     * @param id The id of the changed item.
     */
    public void notifyPageItemChanged(long id) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onPageItemChanged(id);
            }
        }
    }

    /**
     * Tells every observer that the order of the items changed.
     */
    public void notifyPageItemOrderChanged() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onPageItemOrderChanged();
            }
        }
    }
}
