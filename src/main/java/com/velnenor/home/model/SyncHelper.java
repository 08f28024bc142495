package com.velnenor.home.model;

import android.content.ComponentName;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Class which responsible for a package got changed, added or removed.
 */
public class SyncHelper {

    /**
     * Sync the Model with a newly added Package. Will only add Model Items that
     * are new to the Model.
     *
     * @param addSyncable When adding new Model Items.
     * @param itemsInModel The Model Items.
     * @param activityItemsInPackage The {@link ActivityItem}s in the package to
     *            sync with.
     *
     * @return A boolean telling if the method actually did anything.
     */
    public static boolean syncPackageAdded(
            AddSyncable addSyncable,
            Collection<Item> itemsInModel,
            Collection<ActivityItem> activityItemsInPackage) {

        boolean hasChanged = false;

        for (ActivityItem itemInPackage : activityItemsInPackage) {
            // Only activities that the model lacks are offered; the return value of addDuringSync
            // decides whether anything counts as changed.
            if (!itemsInModel.contains(itemInPackage)) {
                hasChanged |= addSyncable.addDuringSync(itemInPackage);
            }
        }

        return hasChanged;
    }

    /**
     * Sync the Model with a package where something has changed, added or
     * removed. Will both add and remove Model Items to correspond with the
     * package at hand.
     *
     * @param removeSyncable When removing Model Items.
     * @param addSyncable When adding new Model Items.
     * @param itemsInModel The Model Items.
     * @param activityItemsInPackage The {@link ActivityItem}s in the package to
     *            sync with.
     * @param unavailablePackages Packages that are currently unavailable.
     * @param installedWidgets List of widgets that are currently installed in
     *            the system.
     * @param packageName Name of the package that has changed.
     * @param outItemsRemovedFromModel An empty Collection in which to put the
     *            Model Items that are removed during the sync.
     *
     * @return A boolean telling if the method actually did anything.
     */
    public static boolean syncPackageChanged(
            RemoveSyncable removeSyncable,
            AddSyncable addSyncable,
            Collection<Item> itemsInModel,
            Collection<ActivityItem> activityItemsInPackage,
            Collection<String> unavailablePackages,
            Collection<ComponentName> installedWidgets,
            Collection<ComponentName> installedAdvWidgets,
            String packageName,
            Collection<Item> outItemsRemovedFromModel) {

        // The copy is iterated instead of itemsInModel, so removeDuringSync can change the model
        // without breaking the loop, and the add step still sees the items as they were before
        // removal.
        Collection<Item> itemsToPoll = new ArrayList<>(itemsInModel);
        boolean hasChanged = false;
        if (removeSyncable != null) {
            // Removal runs first and fills outItemsRemovedFromModel; a null removeSyncable skips
            // removal and leaves that collection untouched.
            hasChanged |= syncPackageChangedRemove(removeSyncable, itemsToPoll,
                    activityItemsInPackage, unavailablePackages,
                    installedWidgets, installedAdvWidgets, packageName,
                    outItemsRemovedFromModel);
        }
        if (addSyncable != null) {
            // itemsToPoll still holds items just removed, so an activity removed above is not
            // added back in the same call.
            hasChanged |= syncPackageChangedAdd(addSyncable, itemsToPoll,
                    activityItemsInPackage);
        }
        return hasChanged;
    }

    private static boolean syncPackageChangedRemove(RemoveSyncable removeSyncable,
                                                    Collection<Item> itemsToPoll,
                                                    Collection<ActivityItem> activityItemsInPackage,
                                                    Collection<String> unavailablePackages,
                                                    Collection<ComponentName> installedWidgets,
                                                    Collection<ComponentName> installedAdvWidgets,
                                                    String packageName,
                                                    Collection<Item> outItemsRemovedFromModel) {
        boolean hasChanged = false;
        for (Item item : itemsToPoll) {
            String packageNameOfItem = item.getPackageName();
            // Items of other packages, and items with no package name, are left alone here.
            if (packageNameOfItem == null || !packageNameOfItem.equals(packageName)) {
                continue;
            } else if (item instanceof ActivityItem &&
                    !activityItemsInPackage.contains(item) &&
                    !(unavailablePackages.contains(packageNameOfItem))) {
                boolean removed = removeSyncable.removeDuringSync(item);
                if (removed) {
                    // Only items that removeDuringSync reports as removed are passed back to the
                    // caller.
                    outItemsRemovedFromModel.add(item);
                }
                hasChanged |= removed;
            } else if (item instanceof ShortcutItem && ((ShortcutItem) item).isLauncherShortcut()
                    && !(unavailablePackages.contains(packageNameOfItem))) {
                String className = ((ShortcutItem) item).getClassName();
                // A shortcut or widget with no class name cannot be matched, so it is always kept.
                if (className != null) {
                    ActivityItem shortcutItem = new ActivityItem(packageName, className);
                    if (!activityItemsInPackage.contains(shortcutItem)) {
                        boolean removed = removeSyncable.removeDuringSync(item);
                        if (removed) {
                            outItemsRemovedFromModel.add(item);
                        }
                        hasChanged |= removed;
                    }
                }
            } else if (item instanceof WidgetItem) {
                WidgetItem widget = (WidgetItem) item;
                String className = widget.getClassName();
                if (className != null) {
                    ComponentName componentName =
                            new ComponentName(packageNameOfItem, className);
                    if (!installedWidgets.contains(componentName)) {
                        boolean removed = removeSyncable.removeDuringSync(widget);
                        if (removed) {
                            outItemsRemovedFromModel.add(item);
                        }
                        hasChanged |= removed;
                    }
                }
            } else if (item instanceof AdvWidgetItem) {
                AdvWidgetItem widget = (AdvWidgetItem) item;
                String className = widget.getClassName();
                if (className != null) {
                    ComponentName componentName =
                            new ComponentName(packageNameOfItem, className);
                    if (!installedAdvWidgets.contains(componentName)) {
                        boolean removed = removeSyncable.removeDuringSync(widget);
                        if (removed) {
                            outItemsRemovedFromModel.add(item);
                        }
                        hasChanged |= removed;
                    }
                }
            }
        }
        return hasChanged;
    }

    private static boolean syncPackageChangedAdd(AddSyncable addSyncable,
                                                 Collection<Item> itemsToPoll,
                                                 Collection<ActivityItem> activityItemsInPackage) {
        boolean hasChanged = false;
        for (ActivityItem activityItem : activityItemsInPackage) {
            if (!itemsToPoll.contains(activityItem)) {
                hasChanged |= addSyncable.addDuringSync(activityItem);
            }
        }
        return hasChanged;
    }

    /**
     * Sync the Model with a removed Package. Will remove Model Items that
     * correspond to the removed package.
     *
     * @param removeSyncable When removing Model Items.
     * @param itemsInModel The Model Items.
     * @param packageName The name of the package that as been removed.
     * @param outItemsRemovedFromModel An empty Collection in which to put the
     *            Model Items that are removed during the sync.
     *
     * @return A boolean telling if the method actually did anything.
     */
    public static boolean syncPackageRemoved(
            RemoveSyncable removeSyncable,
            Collection<Item> itemsInModel,
            String packageName,
            Collection<Item> outItemsRemovedFromModel) {

        // The copy lets removeDuringSync change the model while this loop runs.
        Collection<Item> itemsToPoll = new ArrayList<>(itemsInModel);
        boolean hasChanged = false;

        for (Item item : itemsToPoll) {
            // packageName must not be null; equals on it treats items with a null package name as
            // a mismatch.
            if (packageName.equals(item.getPackageName())) {
                boolean removed = removeSyncable.removeDuringSync(item);
                if (removed) {
                    outItemsRemovedFromModel.add(item);
                }
                hasChanged |= removed;
            }
        }

        return hasChanged;
    }

    /**
     * Sync the Model with the current installed apps. Will both add and remove
     * Model Items to correspond with currently installed app state.
     *
     * @param removeSyncable When removing Model Items.
     * @param addSyncable When adding new Model Items.
     * @param itemsInModel The Model Items.
     * @param appHandler The {@link PackageHandler} to sync with.
     * @param folderHandler Handler for folder management.
     * @param outItemsRemovedFromModel An empty Collection in which to put the
     *            Model Items that are removed during the sync.
     *
     * @return A boolean telling if the method actually did anything.
     */
    public static boolean sync(
            RemoveSyncable removeSyncable,
            AddSyncable addSyncable,
            Collection<Item> itemsInModel,
            PackageHandler appHandler,
            FolderManager folderHandler,
            Collection<Item> outItemsRemovedFromModel) {

        // Same copy-then-remove-then-add order as syncPackageChanged, with the whole installed
        // state in place of a single package.
        Collection<Item> itemsToPoll = new ArrayList<>(itemsInModel);
        boolean hasChanged = false;
        if (removeSyncable != null) {
            hasChanged |= syncRemove(removeSyncable, itemsToPoll, appHandler, folderHandler,
                    outItemsRemovedFromModel);
        }
        if (addSyncable != null) {
            hasChanged |= syncAdd(addSyncable, itemsToPoll, appHandler);
        }
        return hasChanged;
    }

    private static boolean syncRemove(RemoveSyncable removeSyncable, Collection<Item> items,
                                      PackageHandler appHandler, FolderManager folderHandler,
                                      Collection<Item> outItemsRemovedFromModel) {
        // The installed state is read once before the loop, so every item is checked against the
        // same snapshot.
        Set<ActivityItem> activityItemsInstalled = appHandler.getActivityItemSet();
        Collection<ComponentName> widgetsInstalled = appHandler.getWidgets();
        Collection<ComponentName> advWidgetsInstalled = appHandler.getAdvancedWidgets();
        Collection<String> unavailablePackages = appHandler.getUnavailableApps();
        Collection<String> installedPackages = appHandler.getPackages();

        boolean hasChanged = false;

        for (Item item : items) {
            if (shouldItemBeRemovedAtSync(item, installedPackages, activityItemsInstalled,
                    unavailablePackages, widgetsInstalled, advWidgetsInstalled, folderHandler)) {
                boolean removed = removeSyncable.removeDuringSync(item);
                if (removed) {
                    outItemsRemovedFromModel.add(item);
                }
                hasChanged |= removed;
            }
        }

        return hasChanged;
    }

    private static boolean syncAdd(AddSyncable addSyncable, Collection<Item> items,
                                   PackageHandler appHandler) {
        Set<ActivityItem> activityItemsInstalled = appHandler.getActivityItemSet();
        boolean hasChanged = false;

        // Every installed activity missing from the snapshot is offered to addSyncable, whichever
        // package it belongs to.
        for (ActivityItem activityItemInstalled : activityItemsInstalled) {
            if (!items.contains(activityItemInstalled)) {
                hasChanged |= addSyncable.addDuringSync(activityItemInstalled);
            }
        }

        return hasChanged;
    }

    /**
     * Check if an item should be removed during sync.
     *
     * @param item The item to check.
     * @param installedPackages List of installed packages to match with
     *            {@code item}.
     * @param itemsInstalled List of installed icons to match with {@code item}.
     * @param unavailablePackages Packages that are currently unavailable.
     * @param widgetsInstalled List of widgets that are currently installed in
     *            the system.
     * @param advWidgetsInstalled List of advanced widgets that are currently
     *            installed in the system.
     * @param folderHandler Handler for folder management.
     * @return {@code true} if {@code item} should be removed from model.
     */
    private static boolean shouldItemBeRemovedAtSync(Item item,
                                                     Collection<String> installedPackages,
                                                     Set<ActivityItem> itemsInstalled,
                                                     Collection<String> unavailablePackages,
                                                     Collection<ComponentName> widgetsInstalled,
                                                     Collection<ComponentName> advWidgetsInstalled,
                                                     FolderManager folderHandler) {
        // A null item is never removed.
        if (item == null) {
            return false;
        }
        String packageName = item.getPackageName();
        if (item instanceof ActivityItem) {
            return !(unavailablePackages.contains(packageName))
                    && !itemsInstalled.contains(item);
        }
        if (item instanceof WidgetItem) {
            WidgetItem widget = (WidgetItem) item;
            String widgetPackage = widget.getPackageName();
            String widgetClass = widget.getClassName();
            // A widget whose component is still installed falls through to the checks below and
            // then to the final package check.
            if (widgetClass != null) {
                ComponentName componentName =
                        new ComponentName(widgetPackage, widgetClass);
                if (!widgetsInstalled.contains(componentName)) {
                    return true;
                }
            }
        }
        if (item instanceof AdvWidgetItem) {
            AdvWidgetItem widget = (AdvWidgetItem) item;
            String widgetPackage = widget.getPackageName();
            String widgetClass = widget.getClassName();
            if (widgetClass != null) {
                ComponentName componentName =
                        new ComponentName(widgetPackage, widgetClass);
                if (!advWidgetsInstalled.contains(componentName)) {
                    return true;
                }
            }
        }
        if (item instanceof ShortcutItem) {
            ShortcutItem shortcut = (ShortcutItem) item;
            // Any shortcut of an unavailable package is kept, whatever its kind.
            if (unavailablePackages.contains(packageName)) {
                return false;
            }
            if (shortcut.isLauncherShortcut()) {
                String className = shortcut.getClassName();
                if (packageName != null && className != null) {
                    ActivityItem activityItem = new ActivityItem(packageName, className);
                    if (!itemsInstalled.contains(activityItem)) {
                        return true;
                    }
                }
            }
        }
        // An empty folder is removed only when a folderHandler is given; with a null one, folders
        // are always kept.
        if (item instanceof FolderItem) {
            if (folderHandler != null) {
                FolderItem folderItem = (FolderItem) item;
                if (folderHandler.isFolderEmpty(folderItem)) {
                    return true;
                }
            }
        } else if (item instanceof TipItem) {
            // Tips are never removed at sync.
        } else {
            // Other items are removed once their package is no longer installed.
            return packageName != null && !installedPackages.contains(packageName);
        }

        return false;
    }
}
