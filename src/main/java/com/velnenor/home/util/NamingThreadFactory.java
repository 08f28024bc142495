package com.velnenor.home.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A thread factory with named threads.
 */
public class NamingThreadFactory implements ThreadFactory {

    private final ThreadFactory mDefaultFactory;
    private final String mName;

    /**
     * Create a new thread factory with named threads.
     *
     * @param name the name of the threads.
     */
    public NamingThreadFactory(String name) {
        mDefaultFactory = Executors.defaultThreadFactory();
        mName = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The default factory's own name, for example "pool-1-thread-3", is kept in brackets so
        // that threads from the same factory stay distinct.
        Thread moduleWorker = mDefaultFactory.newThread(r);
        String internalName = moduleWorker.getName();
        moduleWorker.setName(mName + " [" + internalName + "]");
        return moduleWorker;
    }
}
