package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

/**
 * Serializer, serializing and deserializing application items.
 */
public class ActivitySerializer implements ItemSerializerFactory.Serializer {

    /**
     * Returns the content values for this activity item.
     *
     * @param item The activity item to read values from.
     * @return The content values that represents the items data.
     */
    @Override
    public ContentValues createContentValues(Item item) {
        // The caller must pass an ActivityItem; any other type throws ClassCastException.
        ActivityItem activityItem = (ActivityItem) item;

        ContentValues value = new ContentValues();
        // _id is written only for items that are already stored, so a new row lets the database
        // assign the id.
        if (activityItem.isStored()) {
            value.put("_id", activityItem.getStorageId());
        }
        value.put("name", activityItem.getName());
        value.put("package_name", activityItem.getPackageName());
        value.put("page_index", activityItem.getLocation().page);
        value.put("page_position", activityItem.getLocation().position);
        value.put("cellx", activityItem.getLocation().grid.col);
        value.put("celly", activityItem.getLocation().grid.row);
        // Activities always take one cell, so the span is fixed at 1x1 rather than read from the
        // location.
        value.put("spanx", 1);
        value.put("spany", 1);
        value.put("page_view", activityItem.getPageViewName());
        // The simple class name is stored as the item type, so renaming the class changes the
        // stored value.
        value.put("item_type", activityItem.getClass().getSimpleName());
        return value;
    }

    /**
     * @param cursor The cursor to read item values from.
     * @return The activity item representation of the current row.
     */
    @Override
    public Item createItem(Cursor cursor) {
        // Assumes every column exists; getColumnIndex returns -1 for a missing column, which makes
        // the getter fail.
        String packagename = cursor.getString(cursor.getColumnIndex("package_name"));
        String activityname = cursor.getString(cursor.getColumnIndex("name"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int page = cursor.getInt(cursor.getColumnIndex("page_index"));
        int position = cursor.getInt(cursor.getColumnIndex("page_position"));
        int cellX = cursor.getInt(cursor.getColumnIndex("cellx"));
        int cellY = cursor.getInt(cursor.getColumnIndex("celly"));
        // Spans are not read back; they match the fixed 1x1 that createContentValues writes.
        int spanX = 1;
        int spanY = 1;
        String pageViewname = cursor.getString(cursor.getColumnIndex("page_view"));
        ActivityItem activityItem = new ActivityItem(packagename, activityname);
        ItemLocation location = new ItemLocation(page, position, cellX, cellY, spanX, spanY);
        activityItem.setStorageId(id);
        activityItem.setLocation(location);
        activityItem.setPageViewName(pageViewname);
        return activityItem;
    }
}
