/*
 * Converts advanced widget items to and from database rows. createContentValues flattens a
 * widget's class, package, page, grid cell, span, page view and UUID into column values.
 * createItem rebuilds an AdvWidgetItem from the cursor's current row using the same column names,
 * so both methods must change together.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.UUID;

/**
 * Serializer, serializing and de-serializing advanced widgets.
 */
public class AdvWidgetSerializer implements ItemSerializerFactory.Serializer {

    /**
     * Returns the content values for this advanced widget.
     *
     * @param item The item to read values from.
     * @return The content values that represents the items data.
     */
    @Override
    public ContentValues createContentValues(Item item) {
        // The cast throws ClassCastException if any other Item type is routed to this serializer.
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;

        ContentValues value = new ContentValues();
        // _id is put only for items already stored, so an unsaved widget has no id column and an
        // insert can assign one.
        if (advWidgetItem.isStored()) {
            value.put("_id", advWidgetItem.getStorageId());
        }
        value.put("name", advWidgetItem.getClassName());
        value.put("package_name", advWidgetItem.getPackageName());
        // No page_position is written, so the location is kept only as page, grid cell and span.
        value.put("page_index", advWidgetItem.getLocation().page);
        value.put("cellx", advWidgetItem.getLocation().grid.col);
        value.put("celly", advWidgetItem.getLocation().grid.row);
        value.put("spanx", advWidgetItem.getLocation().grid.colSpan);
        value.put("spany", advWidgetItem.getLocation().grid.rowSpan);
        value.put("page_view", advWidgetItem.getPageViewName());
        value.put("item_type", advWidgetItem.getClass().getSimpleName());
        // The UUID is stored in its string form and parsed back with UUID.fromString in
        // createItem.
        value.put("item_id", advWidgetItem.getId().toString());
        return value;
    }

    /**
     * @param cursor The cursor to read item values from.
     *
     * @return The advanced widget representation of the current row.
     */
    @Override
    public Item createItem(Cursor cursor) {
        String packagename = cursor.getString(cursor.getColumnIndex("package_name"));
        String classname = cursor.getString(cursor.getColumnIndex("name"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int cellX = cursor.getInt(cursor.getColumnIndex("cellx"));
        int cellY = cursor.getInt(cursor.getColumnIndex("celly"));
        int spanX = cursor.getInt(cursor.getColumnIndex("spanx"));
        int spanY = cursor.getInt(cursor.getColumnIndex("spany"));
        int page = cursor.getInt(cursor.getColumnIndex("page_index"));
        String pageViewname = cursor.getString(cursor.getColumnIndex("page_view"));
        // A null item_id makes UUID.fromString throw NullPointerException, and a malformed one
        // throws IllegalArgumentException.
        String uuid = cursor.getString(cursor.getColumnIndex("item_id"));
        AdvWidgetItem advWidgetItem = new AdvWidgetItem(packagename, classname, UUID.fromString(uuid));
        // This uses the five-argument ItemLocation without a page position, unlike the folder and
        // activity serializers.
        ItemLocation location = new ItemLocation(page, cellX, cellY, spanX, spanY);
        advWidgetItem.setStorageId(id);
        advWidgetItem.setLocation(location);
        advWidgetItem.setPageViewName(pageViewname);
        return advWidgetItem;
    }
}
