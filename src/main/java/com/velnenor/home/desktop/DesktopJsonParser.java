package com.velnenor.home.desktop;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses desktop configuration from JSON to Java objects.
 */
public class DesktopJsonParser {

    /**
     * Page count used when the JSON has no numberOfPanels entry.
     */
    private final int mDefaultNumberOfPages;

    /** In items, the number of columns in the grid. */
    private final int mColSpan;

    /** In items, the number of rows in the grid. */
    private final int mRowSpan;

    /** JSON keys. */
    static final String TYPE = "type";
    static final String VERSION = "version";
    static final String DIMENSIONS = "dimensions";
    static final String WIDTH = "width";
    static final String HEIGHT = "height";
    static final String NUMBER_OF_PANELS = "numberOfPanels";
    static final String ICONS = "icons";
    static final String PANEL = "panel";
    static final String INTENT = "intent";
    static final String X = "x";
    static final String Y = "y";
    static final String WIDGETS = "widgets";
    static final String COMPONENT = "component";

    /** Supported type and version. */
    static final String TYPE_LAUNCHERCONFIGURATION = "launcherConfiguration";
    static final int VERSION_1 = 1;

    /** The number of pages for the desktop. */
    private int mNumberOfPages;

    /** Logging tag. */
    private static final String TAG = "DesktopJsonParser";

    /**
     * Create a new DesktopJsonParser instance.
     * @param context The context the parser will reside in.
     * @param colSpan The number of columns in the grid.
     * @param rowSpan The number of rows in the grid.
     */
    public DesktopJsonParser(final Context context, final int colSpan, final int rowSpan) {
        mDefaultNumberOfPages = context.getResources().getInteger(R.integer.number_of_desktop_pages);
        mColSpan = colSpan;
        mRowSpan = rowSpan;
    }

    /**
     * Parses the content in <code>jsonData</code> to a  {@link DesktopConfig}.
     * @param jsonData String in the format of a JSONObject.
     * @return the parsed {@link DesktopConfig} instance.
     * @throws JSONException if the incoming <code>jsonData</code> string is malformed
     */
    public DesktopConfig createConfigFromJson(final String jsonData) throws JSONException, IllegalArgumentException {

        // Type and version are checked first. A wrong value throws IllegalArgumentException, while
        // a missing key throws JSONException from getString/getInt.
        JSONObject jsonRoot = new JSONObject(jsonData);

        // Type
        if (!TYPE_LAUNCHERCONFIGURATION.equals(jsonRoot.getString(TYPE))) {
            throw new IllegalArgumentException("Only type " + TYPE_LAUNCHERCONFIGURATION + " is supported");
        }

        // Version
        final int version = jsonRoot.getInt(VERSION);
        if (version != VERSION_1) {
            throw new IllegalArgumentException("Unsupported format version");
        }

        // Number of desktop pages
        mNumberOfPages = jsonRoot.optInt(NUMBER_OF_PANELS, mDefaultNumberOfPages);

        // mNumberOfPages must be set before any item is added, because isWithinBounds rejects
        // pages at or beyond it.
        ArrayList<Item> items = new ArrayList<Item>();

        // Generate widgets
        JSONArray jsonWidgets = jsonRoot.optJSONArray(WIDGETS);
        // Widgets are added before icons. Since an added item removes earlier overlapping ones,
        // icons win over widgets, and later entries win over earlier ones.
        if (jsonWidgets != null) {
            for (int i = 0; i < jsonWidgets.length(); i++) {
                // A bad entry is logged and skipped, and the remaining entries are still parsed.
                try {
                    JSONObject jsonWidget = jsonWidgets.getJSONObject(i);

                    final int panelIndex = jsonWidget.getInt(PANEL);
                    final int x = jsonWidget.getInt(X);
                    final int y = jsonWidget.getInt(Y);
                    final int width = jsonWidget.getInt(WIDTH);
                    final int height = jsonWidget.getInt(HEIGHT);
                    // unflattenFromString returns null for a string without a '/' separator.
                    // addWidget rejects a null component.
                    final ComponentName component = ComponentName.unflattenFromString(
                            jsonWidget.getString(COMPONENT));

                    addWidget(items, panelIndex, x, y, width, height, component);
                } catch (JSONException e) {
                    // Handle json parse problems but continue parsing the rest of the items
                    Log.w(TAG, "JSON parsing failed: " + e.getMessage());
                }
            }
        }

        // Generate icons
        JSONArray jsonIcons = jsonRoot.optJSONArray(ICONS);
        if (jsonIcons != null) {
            for (int i = 0; i < jsonIcons.length(); i++) {
                try {
                    JSONObject jsonIcon = jsonIcons.getJSONObject(i);

                    final int panelIndex = jsonIcon.getInt(PANEL);
                    final int x = jsonIcon.getInt(X);
                    final int y = jsonIcon.getInt(Y);
                    final String intentDescription = jsonIcon.getString(INTENT);

                    Intent intent = Intent.parseUri(intentDescription, 0);

                    addIcon(items, panelIndex, x, y, intent);

                } catch (URISyntaxException e) {
                    Log.w(TAG, "intent parsing failed: " + e.getMessage());
                } catch (JSONException e) {
                    // Handle json parse problems but continue parsing the rest of the items
                    Log.w(TAG, "JSON parsing failed: " + e.getMessage());
                }
            }
        }

        return new DesktopConfig(items, mNumberOfPages);
    }

    private void addIcon(final ArrayList<Item> items, final int panelIndex, final int x,
            final int y, final Intent icon) {

        final ComponentName component = icon.getComponent();
        final ItemLocation location = new ItemLocation(panelIndex, x, y, 1, 1);
        // Icons are always 1x1 and must be an explicit MAIN/LAUNCHER intent. Anything else is
        // logged and dropped.
        if (!isWithinBounds(location) || !icon.hasCategory(Intent.CATEGORY_LAUNCHER)
                || !Intent.ACTION_MAIN.equals(icon.getAction()) || component == null) {
            Log.w(TAG, "invalid icon data for " + component);
            return;
        }

        ActivityItem activityItem = new ActivityItem(component);
        activityItem.setPageViewName("desktop");
        activityItem.setLocation(location);
        removeOverlappingItems(activityItem, items);
        items.add(activityItem);
    }

    private void addWidget(final ArrayList<Item> items, final int panelIndex, final int x,
            final int y, final int width, final int height, final ComponentName component) {
        final ItemLocation location = new ItemLocation(panelIndex, x, y, width, height);

        if (!isWithinBounds(location) || component == null) {
            Log.w(TAG, "invalid widget data for " + component);
            return;
        }

        WidgetItem widgetItem = new WidgetItem(component);
        widgetItem.setPageViewName("desktop");
        widgetItem.setLocation(location);
        removeOverlappingItems(widgetItem, items);
        items.add(widgetItem);
    }

    private boolean isWithinBounds(final ItemLocation location) {
        // The far edge must stay inside the grid. Example: with 4 rows, row 3 with rowSpan 2
        // reaches 5 and is rejected.
        return location.grid.row >= 0 && location.grid.col >= 0
                && location.grid.rowSpan >= 1 && location.grid.colSpan >= 1
                && location.grid.row + location.grid.rowSpan <= mRowSpan
                && location.grid.col + location.grid.colSpan <= mColSpan
                && location.page >= 0 && location.page < mNumberOfPages;
    }

    /**
     * Drops every earlier item whose location overlaps the new one, so the last entry for a spot
     * is kept.
     */
    private static void removeOverlappingItems(final Item item, final ArrayList<Item> items) {
        Iterator<Item> iter = items.iterator();
        while (iter.hasNext()) {
            Item oldItem = iter.next();
            if (item.getLocation().overlaps(oldItem.getLocation())) {
                iter.remove();
            }
        }
    }

}
