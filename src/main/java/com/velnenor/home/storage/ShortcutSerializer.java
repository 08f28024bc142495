/*
 * Converts shortcut items to and from rows of the home item table. createContentValues flattens
 * the label, package, grid location, launch intent and icon data into column values, and
 * createItem reads the same column names back into a new ShortcutItem. The intent is stored as an
 * intent-scheme URI string. Both spans are fixed at 1 in each direction instead of being taken
 * from the item. createItem logs and returns null instead of throwing when a column is missing or
 * the URI cannot be parsed.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;

import java.net.URISyntaxException;

/**
 * A {@link ItemSerializerFactory.Serializer} able to create ContentValues for {@link ShortcutItem} wrapped objects
 * and to create {@link ShortcutItem}s from {@link Cursor}s.
 */
public class ShortcutSerializer implements ItemSerializerFactory.Serializer {

    @Override
    public ContentValues createContentValues(Item item) {
        // The cast throws ClassCastException if any other item type is passed in.
        ShortcutItem si = (ShortcutItem)item;

        final ContentValues values = new ContentValues();
        // _id is set only for items already stored, so a new item gets its id from the database on
        // insert and a stored item keeps its row.
        if (si.isStored()) {
            values.put("_id", si.getStorageId());
        }
        values.put("name", si.getLabel());
        values.put("package_name", si.getPackageName());
        values.put("page_index", si.getLocation().page);
        values.put("page_position", si.getLocation().position);
        values.put("cellx", si.getLocation().grid.col);
        values.put("celly", si.getLocation().grid.row);
        values.put("spanx", 1); // Shortcut item.
        values.put("spany", 1); // Shortcut item.
        values.put("page_view", si.getPageViewName());
        // The simple class name is the same key StorageManager registers this serializer under,
        // which lets the row be routed back to createItem.
        values.put("item_type", si.getClass().getSimpleName());
        // The intent is written as a URI so createItem can rebuild it with Intent.parseUri, using
        // the same URI_INTENT_SCHEME flag.
        values.put("intent", si.getIntent().toUri(Intent.URI_INTENT_SCHEME));
        values.put("image", si.getImageData());
        values.put("package_resource_name", si.getPackageResourceName());
        values.put("icon_resource_name", si.getIconResourceName());
        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        Item item = null;
        try {
            // getColumnIndexOrThrow raises IllegalArgumentException for a missing column, and the
            // last catch turns that into a null result.
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String label = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String packagename = cursor.getString(cursor.getColumnIndexOrThrow("package_name"));
            final int page = cursor.getInt(cursor.getColumnIndexOrThrow("page_index"));
            final int position = cursor.getInt(cursor.getColumnIndexOrThrow("page_position"));
            final int col = cursor.getInt(cursor.getColumnIndexOrThrow("cellx"));
            final int row = cursor.getInt(cursor.getColumnIndexOrThrow("celly"));
            // The spans are not read from the row, which matches the constant 1 written by
            // createContentValues.
            final int colSpan = 1; // Shortcut item.
            final int rowSpan = 1; // Shortcut item.
            String viewName = cursor.getString(cursor.getColumnIndexOrThrow("page_view"));
            String intentAsString = cursor.getString(cursor.getColumnIndexOrThrow("intent"));
            Intent intent = Intent.parseUri(intentAsString, Intent.URI_INTENT_SCHEME);
            ItemLocation location = new ItemLocation(page, position, col, row, colSpan, rowSpan);
            byte[] image = cursor.getBlob(cursor.getColumnIndexOrThrow("image"));
            String packageResourceName = cursor.getString(cursor.getColumnIndexOrThrow(
                    "package_resource_name"));
            String iconResourceName = cursor.getString(cursor.getColumnIndexOrThrow(
                    "icon_resource_name"));

            ShortcutItem returnItem = new ShortcutItem(packagename, label, intent);
            returnItem.setStorageId(id);
            returnItem.setLocation(location);
            returnItem.setPageViewName(viewName);
            returnItem.setShortcutData(image, packageResourceName, iconResourceName);
            item = returnItem;
        } catch (URISyntaxException ex) {
            Log.e("ShortcutSerializer", "Couldn't recreate item from cursor (bad uri)");
        } catch (NumberFormatException ex) {
            Log.e("ShortcutSerializer", "Couldn't recreate item from cursor (bad id)");
        } catch (IllegalArgumentException ex) {
            Log.e("ShortcutSerializer", "Couldn't recreate item from cursor (corrupt data)");
        }
        // The result is null after any caught exception; a non-null result has its storage id,
        // location, page view and shortcut data set.
        return item;
    }
}
