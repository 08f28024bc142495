/*
 * Converts folder items to and from database rows. createContentValues writes the folder's name,
 * page, position, grid cell, spans, page view and customization id. createItem reads those columns
 * back from the cursor's current row into a new FolderItem. The customization id travels through
 * the arbitrary_data column.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

/**
 * Serializer, serializing and de-serializing folders.
 */
public class FolderSerializer implements ItemSerializerFactory.Serializer {

    /**
     * Returns the content values for this folder.
     *
     * @param item The item to read values from.
     * @return The content values that represents the items data.
     */
    @Override
    public ContentValues createContentValues(Item item) {
        FolderItem folder = (FolderItem) item;

        ContentValues value = new ContentValues();
        // _id is put only for stored folders, so a new folder leaves it out and an insert can
        // assign one.
        if (folder.isStored()) {
            value.put("_id", folder.getStorageId());
        }
        value.put("name", folder.getName());
        value.put("page_index", folder.getLocation().page);
        value.put("page_position", folder.getLocation().position);
        value.put("cellx", folder.getLocation().grid.col);
        value.put("celly", folder.getLocation().grid.row);
        // createItem does not read these spans back, so every folder it builds is 1 by 1 whatever
        // was stored.
        value.put("spanx", folder.getLocation().grid.colSpan);
        value.put("spany", folder.getLocation().grid.rowSpan);
        value.put("page_view", folder.getPageViewName());
        value.put("item_type", folder.getClass().getSimpleName());
        // The value from getCustId is saved in arbitrary_data and passed back to the FolderItem
        // constructor on read.
        value.put("arbitrary_data", folder.getCustId());
        return value;
    }

    /**
     * @param cursor The cursor to read item values from.
     * @return The folder representation of the current row.
     */
    @Override
    public Item createItem(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex("name"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int page = cursor.getInt(cursor.getColumnIndex("page_index"));
        int position = cursor.getInt(cursor.getColumnIndex("page_position"));
        int cellX = cursor.getInt(cursor.getColumnIndex("cellx"));
        int cellY = cursor.getInt(cursor.getColumnIndex("celly"));
        int spanX = 1;
        int spanY = 1;
        String pageViewname = cursor.getString(cursor.getColumnIndex("page_view"));
        String custId = cursor.getString(cursor.getColumnIndex("arbitrary_data"));
        FolderItem folder = new FolderItem(name, custId);
        // The six-argument ItemLocation keeps the page position that was stored in page_position.
        ItemLocation location = new ItemLocation(page, position, cellX, cellY, spanX, spanY);
        folder.setStorageId(id);
        folder.setLocation(location);
        folder.setPageViewName(pageViewname);
        return folder;
    }
}
