package com.velnenor.home.model;

import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.ui.widget.AdvWidgetProviderHelper;
import com.velnenor.home.util.NamingThreadFactory;
import com.velnenor.home.util.ObserverList;
import com.velnenor.home.util.ObserverList.DispatchRunnable;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles the loading of list of packages.
 */
public class PackageHandler {

    private static final String LOG_TAG = "PackageHandler";

    private final Context mContext;

    private final PackageManager mPackageManager;

    private final ExecutorService mThreadExecutor;

    private final AtomicBoolean mInitialized = new AtomicBoolean(false);

    private final AtomicBoolean mHasLoadStarted = new AtomicBoolean(false);

    private final ObserverList<OnPackageChangeListener> mPackageUpdateObservers =
            new ObserverList<OnPackageChangeListener>();

    private final ObserverList<OnPackagesLoadedListener> mPackageLoadObservers =
            new ObserverList<OnPackagesLoadedListener>();

    private final Handler mMainHandler;

    private final AdvWidgetProviderHelper mAdvWidgetProviderHelper;

    private ConcurrentHashMap<ActivityItem, ResolveInfo> mAllActivities;

    private final CopyOnWriteArraySet<String> mAllPackages = new CopyOnWriteArraySet<String>();

    private final ConcurrentHashMap<String, Long> mInstallTimes =
            new ConcurrentHashMap<String, Long>();

    private final CopyOnWriteArraySet<String> mInternetPermission =
            new CopyOnWriteArraySet<String>();

    private final CopyOnWriteArraySet<String> mDownloadedPackages =
            new CopyOnWriteArraySet<String>();

    private final CopyOnWriteArraySet<String> mUnavailableApps =
            new CopyOnWriteArraySet<String>();

    private final CopyOnWriteArraySet<ComponentName> mAllWidgets =
            new CopyOnWriteArraySet<ComponentName>();

    private final CopyOnWriteArraySet<ComponentName> mAllAdvWidgets =
            new CopyOnWriteArraySet<ComponentName>();

    private HashMap<String, ComponentName> mAliases = new HashMap<String, ComponentName>();

    private OnPrepareForPackageChangeListener mPrepareForPackageChangeListener;

    private final boolean mIsSafeMode;

    private final DevicePolicyManager mDevicePolicyManager;

    private boolean mIsWifiOffloadEnabled;

    /**
     * Creates a new package handler.
     *
     * @param context
     *            the context as base for the searching.
     * @param packageManager
     *            a PackageManager instance to use for all operations.
     * @param helper
     *            helper for reading advanced widget information.
     */
    public PackageHandler(Context context, PackageManager packageManager, AdvWidgetProviderHelper helper) {
        mAllActivities = new ConcurrentHashMap<ActivityItem, ResolveInfo>();
        // A single thread runs every task in order, so a change, remove or availability task never
        // runs against a half-filled cache from the initial load.
        mThreadExecutor = Executors.newSingleThreadExecutor(
                new NamingThreadFactory(PackageHandler.class.getSimpleName()));
        mContext = context;
        mPackageManager = packageManager;
        mAdvWidgetProviderHelper = helper;
        mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        mAliases = getSupportedAliases();
        mMainHandler = new Handler(Looper.getMainLooper());
        mIsSafeMode = packageManager.isSafeMode();
    }

    /**
     * Sets a callback for when a package is ready to be changed.
     * @param callback The listener callback.
     */
    public void setOnPreparePackageChangeListener(OnPrepareForPackageChangeListener callback) {
        mPrepareForPackageChangeListener = callback;
    }

    /**
     * Records a package change listener.
     *
     * @param listener Package change listener.
     * @param handler Handler to use when calling the listener.
     */
    public void addOnPackageChangeListener(OnPackageChangeListener listener,
            Handler handler) {
        mPackageUpdateObservers.registerObserver(listener, handler);
    }

    /**
     * Remove a package change listener. This is typically done when the listener is no longer
     * needed.
     *
     * @param listener The listener to remove.
     */
    public void removeOnPackageChangeListener(OnPackageChangeListener listener) {
        mPackageUpdateObservers.unregisterObserver(listener);
    }

    /**
     * Add a observer for when the initial package load is completed. The observer is removed when
     * triggered, since it can only occur once.
     *
     * @param listener The listener for the event.
     * @param handler When calls back the observer, this handler is used.
     */
    public void addOnPackagesLoadedListener(final OnPackagesLoadedListener listener,
            Handler handler) {
        // Need synchronization since mPackageLoadObservers access must be
        // synchronized with PackageLoaderTask.run() method which unregisters all observers.
        synchronized (this) {
            // Once loading is done the observer list has been cleared, so a late listener is
            // posted straight to its handler instead of being registered and never called.
            if (mInitialized.get()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPackagesLoaded();
                    }
                });
            } else {
                mPackageLoadObservers.registerObserver(listener, handler);
            }
        }
    }

    /**
     * Remove a listener for the initial load event. This must be done when the listener is not
     * needed anymore, even if the event has not occurred yet.
     *
     * @param listener The listener to remove.
     */
    public void removeOnPackagesLoadedListener(OnPackagesLoadedListener listener) {
        mPackageLoadObservers.unregisterObserver(listener);
    }

    /**
     * Loads the application list in a new thread.
     * Calling this function will cause mInitialized to return true when application loading has
     * finished.
     * @see #getPackages()
     * @see #getActivityResolveInfos()
     * @see #getActivityItemSet()
     * @see #getInstallTimes()
     * @see #getWidgets()
     *
     * @see #getNumberOfDownloadedActivities()
     */
    public void load() {
        // The two flags stop a second call from queueing another full load. The check and the set
        // are not atomic, so load is expected to be called from one thread.
        if (!mInitialized.get() && !mHasLoadStarted.get()) {
            loadAllPackages();
        }
    }

    /**
     * @return The installed widgets.
     */
    public Set<ComponentName> getWidgets() {
        return Collections.unmodifiableSet(mAllWidgets);
    }

    /**
     * @return The installed advanced widgets.
     */
    public Set<ComponentName> getAdvancedWidgets() {
        return Collections.unmodifiableSet(mAllAdvWidgets);
    }

    /**
     * @return List of apps that previously was installed but not available at the moment,
     * e.g. on external storage.
     */
    public Set<String> getUnavailableApps() {
        return Collections.unmodifiableSet(mUnavailableApps);
    }

    /**
     * @return List of installed packages.
     */
    public Set<String> getPackages() {
        return Collections.unmodifiableSet(mAllPackages);
    }

    /**
     * @return a list of {@link android.content.pm.ResolveInfo} that for each element (activity)
     * on the device.
     */
    public Collection<ResolveInfo> getActivityResolveInfos() {
        return Collections.unmodifiableCollection(mAllActivities.values());
    }

    /**
     * Returns an unmodifiable set of {@link ActivityItem} for each activity that can be launched
     * from Home.
     *
     * @return A set of {@link ActivityItem}.
     */
    public Set<ActivityItem> getActivityItemSet() {
        return Collections.unmodifiableSet(mAllActivities.keySet());
    }

    /**
     * Returns a set of {@link ActivityItem} for the given
     * package name. A package item is only inserted if an installed package has an intent filter
     * with action {@link Intent#ACTION_MAIN} and category
     * {@link Intent#CATEGORY_LAUNCHER}.
     *
     * @param packagename a package name - must not be null.
     * @return a list of {@link ActivityItem}, empty if the name of the package is
     *         not installed on this device.
     */
    public Set<ActivityItem> getActivityItemSet(String packagename) {
        Set<ActivityItem> itemSubSet = new HashSet<ActivityItem>();
        Set<ActivityItem> itemSet = mAllActivities.keySet();

        for (ActivityItem item : itemSet) {
            if (item.getPackageName().equals(packagename)) {
                itemSubSet.add(item);
            }
        }
        return itemSubSet;
    }

    /**
     * Returns a specific {@link ResolveInfo} for the given
     * ActivityItem. In other words a "package-activity" for an activity.
     *
     * @param activityItem - must not be null.
     * @return a Package-Activity that represents the provided ActivityItem. Returns null
     *         if not such item exist.
     */
    public ResolveInfo getActivityResolveInfo(ActivityItem activityItem) {
        if (activityItem != null) {
            ResolveInfo resolveInfo = mAllActivities.get(activityItem);
            if (resolveInfo != null) {
                // A copy is returned so callers cannot change the cached ResolveInfo.
                return new ResolveInfo(resolveInfo);
            }
        }
        return null;
    }

    /**
     * Checks if the package is currently installed.
     *
     * @param context A context for getting the package manager.
     * @param packageName The name of the package you want to check.
     * @param activityName - the activity to check for.
     * @return True if the package and the activity is installed.
     */
    public static boolean isActivityInstalled(Context context,
            String packageName,
            String activityName) {
        if (context == null || packageName == null || activityName == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent launcherIntent = getLauncherIntent().setPackage(packageName);
        List<ResolveInfo> matchingLaunchers =
                packageManager.queryIntentActivities(launcherIntent, 0);
        for (ResolveInfo info : matchingLaunchers) {
            if (info.activityInfo != null) {
                if (packageName.equals(info.activityInfo.packageName)
                        && activityName.equals(info.activityInfo.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if the package is currently installed
     * (the result here is more direct than via getActivityItems().)
     *
     * @param packagename - a package name.
     * @param activityname - an activity or class name.
     * @return True if the package and the activity is installed.
     */
    public boolean isActivityInstalled(String packagename, String activityname) {
        ActivityItem item = new ActivityItem(packagename, activityname);
        return getActivityResolveInfo(item) != null;
    }

    /**
     * Checks if the package is currently installed
     * (the result here is more direct than via getActivityItems().)
     *
     * @param activityItem the activity item to check.
     * @return True if the package and the activity is installed.
     */
    public boolean isActivityInstalled(ActivityItem activityItem) {
        return getActivityResolveInfo(activityItem) != null;
    }

    /**
     * Tells whether a specific activity can be uninstalled or not.
     * @param activityItem - the item to check.
     *
     * @return - true if item can be uninstalled.
     */
    public boolean isActivityUninstallable(ActivityItem activityItem) {
        // The default is true. A known activity is uninstallable unless it is a system app or an
        // active device admin. An unknown activity is uninstallable only if its package is
        // currently unavailable, for example on removed external storage; otherwise it is false.
        boolean isUninstallable = true;
        ResolveInfo info = mAllActivities.get(activityItem);
        if (info != null) {
            isUninstallable = !(isSystemApplication(info.activityInfo.applicationInfo)
                    || isActivatedDeviceManagerApp(activityItem.getPackageName()));
        } else if (!mUnavailableApps.contains(activityItem.getPackageName())) {
            isUninstallable = false;
        }
        return isUninstallable;
    }

    /**
     * Gets the real activity name by looking at the aliases.
     *
     * @param aliasname The alias name to check.
     * @param packagename The package name
     * @return The activity that the alias refers to. Otherwise, null.
     */
    public String getTargetActivityName(String aliasname, String packagename) {
        // This returns null when either argument is null, when the alias is unknown, or when the
        // alias belongs to another package.
        String result = null;
        if (aliasname != null && packagename != null) {
            ComponentName info = mAliases.get(aliasname);
            if (info != null && info.getPackageName() != null
                    && info.getPackageName().equals(packagename)) {
                result = info.getClassName();
                result = getQualifiedName(result, packagename);
            }
        }
        return result;
    }

    /**
     * Get the the installtime of the package specified by the {@link #getPackages()}.
     *
     * @param packagename The package name of whose install time we want.
     * @param installtimes A map containing the installtimes. If 0, then no install time could
     *        be retrieved.
     * @return Number of milliseconds since the epoch given by {@link System#currentTimeMillis()}
     *         for with the package was installed.
     */
    public static long getPackageInstallTime(String packagename,
            Map<String, Long> installtimes) {
        // A package with no recorded time gives 0.
        Long installtime = installtimes.get(packagename);
        return installtime == null ? 0 : installtime.longValue();
    }

    /**
     * Checks if an installed package has a permission to access Internet.
     *
     * @param packagename a package name of an installed application.
     * @return true if the application has INTERNET permission, false otherwise or if
     *         wifi offload feature has not been activated.
     */
    public boolean isInternetPermissionGranted(String packagename) {
        return mInternetPermission.contains(packagename);
    }

    /**
     * Returns the displayable label of the given application. If it cannot
     * be retrieved, <code>null</code> is returned.
     *
     * @param context - context to reach the resources.
     * @param packageName - the package whose display name is requested.
     * @return the current label that represents the application in the resources.
     */
    public String getApplicationLabel(Context context, String packageName) {
        String packageLabel = null;
        if (packageName != null) {
            try {
                ApplicationInfo appInfo = mPackageManager.getApplicationInfo(packageName, 0);
                // The label may be a styled CharSequence, so it is converted to a plain String.
                packageLabel = mPackageManager.getApplicationLabel(appInfo).toString();
            } catch (NameNotFoundException e) {
                // Ignore, null is returned.
            }
        }
        return packageLabel;
    }

    /**
     * Map from package name to install time.
     *
     * @return A map of package names and install times.
     */
    public Map<String, Long> getInstallTimes() {
        return new HashMap<String, Long>(mInstallTimes);
    }

    /**
     * Traverse all installed activities and check if they exist in the downloaded set on this
     * package. If they are downloaded, they are valid items.
     *
     * <b>NOTE</b> This will go through all installed activities. Use with care.
     *
     * @return number of activities that are downloaded among the installed ones.
     */
    public int getNumberOfDownloadedActivities() {
        int numberOfDownloadedItems = 0;
        for (ActivityItem item : mAllActivities.keySet()) {
            if (isPackageDownloaded(item.getPackageName())) {
                numberOfDownloadedItems++;
            }
        }
        return numberOfDownloadedItems;
    }

    /**
     * Checks if a package name is stored in the download section.
     *
     * @param packageName The name of the package you want to check.
     * @return true if the package name is recognized as downloaded
     */
    public boolean isPackageDownloaded(String packageName) {
        return mDownloadedPackages.contains(packageName);
    }

    /**
     * @return True if the system is in Safe-Mode.
     */
    public boolean isSafeMode() {
        return mIsSafeMode;
    }

    private boolean isActivatedDeviceManagerApp(String packageName) {
        return mDevicePolicyManager.packageHasActiveAdmins(packageName);
    }

    private boolean isSystemApplication(ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private boolean isDownloadedApplication(ApplicationInfo appInfo) {
        boolean isDownloaded = false;
        if (appInfo != null && appInfo.packageName != null) {
            // System apps and apps with an active device admin are not treated as downloaded.
            if (!(isSystemApplication(appInfo) || isActivatedDeviceManagerApp(appInfo.packageName))) {
                isDownloaded = true;
            } else {
                isDownloaded = false;
            }
        }
        return isDownloaded;
    }

    private static String getQualifiedName(String name, String packageName) {
        // A relative class name gets the package prepended. For example, ".Main" in package "a.b"
        // becomes "a.b.Main". Names not starting with "." are returned unchanged.
        return packageName != null && name != null && name.startsWith(".") ?
                packageName + name : name;
    }

    // TODO: Think about having the aliases defined in .xml.
    private HashMap<String, ComponentName> getSupportedAliases() {
        HashMap<String, ComponentName> result = new HashMap<String, ComponentName>();

        result.put("com.google.android.youtube.HomeActivity",
                new ComponentName("com.google.android.youtube",
                "com.google.android.youtube.app.honeycomb.Shell$HomeActivity"));

        result.put("com.google.android.youtube.app.froyo.phone.HomeActivity",
                new ComponentName("com.google.android.youtube",
                "com.google.android.youtube.app.honeycomb.Shell$HomeActivity"));
        return result;
    }

    /**
     * Starts a new thread which loads packages present in device.
     * Calling this function will cause mInitialized to return true when
     * application loading has finished.
     */
    private void loadAllPackages() {
        // This is set before the task is queued so that package events arriving during the load
        // are queued behind it on the same single thread executor, and run only after the full
        // load.
        mHasLoadStarted.set(true);
        PackageLoaderTask loader = new PackageLoaderTask();
        mThreadExecutor.execute(loader);
    }

    /**
     * Returns a general launcher Intent (ACTION_MAIN, CATEGORY_LAUNCHER). Callers may
     * restrict it to a single package.
     *
     * @return A general launcher intent.
     *
     * @see Intent#setPackage(String)
     */
    private static Intent getLauncherIntent() {
        Intent launcherIntent = new Intent();
        launcherIntent.setAction(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return launcherIntent;
    }

    private ArrayList<String> getAllPackages(List<String> externallyStoredApps) {
        // Apps can only sit on separate external storage when that storage is not emulated. In
        // that case uninstalled packages are also listed, so apps on removed media are still seen.
        boolean appsCanBeOnExternalStorage = !Environment.isExternalStorageEmulated()
                ? true : false;

        int flags = 0;
        if (appsCanBeOnExternalStorage) {
            // Also list applications that may be stored on external storage.
            flags = PackageManager.GET_UNINSTALLED_PACKAGES;
        }
        List<ApplicationInfo> allApps =
                mPackageManager.getInstalledApplications(flags);
        ArrayList<String> allPackages = new ArrayList<String>(allApps.size());

        final boolean isSafeMode = mIsSafeMode;
        for (ApplicationInfo appInfo : allApps) {
            if (appInfo.enabled) {
                // In safe mode only system apps go into the package list. The downloaded check
                // below runs in both modes.
                if (!isSafeMode || (isSafeMode && isSystemApplication(appInfo))) {
                    if (appsCanBeOnExternalStorage) {
                        File apkFile = new File(appInfo.sourceDir);
                        // Apps flagged as external go to the caller's list for a later
                        // availability check. Internal apps count as installed only if their APK
                        // file exists.
                        if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                            externallyStoredApps.add(appInfo.packageName);
                        } else if (apkFile.exists()) {
                            allPackages.add(appInfo.packageName);
                        }
                    } else {
                        allPackages.add(appInfo.packageName);
                    }
                }
                // Disabled apps are skipped entirely, so they are never marked as downloaded.
                if (isDownloadedApplication(appInfo)) {
                    mDownloadedPackages.add(appInfo.packageName);
                }
            }
        }
        return allPackages;
    }

    private long getInstallTimeFromPackageManager(String packagename) {
        long installTime = 0;
        PackageInfo packageInfo;
        try {
            packageInfo = mPackageManager.getPackageInfo(packagename, 0);
        } catch (NameNotFoundException e) {
            return installTime;
        }
        installTime = packageInfo.firstInstallTime;
        return installTime;
    }

    private boolean getInternetPermissionFromPackageManager(String packageName) {
        int per = mPackageManager.checkPermission(android.Manifest.permission.INTERNET, packageName);
        return per == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Finds all widgets on the device.
     *
     * @return A list of widgets as ComponentName objects.
     */
    private ArrayList<ComponentName> getAllWidgets() {
        return getInstalledWidgets(null);
    }

    /**
     * Finds all advanced widgets in packages sharing the user id of this application.
     *
     * @return A list of advanced widgets as ComponentName objects.
     */
    private ArrayList<ComponentName> getAllAdvancedWidgets() {
        // Only packages sharing this app's uid whose names start with the advanced widget prefixes
        // are scanned. A null uid list yields an empty result.
        String[] sharedPackages = mPackageManager.getPackagesForUid(
                mContext.getApplicationInfo().uid);

        ArrayList<ComponentName> advWidgets = new ArrayList<ComponentName>();

        if (sharedPackages != null) {
            for (String sharedPackage : sharedPackages) {
                if (sharedPackage.startsWith("com.sonyericsson.advancedwidget.")
                        || sharedPackage.startsWith("com.velnenor.advancedwidget.")) {
                    ArrayList<ComponentName> advWidgetComponents =
                            getAdvancedWidgetComponentsFromPackage(sharedPackage);
                    if (advWidgetComponents != null) {
                        advWidgets.addAll(advWidgetComponents);
                    }
                }
            }
        }
        return advWidgets;
    }

    /**
     * Finds all installed widgets in a specific package.
     *
     * @param packageName The package name. Pass null to search all packages.
     * @return A list of widgets as ComponentName objects.
     */
    private ArrayList<ComponentName> getInstalledWidgets(String packageName) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        if (packageName != null) {
            intent.setPackage(packageName);
        }
        List<ResolveInfo> wigdetList = mPackageManager.queryBroadcastReceivers(intent, 0);

        ArrayList<ComponentName> widgets = new ArrayList<ComponentName>();
        if (wigdetList != null) {
            for (ResolveInfo info : wigdetList) {
                // Widgets from apps on external storage are left out, so they do not show up when
                // the media is not present.
                if ((info.activityInfo.applicationInfo.flags
                        & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0) {
                    widgets.add(new ComponentName(info.activityInfo.packageName,
                            info.activityInfo.name));
                }
            }
        }
        return widgets;
    }

    /**
     * Finds all installed advanced widgets in a specific package.
     *
     * @param packageName The package name. If null or not an advanced widget package, an
     *        empty list is returned.
     * @return A list of advanced widgets as ComponentName objects.
     */
    private ArrayList<ComponentName> getInstalledAdvancedWidgets(String packageName) {

        ArrayList<ComponentName> advWidgets = new ArrayList<ComponentName>();
        if (packageName != null && (packageName.startsWith("com.sonyericsson.advancedwidget.")
                || packageName.startsWith("com.velnenor.advancedwidget."))) {
            ArrayList<ComponentName> advWidgetComponents =
                    getAdvancedWidgetComponentsFromPackage(packageName);
            if (advWidgetComponents != null) {
                advWidgets.addAll(advWidgetComponents);
            }
        }
        return advWidgets;
    }

    /**
     * Finds the advanced widget components in a specific package.
     *
     * @param packageName The package name.
     * @return A list of advanced widgets as ComponentName objects.
     */
    private ArrayList<ComponentName> getAdvancedWidgetComponentsFromPackage(String packageName) {
        ArrayList<ComponentName> componentNames = new ArrayList<ComponentName>();

        try {
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            if (packageInfo != null && packageInfo.applicationInfo != null
                    && packageInfo.applicationInfo.enabled
                    && packageInfo.activities != null) {
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    Bundle metaData = activityInfo.metaData;
                    if (metaData != null) {
                        // A widget is listed only when its version is supported and its config
                        // class reports it as available.
                        float version = mAdvWidgetProviderHelper.getVersion(activityInfo);
                        boolean isAvailable = false;
                        if (AdvWidgetProviderHelper.isVersionSupported(version)) {
                            isAvailable = isAdvancedWidgetAvailable(activityInfo);
                        }
                        if (isAvailable) {
                            componentNames.add(new ComponentName(
                                    activityInfo.packageName, activityInfo.name));
                        }
                    }
                }
            }
        } catch (NameNotFoundException e) {
            Log.e(LOG_TAG, "NameNotFoundException " + e.getMessage());
        }
        return componentNames;
    }

    /**
     * Checks if advanced widget is available by loading its config class and calling
     * isAvailable.
     *
     * @param activityInfo the activity of the advanced widget.
     * @return True if advanced widget active.
     */
    protected boolean isAdvancedWidgetAvailable(ActivityInfo activityInfo) {
        boolean isAvailable = true;
        Bundle metaData = activityInfo.metaData;
        if (metaData != null) {
            // With no config class, the widget counts as available. Any failure to load, create or
            // call the config class counts as unavailable.
            String configClassName =
                    metaData.getString("com.sonyericsson.advwidget.configclass");
            if (configClassName != null) {
                try {
                    Context packageContext =
                            mContext.createPackageContext(activityInfo.packageName,
                                        Context.CONTEXT_INCLUDE_CODE);
                    Class<?> clazz = packageContext.getClassLoader().loadClass(configClassName);
                    // The config class is loaded with the widget package's own code and needs a
                    // public no-argument constructor plus a public isAvailable(Context,
                    // ComponentName) method that returns a Boolean.
                    Object config = clazz.newInstance();
                    Method method = clazz.getMethod("isAvailable", Context.class, ComponentName.class);
                    isAvailable = (Boolean) method.invoke(config, packageContext,
                            new ComponentName(activityInfo.packageName, activityInfo.name));
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Cannot load or call Config class" + e.getMessage());
                    isAvailable = false;
                }
            }
        }
        return isAvailable;
    }

    /**
     * Finds all activities on the phone, and find install times of each package.
     *
     * @param installtimes A map in which installtimes will be inserted for every activity (package).
     * @return A map of all installed activities.
     */
    private HashMap<ActivityItem, ResolveInfo> getAllActivities(HashMap<String, Long> installtimes) {
        Intent launcherIntent = getLauncherIntent();
        List<ResolveInfo> resolveInfoList = mPackageManager.queryIntentActivities(launcherIntent, 0);
        HashMap<ActivityItem, ResolveInfo> result =
                new HashMap<ActivityItem, ResolveInfo>(resolveInfoList.size());
        long installtime;
        for (ResolveInfo resolveInfo: resolveInfoList) {
            if (resolveInfo.activityInfo != null) {
                result.put(new ActivityItem(resolveInfo), resolveInfo);
                // The install time is looked up once per package, even when the package has
                // several launcher activities. A package that cannot be found gets 0.
                if (!installtimes.containsKey(resolveInfo.activityInfo.packageName)) {
                    installtime = getInstallTimeFromPackageManager(
                            resolveInfo.activityInfo.packageName);
                    installtimes.put(resolveInfo.activityInfo.packageName, installtime);
                }
            }
        }
        return result;
    }

    private ArrayList<String> getAllInternetPermissions() {
        ArrayList<String> result = new ArrayList<String>();
        String[] permissionStringArray = new String[] {
                android.Manifest.permission.INTERNET
        };
        List<PackageInfo> packageInfoList = mPackageManager.getPackagesHoldingPermissions(
                permissionStringArray, PackageManager.GET_PERMISSIONS);
        if (packageInfoList != null) {
            for (PackageInfo packageInfo : packageInfoList) {
                result.add(packageInfo.packageName);
            }
        }
        return result;
    }

    private void addPackageInfo(List<ResolveInfo> resolveList,
            ArrayList<ComponentName> widgetList,
            ArrayList<ComponentName> advancedWidgetList,
            String packagename) {

        // Add all info
        for (ResolveInfo resolveInfo: resolveList) {

            mAllActivities.put(new ActivityItem(resolveInfo), resolveInfo);
        }

        mAllWidgets.addAll(widgetList);
        mAllAdvWidgets.addAll(advancedWidgetList);
        // A package that becomes available is no longer reported as unavailable.
        mUnavailableApps.remove(packagename);
        mAllPackages.add(packagename);

        // Internet permission is tracked only while wifi offload is enabled, so
        // isInternetPermissionGranted is false for every package otherwise.
        if (mIsWifiOffloadEnabled &&
                getInternetPermissionFromPackageManager(packagename)) {
            mInternetPermission.add(packagename);
        }

        // Check if package is downloaded and get its install time.
        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packagename, 0);
            if (isDownloadedApplication(applicationInfo)) {
                mDownloadedPackages.add(applicationInfo.packageName);
            }
            Long installtime = getInstallTimeFromPackageManager(applicationInfo.packageName);
            mInstallTimes.put(packagename, installtime);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to check if package is downloaded or get install time");
        }
    }

    private void removePackageInfo(String packagename) {

        // Remove all info
        removeActivities(packagename);
        removeWidgets(packagename);
        removeAdvancedWidgets(packagename);
        mAllPackages.remove(packagename);
        mInstallTimes.remove(packagename);
        mUnavailableApps.remove(packagename);
        mDownloadedPackages.remove(packagename);
        if (mIsWifiOffloadEnabled) {
            mInternetPermission.remove(packagename);
        }
    }

    private void removeWidgets(String packageName) {
        List<ComponentName> toBeRemove = new ArrayList<ComponentName>();
        for (ComponentName component : mAllWidgets) {
            if (component.getPackageName().equals(packageName)) {
                toBeRemove.add(component);
            }
        }
        mAllWidgets.removeAll(toBeRemove);
    }

    private void removeAdvancedWidgets(String packageName) {
        List<ComponentName> toBeRemove = new ArrayList<ComponentName>();
        for (ComponentName component : mAllAdvWidgets) {
            if (component.getPackageName().equals(packageName)) {
                toBeRemove.add(component);
            }
        }
        mAllAdvWidgets.removeAll(toBeRemove);
    }

    private void removeActivities(String packagename) {
        // Matching keys are collected first and removed afterwards, so removal never happens while
        // iterating the key set.
        ArrayList<ActivityItem> toBeRemove = new ArrayList<ActivityItem>();

        Iterator<ActivityItem> it = mAllActivities.keySet().iterator();
        while (it.hasNext()) {
            ActivityItem item = it.next();
            if (packagename.equals(item.getPackageName())) {
                toBeRemove.add(item);
            }
        }

        it = toBeRemove.iterator();
        while (it.hasNext()) {
            ActivityItem resolveInfo = it.next();
            mAllActivities.remove(resolveInfo);
        }
    }

    /**
     * Called when a new package is installed.
     *
     * @param packagename The name of the newly installed package that should be available.
     */
    public void packageAdded(String packagename) {
        // Ignored until the initial load has started
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new LoadAvailablePackageTask(packagename));
        }
    }

    /**
     * Called when a previously installed package is changed.
     *
     * @param packagename The name of the newly changed package.
     */
    public void packageChanged(String packagename) {
        // If a package shares Home's user id, this process is killed at once and the change task
        // below is never queued.
        if (isHomeSharedUserId(packagename)) {
            // A package sharing Home's user id changed; restart the Home process.
            Process.killProcess(Process.myPid());
        }

        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageChangedTask(packagename));
        }
    }

    /**
     * Called when a previously installed package is removed.
     *
     * @param packagename The name of the removed package.
     */
    public void packageRemoved(String packagename) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageRemovedTask(packagename));
        }
    }

    /**
     * Called when packages that are once unavailable are now available.
     *
     * @param packageNames Packages that should now be available.
     */
    public void packagesAvailable(String[] packageNames) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageAvailableTask(packageNames));
        }
    }

    /**
     * Called when packages that have been installed become unavailable.
     *
     * @param packageNames Packages that are now unavailable.
     */
    public void packagesUnavailable(String[] packageNames) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageUnavailableTask(packageNames));
        }
    }

    private boolean isHomeSharedUserId(String packagename) {
        String sharedUserId = getSharedUserId(packagename);
        // A null shared user id, including one for a package that is not found, never matches, so
        // ordinary packages do not trigger the restart.
        return sharedUserId != null
                && sharedUserId.equals(getSharedUserId(mContext.getPackageName()));
    }

    private String getSharedUserId(String packagename) {
        String sharedUserId = null;
        PackageInfo packageInfo;
        try {
            packageInfo = mPackageManager.getPackageInfo(packagename, 0);
            sharedUserId = packageInfo.sharedUserId;
        } catch (NameNotFoundException e) {
            Log.e(LOG_TAG, packagename + " is not Found. " + e.getMessage());
        }
        return sharedUserId;
    }

    private class LoadAvailablePackageTask implements Runnable {

        private final String mPackagename;

        /**
         * Creates a new load task.
         *
         * @param packagename the package to load.
         */
        public LoadAvailablePackageTask(String packagename) {
            this.mPackagename = packagename;
        }

        @Override
        public void run() {
            // Get all info
            Intent intent = getLauncherIntent().setPackage(mPackagename);
            List<ResolveInfo> resolveList = mPackageManager.queryIntentActivities(intent, 0);
            ArrayList<ComponentName> widgetList = getInstalledWidgets(mPackagename);
            ArrayList<ComponentName> advancedWidgetList =
                    getInstalledAdvancedWidgets(mPackagename);

            addPackageInfo(resolveList, widgetList, advancedWidgetList, mPackagename);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            DispatchRunnable<OnPackageChangeListener> runnable =
                    new DispatchRunnable<OnPackageChangeListener>() {
                @Override
                public void run(OnPackageChangeListener listener) {
                    listener.onPackageAdded(mPackagename);
                }
            };

            mPackageUpdateObservers.notifyObservers(runnable);
        }
    }

    private class PackageChangedTask implements Runnable {
        private final String mPackagename;

        public PackageChangedTask(String packagename) {
            this.mPackagename = packagename;
        }

        @Override
        public void run() {
            // Get all new info
            Intent intent = getLauncherIntent().setPackage(mPackagename);
            List<ResolveInfo> resolveList = mPackageManager.queryIntentActivities(intent, 0);
            ArrayList<ComponentName> widgets = getInstalledWidgets(mPackagename);
            ArrayList<ComponentName> advancedWidgets = getInstalledAdvancedWidgets(mPackagename);

            // Remove old info
            removePackageInfo(mPackagename);
            // Insert it
            addPackageInfo(resolveList, widgets, advancedWidgets, mPackagename);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This listener is called on the main thread before the change listeners,
                    // after the caches already hold the new state.
                    if (mPrepareForPackageChangeListener != null) {
                        mPrepareForPackageChangeListener.onPrepareForPackageChange(mPackagename);
                    }
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            DispatchRunnable<OnPackageChangeListener> runnable =
                    new DispatchRunnable<OnPackageChangeListener>() {
                @Override
                public void run(OnPackageChangeListener listener) {
                    listener.onPackageChanged(mPackagename);
                }
            };

            mPackageUpdateObservers.notifyObservers(runnable);
        }
    }

    private class PackageRemovedTask implements Runnable {
        private final String mPackagename;

        public PackageRemovedTask(String packagename) {
            this.mPackagename = packagename;
        }

        @Override
        public void run() {
            // Remove all info.
            removePackageInfo(mPackagename);

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPrepareForPackageChangeListener != null) {
                        mPrepareForPackageChangeListener.onPrepareForPackageChange(mPackagename);
                    }
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            DispatchRunnable<OnPackageChangeListener> runnable =
                    new DispatchRunnable<OnPackageChangeListener>() {
                @Override
                public void run(OnPackageChangeListener listener) {
                    // The null check only guards against a null observer being passed in; removal
                    // is otherwise the same as the other notifications.
                    if (listener != null) {
                        listener.onPackageRemoved(mPackagename);
                    }
                }
            };

            mPackageUpdateObservers.notifyObservers(runnable);
        }
    }

    private class PackageAvailableTask implements Runnable {

        private final String[] mPackageNames;

        /**
         * Creates a new task.
         *
         * @param packageNames the packages that became available.
         */
        public PackageAvailableTask(String[] packageNames) {
            mPackageNames = packageNames;
        }

        @Override
        public void run() {
            for (String packageName : mPackageNames) {
                Intent intent = getLauncherIntent().setPackage(packageName);
                List<ResolveInfo> resolveList = mPackageManager.queryIntentActivities(intent, 0);
                ArrayList<ComponentName> widgetList = getInstalledWidgets(packageName);
                ArrayList<ComponentName> advancedWidgetList =
                        getInstalledAdvancedWidgets(packageName);

                addPackageInfo(resolveList, widgetList, advancedWidgetList, packageName);
            }

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPrepareForPackageChangeListener != null) {
                        for (String packageName : mPackageNames) {
                            mPrepareForPackageChangeListener
                                    .onPrepareForPackageChange(packageName);
                        }
                    }
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {
            DispatchRunnable<OnPackageChangeListener> runnable =
                    new DispatchRunnable<OnPackageChangeListener>() {
                @Override
                public void run(OnPackageChangeListener listener) {
                    // Packages that become available or unavailable are reported to listeners as
                    // changed, once per package name, not as added or removed.
                    if (listener != null) {
                        for (String packageName : mPackageNames) {
                            listener.onPackageChanged(packageName);
                        }
                    }
                }
            };

            mPackageUpdateObservers.notifyObservers(runnable);
        }
    }

    private class PackageUnavailableTask implements Runnable {

        private final String[] mPackageNames;

        /**
         * Creates a new task.
         *
         * @param packageNames the packages that became unavailable.
         */
        public PackageUnavailableTask(String[] packageNames) {
            mPackageNames = packageNames;
        }

        @Override
        public void run() {
            for (String packageName : mPackageNames) {
                removePackageInfo(packageName);
                // The package is added to the unavailable set after removePackageInfo, because
                // that call clears it from the same set.
                mUnavailableApps.add(packageName);
            }

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners();
                }
            });
        }

        private void notifyListeners() {

            DispatchRunnable<OnPackageChangeListener> runnable =
                    new DispatchRunnable<OnPackageChangeListener>() {
                @Override
                public void run(OnPackageChangeListener listener) {
                    if (listener != null) {
                        for (String packageName : mPackageNames) {
                            listener.onPackageChanged(packageName);
                        }
                    }
                }
            };

            mPackageUpdateObservers.notifyObservers(runnable);
        }
    }

    /**
     * The PackageLoaderTask class is responsible for getting the packages that
     * can be launched in the background thread.
     * It will also notify the registered listeners when it has finished
     * loading the packages.
     *
     * @see PackageHandler#addOnPackagesLoadedListener(OnPackagesLoadedListener, Handler)
     */
    private class PackageLoaderTask implements Runnable {

        @Override
        public void run() {
            Log.d(LOG_TAG, "Running PackageLoaderTask");

            ArrayList<String> potentiallyUnavailableApps = new ArrayList<String>();
            // The initial capacity is only a sizing hint and does not limit the number of
            // packages.
            HashMap<String, Long> allInstallationTimes = new HashMap<String, Long>(200);
            ArrayList<String> allPackages = getAllPackages(potentiallyUnavailableApps);
            HashMap<ActivityItem, ResolveInfo> allActivities =
                    getAllActivities(allInstallationTimes);
            ArrayList<ComponentName> allWidgets = getAllWidgets();
            ArrayList<ComponentName> allAdvWidgets = getAllAdvancedWidgets();

            ArrayList<String> unavailableApps = new ArrayList<String>();
            Collection<ResolveInfo> allActivityValues = allActivities.values();
            // An externally stored app counts as available only if it has a launcher activity.
            // Without one it is recorded as unavailable instead of installed.
            for (String string : potentiallyUnavailableApps) {
                boolean available = isAvailable(string, allActivityValues);

                if (!available) {
                    unavailableApps.add(string);
                } else {
                    allPackages.add(string);
                }
            }

            mAllPackages.addAll(allPackages);
            mAllWidgets.addAll(allWidgets);
            mAllAdvWidgets.addAll(allAdvWidgets);
            // The map is replaced as a whole, not filled in place, so readers see either the empty
            // initial map or the complete loaded set. Incremental tasks later mutate this new
            // instance.
            mAllActivities = new ConcurrentHashMap<ActivityItem, ResolveInfo>(allActivities);

            mUnavailableApps.addAll(unavailableApps);
            mInstallTimes.putAll(allInstallationTimes);

            // The wifi offload state is computed only here, during the initial load, so it stays
            // at its default of false until loading runs, and later package changes do not
            // recompute it.
            checkWifiOffloadPackageExist();
            if (mIsWifiOffloadEnabled) {
                mInternetPermission.addAll(getAllInternetPermissions());
            }

            // Synchronized to ensure that all observers have been added before we unregister
            // the observers
            synchronized (PackageHandler.this) {
                mInitialized.set(true);
                notifyListeners();
            }

            // Now that we have notified our observers we don't need them anymore
            // prevent leaking.
            mPackageLoadObservers.unregisterAll();
        }

        private boolean isAvailable(String packagename,
                Collection<ResolveInfo> allActivities) {
            boolean available = false;
            for (ResolveInfo resolveInfo : allActivities) {
                // This assumes every cached ResolveInfo has activityInfo. getAllActivities only
                // stores entries for which it is non-null.
                String activityPackageName = resolveInfo.activityInfo.packageName;
                if (activityPackageName != null && activityPackageName.equals(packagename)) {
                    available = true;
                    break;
                }
            }
            return available;
        }

        private void notifyListeners() {
            Log.d(LOG_TAG, "onPackagesLoaded");
            DispatchRunnable<OnPackagesLoadedListener> runnable =
                    new DispatchRunnable<OnPackagesLoadedListener>() {
                @Override
                public void run(OnPackagesLoadedListener listener) {
                    listener.onPackagesLoaded();
                }
            };
            mPackageLoadObservers.notifyObservers(runnable);
        }
    }

    /**
     * Whenever the list of packages are retrieved this listener
     * will be notified.
     *
     * @see PackageHandler#addOnPackagesLoadedListener(OnPackagesLoadedListener, Handler)
     * @see PackageHandler#removeOnPackagesLoadedListener(OnPackagesLoadedListener)
     */
    public interface OnPackagesLoadedListener {
        /**
         * Called when all packages have been retrieved from the device.
         * This can only be called once if registered, so there is no need
         * to unregister it once the callback has been run.
         */
        public void onPackagesLoaded();

    }

    /**
     * Notified before the package change listeners are told that a package changed.
     *
     * @see PackageHandler#setOnPreparePackageChangeListener(OnPrepareForPackageChangeListener)
     */
    public interface OnPrepareForPackageChangeListener {

        /**
         * Called before a package is changed.
         * @param packageName Name of the package.
         */
        public void onPrepareForPackageChange(String packageName);
    }

    /**
     * @return True if the wifi offload feature is enabled.
     */
    public boolean isWifiOffloadEnabled() {
        return mIsWifiOffloadEnabled;
    }

    private void checkWifiOffloadPackageExist() {
        // Offload is treated as enabled only when the named package holds the named permission. If
        // that package is not installed, the check is not granted.
        int per = mPackageManager.checkPermission("com.velnenor.home.permission.WIFIOFFLOAD",
                "com.velnenor.vzwwifioffload");
        if (per == PackageManager.PERMISSION_GRANTED) {
            mIsWifiOffloadEnabled = true;
        } else {
            mIsWifiOffloadEnabled = false;
        }
    }
}
