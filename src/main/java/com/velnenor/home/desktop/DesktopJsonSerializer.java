/*
 * Builds the JSON text that DesktopJsonParser reads back. The result is a root object with type,
 * version, panel count and a dimensions block, plus "icons" and "widgets" arrays.
 * createJsonFromItems walks the items once. It writes each ActivityItem as an icon with an intent
 * URI and each WidgetItem as a widget with its size and flattened component name, and it skips any
 * other item type. Page numbers are rebased through getPanelIndex so that the left-most page
 * becomes panel 0.
 */
package com.velnenor.home.desktop;

import android.content.ComponentName;
import android.util.Log;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes desktop configuration from Java objects to JSON.
 */
public class DesktopJsonSerializer {

    /**
     * Serializes the incoming <code>items</code> to a JSON object string representation.
     * @param items the currently active items
     * @param leftMostPageIndex the index of the left most page in the config
     * @param numberOfPages the number of pages in the config
     * @param colSpan the number of columns
     * @param rowSpan the number of rows
     * @return the string representation of the <code>items</code>
     */
    public String createJsonFromItems(final List<Item> items, final int leftMostPageIndex,
            final int numberOfPages, final int colSpan, final int rowSpan) {
        // Stays null if any put throws, so callers get null rather than partial JSON on failure.
        String jsonString = null;
        try {

            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put(DesktopJsonParser.TYPE, DesktopJsonParser.TYPE_LAUNCHERCONFIGURATION);
            jsonRoot.put(DesktopJsonParser.VERSION, DesktopJsonParser.VERSION_1);
            // The parser rejects items whose panel lies outside 0 to this count minus one, so the
            // count must cover every panel index written below.
            jsonRoot.put(DesktopJsonParser.NUMBER_OF_PANELS, numberOfPages);

            JSONObject jsonDimension = new JSONObject();
            jsonDimension.put(DesktopJsonParser.WIDTH, colSpan);
            jsonDimension.put(DesktopJsonParser.HEIGHT, rowSpan);
            jsonRoot.put(DesktopJsonParser.DIMENSIONS, jsonDimension);

            JSONArray jsonIcons = new JSONArray();
            JSONArray jsonWidgets = new JSONArray();

            for (Item item : items) {
                if (item instanceof ActivityItem) {
                    JSONObject jsonIcon = new JSONObject();

                    ItemLocation location = item.getLocation();

                    // For example, a leftMostPageIndex of -2 and a page of 0 give panel 2.
                    jsonIcon.put(DesktopJsonParser.PANEL, getPanelIndex(leftMostPageIndex, location.page));
                    jsonIcon.put(DesktopJsonParser.X, location.grid.col);
                    jsonIcon.put(DesktopJsonParser.Y, location.grid.row);
                    // The parser hands this string to Intent.parseUri with flag 0, and it drops
                    // the icon unless action MAIN, the LAUNCHER category and a component come back
                    // from it.
                    jsonIcon.put(DesktopJsonParser.INTENT, item.getIntent().toUri(0));

                    jsonIcons.put(jsonIcon);
                } else if (item instanceof WidgetItem) {
                    JSONObject jsonWidget = new JSONObject();

                    ItemLocation location = item.getLocation();

                    jsonWidget.put(DesktopJsonParser.PANEL, getPanelIndex(leftMostPageIndex, location.page));
                    jsonWidget.put(DesktopJsonParser.X, location.grid.col);
                    jsonWidget.put(DesktopJsonParser.Y, location.grid.row);
                    jsonWidget.put(DesktopJsonParser.WIDTH, location.grid.colSpan);
                    jsonWidget.put(DesktopJsonParser.HEIGHT, location.grid.rowSpan);
                    // flattenToString produces the form that ComponentName.unflattenFromString in
                    // the parser turns back into a component.
                    jsonWidget.put(DesktopJsonParser.COMPONENT,
                            new ComponentName(item.getPackageName(), ((WidgetItem) item).getClassName()).flattenToString());

                    jsonWidgets.put(jsonWidget);
                }
            }

            // Empty arrays are left out; the parser reads these keys with optJSONArray, so a
            // missing key simply yields no items.
            if (jsonIcons.length() > 0) {
                jsonRoot.put(DesktopJsonParser.ICONS, jsonIcons);
            }
            if (jsonWidgets.length() > 0) {
                jsonRoot.put(DesktopJsonParser.WIDGETS, jsonWidgets);
            }

            jsonString = jsonRoot.toString();
        } catch (JSONException e) {
            Log.w("JsonSerializer", "JSON serialization failed: " + e.getMessage());
        }

        return jsonString;
    }

    /**
     * A page to the left of leftMostPageIndex gives a negative panel index.
     */
    private int getPanelIndex(final int leftMostPageIndex, final int page) {
        return page - leftMostPageIndex;
    }
}
