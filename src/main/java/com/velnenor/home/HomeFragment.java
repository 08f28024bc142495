/*
 * Hosts the home screen as a retained fragment and connects it to shared singletons: the widget
 * managers, the resource loader factory and the page item view factory. It runs the first-time or
 * upgrade customization before the main view is shown, and sets screen orientation from accessory
 * and wireless display broadcasts. onCreate builds the long-lived objects once. onActivityCreated
 * and onDetach pair up for each activity the fragment is attached to, re-creating and releasing
 * the advanced widget pieces. A static active instance decides which fragment owns the shared
 * factories, and only that one registers into them or clears them on teardown.
 */
package com.velnenor.home;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sahaab.home.R;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Worker;
import com.velnenor.gagtmhelper.GaGtmSubscriber;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.bitmap.StaticBitmaps;
import com.velnenor.home.configuration.HomePreferences;
import com.velnenor.home.customization.CustomizationProcess;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.ItemCreatorImpl;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourceLoaderFactory;
import com.velnenor.home.presenter.resource.ActivityResourceLoader;
import com.velnenor.home.presenter.resource.AdvWidgetResourceLoader;
import com.velnenor.home.presenter.resource.AppWidgetResourceLoader;
import com.velnenor.home.presenter.resource.FolderResourceLoader;
import com.velnenor.home.presenter.resource.ShortcutResourceLoader;
import com.velnenor.home.presenter.resource.TipResourceLoader;
import com.velnenor.home.presenter.view.ActivityItemViewCreator;
import com.velnenor.home.presenter.view.AdvWidgetItemViewCreator;
import com.velnenor.home.presenter.view.FolderItemViewCreator;
import com.velnenor.home.presenter.view.ShortcutItemViewCreator;
import com.velnenor.home.presenter.view.TipItemViewCreator;
import com.velnenor.home.presenter.view.WidgetItemViewCreator;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.MathUtil;

import java.util.concurrent.atomic.AtomicInteger;

public class HomeFragment extends Fragment implements IntentHandler {

    /**
     * The fragment that currently owns the process-wide widget managers and factories, or null
     * when none does; isActiveInstance treats null as owned by the caller.
     */
    private static HomeFragment sActiveInstance = null;

    private Worker mWorker;

    private Handler mHandler;

    private MainView mMainView;

    /**
     * Orientation requested when no accessory or wireless display asks for another one; recomputed
     * in onActivityCreated from resources and UI mode.
     */
    private int mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;

    private final OrientationRequestReceiver mOrientationRequestReceiver = new OrientationRequestReceiver();

    /**
     * Last configuration orientation that showMainView laid out for; -1 means none yet, so the
     * first portrait or landscape showing forces a layout.
     */
    private int mCurrentOrientation = -1;

    /**
     * True from doCustomization until the completion callback ends it; keeps onActivityCreated and
     * the preferences callback from starting a second customization.
     */
    private boolean mOngoingCustomization = false;

    private Context mContext;

    private TestModeReceiver mTestModeReceiver;

    /**
     * Static so a test-mode broadcast also reaches later instances; onCreate checks it when it
     * builds a new main view.
     */
    private static boolean sTestMode;

    private final ActivityResultHandler mActivityResultHandler = new ActivityResultHandler();

    /**
     * Process-wide so request codes stay distinct across fragment instances; codes start at 100.
     */
    private static final AtomicInteger sIdCounter = new AtomicInteger(100);

    /**
     * Number of launches still waiting for onActivityResult; kept at zero or above.
     */
    private int mRequestCounter = 0;

    private ResourceHandler mResourceHandler;

    private DialogActionHandler mDialogActionHandler;

    /**
     * Whether mMainView is the activity's content view; cleared in onDetach so the next attached
     * activity gets it set again.
     */
    private boolean mIsShowing;

    private GaGtmSubscriber mSubscriber;

    /**
     * Network codes from the last seen configuration, compared in onConfigurationChanged.
     */
    private int mCurrentMcc;
    private int mCurrentMnc;
    /**
     * Restored from saved state under customization_done; once true, the preferences callback
     * shows the main view instead of customizing again.
     */
    private boolean mCustomizationDone;
    /**
     * Set by setRemoved; afterwards onActivityCreated starts neither customization nor the
     * preferences callback.
     */
    private boolean mIsRemoved = false;
    private boolean mFocused;

    /**
     * True only between onResume and the next onPause or onSaveInstanceState; callers read it
     * through canShowDialogs.
     */
    private boolean mCanShowDialogs = false;

    /**
     * Dialog reported by onDialogFragmentCreated; cancelled when the home button is pressed.
     */
    private HomeDialogFragment mCurrentDialogFragment;

    /**
     * Runs once per fragment, because setRetainInstance keeps the fragment across activity
     * recreation. If another fragment is active, this one first clears that fragment's shared
     * factories and then claims them, so the shared objects start empty for this instance. Order
     * matters here: the application widget manager is initialised before its cell dimensions are
     * computed and before the view creators that use it, and the resource handler is built before
     * MainView, which receives it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isActiveInstance()) {
            clearFactoryData();
        }
        setActiveInstance(this);
        setRetainInstance(true);

        if (savedInstanceState != null) {
            mCustomizationDone = savedInstanceState.getBoolean("customization_done", false);
            Log.d("CustomizationProcess", "onCreate, saved state:" + mCustomizationDone);
        }

        Activity activity = getActivity();
        mContext = activity.getApplicationContext();
        HomeApplication app = (HomeApplication) mContext;
        Resources res = getResources();

        mWorker = app.getWorker();
        mHandler = app.getMainThreadHandler();
        mTestModeReceiver = new TestModeReceiver();
        IntentFilter intentFilter = new IntentFilter("com.velnenor.home.action.TEST_MODE");
        // Only senders holding the test-mode permission can deliver this broadcast; it is
        // unregistered in onDestroy.
        mContext.registerReceiver(mTestModeReceiver, intentFilter,
                "com.velnenor.home.permission.TEST_MODE", null);

        PackageHandler packageHandler = app.getPackageHandler();
        packageHandler.load();

        app.initAppWidgetManager();
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory
                .getHomeAppWidgetManagerInstance();
        appWidgetManager.setIntentHandler(this);
        appWidgetManager.calculateCellDimensions(activity.getWindowManager().getDefaultDisplay());

        // Init the components related to onCreate
        mResourceHandler = createResourceHandler(packageHandler);

        ShortcutManager shortcutManager = StorageManager.getShortcutManager(mContext);
        shortcutManager.setIntentHandler(this);

        FolderManager folderManager = StorageManager.getFolderManager(mContext, packageHandler, mWorker);
        BadgeManager badgeManager = StorageManager.getBadgeManager(mContext);
        // Registers view creators for each item type except the advanced widget, whose creator
        // needs the activity and is added in onActivityCreated.
        registerPageItemViewCreators(packageHandler, appWidgetManager);
        ItemCreator itemCreator = new ItemCreatorImpl(res, mHandler, shortcutManager,
                folderManager);
        mDialogActionHandler = new DialogActionHandler();
        mMainView = new MainView(mContext, this, packageHandler, mResourceHandler, folderManager,
                badgeManager, mDialogActionHandler, itemCreator);
        mMainView.onCreate();
        mMainView.setupAccessibility();

        // Records mcc and mnc so that onConfigurationChanged reloads resources only when one of
        // them differs.
        Configuration config = getResources().getConfiguration();
        mCurrentMcc = config.mcc;
        mCurrentMnc = config.mnc;

        ViewWrappersRoot viewWrapperRoot = mMainView.setupViewWrappers();
        viewWrapperRoot.setFocusListener(mMainView);
        // Test mode may already have been switched on by a broadcast that an earlier instance
        // received.
        if (sTestMode && !mMainView.isProxyViewTestingSetup()) {
            mMainView.setupProxyViewTesting();
        }
        mIsShowing = false;
        // The subscription is dropped again in onDestroy.
        mSubscriber = new GaGtmSubscriber(mContext);
        mSubscriber.subscribeGaSettingChanges();
    }

    /**
     * @return The resource handler used to release resources in the app.
     */
    public ResourceHandler createResourceHandler(PackageHandler packageHandler) {
        // Registers a resource loader for each of the six item types in the shared factory. It
        // then wraps the factory in a ResourceHandler and makes that handler the package handler's
        // listener for upcoming package changes; onDestroy clears this listener for the active
        // instance.
        FolderManager folderManager = StorageManager.getFolderManager(mContext,
                packageHandler, mWorker);
        BadgeManager badgeManager = StorageManager.getBadgeManager(mContext);
        ActivityResourceLoader activityResourceLoader = new ActivityResourceLoader(mContext,
                packageHandler, badgeManager);
        ShortcutResourceLoader shortcutResourceLoader = new ShortcutResourceLoader(mContext);
        FolderResourceLoader folderResourceLoader = new FolderResourceLoader(mContext,
                folderManager);
        ResourceLoaderFactory factory = ResourceLoaderFactory.getFactory();
        factory.registerLoader(ActivityItem.class, activityResourceLoader);
        factory.registerLoader(ShortcutItem.class, shortcutResourceLoader);
        factory.registerLoader(FolderItem.class, folderResourceLoader);
        factory.registerLoader(WidgetItem.class, new AppWidgetResourceLoader());
        factory.registerLoader(AdvWidgetItem.class, new AdvWidgetResourceLoader());
        factory.registerLoader(TipItem.class, new TipResourceLoader());
        ResourceHandler resourceHandler = new ResourceHandler(mContext, factory);

        packageHandler.setOnPreparePackageChangeListener(resourceHandler);

        return resourceHandler;
    }

    /**
     * Registers newly created ItemViewCreators in the page item view factory.
     */
    private void registerPageItemViewCreators(PackageHandler packageHandler,
            HomeAppWidgetManager appWidgetManager) {
        ResourceManager rm = HomeApplication.getResourceManager(mContext);

        PageItemViewFactory factory = PageItemViewFactory.getFactory();
        factory.registerItemViewCreator(ActivityItem.class, new ActivityItemViewCreator(rm));
        factory.registerItemViewCreator(FolderItem.class, new FolderItemViewCreator(rm));
        factory.registerItemViewCreator(ShortcutItem.class, new ShortcutItemViewCreator(rm));
        // The widget creator gets the application widget manager, so this must run after
        // initAppWidgetManager in onCreate.
        factory.registerItemViewCreator(WidgetItem.class,
                new WidgetItemViewCreator(appWidgetManager, packageHandler));
        factory.registerItemViewCreator(TipItem.class, new TipItemViewCreator(rm));
    }

    /**
     * Runs on every attachment to a new activity, because the fragment is retained. It picks the
     * default orientation, re-creates the advanced widget manager and its loader and view creator,
     * which onDetach removed, and then either shows the main view or runs customization.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        final Context applicationContext = activity.getApplicationContext();
        HomeApplication app = (HomeApplication) applicationContext;
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();

        // Default orientation: the autoRotate resource gives USER. Otherwise a normal UI mode type
        // gives NOSENSOR, and any other mode type gives SENSOR.
        if (activity.getResources().getBoolean(R.bool.autoRotate)) {
            mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        } else {
            UiModeManager uiManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
            if (uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_NORMAL) {
                mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
            } else {
                mDefaultOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            }
        }

        // If no orientation has been set, set the default one.
        int orientation = mOrientationRequestReceiver.getOrientation();
        // The receiver's value survives activity recreation together with the retained fragment,
        // while -1 means no broadcast has arrived yet. Example: after an accessory connection it
        // holds SENSOR, so with a NOSENSOR default the new activity is asked for SENSOR again.
        if ((orientation == mDefaultOrientation) || (orientation == -1)) {
            activity.setRequestedOrientation(mDefaultOrientation);
        } else {
            activity.setRequestedOrientation(orientation);
        }

        // Create the adv widget manager and register its loader and view creator
        app.initAdvWidgetManager();
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory
                .getHomeAdvWidgetManagerInstance();
        advWidgetManager.setActivity(activity);
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory
                .getHomeAppWidgetManagerInstance();
        appWidgetManager.startListening();

        ResourceLoaderFactory factory = ResourceLoaderFactory.getFactory();
        // Registered here rather than in onCreate because onDetach unregisters the advanced widget
        // loader and view creator for each departing activity.
        factory.registerLoader(AdvWidgetItem.class, new AdvWidgetResourceLoader());
        final PackageHandler packageHandler = app.getPackageHandler();
        AdvWidgetItemViewCreator advWidgetItemViewCreator = new AdvWidgetItemViewCreator(
                advWidgetManager, packageHandler);
        PageItemViewFactory pageItemViewFactory = PageItemViewFactory.getFactory();
        pageItemViewFactory.registerItemViewCreator(AdvWidgetItem.class,
               advWidgetItemViewCreator);
        ResourceManager rm = HomeApplication.getResourceManager(applicationContext);
        // Lets the view creators pick up the resources of the configuration this activity was
        // created with.
        pageItemViewFactory.updateConfiguration(rm);

        DisplayData.updateConfiguration(getResources(), defaultDisplay);

        // If processing the customization, do not override it.
        if (!mOngoingCustomization && !mIsRemoved) {
            boolean configChanged = HomeConfigStateHandler.hasConfigChanged();

            // Without a config change, a pending restore runs first; otherwise the main view shows
            // when a customization already finished for this state, and customization runs if not.
            if (!configChanged) {
                // The callback may come later, so it checks again that this fragment is still
                // active and that no customization or removal has happened in the meantime.
                app.getPreferences().addOnLoadedListener(new HomePreferences.OnPreferencesLoadedListener() {
                    @Override
                    public void onPreferencesLoaded(HomePreferences preferences) {
                        // Do not start the customization upon existing customization instance
                        if (isActiveInstance() && !mOngoingCustomization && !mIsRemoved) {
                            // Run a customization that is pending restore
                            if (preferences.getRestoreCustomization()) {
                                HomeConfigStateHandler.setEnabled(true);
                                HomeConfigStateHandler
                                        .setState(HomeConfigStateHandler.ConfigState.ONGOING_CHANGE);
                                doCustomization(applicationContext, packageHandler);
                                // The restore flag is cleared only after the customization has
                                // been started, so a pending restore runs once.
                                preferences.setRestoreCustomization(false);
                            } else if (mCustomizationDone) {
                                showMainView();
                            } else {
                                doCustomization(applicationContext, packageHandler);
                            }
                        }
                    }
                });
            } else {
                // A configuration change always runs customization, even if one already finished
                // for the saved state.
                doCustomization(applicationContext, packageHandler);
            }
        }

        // In safe mode a long toast about removed widgets is shown on every attachment.
        if (applicationContext.getPackageManager().isSafeMode()) {
            Toast.makeText(mContext, R.string.home_safe_mode_remove_widget_toast_txt,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers the orientation receiver for the visible period; onStop unregisters it.
     */
    public void onStart() {
        super.onStart();

        if (mMainView != null) {
            mMainView.onStart();
        }

        // Removes a customization progress dialog still held by the fragment manager once
        // customization is known to be finished.
        if (mCustomizationDone) {
            dismissCustomizationDialog();
        }

        TrackingUtil.startSession(getActivity());
        mOrientationRequestReceiver.register();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mMainView != null) {
            mMainView.onResume();
        }

        // Announces an idle home screen on every resume with a broadcast carrying SCREEN_IDLE set
        // to true.
        Intent intent = new Intent("org.codeaurora.intent.action.stk.idle_screen");
        intent.putExtra("SCREEN_IDLE", true);
        getActivity().sendBroadcast(intent);
        mCanShowDialogs = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the customization flag for onCreate to restore. Dialogs are blocked from here on,
        // because committing a fragment transaction after the state is saved throws.
        outState.putBoolean("customization_done", mCustomizationDone);
        mCanShowDialogs = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a change of mcc or mnc reloads resources. For example, mcc 240 changing to 310
        // triggers a reload, while a rotation with unchanged codes does nothing here.
        if (newConfig.mcc != mCurrentMcc || newConfig.mnc != mCurrentMnc) {
            mCurrentMcc = newConfig.mcc;
            mCurrentMnc = newConfig.mnc;
            if (mMainView != null) {
                mMainView.reloadResources();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMainView != null) {
            mMainView.onPause();
        }
        mCanShowDialogs = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mMainView != null) {
            mMainView.onStop();
        }

        TrackingUtil.stopSession(getActivity());
        mOrientationRequestReceiver.unregister();
    }

    /**
     * Undoes the per-activity part of onActivityCreated. Only the active instance touches the
     * shared factories. The application widget loader stays registered because it was registered
     * in onCreate, which does not run again; only its resources are released.
     */
    @Override
    public void onDetach() {
        if (isActiveInstance()) {
            ResourceLoaderFactory factory = ResourceLoaderFactory.getFactory();

            ResourceLoader avdWidgetResourceLoader = factory
                    .getResourceLoader(AdvWidgetItem.class);
            // Resources are released by the loader's id before the loader is unregistered, since
            // the id is read from the loader object.
            if (avdWidgetResourceLoader != null && mResourceHandler != null) {
                mResourceHandler.releaseAllResourcesForLoader(
                        avdWidgetResourceLoader.getLoaderId());
                factory.unregisterLoader(AdvWidgetItem.class);
            }

            ResourceLoader appWidgetResourceLoader = factory
                    .getResourceLoader(WidgetItem.class);
            if (appWidgetResourceLoader != null && mResourceHandler != null) {
                mResourceHandler.releaseAllResourcesForLoader(
                        appWidgetResourceLoader.getLoaderId());
            }

            PageItemViewFactory pageItemViewFactory = PageItemViewFactory.getFactory();
            pageItemViewFactory.unregisterItemViewCreator(AdvWidgetItem.class);

            HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory
                    .getHomeAdvWidgetManagerInstance();
            if (advWidgetManager != null) {
                advWidgetManager.onDestroy();
            }
            // Cleared so that no destroyed manager is handed out before onActivityCreated
            // initialises a new one.
            HomeWidgetManagerFactory.setHomeAdvWidgetManagerInstance(null);
            HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory
                    .getHomeAppWidgetManagerInstance();
            if (appWidgetManager != null) {
                appWidgetManager.onDetach();
            }
        }
        if (mMainView != null) {
            mMainView.onDetach();
            // The main view outlives the activity. Removing it from its old parent lets the next
            // activity's setContentView adopt it, and mIsShowing is cleared so that showMainView
            // does so.
            ViewGroup viewGroup = (ViewGroup) mMainView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(mMainView);
            }
        }
        mIsShowing = false;

        super.onDetach();
    }

    /**
     * Final teardown of the retained fragment. Parts owned by this instance are always released.
     * The shared singletons are unlinked and cleared only if this fragment is still the active
     * one, so a newer instance keeps what it registered.
     */
    @Override
    public void onDestroy() {
        mContext.unregisterReceiver(mTestModeReceiver);
        dismissAllDialogFragments();
        if (mMainView != null) {
            mMainView.onDestroy();
            ViewGroup viewGroup = (ViewGroup) mMainView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(mMainView);
            }
            mMainView = null;
        }
        StaticBitmaps.clearAll();
        if (isActiveInstance()) {
            HomeApplication app = (HomeApplication) mContext;
            DesktopModel desktopModel = app.getDesktopModel();
            desktopModel.setResourceHandler(null);
            PackageHandler packageHandler = app.getPackageHandler();
            packageHandler.setOnPreparePackageChangeListener(null);

            ShortcutManager shortcutManager = StorageManager.getShortcutManager(mContext);
            shortcutManager.setIntentHandler(null);

            HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory
                    .getHomeAppWidgetManagerInstance();
            appWidgetManager.setIntentHandler(null);

            clearFactoryData();

            setActiveInstance(null);
        }

        // Each instance destroys its own handler; for the active one it was first unhooked from
        // the desktop model and the package handler above.
        mResourceHandler.onDestroy();
        mResourceHandler = null;

        mActivityResultHandler.removeAllListeners();
        mDialogActionHandler.removeAllListeners();
        mDialogActionHandler = null;

        mSubscriber.unsubscribeGaSettingChanges();

        super.onDestroy();
    }

    private static void setActiveInstance(HomeFragment homeFragment) {
        sActiveInstance = homeFragment;
    }

    public static HomeFragment getActiveInstance() {
        return sActiveInstance;
    }

    /**
     * True when this fragment owns the shared state or nobody does. For example, in the first
     * fragment's onCreate sActiveInstance is null, so nothing is cleared before claiming.
     */
    private boolean isActiveInstance() {
        return sActiveInstance == this || sActiveInstance == null;
    }

    /**
     * Destroys and drops both widget managers and empties both factories, leaving the process-wide
     * singletons blank for the next owner. It is static because onCreate calls it on behalf of a
     * previous instance.
     */
    private static void clearFactoryData() {
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory
                .getHomeAppWidgetManagerInstance();
        if (appWidgetManager != null) {
            appWidgetManager.onDestroy();
        }
        HomeWidgetManagerFactory.setHomeAppWidgetManagerInstance(null);

        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory
                .getHomeAdvWidgetManagerInstance();
        if (advWidgetManager != null) {
            advWidgetManager.onDestroy();
        }
        HomeWidgetManagerFactory.setHomeAdvWidgetManagerInstance(null);

        ResourceLoaderFactory.getFactory().unregisterAllLoaders();
        PageItemViewFactory.getFactory().unregisterAllItemViewCreators();
    }

    public void setRemoved() {
        mIsRemoved = true;
    }

    public void onBackButtonPressed() {
        if (mMainView != null) {
            mMainView.onBackButtonPressed();
        }
    }

    /**
     * Deferred through the main-thread handler, and the view is checked again inside because
     * onDestroy may set it to null before the runnable runs. Any open dialog is cancelled before
     * the view handles the press.
     */
    public void onHomeButtonPressed(final boolean isHomeScreenInFront) {
        if (mMainView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMainView != null) {
                        if (mCurrentDialogFragment != null) {
                            mCurrentDialogFragment.cancelDialog();
                            mCurrentDialogFragment = null;
                        }
                        mMainView.onHomeButtonPressed(isHomeScreenInFront);
                    }
                }
            });
        }
    }

    public void onDialogButtonClicked(int actionCode, Bundle bundle) {
        if (mDialogActionHandler != null) {
            mDialogActionHandler.handleDialogAction(actionCode, bundle);
        }
    }

    public void onDialogFragmentCreated(HomeDialogFragment dialogFragment) {
        mCurrentDialogFragment = dialogFragment;
    }

    /**
     * Clears the tracked dialog whichever fragment is passed.
     */
    public void onDialogFragmentDestroyed(HomeDialogFragment dialogFragment) {
        mCurrentDialogFragment = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result lowers the pending count, clamped so a result with no counted launch leaves
        // it at 0 instead of -1. For example, one launch gives 1, its result gives 0, and a
        // further result still gives 0.
        mRequestCounter = MathUtil.clamp(--mRequestCounter, 0, Integer.MAX_VALUE);
        mActivityResultHandler.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void launchActivityForResult(Intent intent, int requestCode, String failMessage) {
        // Does nothing when the fragment is not attached, since getActivity would then be null.
        // The count rises only when the launch did not throw.
        if (isAdded()) {
            Context context = getActivity().getApplicationContext();
            boolean launchSuccess = startActivitySafelyForResult(context, intent, requestCode, failMessage);
            if (launchSuccess) {
                mRequestCounter++;
            }
        }
    }

    @Override
    public void addActivityResultListener(int requestCode,
            ActivityResultHandler.ActivityResultListener listener) {
        // Listeners are keyed by request code and are called from handleActivityResult in
        // onActivityResult.
        mActivityResultHandler.addListener(requestCode, listener);
    }

    @Override
    public boolean isRequestPending() {
        return mRequestCounter != 0;
    }

    @Override
    public int generateUniqueRequestCode() {
        // Returns 100, then 101, and so on; getAndIncrement keeps codes distinct even across
        // threads.
        return sIdCounter.getAndIncrement();
    }

    /**
     * Turns accessory and wireless display broadcasts into orientation requests. It keeps the
     * latest accessory connection state and display state, so each broadcast is judged against the
     * other one's latest value. mOrientation is what onActivityCreated applies again to a new
     * activity.
     */
    private class OrientationRequestReceiver extends BroadcastReceiver {
        private int mOrientation = -1;
        /**
         * Stays -1 until a display broadcast arrives.
         */
        private int mWifiDisplayState = -1;
        /**
         * Starts at 0, the only value under which a display broadcast may choose the orientation.
         */
        private int mAccessoryConnectionState = 0;

        public void register() {
            if (getActivity() != null) {
                IntentFilter intentFilter = new IntentFilter(
                        "com.sonyericsson.extras.liveware.ACCESSORY_CONFIGURATION_CHANGE");
                intentFilter.addAction(
                        "com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED");
                // Registration failure is logged instead of thrown, so onStart continues.
                try {
                    getActivity().registerReceiver(this, intentFilter);
                } catch (IllegalArgumentException e) {
                    Logx.w(
                            "Could not register fragment as broadcastreceiver for activity, "
                                    + "this implies serious problems");
                }
            }
        }

        public void unregister() {
            if (getActivity() != null) {
                try {
                    getActivity().unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    Logx.w("Could not unregister fragment as broadcastreceiver from activity");
                }
            }
        }

        public int getOrientation() {
            return mOrientation;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final Activity activity = getActivity();

            if (activity != null) {
                // -1 means no request; setRequestedOrientation is called only when a branch below
                // chose a value.
                int newOrientation = -1;
                if ("com.sonyericsson.extras.liveware.ACCESSORY_CONFIGURATION_CHANGE"
                        .equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        int configTypes = extras.getInt(
                                "com.sonyericsson.extras.liveware.extra.EXTRA_ACCESSORY_CONFIGURATION_TYPES",
                                0);
                        // Bit 1 of the configuration types is the dock mode
                        if ((configTypes & 1) != 0) {
                            mAccessoryConnectionState = extras.getInt(
                                    "com.sonyericsson.extras.liveware.extra.EXTRA_ACCESSORY_CONNECTION_STATE",
                                    0x0);
                            // Connection state 1 requests SENSOR. State 0 requests USER when the
                            // display state is 5 and the default otherwise. Any other state
                            // requests nothing.
                            if (mAccessoryConnectionState == 1) {
                                newOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                            } else if (mAccessoryConnectionState == 0) {
                                if (mWifiDisplayState == 5) {
                                    newOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                                } else {
                                    newOrientation = mDefaultOrientation;
                                }
                            }
                        }
                    }
                } else if ("com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED"
                        .equals(intent.getAction())) {
                    // A missing extra stores -1. The display state decides orientation only while
                    // the accessory state is 0, so a SENSOR request from a connected accessory is
                    // kept.
                    mWifiDisplayState = intent.getIntExtra(
                            "com.velnenor.tvout.wifidisplay.intent.extra.WIFI_DISPLAY_STATE", -1);
                    if (mAccessoryConnectionState == 0) {
                        if (mWifiDisplayState == 5) {
                            newOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                        } else {
                            newOrientation = mDefaultOrientation;
                        }
                    }
                }
                if (newOrientation != -1) {
                    activity.setRequestedOrientation(newOrientation);
                    mOrientation = newOrientation;
                }
                // Resets the remembered orientation to the default whenever neither overriding
                // condition holds, even if no request was made above. Example: accessory state 0
                // and display state -1 leave mOrientation equal to mDefaultOrientation, which
                // onActivityCreated treats as using the default.
                if (mAccessoryConnectionState != 1 && mWifiDisplayState != 5) {
                    mOrientation = mDefaultOrientation;
                }
            }
        }
    }

    /**
     * Returns true only when startActivityForResult did not throw. If no activity matches or
     * permission is denied, failMessage is shown as a short toast unless it is empty. failMessage
     * must not be null, because isEmpty is called on it.
     */
    private boolean startActivitySafelyForResult(Context context, Intent intent,
            int requestCode, String failMessage) {
        boolean launchSuccess = false;
        try {
            startActivityForResult(intent, requestCode);
            launchSuccess = true;
        } catch (ActivityNotFoundException e) {
            if (!failMessage.isEmpty()) {
                Toast.makeText(context, failMessage, Toast.LENGTH_SHORT).show();
            }
        } catch (SecurityException e) {
            if (!failMessage.isEmpty()) {
                Toast.makeText(context, failMessage, Toast.LENGTH_SHORT).show();
            }
        }
        return launchSuccess;
    }

    /**
     * Starts the customization process with dialog and orientation handling around it. The
     * requested orientation mode is saved first and restored on completion if the fragment is
     * still attached; in between, the current configuration orientation is requested. The listener
     * is registered, together with mHandler, before customize starts the run.
     */
    private void doCustomization(Context context, PackageHandler packageHandler) {
        Storage storage = StorageManager.getStorage(context);
        FolderManager folderManager = StorageManager.getFolderManager(
                context, packageHandler, mWorker);

        final int currentOrientationMode = getActivity().getRequestedOrientation();
        mOngoingCustomization = true;
        int currentOrientation = getResources().getConfiguration().orientation;

        // Set the current orientation to be used during the customization
        getActivity().setRequestedOrientation(currentOrientation);

        final CustomizationProcess custProcess = new CustomizationProcess();
        final Context applicationContext = context;
        final PackageHandler packageHandlerRef = packageHandler;
        final ApplicationCustomizationFactory factory = new ApplicationCustomizationFactory(
                applicationContext, packageHandlerRef, folderManager, storage);
        custProcess.initialize();
        custProcess.addCustomizationListener(new CustomizationProcess.CustomizeListener() {
            // Remembers whether this run is an upgrade. That decides both the retry on failure and
            // whether completion is broadcast.
            private boolean mIsUpgrading = false;

            public void onCustomizationStarted(boolean upgrade) {
                int title;
                if (upgrade) {
                    title = R.string.home_customization_upgrading_txt;
                } else {
                    title = R.string.home_customization_run_customization_txt;
                }
                String titleString = getString(title);
                Log.d("CustomizationProcess", "onCustomizationStarted: upgrade=" + upgrade);
                mIsUpgrading = upgrade;
                showCustomizationDialog(titleString);
            }

            public void onCustomizationCompleted(boolean success, boolean executed) {
                Log.d("CustomizationProcess", "onCustomizationCompleted: success=" + success
                        + ", executed=" + executed);
                if (success) {
                    mCustomizationDone = true;
                    mOngoingCustomization = false;
                    // finalizeCustomization runs only when customization actually executed; a
                    // success with nothing to do just closes up.
                    if (executed) {
                        custProcess.finalizeCustomization();
                    }
                    dismissCustomizationDialog();
                    // The completion broadcast goes out only for a non-upgrade run that executed.
                    if (!mIsUpgrading && executed) {
                        applicationContext.sendBroadcast(
                                new Intent("com.sonyericsson.home.CUSTOMIZATION_DONE"));
                    }
                    custProcess.destroy();
                    if (isAdded()) {
                        getActivity().setRequestedOrientation(currentOrientationMode);
                    }
                    HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory
                            .getHomeAppWidgetManagerInstance();
                    if (appWidgetManager != null) {
                        // Widget listening is started again after customization, in both the
                        // success and the failure path.
                        appWidgetManager.startListening();
                    }
                    showMainView();
                } else {
                    // A failed upgrade is retried with the same process and factory while the
                    // dialog stays open. A failed first run gives up, shows the main view and
                    // leaves mCustomizationDone false, so a later onActivityCreated tries again.
                    if (mIsUpgrading) {
                        // Retry the customization while upgrading
                        custProcess.customize(applicationContext, packageHandlerRef, factory);
                    } else {
                        dismissCustomizationDialog();
                        custProcess.destroy();
                        if (isAdded()) {
                            getActivity().setRequestedOrientation(currentOrientationMode);
                        }
                        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory
                                .getHomeAppWidgetManagerInstance();
                        if (appWidgetManager != null) {
                            appWidgetManager.startListening();
                        }
                        showMainView();
                        mOngoingCustomization = false;
                    }
                }
            }
        }, mHandler);

        custProcess.customize(applicationContext, packageHandler, factory);
    }

    /**
     * Sets the main view as content once per attachment, then either forces a new layout or
     * refreshes content. Example: the first call, with mCurrentOrientation at -1 and a portrait
     * configuration, forces a layout and stores portrait; a later call still in portrait only
     * refreshes. An orientation that is neither portrait nor landscape never counts as a change.
     */
    private void showMainView() {
        if (isAdded()) {
            if (!mIsShowing && mMainView != null) {
                getActivity().setContentView(mMainView);
                mIsShowing = true;
            }

            int newOrientation = getResources().getConfiguration().orientation;

            if ((mCurrentOrientation != newOrientation)
                    && (newOrientation == Configuration.ORIENTATION_LANDSCAPE ||
                    newOrientation == Configuration.ORIENTATION_PORTRAIT)) {
                mCurrentOrientation = newOrientation;
                if (mMainView != null) {
                    mMainView.forceLayoutInNextLayoutPass();
                }
            } else {
                if (mMainView != null) {
                    mMainView.refreshViewContent();
                }
            }
        }
    }

    private void showCustomizationDialog(String title) {
        if (isAdded()) {
            FragmentManager fragmentMgr = getFragmentManager();
            // The tag check keeps repeated calls from stacking a second progress dialog.
            if (fragmentMgr.findFragmentByTag("customizationDialog") == null) {
                DialogFactory.showDialog("customizationDialog",
                        ProgressDialogFragment.newInstance(title, true, false));
            }
        }
    }

    private void dismissCustomizationDialog() {
        boolean isAdded = isAdded();
        if (isAdded) {
            DialogFragment dialog = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("customizationDialog");
            if (dialog != null) {
                // Uses dismissAllowingStateLoss because the completion callback can arrive after
                // the state was saved, where a plain dismiss would throw.
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    private void dismissAllDialogFragments() {
        FragmentManager fm = getFragmentManager();
        // Looks up every dialog tag the factory defines; the instanceof check also skips tags that
        // have no fragment.
        for (DialogFactory.Action action : DialogFactory.Action.values()) {
            Fragment dialog = fm.findFragmentByTag(action.getTag());
            if (dialog instanceof DialogFragment) {
                ((DialogFragment) dialog).dismiss();
            }
        }
        mCurrentDialogFragment = null;
    }

    /**
     * Exposes the listener registry of DialogActionResultHandler through DialogHandler. Listeners
     * are keyed by action code, and onDestroy removes them all.
     */
    private static class DialogActionHandler extends DialogActionResultHandler
            implements DialogHandler {

        @Override
        public void addDialogActionListener(int actionCode,
                DialogActionResultHandler.DialogActionListener listener) {
            addListener(actionCode, listener);
        }

        @Override
        public void removeDialogActionListener(int actionCode) {
            removeListener(actionCode);
        }
    }

    public static void setTestMode() {
        sTestMode = true;
    }

    /**
     * Switches on test mode for the whole process and sets up proxy view testing on the current
     * view if that is not done yet; views built later get it in onCreate.
     */
    public class TestModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            setTestMode();
            if (mMainView != null && !mMainView.isProxyViewTestingSetup()) {
                mMainView.setupProxyViewTesting();
            }
        }
    }

    /**
     * Passes memory pressure to the advanced widget manager, which may be null between onDetach
     * and the next onActivityCreated.
     */
    public void onTrimMemory(int level) {
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory
                .getHomeAdvWidgetManagerInstance();
        if (advWidgetManager != null) {
            advWidgetManager.onTrimMemory(level);
        }
        super.onTrimMemory(level);
    }

    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        if (mMainView != null) {
            mMainView.startSearch(initialQuery, selectInitialQuery, appSearchData);
        }
    }

    public void setFocused(boolean focused) {
        mFocused = focused;
    }

    public boolean canShowDialogs() {
        return mCanShowDialogs;
    }
}
