/*
 * Applies desktop customization settings to an in-memory list of items, which store writes under
 * the "desktop" page view along with the desktop preferences. handleKey receives each supported
 * group type with its settings map and handles the four widget groups itself: app widgets are
 * registered with the app widget manager, and advanced widgets get an id generated by the advanced
 * widget manager. Every widget added first evicts any cached item whose location overlaps it.
 * preCustomization deletes all app widgets, applyCustomization appends a tip item after the base
 * work, and postCustomization and finalizeCustomization walk the same cache to load, then
 * customize, advanced widgets that carry extra settings.
 */
package com.velnenor.home.desktop;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.customization.CustomizationUtils;
import com.velnenor.home.customization.ProductCustomizationView;
import com.velnenor.home.customization.StringUtil;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The helper class for storing product customization data into the
 * database.
 */
public class DesktopProductCustomization extends ProductCustomizationView {

    private static final String TAG = DesktopProductCustomization.class.getSimpleName();

    /**
     * Group types accepted by supportsGroup. handleKey handles only the four widget groups and
     * returns false for the other six, so those are not processed here.
     */
    private static final String[] SUPPORTED_TAGS = {
            "activities",
            "remove-activities",
            "widgets",
            "remove-widgets",
            "advanced-widgets",
            "remove-advanced-widgets",
            "shortcuts",
            "remove-shortcuts",
            "folders",
            "remove-folders",
    };
    /**
     * The storage for database communication.
     */
    private Storage mStorage;
    /**
     * An array list used as a local cache of the database.
     */
    private ArrayList<Item> mCache = new ArrayList<Item>(50);

    /**
     * Desktop preferences. They are re-read before the tip item is placed, to get the home page id
     * and the page list, and are written in store together with the cache.
     */
    private DesktopPreferenceManager mPreferences;

    /**
     * Creates a new product customization object.
     *
     * @param context The context.
     * @param handler The package handler.
     * @param folderManager The handler for folder information.
     * @param storage The storage for database communication.
     */
    public DesktopProductCustomization(Context context, PackageHandler handler,
            FolderManager folderManager, Storage storage) {
        super(context, handler, folderManager);

        mStorage = storage;

        mPreferences = new DesktopPreferenceManager(context);
    }

    /**
     * Gets the customization ID for this customization.
     *
     * @return The customization ID.
     */
    public static int getCustomizationId(Context context) {
        // The id is read from an integer resource, so its value comes from the resource
        // configuration rather than from code.
        return context.getResources().getInteger(R.integer.desktop_customization_id);
    }

    @Override
    public int getCustomizationIdentifier() {
        return getCustomizationId(mContext);
    }

    @Override
    public void preCustomization() {
        super.preCustomization();
        // All app widgets the manager holds are deleted before new settings are applied. The step
        // is skipped silently when no manager instance is available.
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory
                .getHomeAppWidgetManagerInstance();
        if (appWidgetManager != null) {
            appWidgetManager.deleteAllWidgets();
        }
    }

    @Override
    public boolean applyCustomization() {
        // The tip is added after the base work, so it can only take space that the customized
        // items have left free. Placing it does not change the returned success flag.
        boolean success = super.applyCustomization();
        addTipItem();
        return success;
    }

    @Override
    public void postCustomization() {
        super.postCustomization();
        // Only advanced widgets that carry a customization map are loaded synchronously here;
        // finalizeCustomization later sends that same map to them. A null widget or an
        // IllegalArgumentException is only logged, and the loop continues with the next item.
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory
                .getHomeAdvWidgetManagerInstance();
        if (advWidgetManager != null) {
            for (Item desktopItem : mCache) {
                if (desktopItem instanceof AdvWidgetItem) {
                    AdvWidgetItem advWidget = (AdvWidgetItem) desktopItem;
                    if (advWidget.getCustomization() != null) {
                        //Load the widget
                        HomeAdvWidget widget = null;
                        try {
                            widget = advWidgetManager.loadWidgetSync(advWidget.getPackageName(),
                                    advWidget.getClassName(), advWidget.getId());
                            if (widget == null) {
                                Log.w(TAG, "Failed loading widget");
                            }
                        } catch (IllegalArgumentException e) {
                            Log.w(TAG, "Error loading widget" + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void clearData() {

        // Clears the stored desktop items and all desktop preferences. The in-memory cache is left
        // as it is.
        mStorage.clear("desktop");

        DesktopPreferenceManager.clearAll(mContext);
    }

    @Override
    public void finalizeCustomization() {
        super.finalizeCustomization();

        // Customize the widgets
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory
                .getHomeAdvWidgetManagerInstance();
        if (advWidgetManager != null) {
            for (Item desktopItem : mCache) {
                if (desktopItem instanceof AdvWidgetItem) {
                    AdvWidgetItem advWidgetItem = (AdvWidgetItem) desktopItem;
                    // Each customization map is copied entry by entry into a Bundle of strings.
                    // For example, {color=red} becomes a Bundle with key color and value red,
                    // which is passed to the manager together with the item. Items without a map
                    // are skipped.
                    HashMap<String, String> custMap = advWidgetItem.getCustomization();
                    if (custMap != null) {
                        Bundle b = new Bundle();
                        for (Map.Entry<String, String> entry : custMap.entrySet()) {
                            b.putString(entry.getKey(), entry.getValue());
                        }
                        advWidgetManager.customizeAdvWidget(advWidgetItem, b);
                    }
                }
            }
        }
    }

    @Override
    public String getName() {
        return "Desktop product customization";
    }

    @Override
    protected void store() {
        // Store the changes
        mStorage.insertPageViewItems("desktop", mCache);
        // The cache and the preferences are written together, so both reflect the same
        // customization pass.
        mPreferences.store();
    }

    @Override
    protected void removeOverlappingItems(Item item) {
        // Delegates to the private overload, using the cache as the model.
        removeOverlappingItems(mCache, item);
    }

    @Override
    protected boolean addItem(Item item) {
        // Always reports success. The list makes no duplicate check, so the same item can be added
        // twice.
        mCache.add(item);
        return true;
    }

    @Override
    protected void removeItem(Item item) {
        // ArrayList.remove(Object) drops only the first equal element, and does nothing if the
        // item is absent.
        mCache.remove(item);
    }

    @Override
    protected List<Item> getItems() {
        // Returns the live cache, not a copy, so any change a caller makes alters what store
        // writes.
        return mCache;
    }

    /**
     * Overlapping items are evicted before the widget is added, so a widget added through this
     * path never shares cells with an earlier item.
     */
    protected boolean addAdvWidget(AdvWidgetItem item) {
        removeOverlappingItems(item);
        return addItem(item);
    }

    /**
     * Always returns true, whether or not the item was in the cache.
     */
    protected boolean removeAdvWidget(AdvWidgetItem item) {
        removeItem(item);
        return true;
    }


    protected boolean addAppWidget(WidgetItem item) {
        removeOverlappingItems(item);
        return addItem(item);
    }

    protected boolean removeAppWidget(WidgetItem item) {
        removeItem(item);
        return true;
    }

    @Override
    protected boolean handleKey(String groupType, HashMap<String, String> settings) {
        boolean handled;

            // Position and size are each parsed with 0 as the fallback argument. A setting such as
            // {package-name=p, name=W, x=2} therefore yields pane 0, x 2, y 0 and a 0x0 size.
            if ("widgets".equals(groupType)) {
                String packageName = settings.get("package-name");
                String className = CustomizationUtils.getQualifiedName(settings.get("name"), packageName);

                int pane = StringUtil.parseInt(settings.get("pane"), 0);
                int x = StringUtil.parseInt(settings.get("x"), 0);
                int y = StringUtil.parseInt(settings.get("y"), 0);
                int width = StringUtil.parseInt(settings.get("width"), 0);
                int height = StringUtil.parseInt(settings.get("height"), 0);

                addAppWidget(packageName, className, pane, x, y,
                        width, height);
                handled = true;
            } else if ("remove-widgets".equals(groupType)) {

                String packageName = settings.get("package-name");
                String className = CustomizationUtils.getQualifiedName(settings.get("name"), packageName);
                // The result of the removal is ignored; the group counts as handled either way.
                removeAppWidget(packageName, className);
                handled = true;
            } else if ("advanced-widgets".equals(groupType)) {
                String packageName = settings.get("package-name");
                String className = CustomizationUtils.getQualifiedName(settings.get("name"), packageName);
                int pane = 0;
                int x = 0;
                int y = 0;
                int width = 0;
                int height = 0;
                //Iterate through all key-value pairs and store them in a Map<String,String>
                //for transfer to the client widget
                HashMap<String, String> custMap = null;
                // Every key other than the name, the package and the five geometry keys goes into
                // custMap. custMap stays null when there is no such key. For example,
                // {package-name=p, x=1, color=red} gives x=1 and a custMap of {color=red}.
                for (Map.Entry<String, String> setting : settings.entrySet()) {
                    String key = setting.getKey();
                    String value = setting.getValue();
                    if ("package-name".equals(key) || "name".equals(key)) {
                        //Ignore
                    } else if ("pane".equals(key)) {
                        pane = StringUtil.parseInt(value, 0);
                    } else if ("x".equals(key)) {
                        x = StringUtil.parseInt(value, 0);
                    } else if ("y".equals(key)) {
                        y = StringUtil.parseInt(value, 0);
                    } else if ("width".equals(key)) {
                        width = StringUtil.parseInt(value, 0);
                    } else if ("height".equals(key)) {
                        height = StringUtil.parseInt(value, 0);
                    } else {
                        if (custMap == null) {
                            custMap = new HashMap<String, String>();
                        }
                        custMap.put(key, value);
                    }
                }
                // if no class name can be found, a class name will be generated from the package name
                if (className == null || className.equals("")) {
                    className = packageName + ".SemcWidget";
                }
                addAdvWidget(packageName, className, pane, x, y, width, height,
                        custMap);
                handled = true;
            } else if ("remove-advanced-widgets".equals(groupType)) {

                String packageName = settings.get("package-name");
                String className = CustomizationUtils.getQualifiedName(settings.get("name"), packageName);
                // if no class name can be found, a class name will be generated from the package name
                if (className == null || className.equals("")) {
                    // Uses the same fallback as adding, so a removal matches the class name that
                    // the add path would have generated. className is therefore never null when it
                    // reaches removeAdvWidget.
                    className = packageName + ".SemcWidget";
                }
                removeAdvWidget(packageName, className);
                handled = true;
            } else {
                // Unsupported group types return false so that the caller knows the group was not
                // consumed here.
                handled = false;
            }

        return handled;
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        // Returns null when the resource is missing. The exception is logged with getName() as the
        // tag instead of TAG.
        XmlPullParser xml = null;
        try {
            xml = HomeApplication.getResourceManager(mContext)
                    .getXml(R.xml.default_settings_desktop);
        } catch (Resources.NotFoundException nfe) {
            Log.w(getName(), "Failed to find customization xml file", nfe);
        }
        return xml;
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        XmlPullParser xml = null;
        try {
            xml = HomeApplication.getResourceManager(mContext)
                    .getXml(R.xml.custom_settings_desktop);
        } catch (Resources.NotFoundException nfe) {
            Log.w(getName(), "Failed to find customization xml file", nfe);
        }
        return xml;
    }

    @Override
    protected String getPageViewName() {
        return "desktop";
    }

    @Override
    protected boolean supportsGroup(String groupType) {
        // Membership test against SUPPORTED_TAGS, so only the ten listed group types reach
        // handleKey.
        return inArray(SUPPORTED_TAGS, groupType);
    }

    /**
     * A widget is added only when the package handler lists its component and the manager returns
     * a non-zero id. Otherwise the method returns false and nothing is cached. With no manager
     * instance, the method returns false without checking anything.
     */
    protected boolean addAppWidget(String packageName, String className, int page, int x, int y,
            int width, int height) {

        // Check if the package/activity is present on the device
        // If not, it can't be added to the model
        boolean appAdded = false;
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory
                .getHomeAppWidgetManagerInstance();
        if (appWidgetManager != null) {
            ComponentName widgetComponent = new ComponentName(packageName, className);
            if (mPackageHandler.getWidgets().contains(widgetComponent)) {
                int widgetId = appWidgetManager.registerAppWidgetIdSync(packageName, className);
                if (widgetId != 0) {
                    // The location holds page, column, row, width and height exactly as parsed,
                    // with no bounds check here.
                    ItemLocation location = new ItemLocation(page, x, y, width, height);
                    WidgetItem item = new WidgetItem(widgetId, className, packageName);
                    item.setLocation(location);
                    item.setPageViewName(getPageViewName());
                    appAdded = addAppWidget(item);
                }
            }
        }

        return appAdded;
    }

    protected boolean addAdvWidget(String packageName, String className, int pane, int x,
            int y, int width, int height, HashMap<String, String> custMap) {

        // Check if the package/activity is present on the device
        // If not, it can't be added to the model
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory
                .getHomeAdvWidgetManagerInstance();
        boolean appAdded = false;
        if (advWidgetManager != null) {
            ComponentName widgetComponent = new ComponentName(packageName, className);
            // The component must appear in the package handler's list of advanced widgets, which
            // is a separate list from the one used for app widgets.
            if (mPackageHandler.getAdvancedWidgets().contains(widgetComponent)) {
                //App is present on device
                ItemLocation location = new ItemLocation(pane, -1,
                        x, y, width, height);
                // The id comes from the manager's generator rather than from a registration call,
                // and unlike addAppWidget no zero check is made on it.
                AdvWidgetItem advWidgetItem = new AdvWidgetItem(packageName,
                        className, advWidgetManager.generateId(), custMap);
                advWidgetItem.setLocation(location);
                advWidgetItem.setPageViewName(getPageViewName());
                appAdded = addAdvWidget(advWidgetItem);
            }
        }

        return appAdded;
    }

    /**
     * Asks the manager to remove the widgets by component, then drops every cached WidgetItem with
     * the same package and class. When no manager exists it returns false and leaves the cache as
     * it is.
     */
    protected boolean removeAppWidget(String packageName, String name) {

        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory
                .getHomeAppWidgetManagerInstance();
        boolean success;

        if (appWidgetManager != null) {
            appWidgetManager.removeAppWidget(packageName, name);
            List<WidgetItem> items = findWidgets(mCache, packageName, name);

            for (WidgetItem widgetItem : items) {
                removeAppWidget(widgetItem);
            }

            success = true;
        } else {
            success = false;
        }

        return success;
    }

    protected boolean removeAdvWidget(String packageName, String className) {

        // Removal needs no manager instance, because advanced widgets are only dropped from the
        // cache here. Every match is removed, not just the first.
        List<AdvWidgetItem> items = findAdvWidgets(mCache, packageName, className);

        for (AdvWidgetItem widgetItem : items) {
            removeAdvWidget(widgetItem);
        }

        return true;
    }

    /**
     * Finds all occurrences of a matching widget.
     *
     * @param model The model in which the search shall be performed.
     * @param packageName The package name of the widget.
     * @param name The class name of the widget.
     * @return A list of widget items.
     */
    private List<WidgetItem> findWidgets(ArrayList<Item> model, String packageName, String name) {
        List<WidgetItem> foundItems = new ArrayList<WidgetItem>();

        for (Item item : model) {
            if (item instanceof WidgetItem) {
                WidgetItem widgetItem = (WidgetItem)item;
                // Both package and class must be equal. All matches are collected, so the same
                // widget placed at several positions is found every time.
                if (widgetItem.getPackageName().equals(packageName) &&
                    name.equals(widgetItem.getClassName())) {
                    foundItems.add(widgetItem);
                }
            }
        }
        return foundItems;
    }

    /**
     * Finds all occurrences of matching advanced widgets.
     *
     * @param model The model in which the search shall be performed.
     * @param packageName The package name of the widget.
     * @param className the class name of the widget.
     * @return A list of widget items.
     */
    private List<AdvWidgetItem> findAdvWidgets(ArrayList<Item> model, String packageName,
            String className) {

        List<AdvWidgetItem> foundItems = new ArrayList<AdvWidgetItem>();

        for (Item item : model) {
            if (item instanceof AdvWidgetItem) {
                AdvWidgetItem advWidgetItem = (AdvWidgetItem)item;
                // A null className widens the match to every advanced widget in the package.
                if (className == null) {
                    if (advWidgetItem.getPackageName().equals(packageName)) {
                        foundItems.add(advWidgetItem);
                    }
                } else if (advWidgetItem.getPackageName().equals(packageName) &&
                          className.equals(advWidgetItem.getClassName())) {

                    foundItems.add(advWidgetItem);
                }
            }
        }

        return foundItems;
    }

    /**
     * Removes all of the given model's items that occupies the same space
     * as the given item.
     *
     * @param model The model from which the items shall be removed.
     * @param item The item that may overlap with the model's items.
     */
    private void removeOverlappingItems(ArrayList<Item> model, Item item) {
        Iterator<Item> iterator = model.iterator();
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory
                .getHomeAppWidgetManagerInstance();

        while (iterator.hasNext()) {
            Item modelItem = iterator.next();

            // Items of any type are evicted when their location overlaps. App widgets also release
            // their id with the manager, while other items are only dropped from the list.
            if (modelItem.getLocation().overlaps(item.getLocation())) {
                if (modelItem instanceof WidgetItem){
                    WidgetItem widget = (WidgetItem)modelItem;
                    if (appWidgetManager != null) {
                        appWidgetManager.removeAppWidget(widget.getAppWidgetId());
                    }
                }
                // Removing through the iterator lets the list shrink during the walk without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    /**
     * Adds a tip item to the database model.
     * If there are no available positions to add the tip item, it is not saved.
     */
    private void addTipItem() {
        ResourceManager rm = HomeApplication.getResourceManager(mContext);
        Grid grid = DesktopPresenter.createDesktopGrid(rm);
        int gridColSpan = grid.getNumCols();
        int gridRowSpan = grid.getNumRows();
        // The tip is 4 columns wide on an even grid and 5 on an odd grid, capped by the grid
        // width, and 2 rows high, capped by the grid height. On a 7x5 grid the tip is 5x2 and the
        // search area covers columns (7-5)/2 = 1 through 5, over all rows.
        int tipColSpan = Math.min(gridColSpan % 2 + 4, gridColSpan);
        int tipRowSpan = Math.min(2, gridRowSpan);
        GridRect searchArea = new GridRect();
        searchArea.col = (gridColSpan - tipColSpan) / 2;
        searchArea.colSpan = tipColSpan;
        searchArea.row = 0;
        searchArea.rowSpan = gridRowSpan;
        // Preferences are re-read so that the home page id and the page list match what is stored
        // before the search runs.
        mPreferences.read();
        List<Item> items = getItems();
        int startPage = mPreferences.getHomePageId();
        int[] pageArray = DesktopModel.getPages(mPreferences);
        ItemLocation vacantLocation = SearchUtil.getFirstVacantLocation(tipColSpan, tipRowSpan,
                items, startPage, pageArray, searchArea, grid);
        // When the centered column band has no room, the search is repeated over the whole grid.
        // If that search also fails, no tip is added.
        if (vacantLocation == null) {
            vacantLocation = SearchUtil.getFirstVacantLocation(tipColSpan, tipRowSpan,
                    items, startPage, pageArray, grid);
        }
        if (vacantLocation != null) {
            Item tipItem = new TipItem(0);
            ((TipItem)tipItem).setPageViewName("desktop");
            ((TipItem)tipItem).setLocation(vacantLocation);
            // No overlap eviction happens here; the location comes from a vacant-location search
            // over the same items.
            addItem(tipItem);
        }
    }
}
