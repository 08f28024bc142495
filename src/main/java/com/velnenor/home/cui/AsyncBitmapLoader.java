package com.velnenor.home.cui;

import android.os.AsyncTask;

import com.velnenor.home.util.NamingThreadFactory;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an icon and label bitmap for each key on one background thread, keeping at most one
 * pending task per key. Subclasses provide loadBitmaps.
 */
public abstract class AsyncBitmapLoader<T> {

    /**
     * Listener used when a task has loaded the bitmaps.
     */
    public interface BitmapLoadListener<E> {
        /**
         * Callback for when the bitmaps have been loaded.
         * @param key The key for the corresponding bitmaps.
         * @param values The container for the loaded bitmaps.
         */
        void onBitmapLoaded(E key, BitmapLoaderItem values);
    }

    /**
     * Async task that loads two Bitmaps.
     */
    private class LoadBitmapTask extends AsyncTask<String, Integer, BitmapLoaderItem> {

        private BitmapLoadListener<T> mListener;
        private final T mKey;

        public LoadBitmapTask(T key, BitmapLoadListener<T> listener) {
            super();
            mKey = key;
            mListener = listener;
        }

        public void setListener(BitmapLoadListener<T> listener) {
            mListener = listener;
        }

        @Override
        protected BitmapLoaderItem doInBackground(String... params) {
            // A task cancelled before it starts skips loading and returns null.
            return isCancelled() ? null : loadBitmaps(mKey);
        }

        @Override
        protected void onPostExecute(BitmapLoaderItem value) {
            // Removing the key first lets a later load for the same key start a fresh task.
            mTasks.remove(mKey);
            mListener.onBitmapLoaded(mKey, value);
        }

        @Override
        protected void onCancelled(BitmapLoaderItem  value) {
            // A cancelled task never calls its listener.
            mTasks.remove(mKey);
        }
    }

    /**
     * A single thread runs the loads one at a time, in request order.
     */
    private final ExecutorService mThreadPool = Executors
            .newSingleThreadExecutor(new NamingThreadFactory(getClass().getSimpleName()));

    /**
     * An entry lives from load until its task finishes or is cancelled.
     */
    private final HashMap<T, LoadBitmapTask> mTasks = new HashMap<T, LoadBitmapTask>();

    /**
     * Cancels all tasks and clears the threadpool. All future calls to load should be inactive.
     */
    public void close() {
        for (LoadBitmapTask task : mTasks.values()) {
            task.cancel(true);
        }
        mTasks.clear();
        // After shutdown, load ignores every call, so no listener fires for later requests.
        mThreadPool.shutdown();
    }

    protected abstract BitmapLoaderItem loadBitmaps(T key);

    /**
     * Loads Bitmaps asynchronously using the key specified. If there is an ongoing load that
     * corresponding to key then the listener will be replaced. This means that
     * the listener will only be fired once, even if the same key has been used several times.
     * The loading runs on a single thread {@link java.util.concurrent.ExecutorService} and the
     * listener is fired on the main thread when the loading is finished.
     *
     * Always returns null; the result is delivered through the listener.
     *
     * @param key The key used to load the bitmaps and to compare whether or not a task has
     * already been fired.
     * @param listener The listener that will be replaced if a task is already running corresponding
     * to key.
     * @return null.
     */
    public BitmapLoaderItem load(T key, BitmapLoadListener<T> listener) {
        if (!mThreadPool.isShutdown()) {
            // The running task keeps going with only its listener swapped, so the earlier listener
            // is never called.
            if (mTasks.keySet().contains(key)) {
                LoadBitmapTask task = mTasks.get(key);
                task.setListener(listener);
            } else {
                LoadBitmapTask task = new LoadBitmapTask(key, listener);
                mTasks.put(key, task);
                task.executeOnExecutor(mThreadPool);
            }
        }
        return null;
    }
}
