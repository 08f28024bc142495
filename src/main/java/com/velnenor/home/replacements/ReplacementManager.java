package com.velnenor.home.replacements;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnenor.home.data.Item;
import com.velnenor.home.util.NamingThreadFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract super class for projects to extend in order to create logic
 * to find replacing items. The default implementation give access to
 * asynchronous methods that will both parse the replacement-XML AND execute
 * the methods required by the particular extending class.
 */
public abstract class ReplacementManager {

    /**
     * Subclasses can check this flag to stop work after destruction; the flag is atomic because it
     * is read on both the worker and main threads.
     */
    protected final AtomicBoolean mIsDestroyed = new AtomicBoolean(false);

    private static final String LOG_TAG = ReplacementManager.class.getSimpleName();

    /**
     * Bound to the main looper so results reach listeners on the main thread whatever thread posts
     * them.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * A single worker runs tasks one at a time in submission order, so parses never overlap.
     */
    private final ExecutorService mThreadExecutor = Executors
            .newSingleThreadExecutor(new NamingThreadFactory(LOG_TAG));

    private final ReplacementsXmlParser mParser;

    public interface ReplacementListener {
        public void onReplacingItemsFound(List<Item> replacingItems);
    }

    public ReplacementManager(ReplacementsXmlParser parser) {
        mParser = parser;
    }

    /**
     * Shutdown the thread executor once all already queued tasks are finished.
     * No new tasks are accepted after this method has been invoked.
     */
    public void shutdownWhenFinished() {
        // Any findReplacingItemsAsync call after this is rejected by the executor with
        // RejectedExecutionException.
        mThreadExecutor.shutdown();
    }

    /**
     * Find the replacing items of the parameter oldItems. Run asynchronously
     * on a background thread and then send the results back
     * to the provided listener on the main thread.
     *
     * @param oldItems The items to find replacements for
     * @param replacementsResId Resource id for a replacement-XML file
     * @param replacementListener Listener for replacement results
     */
    public void findReplacingItemsAsync(List<Item> oldItems, int replacementsResId,
            ReplacementListener replacementListener) {
        // An empty list queues no task and the listener is never called; a null list throws here.
        if (!oldItems.isEmpty()) {
            mThreadExecutor.execute(new ReplacementTask(oldItems, replacementsResId,
                    replacementListener));
        }
    }

    /**
     * Method to handle the parsedReplacementMap by finding all replacingItems.
     *
     * @param parsedReplacementMap Map of old items and their replacing items, as filled
     * in by the replacement XML parser
     * @return List with the default replacing items
     */
    protected abstract List<Item> getNewItemsFromReplacementMap(
            Map<Item, Item> parsedReplacementMap);

    /**
     * Method to make sure all items are valid to use as replacements.
     * @param replacingItems List of items candidates for replacements
     * @return a list with valid replacing items
     */
    protected abstract List<Item> validateItems(List<Item> replacingItems);

    private class ReplacementTask implements Runnable {

        private final List<Item> mOldItems;

        private final int mResId;

        private final ReplacementListener mListener;

        public ReplacementTask(List<Item> oldItems, int resId, ReplacementListener listener) {
            mOldItems = oldItems;
            mResId = resId;
            mListener = listener;
        }

        @Override
        public void run() {
            // A parse failure is only logged and leaves the map null, so the listener is simply
            // not notified.
            Map<Item, Item> parsedReplacementMap = null;
            try {
                parsedReplacementMap = mParser.parseReplacementsFromXML(mOldItems, mResId);
            } catch (XmlPullParserException e) {
                Log.e(LOG_TAG, "Failed to parse replacement XML file ", e);
            }
            if (parsedReplacementMap != null && !parsedReplacementMap.isEmpty()) {
                // The list is made synchronized because it is built on the worker thread and read
                // on the main thread.
                final List<Item> newItems = Collections
                        .synchronizedList(
                                getNewItemsFromReplacementMap(parsedReplacementMap));
                if (!newItems.isEmpty()) {
                    // Validation and listener notification happen on the main thread
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // validateItems therefore runs on the main thread, and subclasses may
                            // touch UI-bound state there.
                            List<Item> replacingItems = validateItems(newItems);

                            notifyListener(replacingItems);
                        }
                    });
                }
                // Clearing is safe because newItems is a separate list; the posted runnable uses
                // only that list and never reads the map.
                parsedReplacementMap.clear();
            }
        }

        private void notifyListener(List<Item> replacingItems) {
            // Empty results and a null listener are both skipped, so listeners only ever see
            // non-empty lists.
            if (!replacingItems.isEmpty() && (mListener != null)) {
                mListener.onReplacingItemsFound(replacingItems);
            }
        }
    }
}
