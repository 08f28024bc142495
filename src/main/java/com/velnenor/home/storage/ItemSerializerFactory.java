package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.velnenor.home.data.Item;

import java.util.HashMap;

/**
 * Helper class that makes the conversion between items and {@link ContentValues}
 * for storing into the database.
 */
public class ItemSerializerFactory {

    /**
     * Static and unsynchronized, so it is shared by the whole process. Serializers should be
     * registered before any storage call that uses them.
     */
    private final static HashMap<String, Serializer> mSerializers = new HashMap<String, Serializer>();

    /**
     * Registers a new serializer for an item class.
     *
     * @param classname The class name of the item
     * @param serializer The serializer for items of that class
     */
    public static void registerSerializer(String classname, Serializer serializer) {
        // Registering the same class name again replaces the previous serializer.
        mSerializers.put(classname, serializer);
    }

    /**
     * Creates a new {@link ContentValues} object from a given item by
     * using a matching serializer.
     * If no serializer is found, null is returned.
     *
     * @param item the item to serialize
     * @return the resulting {@link ContentValues} or null if no serializer was found.
     */
    public static ContentValues createContentValueFromItem(Item item) {
        // The lookup uses the simple class name, so two item classes with the same simple name in
        // different packages share one serializer. The same string is stored in item_type and used
        // by createItem to read it back.
        String classname = item.getClass().getSimpleName();
        Serializer serializer = mSerializers.get(classname);
        return serializer != null ? serializer.createContentValues(item) : null;
    }

    /**
     * Creates a new {@link Item} object from a database table row.
     * If no serializer is found, null is returned.
     *
     * @param classname The class name of the item
     * @param cursor the cursor pointing at the database table row
     * @return the resulting item.
     */
    public static Item createItem(String classname, Cursor cursor) {
        Item item = null;
        Serializer serializer = mSerializers.get(classname);
        if (serializer != null) {
            item = serializer.createItem(cursor);
        } else {
            Log.w("ItemSerializerFactory", "serializer is null for class name " + classname);
        }
        return item;
    }

    /**
     * The ItemSerializer converts between Item and database rows.
     */
    public interface Serializer {
        /**
         * Serializes the given item into a ContentValues object
         *
         * @param item the item
         * @return a new ContentValues object
         */
        ContentValues createContentValues(Item item);

        /**
         * Creates an item from a database row pointed by the cursor.
         *
         * @param cursor the cursor
         * @return new Item created from the database row
         */
        Item createItem(Cursor cursor);
    }
}
