/*
 * Builds and migrates the SQLite schema used by HomeDatabaseWrapper: the application, folder,
 * statistics and badge tables, plus a trigger that deletes a folder's children when its
 * application row is deleted. SQLiteOpenHelper calls onCreate for a new database file and
 * onUpgrade when the stored version is lower than the one passed to super. setUpAll creates the
 * current schema, and dropAll removes both current and older tables and triggers. A database at
 * version 1 is wiped and rebuilt empty. A database at version 2 is migrated in place by moving
 * shortcut icon data onto the item rows. Any SQLiteException during an upgrade falls back to
 * wiping and rebuilding.
 */
package com.velnenor.home.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Helper class for initializing and upgrading the backing database.
 */
public class HomeSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Creates a new instance of the SQLite open helper.
     * @param context Context of the application package implementing the database.
     */
    public HomeSQLiteOpenHelper(Context context) {
        // Uses the default database file name.
        this("home_database.db", context);
    }

    /**
     * Creates a new instance of the SQLite open helper.
     * @param databaseName The name of the database.
     * @param context Context of the application package implementing the database.
     */
    public HomeSQLiteOpenHelper(String databaseName, Context context) {
        // Schema version 3. Opening a file stored at a lower version runs onUpgrade, so raising
        // this number needs a matching branch there.
        super(context, databaseName, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        setUpAll(db);
    }

    /**
     * At most one branch runs per call, because of the else-if. The version 1 branch discards all
     * data and creates the version 3 schema directly, so no separate step to version 2 is needed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (oldVersion == 1) {
                dropAll(db);
                setUpAll(db);
                oldVersion++;
            } else if (oldVersion == 2) {
                // Adds the columns that setUpAll creates, so shortcut icon data can live on the
                // item row itself.
                db.execSQL("ALTER TABLE application_table ADD COLUMN image BLOB");
                db.execSQL("ALTER TABLE application_table ADD COLUMN package_resource_name TEXT");
                db.execSQL("ALTER TABLE application_table ADD COLUMN icon_resource_name TEXT");
                // Data migration
                db.execSQL("UPDATE application_table SET image = (SELECT shortcut_table.bitmap_blob FROM shortcut_table WHERE application_table.item_id=shortcut_table._id AND application_table.item_type='ShortcutItem') WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE application_table.item_id=shortcut_table._id AND application_table.item_type='ShortcutItem')");
                // Each UPDATE copies one shortcut_table column into ShortcutItem rows whose
                // item_id matches a shortcut _id. The EXISTS clause limits the change to rows that
                // have such a match, and all other rows keep their values.
                db.execSQL("UPDATE application_table SET package_resource_name = (SELECT shortcut_table.package_resource_name FROM shortcut_table WHERE application_table.item_id=shortcut_table._id AND application_table.item_type='ShortcutItem') WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE application_table.item_id=shortcut_table._id AND application_table.item_type='ShortcutItem');");
                db.execSQL("UPDATE application_table SET icon_resource_name = (SELECT shortcut_table.icon_resource_name FROM shortcut_table WHERE application_table.item_id=shortcut_table._id AND application_table.item_type='ShortcutItem') WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE application_table.item_id=shortcut_table._id AND application_table.item_type='ShortcutItem');");
                // This must run after the three copies above, because they join on item_id;
                // resetting it earlier would leave no row to copy from.
                db.execSQL("UPDATE application_table SET item_id = -1 WHERE application_table.item_type='ShortcutItem';");

                // The same column additions and copy steps are repeated for folder children.
                db.execSQL("ALTER TABLE folders_table ADD COLUMN image BLOB;");
                db.execSQL("ALTER TABLE folders_table ADD COLUMN package_resource_name TEXT;");
                db.execSQL("ALTER TABLE folders_table ADD COLUMN icon_resource_name TEXT;");
                // Data migration
                db.execSQL("UPDATE folders_table SET image = (SELECT shortcut_table.bitmap_blob FROM shortcut_table WHERE folders_table.item_id=shortcut_table._id AND folders_table.item_type='ShortcutItem') WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE folders_table.item_id=shortcut_table._id AND folders_table.item_type='ShortcutItem');");
                db.execSQL("UPDATE folders_table SET package_resource_name = (SELECT shortcut_table.package_resource_name FROM shortcut_table WHERE folders_table.item_id=shortcut_table._id AND folders_table.item_type='ShortcutItem') WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE folders_table.item_id=shortcut_table._id AND folders_table.item_type='ShortcutItem');");
                db.execSQL("UPDATE folders_table SET icon_resource_name = (SELECT shortcut_table.icon_resource_name FROM shortcut_table WHERE folders_table.item_id=shortcut_table._id AND folders_table.item_type='ShortcutItem') WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE folders_table.item_id=shortcut_table._id AND folders_table.item_type='ShortcutItem');");
                // As in application_table, item_id is reset only after all three copies have read
                // it.
                db.execSQL("UPDATE folders_table SET item_id = -1 WHERE folders_table.item_type='ShortcutItem';");

                // Remove trigger and drop shortcut_table
                db.execSQL("DROP TRIGGER IF EXISTS remove_shortcut_in_folder_item_trigger");
                db.execSQL("DROP TRIGGER IF EXISTS remove_shortcut_in_application_item_trigger");
                // shortcut_table is dropped only after both tables have copied its data.
                db.execSQL("DROP TABLE IF EXISTS shortcut_table");
                oldVersion++;
            }
        } catch (SQLiteException e) {
            // Any SQL failure during migration drops every table and recreates them empty, so
            // stored items, statistics and badges are lost. If the rebuild also fails, the error
            // is only logged.
            Log.e("database", "onUpgrade: SQLiteException, upgrading db. " + e);
            try {
                dropAll(db);
                setUpAll(db);
            } catch (SQLiteException ex) {
                Log.e("database", "onUpgrade: SQLiteException, failed to create db. ", ex);
            }
        }
    }

    /**
     * Creates the four tables and the folder trigger used by HomeDatabaseWrapper.
     */
    private void setUpAll(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row, so a stale storage id
        // cannot point at a newer item. item_id defaults to -1, the same value the migration
        // writes.
        db.execSQL("CREATE TABLE " + "application_table" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "page_index" + " INTEGER, "
                + "page_position" +" INTEGER, "
                + "name" + " TEXT, "
                + "package_name" + " TEXT, "
                + "intent" + " TEXT, "
                + "page_view" + " TEXT, "
                + "cellx" + " INTEGER, "
                + "celly" + " INTEGER, "
                + "spanx" + " INTEGER, "
                + "spany" + " INTEGER, "
                + "item_type" + " TEXT, "
                + "item_id" + " TEXT DEFAULT -1, "
                + "arbitrary_data" + " TEXT DEFAULT NULL, "
                + "image" + " BLOB DEFAULT NULL, "
                + "package_resource_name" + " TEXT DEFAULT NULL, "
                + "icon_resource_name" + " TEXT DEFAULT NULL" + ");");
        // folder_id holds the _id of the parent row in application_table, and the trigger below
        // matches on it.
        db.execSQL("CREATE TABLE " + "folders_table" + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "folder_id" + " INTEGER, "
                + "page_index" + " INTEGER, "
                + "page_position" + " INTEGER, "
                + "name" + " TEXT, "
                + "package_name" + " TEXT, "
                + "intent" + " TEXT, "
                + "page_view" + " TEXT, "
                + "cellx" + " INTEGER, "
                + "celly" + " INTEGER, "
                + "spanx" + " INTEGER, "
                + "spany" + " INTEGER, "
                + "item_type" + " TEXT, "
                + "item_id" + " TEXT DEFAULT -1, "
                + "image" + " BLOB DEFAULT NULL, "
                + "package_resource_name" + " TEXT DEFAULT NULL, "
                + "icon_resource_name" + " TEXT DEFAULT NULL" + ");");
        // UNIQUE(name, package_name) with ON CONFLICT REPLACE makes an insert for a pair that
        // already exists delete the old row and insert the new one. For example, writing a
        // start_count of 5 for an activity that had 4 leaves one row holding 5.
        db.execSQL("CREATE TABLE " + "statistics_table" + " ("
                + "_id" + " INTEGER PRIMARY KEY UNIQUE, "
                + "name" + " TEXT, "
                + "package_name" + " TEXT, "
                + "start_count" + " INTEGER, "
                + "UNIQUE (" + "name" + "," + "package_name" + ")"
                + "ON CONFLICT REPLACE"
                + " );");
        // Has the same replace-on-conflict key as statistics_table, so each activity keeps at most
        // one badge row.
        db.execSQL("CREATE TABLE " + "badge_table" + " ("
                + "_id" + " INTEGER PRIMARY KEY UNIQUE, "
                + "name" + " TEXT, "
                + "package_name" + " TEXT, "
                + "badge" + " TEXT, "
                + "UNIQUE (" + "name" + "," + "package_name" + ")"
                + "ON CONFLICT REPLACE"
                + " );");
        /*
         * This trigger removes the rows of folders_table whose folder_id matches
         * every time a row from application_table is deleted
         */
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + "delete_id_folder_trigger"
                + " AFTER DELETE ON " + "application_table"
                + " BEGIN "
                + " DELETE FROM " + "folders_table"
                + " WHERE " + "folder_id" + " = old." + "_id" + ";"
                + " END;");
    }

    /**
     * Every statement uses IF EXISTS, so this runs without error whichever objects the database
     * currently holds. Triggers are dropped before the tables they belong to.
     */
    private void dropAll(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS delete_id_folder_trigger");
        db.execSQL("DROP TRIGGER IF EXISTS  remove_shortcut_in_folder_item_trigger ");
        db.execSQL("DROP TRIGGER IF EXISTS  remove_shortcut_in_application_item_trigger ");
        db.execSQL("DROP TRIGGER IF EXISTS item_removed_trigger");
        db.execSQL("DROP TABLE IF EXISTS application_table");
        db.execSQL("DROP TABLE IF EXISTS folders_table");
        db.execSQL("DROP TABLE IF EXISTS statistics_table");
        db.execSQL("DROP TABLE IF EXISTS badge_table");
        // shortcut_table, settings_table and the triggers other than delete_id_folder_trigger are
        // not created by setUpAll. Dropping them means a rebuild leaves none of them behind.
        db.execSQL("DROP TABLE IF EXISTS shortcut_table");
        db.execSQL("DROP TABLE IF EXISTS settings_table");
    }
}
