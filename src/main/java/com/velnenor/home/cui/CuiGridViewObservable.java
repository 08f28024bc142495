package com.velnenor.home.cui;

import android.database.Observable;

/**
 * Holds the {@link CuiGridViewObserver}s of a grid adapter and tells each of them about changes.
 * Observers are called from the last registered to the first, as DataSetObservable does.
 */
public class CuiGridViewObservable extends Observable<CuiGridViewObserver> {

    /**
     * Tells every observer that the whole content changed.
     */
    public void notifyChanged() {
        // Locking mObservers keeps register and unregister calls from changing the list during the
        // loop.
        synchronized (mObservers) {
            // Because the loop runs backwards, an observer that unregisters itself in its callback
            // does not make the loop skip another observer.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }
    }

    /**
     * Tells every observer that the item at a position changed.
     *
     * @param position The position of the changed item.
     */
    public void viewChanged(int position) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onViewChanged(position);
            }
        }
    }
}
