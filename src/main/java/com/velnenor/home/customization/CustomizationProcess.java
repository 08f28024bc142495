package com.velnenor.home.customization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.velnenor.home.ConfigPreferenceManager;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeConfigStateHandler;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.util.ObserverList;

import java.util.ArrayList;
import java.util.List;

/**
 * The host for the customization process. This determines whether a customization should be
 * done. If it should be done it calls into the customization objects to perform configuration.
 */
public class CustomizationProcess {

    private static final String TAG = "CustomizationProcess";
    private static final String PREF_CUSTOMIZATIONS_FILE = "cust_shared_prefs";
    private static final String PREF_KEY_CUSTOMIZATIONS_EXECUTED = "cust_completed";
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private ObserverList<CustomizeListener> mCustomizationListeners =
            new ObserverList<CustomizeListener>();
    /**
     * -1 means the stored bitmask has not been read yet; any other value is the cached copy of the
     * preference.
     */
    private int mCustomizationCompleted = -1;
    private ArrayList<Customization> mCustomizations = new ArrayList<Customization>();

    /**
     * Initialize internal objects, after this completes all notifications and operations are
     * done on the worker thread.
     */
    public void initialize() {
        // All customization checks and runs happen on this one thread, so the cached bitmask is
        // only touched from it.
        mBackgroundThread = new HandlerThread("CustomizationProcess");
        mBackgroundThread.start();
        Looper looper = mBackgroundThread.getLooper();
        if (looper == null) {
            throw new IllegalStateException();
        }
        mBackgroundHandler = new Handler(looper);
    }

    /**
     *  Stop the worker thread and clear all data.
     */
    public void destroy() {
        mCustomizations.clear();
        mCustomizationListeners.unregisterAll();
        // Pending checks are dropped before the looper quits, so a queued CheckCustomizationDone
        // cannot run after destroy().
        mBackgroundHandler.removeCallbacksAndMessages(null);
        mBackgroundHandler.getLooper().quit();
        mBackgroundThread.quit();
    }

    /**
     * Add a customization listener
     *
     * @param listener the listener to be notified
     * @param handler the handler the listener is called on
     */
    public void addCustomizationListener(CustomizeListener listener, Handler handler) {
        mCustomizationListeners.registerObserver(listener, handler);
    }

    /**
     * Start the customization process
     *
     * @param context The context used to get shared preferences
     * @param packageHandler Used to load all packages
     * @param factory Factory used to get the customizations to be executed.
     */
    public void customize(Context context, PackageHandler packageHandler,
            CustomizationFactory factory) {
        // The list is cleared on the caller's thread, but it is refilled on the worker thread by
        // CheckCustomizationDone.
        mCustomizations.clear();
        customize(context, packageHandler, factory.getProductCustomizations(),
                factory.getUpgradeCustomizations());
    }

    /**
     * Finalize all customizations
     */
    public void finalizeCustomization() {
        for (Customization customization : mCustomizations) {
            customization.finalizeCustomization();
        }
    }

    /**
     * Get the stored status of if a customization has been performed.
     *
     * @param context used to get shared preferences
     * @return The stored mask of customizations.
     */
    public static int readCustomization(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_CUSTOMIZATIONS_FILE, Context.MODE_PRIVATE);

        int result = prefs.getInt(PREF_KEY_CUSTOMIZATIONS_EXECUTED, 0);
        return result;
    }

    /**
     * Check the state of the customizations and call into
     * {@link CustomizationRunner} to execute.
     *
     * @param packageHandler used to load all packages, we need all
     * packages to be loaded before running a customization
     * @param productCusts the product customizations
     * @param upgradeCusts the upgrade customizations
     */
    private void customize(Context context, PackageHandler packageHandler,
            List<Customization> productCusts, List<Customization> upgradeCusts) {
        // Runs on the worker thread; the caller returns before any customization is chosen or run.
        mBackgroundHandler.post(
                new CheckCustomizationDone(context, packageHandler, productCusts, upgradeCusts));
    }

    /**
     * Notify all listeners that the customization has completed or failed
     *
     * @param success indicates the success of the customization
     * @param didRun Indicates if the customization process was run or
     * if the customization process was not executed because it was done
     * before.
     */
    private void notifyListenersComplete(final boolean success, final boolean didRun) {
        ObserverList.DispatchRunnable<CustomizeListener> runnable =
                new ObserverList.DispatchRunnable<CustomizeListener>() {
                    @Override
                    public void run(CustomizeListener observer) {
                        observer.onCustomizationCompleted(success, didRun);
                    }
        };

        mCustomizationListeners.notifyObservers(runnable);
    }

    /**
     * Notify all listeners that the customization process is starting.
     *
     * @param isUpgrade Indicates if the customization process is an upgrade.
     */
    private void notifyListenersStarting(final boolean isUpgrade) {
        ObserverList.DispatchRunnable<CustomizeListener> runnable =
                new ObserverList.DispatchRunnable<CustomizeListener>() {
                    @Override
                    public void run(CustomizeListener observer) {
                        observer.onCustomizationStarted(isUpgrade);
                    }
        };

        mCustomizationListeners.notifyObservers(runnable);
    }

    /**
     * @param cust the customization to be investigated.
     * @return true if the customization was already completed
     */
    private boolean isCustomizationCompleted(Context context, Customization cust) {
        int custsCompleted = getCustomizationsCompleted(context);
        int custValue = cust.getCustomizationIdentifier();
        // Identifiers act as bit flags, so a customization counts as done when any of its bits is
        // set in the stored mask.
        return (custValue & custsCompleted) > 0;
    }

    /**
     * Retrieve the cached status of if all currently selected customizations
     * have been performed. We use the shared preferences to store this data
     * so it might be wrong if the storage has been cleared.
     *
     * @return The stored mask of customizations.
     */
    private int getCustomizationsCompleted(Context context) {
        if (mCustomizationCompleted == -1) {
            SharedPreferences prefs = context.getSharedPreferences(
                    PREF_CUSTOMIZATIONS_FILE, Context.MODE_PRIVATE);

            mCustomizationCompleted = prefs.getInt(
                    PREF_KEY_CUSTOMIZATIONS_EXECUTED, 0);
        }
        return mCustomizationCompleted;
    }

    /**
     * Store the status of a customization that was done. Used to set and
     * unset bits indicating if a certain customization has been done.
     *
     * @param context Used to get the SharedPreferences that contains the
     * bitmask for what customization has been done
     * @param bitmask The bitmask that represents the customization.
     * @param on True if the customization was done, false will reset it.
     */
    private void setCustomizationBitmask(Context context, int bitmask, boolean on) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_CUSTOMIZATIONS_FILE, Context.MODE_PRIVATE);
        if (mCustomizationCompleted == -1) {
            mCustomizationCompleted =
                    prefs.getInt(PREF_KEY_CUSTOMIZATIONS_EXECUTED, 0);
        }
        if (on) {
            mCustomizationCompleted |= bitmask;
        } else {
            mCustomizationCompleted &= ~bitmask;
        }
        // commit() writes synchronously, so the mask is on disk before the next customization
        // starts.
        boolean success =
                prefs.edit().putInt(PREF_KEY_CUSTOMIZATIONS_EXECUTED, mCustomizationCompleted)
                            .commit();
        if (!success) {
            Log.e(TAG, "Couldn't write preferences");
        }
    }

    /**
     * Reset the bitmask in the SharedPreferences
     * @param context
     */
    private void resetCustomizationBitmask(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_CUSTOMIZATIONS_FILE, Context.MODE_PRIVATE);
        boolean success =
                prefs.edit().putInt(PREF_KEY_CUSTOMIZATIONS_EXECUTED, 0).commit();
        if (!success) {
            Log.e(TAG, "Couldn't reset customization bitmask preference");
        }
        // The cache is set to 0 even if the write failed, so this run still treats everything as
        // not done.
        mCustomizationCompleted = 0;
    }

    /**
     * Called when a {@link Customization} has completed successfully
     *
     * @param context Context needed to get Shared prefs
     * @param completed true if the customization was completed
     * @param cust The completed customization.
     */
    private void setCustomizationComplete(Context context, boolean completed,
            Customization cust) {
        int custValue = cust.getCustomizationIdentifier();
        setCustomizationBitmask(context, custValue, completed);
    }

    /**
     * Mark that we're doing an upgrade
     *
     * @param context Context needed to get Shared prefs
     * @param isUpgrade true if an upgrade is in progress.
     */
    private void setUpgradeFlag(Context context, boolean isUpgrade) {
        // Bit 30 (1 << 30 = 1073741824) marks an upgrade run, so no customization identifier may
        // use that bit.
        int upgradeBit = Integer.rotateLeft(1, 30);
        setCustomizationBitmask(context, upgradeBit, isUpgrade);
    }

    /**
     * @param flag flag to be investigated
     * @return true if the flag stored in the bitmask was an upgrade
     */
    private boolean isUpgradeFlag(int flag) {
        int upgradeBit = Integer.rotateLeft(1, 30);
        return (upgradeBit & flag) != 0;
    }

    /**
     * Handle the customization work when the listener gets the callback
     * that all packages has been loaded.
     */
    public class CustomizationRunner implements PackageHandler.OnPackagesLoadedListener {

        private Context mContext;
        private boolean mIsUpgrade;
        private ArrayList<Customization> mDoCustomizations;

        public CustomizationRunner(Context context, boolean isUpgrade,
                ArrayList<Customization> cust) {
            mContext = context;
            mIsUpgrade = isUpgrade;
            mDoCustomizations = cust;
        }

        @Override
        public void onPackagesLoaded() {
            boolean success = true;
            try {
                // The upgrade bit is stored before any work starts, so a run that stops midway can
                // be detected on the next start.
                setUpgradeFlag(mContext, mIsUpgrade);
                for (Customization customization : mDoCustomizations) {
                    customization.preCustomization();
                }
                for (Customization customization : mDoCustomizations) {
                    // Do this before the customization in case a
                    // customization would partly complete but then fail
                    customization.clearData();
                    if (!customization.applyCustomization()) {
                        Log.e(TAG, "Couldn't customize " + customization.getName());
                    }
                    customization.storeData();
                    // The completed bit is set even when applyCustomization() returned false; only
                    // a thrown exception leaves it unset.
                    setCustomizationComplete(mContext, true, customization);
                }
                for (Customization customization : mDoCustomizations) {
                    customization.postCustomization();
                }
                // A changed config makes the loaded grid both the wanted and the current grid, so
                // the config check does not trigger again.
                if (HomeConfigStateHandler.getState()
                        != HomeConfigStateHandler.ConfigState.UNCHANGED) {
                    ResourceManager rm = HomeApplication.getResourceManager(mContext);
                    String grid = rm.getLoadedConfiguration();
                    if (grid != null) {
                        // Update what state we want
                        ConfigPreferenceManager configManager =
                                new ConfigPreferenceManager(mContext);
                        configManager.setWantedGrid(grid);
                        configManager.setCurrentGrid(grid);
                    }
                    // Now we have what we wanted, unset flag to avoid an endless loop
                    HomeConfigStateHandler.setState(HomeConfigStateHandler.ConfigState.UNCHANGED);
                }
            } catch (Throwable t) {
                success = false;
                Log.e(TAG, "Couldn't execute customization for customization " + t.toString());
            } finally {
                // didRun mirrors success, so listeners see a failed run as one that did not run.
                notifyListenersComplete(success, success);
            }
        }
    }

    public class CheckCustomizationDone implements Runnable {

        private List<Customization> mProductCustomizations = new ArrayList<Customization>();
        private List<Customization> mUpgradeCustomizations = new ArrayList<Customization>();
        private Context mContext;
        private PackageHandler mPackageHandler;

        public CheckCustomizationDone(Context context, PackageHandler packageHandler,
                List<Customization> productCusts, List<Customization> upgradeCusts) {
            mContext = context;
            mPackageHandler = packageHandler;
            mProductCustomizations.addAll(productCusts);
            mUpgradeCustomizations.addAll(upgradeCusts);
        }

        @Override
        public void run() {
            int custsExecuted = getCustomizationsCompleted(mContext);
            boolean isUpgrade = false;
            // A config change always reruns every product customization, ignoring the stored mask.
            if (HomeConfigStateHandler.hasConfigChanged()) {
                mCustomizations.addAll(mProductCustomizations);
            } else if (custsExecuted == 0) {
                isUpgrade = isUpgrade(mContext, mUpgradeCustomizations);
                if (isUpgrade) {
                    mCustomizations.addAll(mUpgradeCustomizations);
                } else {
                    mCustomizations.addAll(mProductCustomizations);
                }
            } else {
                // Check what was done
                isUpgrade = isUpgradeFlag(custsExecuted);
                if (isUpgrade) {
                    // If an upgrade did not complete all upgrade customizations
                    // we give up, reset and execute the product customizations
                    boolean partlyUpgraded = false;
                    // A single missing upgrade bit is enough to discard the whole mask and fall
                    // back to the product customizations.
                    for (Customization cust : mUpgradeCustomizations) {
                        if (!isCustomizationCompleted(mContext, cust)) {
                            partlyUpgraded = true;
                        }
                    }
                    if (partlyUpgraded) {
                        resetCustomizationBitmask(mContext);
                        mCustomizations.addAll(mProductCustomizations);
                        isUpgrade = false;
                    }
                } else {
                    // Product run: only customizations whose bit is missing are queued, so an
                    // interrupted run resumes where it stopped.
                    for (Customization cust : mProductCustomizations) {
                        boolean isCustDone = isCustomizationCompleted(mContext, cust);
                        if (!isCustDone) {
                            mCustomizations.add(cust);
                        }
                    }
                }
            }

            // Nothing to do: listeners get success with didRun false, and onCustomizationStarted
            // is never called.
            if (mCustomizations.isEmpty()) {
                notifyListenersComplete(true, false);
            } else {
                CustomizationRunner runner = new CustomizationRunner(mContext, isUpgrade,
                        mCustomizations);
                notifyListenersStarting(isUpgrade);
                // The runner waits until all packages are loaded, then runs on the worker thread.
                mPackageHandler.addOnPackagesLoadedListener(runner, mBackgroundHandler);
            }
        }

        /**
         * Check if all Customizations can upgrade.
         *
         * @param context The context
         * @param upgrades list of all customizations that should be upgraded
         * @return true if the product can be upgraded.
         */
        private boolean isUpgrade(Context context, List<Customization> upgrades) {
            int upgradeCount = 0;
            for (Customization cust : upgrades) {
                boolean isUpgradeCandidate = cust.isUpgradable();
                if (isUpgradeCandidate) {
                    upgradeCount++;
                }
            }
            // All have to return true for an upgrade
            boolean isComplete = upgradeCount > 0 && upgradeCount == upgrades.size();
            if (!isComplete && upgradeCount > 0) {
                Log.w(TAG, "Incomplete upgrade, fallback to product customization");
            }
            return isComplete;
        }
    }

    /**
     * Listener for the customization process
     */
    public interface CustomizeListener {
        /**
         * Called when {@link CustomizationProcess}
         * has started the customization process.
         *
         * @param isUpgrade indicates if the customization is an upgrade
         */
        void onCustomizationStarted(boolean isUpgrade);

        /**
         * Called when {@link CustomizationProcess}
         * has been performed
         *
         * @param result indicates the success of the customization
         * @param customized indicates if the customization process has run
         * or if nothing needed to be customized.
         */
        void onCustomizationCompleted(boolean result, boolean customized);
    }
}
