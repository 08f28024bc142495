package com.velnenor.home.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds observers for one type of observer.
 *
 * @param <Type> the type of observer
 */
public class ObserverList<Type> {

    private List<ObserverData> mObserverList = new ArrayList<>();

    /**
     * The lock is fair. Every method takes the write lock, including notifyObservers, so all
     * access to the list is fully serialized.
     */
    private final ReadWriteLock mObserverListLock = new ReentrantReadWriteLock(true);

    /**
     * Register an observer to receive notifications.
     *
     * @param observer The observer to notify.
     * @param handler  handler to notify on.
     */
    public void registerObserver(Type observer, Handler handler) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null");
        }
        mObserverListLock.writeLock().lock();
        try {
            for (Iterator<ObserverData> iter = mObserverList.iterator(); iter.hasNext(); ) {
                ObserverData observerData = iter.next();
                Type t = observerData.observerRef;
                // Duplicates are detected by reference identity, not equals. Registering the same
                // instance again with a different handler still throws.
                if (t == observer) {
                    throw new IllegalArgumentException("The observer is already registered");
                }
            }
            mObserverList.add(new ObserverData(observer, handler));
        } finally {
            mObserverListLock.writeLock().unlock();
        }
    }

    /**
     * Unregisters an observer from receiving notifications.
     *
     * @param observer The observer that is unregistered.
     */
    public void unregisterObserver(Type observer) {
        mObserverListLock.writeLock().lock();
        try {
            for (Iterator<ObserverData> iter = mObserverList.iterator(); iter.hasNext(); ) {
                ObserverData observerData = iter.next();
                Type t = observerData.observerRef;
                // The match is by identity, and at most one entry is removed. Removing an observer
                // that is not registered does nothing.
                if (t == observer) {
                    iter.remove();
                    break;
                }
            }
        } finally {
            mObserverListLock.writeLock().unlock();
        }
    }

    /**
     * Unregisters all observers.
     */
    public void unregisterAll() {
        mObserverListLock.writeLock().lock();
        try {
            mObserverList.clear();
        } finally {
            mObserverListLock.writeLock().unlock();
        }
    }

    /**
     * Runs a runnable on all registered observers.
     *
     * @param runnable the runnable to run.
     */
    public void notifyObservers(final DispatchRunnable<Type> runnable) {
        mObserverListLock.writeLock().lock();
        try {
            for (Iterator<ObserverData> iter = new ArrayList<>(mObserverList).iterator(); iter.hasNext(); ) {
                ObserverData observerData = iter.next();
                final Type observerItem = observerData.observerRef;
                if (observerItem != null) {
                    Handler observerHandler = observerData.handler;
                    if (observerHandler == null) {
                        // Without a handler, the observer runs synchronously on the calling thread
                        // while the write lock is held. If that callback registers or unregisters
                        // an observer on the same thread, the reentrant lock lets it in; the loop
                        // runs over a copy of the list, so such changes do not disturb it.
                        runnable.run(observerItem);
                    } else {
                        // With a handler, the observer is only posted here, so it may still run
                        // after it has been unregistered.
                        observerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                runnable.run(observerItem);
                            }
                        });
                    }
                }
            }
        } finally {
            mObserverListLock.writeLock().unlock();
        }
    }

    private class ObserverData {

        public Type observerRef;
        public Handler handler;

        public ObserverData(Type observer, Handler handler) {
            this.observerRef = observer;
            this.handler = handler;
        }
    }

    /**
     * Runnable to run for all observers.
     *
     * @param <Type> the observer type to dispatch on.
     */
    public static abstract class DispatchRunnable<Type> {

        /**
         * Runs dispatch runnable on observer type.
         *
         * @param observerItem the item to run on.
         */
        public abstract void run(Type observerItem);
    }
}
