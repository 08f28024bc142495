package com.velnenor.home.configproviders;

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
 * {@code ContentProvider} used to hold the current and wanted grid configurations.
 */
public class ConfigProvider extends ContentProvider {

    /** Matcher for URI queries related to grid configuration.*/
    private static UriMatcher sUriMatcher;

    static {
        // Only the "grid" path of this authority is recognised. Any other URI gets NO_MATCH, and
        // insert and query reject it with IllegalArgumentException.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.velnenor.home.configproviders", "grid",
                Actions.ACTION_URI_MATCH_GRID);
    }

    private ConfigPreferenceManager mConfigPreferenceManager;

    /**
     * This handler is bound to the main looper, so the delayed exit runs on the main thread
     * whichever binder thread called insert.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Codes representing actions performed with database
     * URIs.
     */
    private static class Actions {
        static final int ACTION_URI_MATCH_GRID = 0;
    }

    @Override
    public boolean onCreate() {
        boolean isCreated = false;
        // This takes the same instance lock as insert, query and exitHome, so none of them sees
        // the manager half set.
        synchronized (this) {
            mConfigPreferenceManager = new ConfigPreferenceManager(getContext());
            isCreated = true;
        }
        return isCreated;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (this) {
            switch (sUriMatcher.match(uri)) {
                case Actions.ACTION_URI_MATCH_GRID:
                    return insertGrid(uri, values);
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        synchronized (this) {
            switch (sUriMatcher.match(uri)) {
                case Actions.ACTION_URI_MATCH_GRID:
                    // The cursor has a single row holding the stored current and wanted grid, in
                    // this column order.
                    cursor = new MatrixCursor(new String[] {
                            "current_grid",
                            "wanted_grid"});
                    String[] columnValues = {mConfigPreferenceManager.getCurrentGrid(),
                                             mConfigPreferenceManager.getWantedGrid()};
                    ((MatrixCursor)cursor).addRow(columnValues);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        return cursor;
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
    public int update(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Sets the wanted grid of the home application. If the current grid or the previously
     * wanted grid is equal to the wanted grid then nothing changes; otherwise the wanted grid
     * is stored and the home application exits shortly afterwards.
     *
     * @param uri {@link Uri} to {@code ConfigProvider}
     * @param values {@link ContentValues} that must contain the key {@code wanted_grid} and have a
     * value of either {@code 5x5} or {@code 6x6}.
     * @return The same {@link Uri} passed as a parameter.
     *
     * @see com.velnenor.home.HomeConfigStateHandler
     */
    private Uri insertGrid(Uri uri, ContentValues values) {
        // This is checked before validation, so when the feature is off even a valid request gets
        // UnsupportedOperationException.
        if (!HomeConfigStateHandler.isEnabled()) {
            throw new UnsupportedOperationException("Resource configuration not supported");
        }

        if (!isWantedGridConfigurationValid(values)) {
            throw new IllegalArgumentException("Wanted grid configuration is not valid");
        }

        String wantedGrid = values.getAsString("wanted_grid");
        String currentGrid = mConfigPreferenceManager.getCurrentGrid();
        String previousWantedGrid = mConfigPreferenceManager.getWantedGrid();

        // A change counts only if the request differs from both the current grid and the grid
        // already wanted, and a null stored value counts as different. For example, with current
        // "5x5", wanted "6x6" and a request for "6x6", nothing is stored and no exit is scheduled.
        boolean isGridChanged = ((currentGrid == null || !wantedGrid.equals(currentGrid)) &&
                (previousWantedGrid == null || !wantedGrid.equals(previousWantedGrid)));

        if (isGridChanged) {
            mConfigPreferenceManager.setWantedGrid(wantedGrid);
            // Dropping earlier posts keeps at most one pending exit. The 200 ms delay lets insert
            // return the Uri before the process ends.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitHome();
                }
            }, 200);
        }
        return uri;
    }

    /**
     * This takes the provider's lock, so the process does not exit while an insert or query holds
     * it.
     */
    private synchronized void exitHome() {
        System.exit(0);
    }

    /**
     * Checks that the new configuration is valid, i.e. that it
     * contains the key {@code wanted_grid}, and that the value is
     * either {@code 5x5} or {@code 6x6}.
     *
     * @param values The values representing the new configuration.
     * @return {@code true} if the values are valid.
     */
    private boolean isWantedGridConfigurationValid(ContentValues values) {
        // Exactly one entry is allowed, so "wanted_grid" sent along with any other key is
        // rejected.
        if (values != null && values.size() == 1) {
            String wantedGrid = values.getAsString("wanted_grid");
            if (wantedGrid != null && ("5x5".equals(wantedGrid) || "6x6".equals(wantedGrid))) {
                return true;
            }
        }
        return false;
    }
}
