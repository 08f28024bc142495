package com.velnenor.home.stk;

import android.content.Context;

import com.velnenor.home.ApplicationPreferenceManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.model.PackageHandler;

/**
 * Manager class for STK functionality.
 */
public class StkManager {

    /**
     * The array order is significant: index 0 maps to SIM slot 0 and index 1 to slot 1.
     */
    private static final String[] STK_ACTIVITIES = {
            "com.android.stk.StkLauncherActivity",
            "com.android.stk.StkLauncherActivity2",
    };

    private final PackageHandler mPackageHandler;

    private ApplicationPreferenceManager mPrefManager;

    /**
     * Guards mState so that preferences are read only once, on first use.
     */
    private Object mStateLock = new Object();

    private State mState = State.UNINITIALIZED;

    private enum State {
        UNINITIALIZED,
        INITIALIZED
    }

    /**
     * Constructor.
     *
     * @param context Context object.
     * @param packageHandler PackageHandler object for notifying package changes.
     */
    public StkManager(Context context, PackageHandler packageHandler) {
        mPackageHandler = packageHandler;
        mPrefManager = new ApplicationPreferenceManager(context);
    }

    /**
     * Stores the set up menu title for a specific SIM slot. The title can be retrieved with
     * {@link #getSetUpMenuTitle(int)}.
     *
     * @param setUpMenuTitle The set up menu title to store.
     * @param simSlotIndex The SIM slot index for which the set up menu title will be stored.
     */
    public void storeSetUpMenuTitle(String setUpMenuTitle, int simSlotIndex) {
        // Preferences are read before writing so that store() does not overwrite values that were
        // never loaded.
        loadPreferences();

        synchronized (mPrefManager) {
            mPrefManager.setStkSetupMenuTitle(setUpMenuTitle, simSlotIndex);
            mPrefManager.store();
        }
        // Notifies that the STK package changed so its launcher label can be refreshed with the
        // new title.
        mPackageHandler.packageChanged("com.android.stk");
    }

    /**
     * Gets the set up menu title in case the {@link ActivityItem} corresponds to
     * "com.android.stk".
     *
     * @param item An {@link ActivityItem}.
     * @return The set up menu title if the package name is that of STK, {@code null} otherwise.
     */
    public String getSetUpMenuTitle(ActivityItem item) {
        String setUpMenuTitle = null;
        // Activities outside the STK package, or unknown STK activity names, give null.
        if ("com.android.stk".equals(item.getPackageName())) {
            // Map the STK launcher activity to its SIM slot index
            int simSlotIndex = -1;
            if (STK_ACTIVITIES[0].equals(item.getName())) {
                simSlotIndex = 0;
            } else if (STK_ACTIVITIES[1].equals(item.getName())) {
                simSlotIndex = 1;
            }

            if (simSlotIndex != -1) {
                setUpMenuTitle = getSetUpMenuTitle(simSlotIndex);
            }
        }
        return setUpMenuTitle;
    }

    /**
     * Gets the set up menu title for the given SIM slot ID.
     * @param simSlotIndex The SIM slot index to get set up menu title for.
     * @return The set up menu title or {@code null} if STK is disabled or none has been stored.
     */
    public String getSetUpMenuTitle(int simSlotIndex) {
        String setUpMenuTitle = null;
        loadPreferences();
        // Returns null when STK is disabled, even if a title has been stored.
        if (isStkSetUpMenuEnabled()) {
            synchronized (mPrefManager) {
                setUpMenuTitle = mPrefManager.getStkSetupMenuTitle(simSlotIndex);
            }
        }
        return setUpMenuTitle;
    }

    /**
     * The lock order is mStateLock, then mPrefManager; keep it so callers never acquire the two in
     * opposite order.
     */
    private void loadPreferences() {
        synchronized (mStateLock) {
            if (!isInitialized()) {
                synchronized (mPrefManager) {
                    mPrefManager.read();
                }
                mState = State.INITIALIZED;
            }
        }
    }

    private boolean isInitialized() {
        synchronized (mStateLock) {
            return mState == State.INITIALIZED;
        }
    }

    private boolean isStkSetUpMenuEnabled() {
        synchronized (mPrefManager) {
            return mPrefManager.isStkEnabled();
        }
    }
}
