/*
 * Converts tip items to and from home item rows. createContentValues writes the tip's grid
 * location, spans, page view and tip id, and createItem reads the same columns to rebuild a
 * TipItem. The tip id is kept in the text column item_id and parsed back to an int.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.TipItem;

/**
 * The tip serializer is able to create content values from tips and tips from cursors.
 */
public class TipSerializer implements ItemSerializerFactory.Serializer {

    @Override
    public ContentValues createContentValues(Item item) {
        TipItem tipItem = (TipItem) item;

        final ContentValues values = new ContentValues();
        // _id is set only for stored items, so an insert gets a fresh database id and an update
        // keeps its row.
        if (tipItem.isStored()) {
            values.put("_id", tipItem.getStorageId());
        }
        values.put("page_index",
                tipItem.getLocation().page);
        values.put("page_position",
                tipItem.getLocation().position);
        values.put("cellx",
                tipItem.getLocation().grid.col);
        values.put("celly",
                tipItem.getLocation().grid.row);
        values.put("spanx",
                tipItem.getLocation().grid.colSpan);
        values.put("spany",
                tipItem.getLocation().grid.rowSpan);
        values.put("page_view",
                tipItem.getPageViewName());
        values.put("item_type",
                tipItem.getClass().getSimpleName());
        // The id is stored as text: a tip id of 3 becomes "3" here and is parsed back to 3 in
        // createItem.
        values.put("item_id",
                String.valueOf(tipItem.getTipId()));
        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        // getColumnIndex returns -1 for a missing column instead of throwing, and nothing is
        // caught in this method, so any failure reaches the caller.
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        final int page = cursor.getInt(
                cursor.getColumnIndex("page_index"));
        final int position = cursor.getInt(
                cursor.getColumnIndex("page_position"));
        final int col = cursor.getInt(
                cursor.getColumnIndex("cellx"));
        final int row = cursor.getInt(
                cursor.getColumnIndex("celly"));
        final int colSpan = cursor.getInt(
                cursor.getColumnIndex("spanx"));
        final int rowSpan = cursor.getInt(
                cursor.getColumnIndex("spany"));
        final String viewName = cursor.getString(
                cursor.getColumnIndex("page_view"));
        String idAsString = cursor.getString(cursor.getColumnIndex("item_id"));
        // Integer.parseInt throws NumberFormatException on a null or non-numeric item_id, and that
        // exception propagates out of createItem.
        int itemId = Integer.parseInt(idAsString);

        TipItem returnItem = new TipItem(itemId);

        // Uses the six-argument location, which includes page_position.
        ItemLocation location = new ItemLocation(page, position, col, row, colSpan, rowSpan);
        returnItem.setStorageId(id);
        returnItem.setLocation(location);
        returnItem.setPageViewName(viewName);

        return returnItem;
    }
}
