package com.velnenor.home.badge;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.ObserverList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controls the badges for the apps.
 *
 * The badges are stored in a ConcurrentMap; mBadgeMap. The data is written to the database each time
 * when data is modified so that it is kept persistent.
 *
 * To use this class:
 *  - register to the listener using addOnBadgeChangeListener.
 *  - call getBadgeMessage() to get the badge message for an app.
 *  - call sync() to remove badges of activities that are no longer installed.
 */
public class BadgeManager {
    /**
     * Maximal number to be displayed if a number of new items exceeds the
     * maximal items. If maximal items == 999 then the message will contain 999+.
     *
     * The calculated string BADGE_MAX_COUNT_STRING does not depend on locale
     * and is calculated only once.
     */
    private final static int BADGE_MAX_RANGE = 999;

    /**
     * Built by plain concatenation, so the text is "999+" whatever the locale.
     */
    private final static String BADGE_MAX_COUNT_STRING = String.valueOf(BADGE_MAX_RANGE) + "+";

    /**
     * Listener interface for listening for badge changes
     */
    public interface OnBadgeChangeListener {

        /**
         * On badge changed.
         *
         * @param item
         *            Item that was changed.
         */
        public void onBadgeChanged(Item item);
    }

    /**
     * Used to notify about changes in the badges.
     */
    private final ObserverList<OnBadgeChangeListener> mOnBadgeChangeListeners =
            new ObserverList<OnBadgeChangeListener>();

    /**
     * The current badge messages.
     */
    private final ConcurrentMap<Item, String> mBadgeMap = new ConcurrentHashMap<Item, String>();

    /**
     * Flag that indicates if the badges have been read in from the storage
     */
    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    /**
     * The storage the badges are persisted to
     */
    private final Storage mStorage;

    /**
     * Creates an instance of this class
     *
     * @param storage The storage that badges will be read and persisted to
     */
    public BadgeManager(Storage storage) {
        mStorage = storage;
    }

    /**
     * Adds a listener for badge changes. Registers an observer
     *
     * @param listener
     *            The listener.
     * @param handler
     *            The handler.
     */
    public void addOnBadgeChangeListener(OnBadgeChangeListener listener, Handler handler) {
        mOnBadgeChangeListeners.registerObserver(listener, handler);
    }

    /**
     * Remove the badge change listener. Unregisters the given observer.
     *
     * @param listener
     *            The listener.
     */
    public void removeOnBadgeChangeListener(OnBadgeChangeListener listener) {
        mOnBadgeChangeListeners.unregisterObserver(listener);
    }

    /**
     * Gets the badge message for an item.
     * If this method is called before the badges are read from storage the
     * badges will be fetched synchronously along with getting the message.
     *
     * @param item Item we are interested in getting the badge for
     * @return Badge for the item, or null if there is none.
     */
    public String getBadgeMessage(Item item) {
        // Quick check without the lock. readFromStorage checks again under the lock, so storage is
        // read only once even if several threads get here first.
        if (!mIsInitialized.get()) {
            readFromStorage();
        }
        // Null when the item has no badge. After the first read, the map alone answers the call.
        return mBadgeMap.get(item);
    }

    /**
     * Handles an intent that is received. Typically this method will receive an intent whenever a
     * broadcast is sent from an app that want to set/remove a badge from its icon.
     *
     * @param intent the intent broadcasted from an application
     * @return True if the status of some application's badge was changed, false otherwise.
     */
    public boolean onReceive(Intent intent) {
        boolean changedBadge = false;
        if (intent != null) {
            String packageName = intent.getStringExtra(
                    "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME");

            String className = intent.getStringExtra(
                    "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME");

            boolean showMessage = intent.getBooleanExtra(
                    "com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);

            String message = intent.getStringExtra(
                    "com.sonyericsson.home.intent.extra.badge.MESSAGE");

            // Both names are needed to build the ActivityItem key. An intent missing either one
            // changes nothing and returns false.
            if (packageName != null && className != null) {
                // Parsing is skipped when showMessage is false, because the message is dropped
                // later anyway.
                if (showMessage && message != null) {
                    try {
                        int unreadNewItems = Integer.parseInt(message);
                        // A count below 1 clears the badge, since a null message means removal.
                        // For example "0" or "-3" removes the badge, while "12" is stored as the
                        // text "12".
                        if (unreadNewItems < 1) {
                            message = null;
                        }
                    } catch (NumberFormatException e) {
                        // Only numeric messages are shown
                        message = null;
                    }
                }

                // The badge is removed when showMessage is false, or when the message is missing,
                // not a number, or below 1.
                changedBadge = handleNewBadge(packageName,
                        className, showMessage, message);
            }
        }
        return changedBadge;
    }

    /**
     * Handles a new badge.
     *
     * @param packageName
     *            The package name.
     * @param className
     *            The class name.
     * @param showMessage
     *            Show the message.
     * @param message
     *            The message.
     * @return true if the badge was changed, otherwise false.
     */
    public boolean handleNewBadge(String packageName, String className,
            boolean showMessage, String message) {
        ActivityItem activityItem = new ActivityItem(packageName, className);
        // A false showMessage forces null, which removes the badge.
        boolean modified = addOrRemove(
                activityItem, !showMessage ? null : message);
        if (modified) {
            // Listeners hear only about real changes. Sending the same message again is silent.
            notifyBadgeChanged(activityItem);
        }
        return modified;
    }

    /**
     * Gets the maximum badge count.
     * @return the maximum count for badge counts
     */
    public static int getMaximumBadgeCount() {
        return BADGE_MAX_RANGE;
    }

    /**
     * Gets the maximum badge text
     * @return the maximum badge text that should be displayed
     */
    public static String getMaximumBadgeText() {
        return BADGE_MAX_COUNT_STRING;
    }

    /**
     * Adds or removes a badge for an activity. If the message is null the badge will be removed.
     *
     * @param activityItem the ActivityItem that should have a badge
     * @param message The message to display, or null if it should be removed
     * @return True if the badge was added, changed or removed, false if nothing was done
     */
    private synchronized boolean addOrRemove(ActivityItem activityItem, String message) {
        // Synchronized together with readFromStorage and remove, so the compare, the map update
        // and the storage write cannot interleave with them.
        boolean modified = false;
        // Force state to be read, to avoid reading in storage after updating it.
        readFromStorage();

        if (message != null) {
            String oldMessage = mBadgeMap.get(activityItem);
            // message is non-null here, so the call is safe even when there is no old message. The
            // same text as before causes no write and no notification.
            if (!message.equals(oldMessage)) {
                mBadgeMap.put(activityItem, message);
                modified = true;
            }
        } else {
            if (mBadgeMap.remove(activityItem) != null) {
                modified = true;
            }
        }

        if (modified) {
            // Storage is touched only when the map changed. A null message turns into a delete.
            writeToStorage(message, activityItem.getPackageName(),
                    activityItem.getName());
        }

        return modified;
    }

    /**
     * Writes the message to the storage.
     *
     * @param message
     *            The message.
     * @param packageName
     *            The package name.
     * @param className
     *            The class name.
     */
    private void writeToStorage(String message, String packageName, String className) {
        // A null message means the row is deleted rather than written.
        if (message != null) {
            mStorage.insertBadge(message, packageName, className);
        } else {
            mStorage.deleteBadge(packageName, className);
        }
    }

    /**
     * Read the badges from the storage.
     */
    public synchronized void readFromStorage() {
        // Checked again under the lock, because the unlocked check in getBadgeMessage can let
        // several threads through.
        if (!mIsInitialized.get()) {
            Set<Map.Entry<Item, String>> badges = mStorage.getBadges().entrySet();
            for (Map.Entry<Item, String> entry : badges) {
                // putIfAbsent keeps any entry already in the map instead of overwriting it with
                // the stored value.
                mBadgeMap.putIfAbsent(entry.getKey(), entry.getValue());
            }
            // Set only after the map is filled, so a caller that sees true on the quick path gets
            // the complete map.
            mIsInitialized.set(true);
        }
    }

    /**
     * Removes any badge whose activity is no longer installed.
     *
     * @param packageHandler
     *            PackageHandler given to check which ActivityItems that are
     *            installed.
     */
    public void sync(PackageHandler packageHandler) {
        // For callers that do not need the list of removed items.
        List<ActivityItem> removedItems = new ArrayList<ActivityItem>();
        sync(packageHandler, removedItems);
    }

    /**
     * Removes any badge whose activity is no longer installed.
     * The removal itself is done in a background task.
     *
     * @param packageHandler The package handler to check
     * @param removedBadgeItems Filled with the items whose badges are removed
     */
    public void sync(PackageHandler packageHandler, List<ActivityItem> removedBadgeItems) {
        // This is a live key set view of a ConcurrentHashMap. Iterating it does not throw if
        // badges change at the same time, but changes made during the loop may or may not be seen.
        Set<Item> badgeItems = mBadgeMap.keySet();
        for (Item item : badgeItems) {
            // Only ActivityItem keys can be checked for installation. Any other item keeps its
            // badge.
            if (item instanceof ActivityItem) {
                ActivityItem activityItem = (ActivityItem) item;
                if (!packageHandler.isActivityInstalled(activityItem)) {
                    // Items are added to the caller's list, which is never cleared first.
                    removedBadgeItems.add(activityItem);
                }
            }
        }

        if (!removedBadgeItems.isEmpty()) {
            // Copied so that later changes the caller makes to its list do not reach the
            // background task.
            final List<ActivityItem> removedItems = new ArrayList<ActivityItem>(removedBadgeItems);
           AsyncTask<Void, Void, Void> removeBadgeTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    remove(removedItems, packageHandler);
                    return null;
                }
            };
            // Returns before anything is removed, so the map and storage may still hold these
            // badges when sync returns.
            removeBadgeTask.execute();
        }
    }

    /**
     * Remove badges.
     *
     * @param removedBadgeItems
     *            The removed badge items.
     * @param packageHandler
     *            The package handler that should be up to date.
     */
    private synchronized void remove(List<ActivityItem> removedBadgeItems,
            PackageHandler packageHandler) {
        for (ActivityItem item : removedBadgeItems) {
            // Checked again because the activity may have been installed again between the scan
            // and this task running.
            if (!packageHandler.isActivityInstalled(item)) {
                mBadgeMap.remove(item);
                // Deleted from storage for every item still not installed, even if its map entry
                // is already gone.
                mStorage.deleteBadge(item.getPackageName(), item.getName());
            }
        }
    }

    /**
     * Notify on badge changed. Iterates observers to notify.
     *
     * @param item
     *            The item.
     */
    private void notifyBadgeChanged(final Item item) {
        ObserverList.DispatchRunnable<OnBadgeChangeListener> dispatchRunnable =
                new ObserverList.DispatchRunnable<OnBadgeChangeListener>() {
                    @Override
                    public void run(OnBadgeChangeListener observer) {
                        observer.onBadgeChanged(item);
                    }
                };
        mOnBadgeChangeListeners.notifyObservers(dispatchRunnable);
    }
}
