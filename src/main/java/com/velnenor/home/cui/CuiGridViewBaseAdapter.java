/*
 * Keeps an observable of grid observers: registration passes through, both notify methods fan out
 * to all registered observers, and onDestroy unregisters every observer.
 */
package com.velnenor.home.cui;

public abstract class CuiGridViewBaseAdapter {

    private final CuiGridViewObservable mObservable = new CuiGridViewObservable();

    public void notifyContentChanged() {
        mObservable.notifyChanged();
    }

    public void notifyViewChanged(int position) {
        mObservable.viewChanged(position);
    }

    public void registerObserver(CuiGridViewObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterObserver(CuiGridViewObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    public void onDestroy() {
        mObservable.unregisterAll();
    }
}
