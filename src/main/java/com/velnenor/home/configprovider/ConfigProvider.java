/*
 * Exposes the home grid configuration through one "grid" URI. A query returns a single row holding
 * the current and wanted grid strings from the preference manager. An insert is accepted only when
 * HomeConfigStateHandler reports it is enabled and the value is "5x5" or "6x6". An accepted change
 * is stored as the wanted grid, and the process exits 200 ms later on the main looper. The public
 * entry points lock the provider instance, while getType, delete and update throw
 * UnsupportedOperationException.
 */
package com.velnenor.home.configprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.home.ConfigPreferenceManager;
import com.velnenor.home.HomeConfigStateHandler;

/**
 * ContentProvider to fetch and set the home configuration.
 */
public class ConfigProvider extends ContentProvider {
    /**
     * Maps the "grid" path under this authority to code 0; any other URI gives NO_MATCH and makes
     * insert or query throw IllegalArgumentException.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI("com.velnenor.home.configprovider", "grid", 0);
    }

    private ConfigPreferenceManager mConfigPreferenceManager;
    /**
     * Bound to the main looper, so the delayed exit runs on the main thread whichever binder
     * thread called insert.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean onCreate() {
        synchronized (this) {
            mConfigPreferenceManager = new ConfigPreferenceManager(getContext());
            return true;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (this) {
            Uri result;
            switch (sUriMatcher.match(uri)) {
                case 0:
                    result = insertGrid(uri, values);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            return result;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        synchronized (this) {
            MatrixCursor cursor;
            switch (sUriMatcher.match(uri)) {
                case 0:
                    cursor = new MatrixCursor(new String[] {
                            "current_grid", "wanted_grid"
                    });
                    String[] columnValues = new String[2];
                    // Values are read from preferences on every query, so a wanted grid stored by
                    // an earlier insert shows up here before the restart.
                    columnValues[0] = mConfigPreferenceManager.getCurrentGrid();
                    columnValues[1] = mConfigPreferenceManager.getWantedGrid();
                    cursor.addRow(columnValues);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            return cursor;
        }
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private Uri insertGrid(Uri uri, ContentValues values) {

        if (!HomeConfigStateHandler.isEnabled()) {
            // Throws UnsupportedOperationException if resource configuration is not enabled
            throw new UnsupportedOperationException("Resource configuration not supported");
        }

        if (!isWantedGridConfigurationValid(values)) {
            throw new IllegalArgumentException("Wanted grid configuration is not valid");
        }

        String configuration = values.getAsString("wanted_grid");
        boolean notify = true;

        String currentGrid = mConfigPreferenceManager.getCurrentGrid();
        // Skips storing and exiting when the request matches the current grid or the already
        // pending wanted grid; for example, with current "5x5" and wanted "6x6", a request for
        // "6x6" changes nothing.
        if (currentGrid != null && configuration.equals(currentGrid)) {
            notify = false;
        } else {
            String wantedGrid = mConfigPreferenceManager.getWantedGrid();
            if (wantedGrid != null && configuration.equals(wantedGrid)) {
                notify = false;
            }
        }

        if (notify) {
            mConfigPreferenceManager.setWantedGrid(configuration);
            // Drops any exit still pending, so several inserts within 200 ms lead to one exit, 200
            // ms after the last of them.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitHome();
                }
            }, 200);
        }

        // Returns the request URI unchanged, even when nothing was stored.
        return uri;
    }

    private synchronized void exitHome() {
        System.exit(0);
    }

    private boolean isWantedGridConfigurationValid(ContentValues values) {
        boolean valid = false;

        // Requires exactly one entry, so a set holding wanted_grid plus any other key is rejected.
        if (values != null && values.size() == 1) {
            String gridValue = values.getAsString("wanted_grid");
            if (gridValue != null) {
                if ("5x5".equals(gridValue)
                        || "6x6".equals(gridValue)) {
                    valid = true;
                }
            }
        }

        return valid;
    }

}
