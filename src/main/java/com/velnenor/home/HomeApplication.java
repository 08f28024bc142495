/*
 * Builds the objects shared across the home app when the process starts, and hands them out
 * through getters. onCreate reads the tablet-layout flag, creates a main-thread handler and a
 * background worker, and sets up the resource manager. While doing so it chooses which grid
 * configuration to load and records the resulting state in HomeConfigStateHandler. It then creates
 * the package handler and registers its two broadcast receivers, and loads preferences. The
 * desktop model and the stk manager are created on first request. Building the model first
 * initializes both widget managers and loads the package handler, then loads the model itself.
 */
package com.velnenor.home;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.sahaab.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.HomePreferences;
import com.velnenor.home.customization.CustomizationProcess;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.ga.HomeGtmContainerLoadHelper;
import com.velnenor.home.model.AvailabilityReceiver;
import com.velnenor.home.model.ItemCreatorImpl;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageReceiver;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.stk.StkManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.ui.widget.AdvWidgetProviderHelper;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

/**
 * An application used to keep globally shared objects.
 */
public class HomeApplication extends Application {
    /**
     * Set once from a resource boolean at application creation; HomeActivity reads it through
     * useTabletLayout when sizing the wallpaper.
     */
    private static boolean sUseTabletLayout;

    private PackageReceiver mPackageReceiver;

    private AvailabilityReceiver mAvailabilityReceiver;

    private PackageHandler mPackageHandler;

    /**
     * Null until the first getDesktopModel call builds it through createDesktopModel.
     */
    private DesktopModel mDesktopModel;

    private StkManager mStkManager;

    private Worker mWorker;

    private Handler mHandler;

    private HomePreferences mHomePreferences;

    private ResourceManager mResourceManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so the static flag is set before anything created later can read it.
        initLayoutType(getResources());
        mHandler = new Handler(Looper.getMainLooper());
        // Background-priority worker thread, shared with the widget managers and the folder
        // manager.
        mWorker = new Worker("MainWorker", Process.THREAD_PRIORITY_BACKGROUND);
        Context context = getApplicationContext();
        // Must come before the PackageHandler is created, since its AdvWidgetProviderHelper is
        // given mResourceManager, which is still null until createResourceManager returns.
        createResourceManager();
        mPackageHandler = new PackageHandler(context, context.getPackageManager(),
                new AdvWidgetProviderHelper(mResourceManager));
        // Both receivers forward to mPackageHandler, so they are registered only after it exists.
        createAndRegisterPackageReceiver();
        createAndRegisterAvailabilityReceiver();
        mHomePreferences = new HomePreferences(context);
        mHomePreferences.load();
        HomeGtmContainerLoadHelper.loadContainer(this);
    }

    private static void initLayoutType(Resources resources) {
        sUseTabletLayout = resources.getBoolean(R.bool.is_large_screen);
    }

    /**
     * @return {@code true} if the layout system should use a tablet layout.
     */
    public static boolean useTabletLayout() {
        return sUseTabletLayout;
    }

    /**
     * @return The package handler to be used.
     */
    public PackageHandler getPackageHandler() {
        return mPackageHandler;
    }

    /**
     * @return The stk manager to be used.
     */
    public synchronized StkManager getStkManager() {
        // Synchronized, so concurrent first callers all receive the same instance.
        if (mStkManager == null) {
            mStkManager = new StkManager(getApplicationContext(), getPackageHandler());
        }
        return mStkManager;
    }

    /**
     * @param context The context that will be used to obtain the {@link ResourceManager}
     *            instance.
     * @return The {@link ResourceManager} instance for the application.
     */
    public static ResourceManager getResourceManager(Context context) {
        // The cast requires the context's application to be HomeApplication; any other application
        // class throws ClassCastException.
        return ((HomeApplication) context.getApplicationContext()).mResourceManager;
    }

    /**
     * @return The worker thread.
     */
    public Worker getWorker() {
        return mWorker;
    }

    @Override
    public Handler getMainThreadHandler() {
        return mHandler;
    }

    /**
     * @return The preferences used in the application
     */
    public HomePreferences getPreferences() {
        return mHomePreferences;
    }

    /**
     * Returns the {@link DesktopModel} object instance, creating it if needed.
     *
     * @return The model used for storing desktop representation.
     */
    public DesktopModel getDesktopModel() {
        if (mDesktopModel == null) {
            mDesktopModel = createDesktopModel();
        }
        return mDesktopModel;
    }

    /**
     * Initializes the {@link HomeAppWidgetManager} if not already done. Must be called before
     * model load.
     */
    public void initAppWidgetManager() {
        HomeAppWidgetManager appWidgetManager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();
        // The factory keeps one instance per manager type, so only the first call creates one and
        // later calls do nothing.
        if (appWidgetManager == null) {
            appWidgetManager = new HomeAppWidgetManager(getApplicationContext(),
                    mWorker, mResourceManager);
            HomeWidgetManagerFactory.setHomeAppWidgetManagerInstance(appWidgetManager);
        }
    }

    /**
     * Initializes the {@link HomeAdvWidgetManager} if not already done. Must be called before
     * model load.
     */
    public void initAdvWidgetManager() {
        HomeAdvWidgetManager manager = HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (manager == null) {
            Context context = getApplicationContext();
            manager = new HomeAdvWidgetManager(context,
                    new AdvWidgetProviderHelper(getResourceManager(context)),
                    mWorker);
            HomeWidgetManagerFactory.setHomeAdvWidgetManagerInstance(manager);
        }
    }

    /**
     * Create and register {@link PackageReceiver}.
     */
    private void createAndRegisterPackageReceiver() {
        mPackageReceiver = new PackageReceiver(mPackageHandler);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, and a filter without any data scheme
        // matches only intents that have no data, so this line is needed for delivery.
        filter.addDataScheme("package");
        registerReceiver(mPackageReceiver, filter);
    }

    /**
     * Create and register {@link AvailabilityReceiver}.
     */
    private void createAndRegisterAvailabilityReceiver() {
        mAvailabilityReceiver = new AvailabilityReceiver(mPackageHandler);
        IntentFilter filter = new IntentFilter();
        // These broadcasts list the affected packages in extras rather than a data URI, so no
        // scheme is added.
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        registerReceiver(mAvailabilityReceiver, filter);
    }

    private void createResourceManager() {
        Context appContext = getApplicationContext();
        ResourceManager rm = new ResourceManager(appContext);
        Resources res = appContext.getResources();
        // When this is false, no grid configuration is loaded and HomeConfigStateHandler stays
        // disabled, so its getters report the default UNCHANGED state.
        boolean supportResConfig = res.getBoolean(R.bool.support_alternate_resources);
        HomeConfigStateHandler.setEnabled(supportResConfig);
        if (supportResConfig) {
            ConfigPreferenceManager configPrefMng = new ConfigPreferenceManager(appContext);
            String wantedGrid = configPrefMng.getWantedGrid();
            String currentGrid = configPrefMng.getCurrentGrid();
            String configToBeLoaded;
            HomeConfigStateHandler.ConfigState state;

            // Neither preference is stored yet. A customization bitmask of 0 selects first
            // initialization with the default configuration. Any nonzero bitmask records the
            // literal grid as both wanted and current, so the next start takes the equal branch
            // below.
            if (wantedGrid == null && currentGrid == null) {
                /* Startup. Check if customization has been applied or not */
                int custCompletedBitmask = CustomizationProcess.readCustomization(appContext);
                if (custCompletedBitmask == 0) {
                    state = HomeConfigStateHandler.ConfigState.ONGOING_FIRST_INITIALIZATION;
                    configToBeLoaded = res.getString(R.string.default_resource_configuration);
                } else {
                    /* Customization applied. Store current configuration */
                    state = HomeConfigStateHandler.ConfigState.UNCHANGED;
                    configToBeLoaded = "6x6";
                    configPrefMng.setWantedGrid(configToBeLoaded);
                    configPrefMng.setCurrentGrid(configToBeLoaded);
                }
            } else if (wantedGrid != null && currentGrid != null &&
                    wantedGrid.equals(currentGrid)) {
                state = HomeConfigStateHandler.ConfigState.UNCHANGED;
                configToBeLoaded = wantedGrid;
            } else {
                // Reached when the wanted and current grids differ, or when only one of them is
                // stored; the wanted grid is loaded.
                state = HomeConfigStateHandler.ConfigState.ONGOING_CHANGE;
                // Load the wanted resource configuration
                configToBeLoaded = wantedGrid;
            }
            // The state is recorded before the configuration loads, and
            // HomeActivity.hasConfigChanged later reads it to decide whether to replace its
            // fragment.
            HomeConfigStateHandler.setState(state);
            rm.loadConfiguration(configToBeLoaded);
        }
        mResourceManager = rm;
    }

    private DesktopModel createDesktopModel() {
        Context context = getApplicationContext();
        Storage storage = StorageManager.getStorage(context);
        FolderManager folderManager =
                StorageManager.getFolderManager(context, mPackageHandler, mWorker);
        BadgeManager badgeManager = StorageManager.getBadgeManager(context);
        ShortcutManager shortcutManager = StorageManager.getShortcutManager(context);
        // Both widget managers must exist before the model loads, and the package handler is
        // loaded first for the same reason.
        initAppWidgetManager();
        initAdvWidgetManager();
        mPackageHandler.load();

        TipManager tipManager = TipManager.getInstance();

        ItemCreator itemCreator = new ItemCreatorImpl(
                getResources(), mHandler, shortcutManager, folderManager);

        DesktopModel desktopModel = new DesktopModel(
                getApplicationContext(),
                mHandler,
                storage,
                mPackageHandler,
                null,
                badgeManager,
                folderManager,
                shortcutManager,
                tipManager,
                mResourceManager,
                itemCreator);
        // The model is loaded here, so every caller of getDesktopModel receives an already loaded
        // instance.
        desktopModel.load();
        mDesktopModel = desktopModel;
        return desktopModel;
    }
}
