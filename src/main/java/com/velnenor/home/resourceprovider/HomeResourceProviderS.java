/*
 * Exposes badge counts to other processes through a content provider that answers on a single
 * path, badge. Inserts and queries go through the URI matcher to insertBadge or queryBadges. Each
 * of these first checks the caller's permissions with the shared PermissionValidator, then writes
 * through StorageManager's badge manager or reads from its storage. An insert must name a launcher
 * activity that the calling uid owns, unless the caller holds the proxy permission. Update and
 * delete always throw.
 */
package com.velnenor.home.resourceprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;

import java.util.Map;
import java.util.Set;

/**
 * The provider that enables use of badges from other processes. A client can
 * retrieve information about badges by calling
 * {@link android.content.ContentResolver#query(android.net.Uri, String[], String, String[], String)} with
 * a URI with the following syntax:
 *
 * <pre>
 * content://com.velnenor.home.resourceprovider/badge
 * </pre>
 */
public class HomeResourceProviderS extends ContentProvider {

    /**
     * Only the exact authority plus path badge maps to code 0; every other URI yields NO_MATCH and
     * reaches the default branches below.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("com.velnenor.home.resourceprovider", "badge", 0);
    }

    /**
     * Protected and non-final, so a subclass can assign a different validator in place of this
     * one.
     */
    protected PermissionValidator mPermissionValidator = new PermissionValidator();

    @Override
    public boolean onCreate() {
        // No setup happens here; storage and the badge manager are fetched from StorageManager on
        // each call.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (sUriMatcher.match(uri)) {
            case 0:
                return insertBadge(uri, values);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (sUriMatcher.match(uri)) {
            case 0:
                return queryBadges(uri);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Not implemented
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Not implemented
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case 0:
                return "vnd.android.cursor.dir/vnd.com.sonymobile.home.resourceprovider.badge";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The order matters: the insert permission is checked first, then the names, then the count.
     * For example, a caller without permission gets a SecurityException even if it sent no values.
     */
    private Uri insertBadge(Uri uri, ContentValues values) {
        Context context = getContext();
        if (!mPermissionValidator.hasInsertBadgePermission(context)) {
            throw new SecurityException("Missing permission to insert badges");
        }

        String packageName = values.getAsString("package_name");
        String activityName = values.getAsString("activity_name");
        // Throws before the count is read, so a bad package or activity name is reported ahead of
        // a missing or negative count.
        checkActivity(packageName, activityName);

        Integer badgeCount = values.getAsInteger("badge_count");
        if (badgeCount == null) {
            throw new IllegalArgumentException("Badge count is null");
        }
        if (badgeCount < 0) {
            throw new IllegalArgumentException("Badge count is negative");
        }
        // Caps the count, so 1500 is stored as 999, while 42 passes through unchanged.
        badgeCount = Math.min(badgeCount, 999);

        String badgeMessage = String.valueOf(badgeCount);
        BadgeManager badgeManager = StorageManager.getBadgeManager(context.getApplicationContext());
        // The flag is false only for a count of 0, and the message is then "0". A count of 7
        // passes true with message "7".
        badgeManager.handleNewBadge(packageName, activityName, badgeCount != 0, badgeMessage);

        // The fixed contract URI is returned for every insert, not a URI for the row that was
        // written.
        return BadgeProviderContract.CONTENT_URI;
    }

    private Cursor queryBadges(Uri uri) {
        Context context = getContext();
        // The read permission passes if any package sharing the calling uid holds it.
        if (!mPermissionValidator.hasReadBadgePermission(context)) {
            throw new SecurityException("Missing permission to read badges");
        }

        String[] columns = {
                "package_name",
                "activity_name",
                "badge_count"
        };
        MatrixCursor cursor = new MatrixCursor(columns);

        Storage storage = StorageManager.getStorage(context.getApplicationContext());
        Map<Item, String> badgeMap = storage.getBadges();
        Set<Map.Entry<Item, String>> entrySet = badgeMap.entrySet();
        for (Map.Entry<Item, String> entry : entrySet) {
            Item item = entry.getKey();
            // Only activity entries can be shown as package/activity rows; other Item kinds in the
            // map are skipped.
            if (item instanceof ActivityItem) {
                ActivityItem activityItem = (ActivityItem) item;
                String packageName = activityItem.getPackageName();
                String activityName = activityItem.getName();
                String badgeMessage = entry.getValue();
                try {
                    // A stored message such as "12" becomes the int 12. Text that is not a number,
                    // or a null value, makes parseInt throw, and that entry is left out.
                    int badgeCount = Integer.parseInt(badgeMessage);
                    cursor.newRow().add(packageName).add(activityName).add(badgeCount);
                } catch (NumberFormatException ignored) {
                    /* Badge is not a number and will not be included in the cursor */
                }
            }
        }

        // The cursor is empty, not null, when storage holds no numeric activity badges.
        return cursor;
    }

    private void checkActivity(String packageName, String activityName) {
        if (packageName == null) {
            throw new IllegalArgumentException("Package name is null");
        }
        if (activityName == null) {
            throw new IllegalArgumentException("Activity name is null");
        }

        Context context = getContext();
        // Resolves a MAIN/LAUNCHER intent aimed at exactly this component, so names that no such
        // activity answers to are rejected.
        if (!mPermissionValidator.isLauncherActivity(context, packageName, activityName)) {
            throw new SecurityException(packageName + "/" + activityName
                    + " is not a launcher activity");
        }
        // Ownership means the package is one of the calling uid's packages. For example, an app
        // inserting for another package passes only with the proxy permission.
        if (!mPermissionValidator.verifyPackageBelongsToCallingUid(context, packageName)
                && !mPermissionValidator.hasInsertBadgeProxyPermission(context)) {
            throw new SecurityException(packageName + " does not belong to calling uid");
        }
    }

}
