package com.velnenor.home.storage;

import android.content.Context;

import com.sahaab.home.R;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.statistics.StatisticsManager;

/**
 * The StorageManager class is responsible for handling the only instance of the
 * {@link Storage}.
 */
public class StorageManager {
    /**
     * Also serves as the guard for registering serializers, so the registration runs only once.
     */
    private static HomeDatabaseWrapper sWrapper;

    /**
     * Retrieves the instance of Storage.
     *
     * @param context a Context (preferably of the application) used to create
     *            the instance
     * @return the created or existing instance of {@link Storage}
     */
    public synchronized static Storage getStorage(Context context) {
        if (sWrapper == null) {
            // The serializers must be registered before the wrapper exists, because rows are read
            // by looking up the "item_type" column. A type left out here cannot be stored or
            // loaded.
            ItemSerializerFactory.registerSerializer(ActivityItem.class.getSimpleName(),
                    new ActivitySerializer());
            ItemSerializerFactory.registerSerializer(AdvWidgetItem.class.getSimpleName(),
                    new AdvWidgetSerializer());
            ItemSerializerFactory.registerSerializer(WidgetItem.class.getSimpleName(),
                    new WidgetSerializer());
            ItemSerializerFactory.registerSerializer(FolderItem.class.getSimpleName(),
                    new FolderSerializer());
            ItemSerializerFactory.registerSerializer(ShortcutItem.class.getSimpleName(),
                    new ShortcutSerializer());
            ItemSerializerFactory.registerSerializer(TipItem.class.getSimpleName(),
                    new TipSerializer());
            // Only the first context passed in is kept. A later call with another context gets the
            // same wrapper.
            sWrapper = new HomeDatabaseWrapper(new HomeSQLiteOpenHelper(context));
        }
        return sWrapper;
    }

    private static StatisticsManager sStatisticsManager;

    /**
     * Retrieves the {@link StatisticsManager} instance.
     *
     * @param context a Context (preferably of the application) used when creating the instance
     * @param handler the package handler
     * @return the created or existing instance of {@link StatisticsManager}
     */
    public synchronized static StatisticsManager getStatistics(Context context,
            PackageHandler handler) {
        if (sStatisticsManager == null) {
            sStatisticsManager = new StatisticsManager(getStorage(context), handler);
        }
        return sStatisticsManager;
    }

    /**
     * The badge manager.
     */
    private static BadgeManager sBadgeManager;

    /**
     * Gets the current badge manager or creates a new one if no manger exists.
     *
     * @param context a Context (preferably of the application) used when creating the manager
     * @return the badge manager
     */
    public synchronized static BadgeManager getBadgeManager(Context context) {
        if (sBadgeManager == null) {
            sBadgeManager = new BadgeManager(getStorage(context));
        }
        return sBadgeManager;
    }

    /**
     * The shortcut manager.
     */
    private static ShortcutManager sShortcutManager;

    /**
     * Gets the current shortcut manager or creates a new one if no manager exists.
     *
     * @param context a Context (preferably of the application) used when creating the manager
     * @return the shortcut manager
     */
    public static synchronized ShortcutManager getShortcutManager(Context context) {
        // The context is kept by the manager, so only the first caller's context is used.
        if (sShortcutManager == null) {
            sShortcutManager = new ShortcutManager(context, getStorage(context));
        }
        return sShortcutManager;
    }

    /**
     * The folder manager instance.
     */
    private static FolderManager sFolderManager;

    /**
     * Retrieves the folder manager.
     *
     * @param context a Context (preferably of the application) used when creating the instance
     * @param packageHandler the package handler
     * @param loadWorker the worker passed to the folder manager
     * @return a folder manager instance.
     */
    public static synchronized FolderManager getFolderManager(Context context, PackageHandler packageHandler,
                                                              Worker loadWorker) {
        // The folder manager shares the single badge manager. The worker and handler from the
        // first call are kept.
        if (sFolderManager == null) {
            // The limit is read from resources only once, when the manager is created.
            final int quantity = context.getResources().getInteger(R.integer.max_folder_miniatures);
            sFolderManager = new FolderManager(getStorage(context), packageHandler, loadWorker,
                                               getBadgeManager(context), quantity);
        }

        return sFolderManager;
    }
}
