/*
 * Stores launcher page items, folder contents, launch statistics and badge strings in the SQLite
 * tables that HomeSQLiteOpenHelper creates. Items become ContentValues through
 * ItemSerializerFactory, which looks up a serializer by the item's class simple name. Rows become
 * items again through the same factory, keyed by the row's item_type text. Every public method is
 * synchronized on the instance, and every write runs inside a transaction:
 * setTransactionSuccessful comes before endTransaction, so an exception thrown partway through
 * rolls the whole call back. After an insert, the new row id is written back onto the item as its
 * storage id, and later updates and deletes find the row by that id.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.StatisticsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class to access SQL items tables in the database.
 */
public class HomeDatabaseWrapper implements Storage {

    private static final String TAG = "HomeDatabaseWrapper";

    /**
     * Columns read for app tray rows: there is no intent, span or icon data, so a serializer
     * building an app tray item from a cursor sees only these columns.
     */
    private static final String[] APP_TRAY_PROJECTION = {
        "_id",
        "page_view",
        "page_index",
        "page_position",
        "item_type",
        "name",
        "package_name",
        "cellx",
        "celly",
        "arbitrary_data"
    };

    /**
     * Columns read for desktop rows: these add the intent, the cell spans and the shortcut icon
     * data (image blob and resource names) to the app tray set.
     */
    private static final String[] DESKTOP_PROJECTION = {
        "_id",
        "item_type",
        "page_index",
        "page_position",
        "name",
        "package_name",
        "intent",
        "page_view",
        "cellx",
        "celly",
        "spanx",
        "spany",
        "item_id",
        "arbitrary_data",
        "image",
        "package_resource_name",
        "icon_resource_name"
    };

    /**
     * Columns read from folders_table: folder_id links each row to its parent folder's
     * application_table _id, and there is no arbitrary_data column here.
     */
    private static final String[] FOLDERS_PROJECTION = {
        "_id",
        "folder_id",
        "item_type",
        "page_index",
        "page_position",
        "name",
        "package_name",
        "intent",
        "page_view",
        "cellx",
        "celly",
        "spanx",
        "spany",
        "item_id",
        "image",
        "package_resource_name",
        "icon_resource_name"
    };

    private static final String[] STATISTICS_PROJECTION = {
        "package_name",
        "name",
        "start_count"
     };

    /**
     * Only the key pair and the badge text are read, and getBadges looks each one up by name.
     */
    private static final String[] BADGE_PROJECTION = {
        "package_name",
        "name",
        "badge",
    };

    /**
     * Columns read for stage rows: these include the intent and icon data but no spans.
     */
    private static final String[] STAGE_PROJECTION = {
        "_id",
        "page_view",
        "page_index",
        "page_position",
        "item_type",
        "item_id",
        "name",
        "package_name",
        "cellx",
        "celly",
        "intent",
        "arbitrary_data",
        "image",
        "package_resource_name",
        "icon_resource_name"
    };

    /**
     * Supplies the database for every call, for reads as well as writes, because getDatabase
     * always asks it for the writable database.
     */
    private final HomeSQLiteOpenHelper mHomeSQLiteOpenHelper;

    /**
     * Creates a new instance of the database wrapper.
     *
     * @param openHelper For opening and creating databases.
     */
    public HomeDatabaseWrapper(HomeSQLiteOpenHelper openHelper) {
        mHomeSQLiteOpenHelper = openHelper;
    }

    /**
     * Rewrites the application_table row whose _id equals the item's storage id and returns the
     * number of rows changed, which is 0 when no row has that id.
     */
    @Override
    public synchronized int updateItem(Item item) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        ContentValues value = ItemSerializerFactory.createContentValueFromItem(item);
        int result;
        try {
            result = database.update("application_table", value, "_id"
                            + " = ?", new String[] {String.valueOf(item.getStorageId())});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Loads every application_table row of one page view. Only "apptray" rows are sorted, by
     * page_index and then page_position; other views come back in whatever order SQLite returns.
     * Rows whose item_type has no registered serializer produce null and are dropped from the
     * list.
     */
    @Override
    public synchronized List<Item> getPageViewItems(String pageView) {
        String orderBy = null;
        List<Item> result = new ArrayList<>();
        SQLiteDatabase database = getDatabase();
        // For a page view other than apptray, desktop or stage this is null, and an Android query
        // with a null projection returns all columns.
        String[] PROJECTION = getProjectionForPageView(pageView);
        if ("apptray".equals(pageView)) {
            orderBy = "page_index,page_position";
        }
        Cursor cursor = database.query("application_table", PROJECTION,
                "page_view = ?", new String[] {pageView}, null, null, orderBy);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Item item = createItemFromCursor(cursor);
                    if (item != null) {
                        result.add(item);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Inserts new items and updates stored ones in a single transaction. A failed single insert or
     * update is only logged and does not stop the commit.
     */
    @Override
    public synchronized void insertPageViewItems(String pageView, List<Item> items) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            doInsertOrUpdateItems(database, items);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes and then inserts or updates in a single transaction, so both lists are applied
     * together or not at all. Each delete on application_table also fires
     * delete_id_folder_trigger, which removes the folders_table rows whose folder_id equals the
     * deleted _id.
     */
    @Override
    public synchronized void syncPageViewItems(String pageView, List<Item> itemsToAdd,
            List<Item> itemsToDelete) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            for (Item itemToDelete : itemsToDelete) {
                // Items that were never stored have no row to delete and are passed over.
                if (itemToDelete.isStored()) {
                    int count = database.delete(
                            "application_table",
                            "_id = ?",
                            new String[] {String.valueOf(itemToDelete.getStorageId())});
                    // The storage id is reset only when a row was actually removed; when no row
                    // matched, the item keeps its id.
                    if (count > 0) {
                        // This is the same value deletePageViewItem writes, so the item no longer
                        // carries the deleted row's id.
                        itemToDelete.setStorageId(-2147483648L);
                    }
                }
            }
            doInsertOrUpdateItems(database, itemsToAdd);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the row id, or -1 if the insert failed; the failure is also logged.
     */
    @Override
    public synchronized long insertStatisticsItem(StatisticsItem item) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        long retVal;
        try {
            retVal = insertStatisticsItem(database, item);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return retVal;
    }

    /**
     * Removes the single statistics row for this package and activity name pair.
     */
    @Override
    public synchronized void deleteStatisticsItem(StatisticsItem item) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            database.delete("statistics_table",
                    "package_name=? AND name =?",
                    new String[] {item.getPackageName(), item.getName()});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes the statistics rows of every activity in the package.
     */
    @Override
    public synchronized void deleteStatistics(String packagename) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            database.delete("statistics_table",
                    "package_name=?",
                    new String[]{packagename});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes all items in a single transaction. A failed insert is logged by the helper, the loop
     * goes on, and the rows that succeeded are committed.
     */
    @Override
    public synchronized void insertStatisticsItems(List<StatisticsItem> statisticsItems) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            for(StatisticsItem item : statisticsItems) {
                insertStatisticsItem(database, item);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public synchronized void clearStatisticsData() {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            database.delete("statistics_table", null, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns every statistics row in no particular order, or an empty list if the table is empty.
     */
    @Override
    public synchronized List<StatisticsItem> getApplicationStatistics() {
        List<StatisticsItem> items = new ArrayList<>();
        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.query("statistics_table", STATISTICS_PROJECTION,
                null, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    items.add(createStatisticsItemFromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Returns the children of one folder, meaning the folders_table rows whose folder_id equals
     * the folder's storage id, sorted by page_position. Rows without a serializer are skipped.
     */
    @Override
    public synchronized List<Item> getFolderItems(FolderItem folderItem) {
        List<Item> result = new ArrayList<>();
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        try {
            String placement = "page_position";
            cursor = database.query("folders_table", FOLDERS_PROJECTION,
                    "folder_id = ?", new String[] {String.valueOf(folderItem.getStorageId())}, null, null,
                    placement);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Item item = createItemFromCursor(cursor);
                    if (item != null) {
                        result.add(item);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Inserts each child with folder_id set to the folder's storage id and writes the returned row
     * id back onto the child, which is -1 if the insert failed. With CONFLICT_REPLACE, a row that
     * clashes on _id (the only unique column in folders_table) replaces the old row instead of
     * failing.
     */
    @Override
    public synchronized void insertFolderItems(FolderItem folderItem, List<Item> items) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            for (Item item : items) {
                ContentValues value = ItemSerializerFactory.createContentValueFromItem(item);
                if (value == null) {
                    // Thrown inside the try block, so endTransaction rolls back every row inserted
                    // earlier in this call.
                    throw new NullPointerException("ContentValues is null");
                }
                // This link is what getFolderItems filters on and what the delete trigger matches
                // when the parent row leaves application_table.
                value.put("folder_id", folderItem.getStorageId());
                long row_id = database.insertWithOnConflict(
                        "folders_table", null, value, SQLiteDatabase.CONFLICT_REPLACE);
                item.setStorageId(row_id);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the total number of rows changed across all items. For example, three items whose
     * third id has no row give 1 + 1 + 0 = 2.
     */
    @Override
    public synchronized int updateFolderItems(List<Item> items) {
        SQLiteDatabase database = getDatabase();
        int result = 0;
        database.beginTransaction();
        try {
            for (Item item : items) {
                ContentValues value = ItemSerializerFactory.createContentValueFromItem(item);
                result += database.update("folders_table", value,
                                "_id = ?", new String[] {
                        String.valueOf(item.getStorageId())});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Deletes the row by storage id and leaves the item's storage id unchanged.
     */
    @Override
    public synchronized void deleteFolderItem(Item item) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            database.delete("folders_table", "_id = ?",
                    new String[]{String.valueOf(item.getStorageId())});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public synchronized void clearFolderData() {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            database.delete("folders_table", null, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * badge_table declares UNIQUE(name, package_name) ON CONFLICT REPLACE, so inserting a second
     * badge for the same package and activity replaces the earlier row.
     */
    @Override
    public synchronized void insertBadge(String badge, String packageName, String activityName) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("package_name", packageName);
            values.put("name", activityName);
            values.put("badge", badge);
            database.insert("badge_table", null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Every badge goes in within a single transaction. An insert that returns a negative row id is
     * logged, and the remaining badges are still written and committed.
     */
    @Override
    public synchronized void insertBadges(List<BadgeData> badges) {
        SQLiteDatabase database = getDatabase();
        ContentValues values;
        database.beginTransaction();
        try {
            for (BadgeData badgeData : badges) {
                values = new ContentValues();
                values.put("package_name", badgeData.getPackageName());
                values.put("name", badgeData.getActivityName());
                values.put("badge", badgeData.getBadgeString());
                if (database.insert("badge_table", null, values) < 0) {
                    Log.w(TAG, "Inserting of badge for "
                            + badgeData.getPackageName() + " failed");
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns how many rows were deleted, which is 0 when no badge exists for the pair.
     */
    @Override
    public synchronized int deleteBadge(String packageName, String activityName) {
        int count = 0;
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            count = database.delete("badge_table",
                    "package_name = ? AND "
                            + "name = ? ", new String[] {packageName,
                            activityName});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    /**
     * Builds a map with one entry per badge row, keyed by an ActivityItem made from the row's
     * package and activity name, with the badge text as the value.
     */
    @Override
    public synchronized Map<Item, String> getBadges() {
        Map<Item, String> badgeMap = new HashMap<>();
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("badge_table",
                    BADGE_PROJECTION, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // BADGE_PROJECTION contains all three columns, so these index lookups find
                    // them in every row.
                    int indexPackageName = cursor.getColumnIndex("package_name");
                    String packageName = cursor.getString(indexPackageName);
                    int indexName = cursor.getColumnIndex("name");
                    String name = cursor.getString(indexName);
                    int indexBadge = cursor.getColumnIndex("badge");
                    String badgeMessage = cursor.getString(indexBadge);
                    badgeMap.put(new ActivityItem(packageName, name), badgeMessage);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return badgeMap;
    }

    /**
     * Deletes the item's row, and through the trigger any folders_table rows whose folder_id
     * equals its _id. Returns the count, and changes the storage id only when a row was removed.
     */
    @Override
    public synchronized int deletePageViewItem(Item item) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        int count;
        try {
            count = database.delete("application_table",
                            "_id = ?",
                            new String[] {String.valueOf(item.getStorageId())});
            if (count > 0) {
                item.setStorageId(-2147483648L);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    /**
     * Removes every row of the page view. The trigger also removes the folders_table rows that
     * point at any of the removed _id values.
     */
    @Override
    public synchronized void clear(String pageView) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            database.delete("application_table",
                    "page_view = ?", new String[] {pageView});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Looks up a row whose arbitrary_data equals custKey, reading all columns because the
     * projection is null, and uses only the first match. Returns null when there is no match, when
     * no serializer matches the row's item_type, or when the built item is not a FolderItem.
     */
    @Override
    public synchronized FolderItem getFolderItem(String custKey) {
        Item item = null;
        FolderItem result = null;
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query("application_table", null,
                    "arbitrary_data = ?", new String[] {custKey}, null, null,
                    null);
            if (cursor != null && cursor.moveToNext()) {
                item = createItemFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (item != null && item instanceof FolderItem) {
            result = (FolderItem) item;
        }
        return result;
    }

    /**
     * SQLiteOpenHelper opens the database on the first call, running onCreate or onUpgrade as
     * needed, and returns the same open instance on later calls.
     */
    private SQLiteDatabase getDatabase() {
        return mHomeSQLiteOpenHelper.getWritableDatabase();
    }

    /**
     * The caller owns the transaction. Items that are already stored are updated by _id; a count
     * other than 1 is logged, for example 0 when the row has already been deleted. Items that are
     * not stored are inserted and receive the new row id; an insert that returns -1 is logged, and
     * the id is left unchanged.
     */
    private void doInsertOrUpdateItems(SQLiteDatabase database, List<Item> items) {
        for (Item item : items) {
            ContentValues value = ItemSerializerFactory.createContentValueFromItem(item);
            if (item.isStored()) {
                int count = database.update("application_table", value,
                                "_id = ?",
                                new String[] {String.valueOf(item.getStorageId())});
                if (count != 1) {
                    Log.w(TAG, "Updating of item data for " + item.toString() + " failed");
                }
            } else {
                long row_id = database.insert("application_table", null, value);
                if (row_id != -1) {
                    item.setStorageId(row_id);
                } else {
                    Log.w(TAG, "Inserting item data for " + item.toString() + " failed");
                }
            }
        }
    }

    /**
     * Selects the column set by exact page view name and returns null for any other name.
     */
    private String[] getProjectionForPageView (String pageView) {
        return ("apptray".equals(pageView)) ? APP_TRAY_PROJECTION :
               ("desktop".equals(pageView)) ? DESKTOP_PROJECTION :
               ("stage".equals(pageView)) ? STAGE_PROJECTION :
               null;
    }

    /**
     * item_type holds the name under which a serializer was registered. When no serializer has
     * that name the factory logs a warning and returns null, and callers skip the row.
     */
    private Item createItemFromCursor(Cursor cursor) {
        int index = cursor.getColumnIndex("item_type");
        String type = cursor.getString(index);
        Item item = ItemSerializerFactory.createItem(type, cursor);
        return item;
    }

    private StatisticsItem createStatisticsItemFromCursor(Cursor cursor) {
        String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        int startCount = cursor.getInt(cursor.getColumnIndex("start_count"));
        StatisticsItem item = new StatisticsItem(packageName, name);
        item.setStartCount(startCount);
        return item;
    }

    /**
     * The caller owns the transaction. Because of CONFLICT_REPLACE and the table's UNIQUE(name,
     * package_name) clause, writing the same activity again replaces its row, overwriting
     * start_count instead of adding a second row.
     */
    private long insertStatisticsItem(SQLiteDatabase database, StatisticsItem item) {
        ContentValues values = new ContentValues();
        values.put("package_name", item.getPackageName());
        values.put("name", item.getName());
        values.put("start_count", item.getStartCount());
        long retVal = database.insertWithOnConflict("statistics_table",
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (retVal == -1) {
            Log.w(TAG, "Inserting of statistics data for "
                    + item.getPackageName() + " failed");
        }
        return retVal;
    }
}
