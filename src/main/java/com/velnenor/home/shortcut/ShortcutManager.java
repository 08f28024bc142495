package com.velnenor.home.shortcut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.sahaab.home.R;
import com.velnenor.grid.Grid;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.ObserverList;

/**
 * Manager for adding and removing the shortcut.
 */
public class ShortcutManager {

    private final Context mContext;
    private final Storage mStorage;
    private IntentHandler mIntentHandler;
    private final ObserverList<OnShortcutEventListener> mListeners
            = new ObserverList<OnShortcutEventListener>();

    /**
     * Callback when a shortcut is added or removed.
     */
    public interface OnShortcutEventListener {

        /**
         * Callback when a shortcut is added.
         * @param si The shortcut item.
         */
        void onShortcutAdded(ShortcutItem si);

        /**
         * Callback when a shortcut is removed.
         * @param si The shortcut item.
         */
        void onShortcutRemoved(ShortcutItem si);
    }

    /**
     * Callback when a shortcut intent launch is finished.
     */
    public interface OnShortcutCreatedListener {

        /**
         * The shortcut was created.
         * @param shortcut The short cut created.
         */
        void onShortcutCreated(ShortcutItem shortcut);

        /**
         * The shortcut was not created.
         */
        void onShortcutFailed();
    }

    /**
     * Handler for received activity results.
     */
    private class ActivityResultHandler
            implements com.velnenor.home.ActivityResultHandler.ActivityResultListener {

        /**
         * Converts one activity result into exactly one callback on the caller's listener.
         */
        private final OnShortcutCreatedListener mListener;
        private final Handler mHandler;

        private ActivityResultHandler(OnShortcutCreatedListener listener, Handler handler) {
            mListener = listener;
            mHandler = handler;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A cancelled or failed launch, a null result intent, missing extras or a missing
            // shortcut intent each report failure. The listener is never left without an answer.
            if (data != null && resultCode == Activity.RESULT_OK) {
                Bundle resultsBundle = data.getExtras();
                if (resultsBundle == null) {
                    notifyShortcutFailed(mHandler, mListener);
                } else {
                    ShortcutItem si = getItemFromIntent(resultsBundle);
                    if (si != null) {
                        notifyShortcutCreated(mHandler, mListener, si);
                    } else {
                        notifyShortcutFailed(mHandler, mListener);
                    }
                }
            } else {
                notifyShortcutFailed(mHandler, mListener);
            }
        }
    }

    /**
     * Constructor. Keeps the context and storage references.
     *
     * @param context The context.
     * @param storage The storage.
     */
    public ShortcutManager(Context context, Storage storage) {
        mContext = context;
        mStorage = storage;
    }

    /**
     * Adds a listener.
     *
     * @param listener The listener.
     * @param handler The handler the listener is notified on.
     */
    public void addOnShortcutEventListener(OnShortcutEventListener listener, Handler handler) {
        mListeners.registerObserver(listener, handler);
    }

    /**
     * Remove a listener.
     *
     * @param listener The listener.
     */
    public void removeOnShortcutEventListener(OnShortcutEventListener listener) {
        mListeners.unregisterObserver(listener);
    }

    /**
     * Processes intents from shortcuts.
     * @param intent the intent to process.
     * @return true if process is ok, else false.
     */
    public synchronized boolean onReceive(Intent intent) {
        // A null intent, a missing action or missing extras all return false without touching
        // storage. The method is synchronized, so install and remove requests handled through this
        // manager run one at a time.
        String action = intent != null ? intent.getAction() : null;
        Bundle resultsBundle = intent != null ? intent.getExtras() : null;
        boolean success = false;
        if (action != null && resultsBundle != null) {
            if ("ShortcutService.INSTALL_SHORTCUT".equals(action)) {
                // Fetch the intent
                Intent dataIntent = (Intent) resultsBundle.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
                if (dataIntent != null) {
                    // A shortcut intent with no action is given ACTION_VIEW. A launcher-style MAIN
                    // intent gets new-task flags so that starting it from home opens or resumes
                    // the target app's task. This runs before getItemFromIntent reads the same
                    // extras again.
                    if (dataIntent.getAction() == null) {
                        dataIntent.setAction(Intent.ACTION_VIEW);
                    } else if (dataIntent.getAction().equals(Intent.ACTION_MAIN)
                            && dataIntent.getCategories() != null
                            && dataIntent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                        dataIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    }
                }

                ShortcutItem si = getItemFromIntent(resultsBundle);
                // A request without the "duplicate" extra allows duplicates.
                boolean allowDuplicate = getDuplicateFlagFromIntent(resultsBundle);
                // No item is built when EXTRA_SHORTCUT_INTENT is missing, so nothing is written
                // and false is returned.
                if (si != null) {
                    success = addShortCut(si, allowDuplicate);
                }
            } else if ("ShortcutService.UNINSTALL_SHORTCUT".equals(action)) {
                ShortcutItem si = getItemFromIntent(resultsBundle);
                if (si != null) {
                    success = removeShortCut(si);
                }
            }
        }
        return success;
    }

    /**
     * Sets the intent handler of the application view.
     *
     * @param intentHandler The intent handler
     */
    public void setIntentHandler(IntentHandler intentHandler) {
        mIntentHandler = intentHandler;
    }

    /**
     * Launches an intent specified elsewhere in the system. The callbacks will be called when the
     * shortcut creation is complete or fails.
     * @param shortcutIntent The intent to launch.
     * @param listener The listener.
     * @param handler The handler.
     */
    public void launchShortcutIntent(Intent shortcutIntent, OnShortcutCreatedListener listener,
            Handler handler) {
        if (mIntentHandler != null) {
            // Each launch gets its own request code and result handler, so results from
            // overlapping launches go back to the right listener.
            int requestCode = mIntentHandler.generateUniqueRequestCode();
            mIntentHandler.addActivityResultListener(requestCode,
                    new ActivityResultHandler(listener, handler));
            mIntentHandler.launchActivityForResult(shortcutIntent, requestCode, "");
        } else {
            // Without an intent handler nothing is launched and neither listener callback is ever
            // called.
            Log.e("ShortcutManager", "Launching shortcut intent failed");
        }
    }

    /** Adds a shortcut.
     *
     * @param si The shortcut item.
     * @param allowDuplicate Whether a duplicate of an existing shortcut may be added.
     * @return true if the shortcut was added.
     */
    private boolean addShortCut(ShortcutItem si, boolean allowDuplicate) {
        // Prepare grid.
        ResourceManager resourceManager = HomeApplication.getResourceManager(mContext);
        // The grid is rebuilt from the current resources on every add, so placement follows the
        // current configuration.
        Grid grid = DesktopPresenter.createDesktopGrid(resourceManager);

        boolean success = DesktopModel.writeShortcutToStorage(si, allowDuplicate, mStorage, mContext,
                grid, mMainThreadHandler);
        if (success) {
            // Listeners hear of the shortcut only after the storage write succeeded.
            notifyShortcutAdded(si);
        }
        return success;
    }

    /**
     * Bound to the main looper. Requests arrive on the service's worker thread, and the toast and
     * the desktop write both need the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /** Removes a shortcut.
     *
     * @param si The shortcut item.
     * @return true if the shortcut was removed.
     */
    private boolean removeShortCut(final ShortcutItem si) {
        boolean success = DesktopModel.deleteShortcutFromStorage(si, mStorage);
        if (success) {
            notifyShortcutRemoved(si);

            // The toast is posted because this runs on the service worker thread, not on the main
            // thread.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext,
                            mContext.getString(R.string.home_shortcut_removed_txt, si.getLabel()),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
        return success;
    }

    /**
     * Create a new bitmap for the received shortcut bitmap icon. Scale and pad it.
     * @param source The bitmap image to use.
     * @return A bitmap.
     */
    private Bitmap createScaledAndPaddedBitmap(Bitmap source) {
        Bitmap bitmap;
        // The icon is fitted to a square of icon_image_size pixels, so a value of 96 gives a 96 by
        // 96 bitmap.
        int maxSize =
                HomeApplication.getResourceManager(mContext).getDimensionPixelSize(
                        R.dimen.icon_image_size);
        bitmap = IconUtilities.createIconBitmap(source, mContext, maxSize, maxSize, 1);
        return bitmap;
    }

    /**
     * Get ShortCutItem from Intent.
     * @param resultsBundle Bundle containing information about the shortcut.
     * @return The shortcut item, null if data is missing.
     */
    private ShortcutItem getItemFromIntent(Bundle resultsBundle) {
        ShortcutItem si = null;
        // Fetch the intent
        Intent dataIntent = (Intent) resultsBundle.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
        // Without a shortcut intent this returns null, and every caller treats that as failure.
        if (dataIntent != null) {
            //Fetch the name of the icon
            Intent.ShortcutIconResource iconResource = getIconResourceFromIntent(resultsBundle);
            // The icon resource is optional. When it is absent, the package and resource name both
            // stay null.
            String iconPackage = iconResource != null ? iconResource.packageName : null;
            String iconResourceName = iconResource != null ? iconResource.resourceName : null;
            //Fetch the image
            Bitmap iconImage = getIconFromIntent(resultsBundle);
            if (iconImage != null) {
                iconImage = createScaledAndPaddedBitmap(iconImage);
            }
            //Fetch The name
            String label = resultsBundle.getString(Intent.EXTRA_SHORTCUT_NAME);
            // A missing name becomes an empty label, so the item never carries a null label.
            if (label == null) {
                label = "";
            }

            //Create the entry
            si = new ShortcutItem(iconPackage, label, dataIntent);
            si.setShortcutData(iconImage, iconPackage, iconResourceName);
        }
        return si;
    }

    /**
     * Get the duplicate allow flag from the intent bundle.
     * @param resultsBundle The intent bundle.
     * @return The flag.
     */
    private boolean getDuplicateFlagFromIntent(Bundle resultsBundle) {
        // allow duplicate icons by default
        boolean allowDuplicate = resultsBundle.getBoolean("duplicate", true);
        return allowDuplicate;
    }

    /**
     * Get the bitmap from the intent.
     * @param resultsBundle The intent data extras bundle.
     * @return The bitmap. Null if not found.
     */
    private Bitmap getIconFromIntent(Bundle resultsBundle) {
        Bitmap iconImage = null;
        Parcelable extraIcon = resultsBundle.getParcelable(Intent.EXTRA_SHORTCUT_ICON);
        // An extra of the wrong type is ignored and yields null instead of a ClassCastException.
        if (extraIcon != null && extraIcon instanceof Bitmap) {
            iconImage = (Bitmap)extraIcon;
        }
        return iconImage;
    }


    /**
     * Get the icon resource from the intent.
     * @param resultsBundle The intent data extras bundle.
     * @return The shortcut icon resource.
     */
    private Intent.ShortcutIconResource getIconResourceFromIntent(Bundle resultsBundle) {
        Intent.ShortcutIconResource iconResource = null;
        Parcelable extra = resultsBundle.getParcelable(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        if (extra != null && extra instanceof Intent.ShortcutIconResource) {
            iconResource = (Intent.ShortcutIconResource) extra;
        }
        return iconResource;
    }

    private void notifyShortcutAdded(final ShortcutItem shortcut) {
        ObserverList.DispatchRunnable<OnShortcutEventListener> runnable =
                new ObserverList.DispatchRunnable<OnShortcutEventListener>() {

            @Override
            public void run(OnShortcutEventListener listener) {
                listener.onShortcutAdded(shortcut);
            }
        };
        mListeners.notifyObservers(runnable);
    }

    private void notifyShortcutFailed(Handler handler, final OnShortcutCreatedListener listener) {
        // With no handler the listener runs synchronously on the thread that delivered the
        // activity result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onShortcutFailed();
                }
            });
        } else {
            listener.onShortcutFailed();
        }
    }

    private void notifyShortcutCreated(Handler handler, final OnShortcutCreatedListener listener,
            final ShortcutItem si) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onShortcutCreated(si);
                }
            });
        } else {
            listener.onShortcutCreated(si);
        }
    }

    private void notifyShortcutRemoved(final ShortcutItem shortcut) {
        ObserverList.DispatchRunnable<OnShortcutEventListener> runnable =
                new ObserverList.DispatchRunnable<OnShortcutEventListener>() {

            @Override
            public void run(OnShortcutEventListener listener) {
                listener.onShortcutRemoved(shortcut);
            }
        };
        mListeners.notifyObservers(runnable);
    }
}
