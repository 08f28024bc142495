/*
 * Converts app widget items to and from home item rows. createContentValues writes the provider
 * class and package, grid location, spans, page view and app widget id, and createItem reads the
 * same columns back into a WidgetItem. The widget id is kept as text in item_id. Unlike the tip
 * and shortcut serializers, no page_position value is written or read.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;

/**
 * A {@link ItemSerializerFactory.Serializer} able to create ContentValues for {@link WidgetItem} wrapped objects
 * and to create {@link WidgetItem}s from {@link Cursor}s.
 */
public class WidgetSerializer implements ItemSerializerFactory.Serializer {

    @Override
    public ContentValues createContentValues(Item item) {
        WidgetItem widgetItem = (WidgetItem) item;

        final ContentValues values = new ContentValues();
        // _id is written only for stored items, so an insert lets the database assign the id.
        if (widgetItem.isStored()) {
            values.put("_id", widgetItem.getStorageId());
        }
        // The name column holds the widget's class name, which createItem reads back as classname.
        values.put("name", widgetItem.getClassName());
        values.put("package_name", widgetItem.getPackageName());
        values.put("page_index",
                widgetItem.getLocation().page);
        values.put("cellx", widgetItem.getLocation().grid.col);
        values.put("celly",
                widgetItem.getLocation().grid.row);
        values.put("spanx",
                widgetItem.getLocation().grid.colSpan);
        values.put("spany",
                widgetItem.getLocation().grid.rowSpan);
        values.put("page_view", widgetItem.getPageViewName());
        values.put("item_type",
                widgetItem.getClass().getSimpleName());
        // A widget id of 17 is stored as "17" and restored with Integer.parseInt; a null or
        // non-numeric value throws NumberFormatException out of createItem.
        values.put("item_id",
                String.valueOf(widgetItem.getAppWidgetId()));
        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        final String packagename = cursor.getString(
                cursor.getColumnIndex("package_name"));
        final String classname = cursor.getString(
                cursor.getColumnIndex("name"));
        // getColumnIndex gives -1 for a missing column instead of throwing, and no exception is
        // caught in this method.
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        final int col = cursor.getInt(cursor.getColumnIndex("cellx"));
        final int row = cursor.getInt(cursor.getColumnIndex("celly"));
        final int colSpan = cursor.getInt(
                cursor.getColumnIndex("spanx"));
        final int rowSpan = cursor.getInt(
                cursor.getColumnIndex("spany"));
        final int page = cursor.getInt(
                cursor.getColumnIndex("page_index"));
        final String viewName = cursor.getString(
                cursor.getColumnIndex("page_view"));
        String idAsString = cursor.getString(cursor.getColumnIndex("item_id"));
        int widgetId = Integer.parseInt(idAsString);

        WidgetItem returnItem = new WidgetItem(widgetId, classname, packagename);

        // The location is built with five arguments and no position, which is consistent with
        // page_position not being stored.
        ItemLocation location = new ItemLocation(page, col, row, colSpan, rowSpan);
        returnItem.setStorageId(id);
        returnItem.setLocation(location);
        returnItem.setPageViewName(viewName);

        return returnItem;
    }
}
