/*
 * Turns a map from old desktop items to replacement items into the new items to place, and
 * releases widgets that fail or no longer fit. For each old item, getNewItemsFromReplacementMap
 * follows the replacement links. An app widget replacement is registered with the app widget
 * manager; if that fails, the walk continues from an old item that matches the failed
 * replacement's package and class. Each new item takes the old item's location. validateItems then
 * releases app widgets whose minimum span exceeds their cell span, and unregisterItems releases
 * registrations for both widget kinds.
 */
package com.velnenor.home.desktop;

import android.content.ComponentName;

import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.replacements.ReplacementManager;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DesktopReplacementManager extends ReplacementManager {

    private final PackageHandler mPackageHandler;
    private final HomeAppWidgetManager mAppWidgetManager;
    private final HomeAdvWidgetManager mAdvWidgetManager;

    public DesktopReplacementManager(PackageHandler packageHandler,
            DesktopReplacementsXmlParser xmlParser, HomeAppWidgetManager appWidgetManager,
            HomeAdvWidgetManager advWidgetManager) {

        super(xmlParser);
        mPackageHandler = packageHandler;
        mAppWidgetManager = appWidgetManager;
        mAdvWidgetManager = advWidgetManager;
    }

    @Override
    protected List<Item> getNewItemsFromReplacementMap(Map<Item, Item> replacementMap) {
        List<Item> newItems = new ArrayList<Item>();
        Set<Item> oldItems = replacementMap.keySet();
        int nbrOfOldItems = oldItems.size();

        // Loop over each old item and find a suitable replacement
        for (Item oldItem : oldItems) {
            ItemLocation newLocation = ItemLocation.copy(oldItem.getLocation());
            Item oldItemNext = oldItem;
            Item newItem = null;
            int nbrOfIterations = 0;

            // Keep replacing oldItem (next) until:
            // 1. newItem is found
            // 2. No oldItem is found
            // 3. When all old items have been replaced, to avoid endless loop between mappings
            while (oldItemNext != null && newItem == null && nbrOfIterations < nbrOfOldItems) {
                String newPackageName = null;
                String newClassName = null;
                // A replacement that is an app widget only names a package and class. It is
                // swapped for a freshly registered WidgetItem, or for null when registration
                // fails.
                newItem = replacementMap.get(oldItemNext);
                // Register the new item and create a model item
                if (isAppWidget(newItem)) {
                    newPackageName = newItem.getPackageName();
                    newClassName = getClassNameFromItem(newItem);

                    if (newPackageName != null && newClassName != null) {
                        newItem = registerAppWidget(newPackageName, newClassName);
                    } else {
                        newItem = null;
                    }

                }

                if (newItem != null && newLocation != null) {
                    newItem.setPageViewName("desktop");
                    newItem.setLocation(newLocation);
                    newItems.add(newItem);
                    // Setting oldItemNext to null ends the chain for this old item.
                    oldItemNext = null;
                } else {
                    // Keep looking for preferred replacement
                    oldItemNext = findItem(newPackageName, newClassName, oldItems);
                }
                // Capping the steps at the number of old items stops mutual mappings, such as A to
                // B and B to A where both fail, from looping forever.
                nbrOfIterations++;
            }
        }

        return newItems;
    }

    @Override
    protected List<Item> validateItems(List<Item> itemsToValidate) {
        List<Item> validatedItems = new ArrayList<Item>();
        
        for (Item itemToValidate : itemsToValidate) {
            if (isAppWidget(itemToValidate)) {
                WidgetItem widgetItem = (WidgetItem)itemToValidate;

                int widgetId = widgetItem.getAppWidgetId();
                int[] minSpanXY = WidgetSizeCalculator.getMinimumSpan(mAppWidgetManager, widgetId);
                ItemLocation location = widgetItem.getLocation();
                // Index 0 of the minimum span is checked against the column span and index 1
                // against the row span. For example, a minimum of {3,2} in a 2x2 cell fails on
                // width, so the widget id is released.
                boolean isWidthOk = minSpanXY[0] <= location.grid.colSpan;
                boolean isHeightOk = minSpanXY[1] <= location.grid.rowSpan;

                // If the widget is too big, unregister it
                if (isWidthOk && isHeightOk) {
                    validatedItems.add(itemToValidate);
                } else {
                    mAppWidgetManager.removeAppWidget(widgetId);
                }
            } else {
                // Items that are not app widgets pass through unchecked.
                validatedItems.add(itemToValidate);
            }
        }

        return validatedItems;
    }

    /**
     * Unregister items from widget manager
     * @param items Items to unregister
     */
    public void unregisterItems(List<Item> items) {
        for (Item item : items) {
            if (isAdvWidget(item)) {
                // Releases the manager-side registration of each widget; other item types are
                // ignored.
                mAdvWidgetManager.removeWidget(((AdvWidgetItem)item).getId());
            } else if (isAppWidget(item)) {
                mAppWidgetManager.removeAppWidget(((WidgetItem)item).getAppWidgetId());
            }
        }
    }

    /**
     * Returns null when the component is not installed or registration gives id 0. The caller
     * treats null as a failed replacement.
     */
    private WidgetItem registerAppWidget(String packageName, String className) {
        ComponentName widgetComponent = new ComponentName(packageName, className);
        boolean isInstalled = mPackageHandler.getWidgets().contains(widgetComponent);
        WidgetItem widgetItem = null;

        if (isInstalled) {
            int widgetId = mAppWidgetManager.registerAppWidgetIdSync(packageName, className);
            if (widgetId != 0) {
                widgetItem = new WidgetItem(widgetId, className, packageName);
            }
        }

        return widgetItem;
    }

    /**
     * Returns the first old item whose class and package both match, or null when either name is
     * null or nothing matches.
     */
    private static Item findItem(String packageName, String className, Set<Item> items) {
        if (packageName != null && className != null) {
            for (Item item : items) {
                String itemClassName = getClassNameFromItem(item);
                String itemPackageName = item.getPackageName();
                if (itemClassName != null && itemPackageName != null
                        && itemClassName.equals(className) && itemPackageName.equals(packageName)) {
                    return item;
                }
            }
        }
        return null;
    }

    private static String getClassNameFromItem(Item item) {
        String className = null;
        if (isAdvWidget(item)) {
            AdvWidgetItem oldAdvWidgetItem = (AdvWidgetItem) item;
            className = oldAdvWidgetItem.getClassName();
        } else if (isAppWidget(item)) {
            WidgetItem oldWidgetItem = (WidgetItem) item;
            className = oldWidgetItem.getClassName();
        }
        return className;
    }

    /**
     * Only app widgets and advanced widgets can take part in replacement.
     */
    public static boolean isItemReplaceable(Item item) {
        return isAppWidget(item) || isAdvWidget(item);
    }

    private static boolean isAppWidget(Item item) {
        return item instanceof WidgetItem;
    }

    private static boolean isAdvWidget(Item item) {
        return item instanceof AdvWidgetItem;
    }
}
