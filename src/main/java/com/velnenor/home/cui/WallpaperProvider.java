/*
 * Builds the entries of a wallpaper chooser grid: activities that answer the set-wallpaper intent,
 * plus images found in a folder. It also has helpers to launch a chosen picker, set a wallpaper
 * from a file off the main thread, and make centre-cropped previews. getAllWallpaperItems drives
 * the flow: getAllWallpaperPickerItemsExceptXperia fills a map keyed by package, and
 * getPrioritizedWallpaperPickers then reads that map, so the first must run before the second.
 * Prioritized pickers go to the front, the other pickers follow, and folder images come last. A
 * folder image is included only when "name_small.ext" sits beside "name.ext".
 */
package com.velnenor.home.cui;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.home.data.ActivityItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Contains util methods for handling Wallpapers.
 */
public final class WallpaperProvider {

    /**
     * Kept lowercase because isThumbnailFile lowercases the file name before matching, so
     * "A_SMALL.JPG" still matches.
     */
    private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png" };

    /**
     * Built by index from IMAGE_EXTENSIONS, giving "_small.jpg", "_small.jpeg" and "_small.png". A
     * new extension needs a matching entry here too.
     */
    private static final String[] THUMBNAIL_FILE_SUFFIX = { "_small." + IMAGE_EXTENSIONS[0],
            "_small." + IMAGE_EXTENSIONS[1], "_small." + IMAGE_EXTENSIONS[2] };

    /**
     * Any activity from this package is skipped when getAllWallpaperPickerItemsExceptXperia lists
     * set-wallpaper activities.
     */
    private static final String IGNORE_XPERIA_WALLPAPER_PICKER_PACKAGE = "com.sonyericsson.wallpaperpicker";

    /**
     * If found, this picker is put first by getPrioritizedWallpaperPickers.
     */
    private static final String WALLPAPER_PICKER_PACKAGE_CATEGORY_PHOTO = "com.sonyericsson.album";

    /**
     * If found, this picker is put after the photo picker among the prioritized entries.
     */
    private static final String WALLPAPER_PICKER_PACKAGE_CATEGORY_LIVE = "com.android.wallpaper.livepicker";

    private final Context mContext;

    /**
     * Specialized task for setting a wallpaper from a stream.
     */
    public static class SetWallpaperTask extends AsyncTask<String, Void, Void> {
        /**
         * Used in doInBackground to obtain the WallpaperManager.
         */
        final Context mContext;

        /**
         * @param context
         *                  the application context
         */
        public SetWallpaperTask(final Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Only the first argument is read, so execute must be given at least one path.
            String imagePath = params[0];
            WallpaperManager wm = WallpaperManager.getInstance(mContext);
            FileInputStream fileInputStream = null;

            // Failures to open or read the file are only logged; the task returns null either way
            // and the wallpaper stays as it was.
            try {
                fileInputStream = new FileInputStream(imagePath);
                wm.setStream(fileInputStream);
            } catch (IOException e) {
                Log.e("WallpaperProvider", "IOException " + e.getMessage());
            } finally {
                // Still null when the FileInputStream constructor threw, so there is nothing to
                // close.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        Log.e("WallpaperProvider", "IOException " + e.getMessage());
                    }
                }
            }
            return null;
        }
    }

    /**
     * @param context the application context
     */
    public WallpaperProvider(final Context context) {
        mContext = context;
    }

    /**
     * Returns an empty list rather than null when the path is not a directory or cannot be listed,
     * so the caller can always addAll the result.
     */
    private List<CuiGridWallpaperItem> loadStaticWallpapersSync(final String fullWallpaperPath) {
        List<CuiGridWallpaperItem> staticWallpaperItems = new ArrayList<CuiGridWallpaperItem>();

        File wallpaperDir = new File(fullWallpaperPath);
        if (!wallpaperDir.isDirectory()) {
            Log.e("WallpaperProvider", fullWallpaperPath + " is not a valid directory!");
            return staticWallpaperItems;
        }

        String[] wallpaperFiles = wallpaperDir.list();
        if (wallpaperFiles == null) {
            Log.e("WallpaperProvider", fullWallpaperPath + " doesn't have any files");
            return staticWallpaperItems;
        }

        // Only thumbnail names drive this loop, so a full image without a "_small" twin never
        // becomes an item.
        for (String wallpaperThumbFile : wallpaperFiles) {
            if (isThumbnailFile(wallpaperThumbFile)) {
                String wallpaperImageFile = getImageFileName(wallpaperThumbFile);
                if (wallpaperImageFile == null) {
                    Log.e("WallpaperProvider", "Failed to get image from " + wallpaperThumbFile);
                    continue;
                }

                // The name is appended without a separator, so fullWallpaperPath must end with "/"
                // for this check to find the image; for example "/sdcard/wp/" plus "sea.jpg".
                if (!(new File(fullWallpaperPath + wallpaperImageFile)).exists()) {
                    continue;
                }

                // getAbsolutePath has no trailing slash, which is why "/" is added explicitly when
                // building both paths below.
                String folderName = wallpaperDir.getAbsolutePath();

                String wallpaperThumbnail = folderName + "/" + wallpaperThumbFile;
                String wallPaperUrl = folderName + "/" + wallpaperImageFile;

                // Folder images get no label or icon; the item carries the image and thumbnail
                // paths instead.
                CuiGridResource resource = new CuiGridLabelAndIconResource(null, null, null, null);
                CuiGridWallpaperItem staticWallpaperItem = new CuiGridWallpaperItem(
                        CuiGridItem.CuiGridItemType.ITEM_WALLPAPER_LEAF, resource, null, wallPaperUrl,
                        wallpaperThumbnail);
                staticWallpaperItems.add(staticWallpaperItem);
            }
        }
        return staticWallpaperItems;
    }

    /**
     * Case-insensitive suffix test: "beach_small.PNG" returns true, while "beach.png" and
     * "beach_small.gif" return false.
     */
    private boolean isThumbnailFile(final String wallpaperFile) {
        String wallpaperFileLowerCase = wallpaperFile.toLowerCase(Locale.US);
        for (String thumbnailFileSuffix : THUMBNAIL_FILE_SUFFIX) {
            if (wallpaperFileLowerCase.endsWith(thumbnailFileSuffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the last "_small", found case-insensitively, and keeps the original case of the
     * rest. For example, "Sea_Small.JPG" matches at index 3 and gives "Sea" + ".JPG" = "Sea.JPG".
     * Returns null when there is no "_small".
     */
    private static String getImageFileName(final String thumbFileName) {
        String imageFileName = null;
        final String thumbnailSuffix = "_small";
        String thumbSuffixLowerCase = thumbFileName.toLowerCase(Locale.US);

        int thumbnailSuffixIndex = thumbSuffixLowerCase.lastIndexOf(thumbnailSuffix);
        if (thumbnailSuffixIndex != -1) {
            imageFileName = thumbFileName.substring(0, thumbnailSuffixIndex);
            imageFileName += thumbFileName.substring(thumbnailSuffixIndex + thumbnailSuffix.length());
        } else {
            Log.e("WallpaperProvider", "The thumb file doesn't have the suffix :" + thumbnailSuffix);
        }
        return imageFileName;
    }

    /**
     * @param folderName
     *            the shared wall paper folder
     * @return a list of all the available wall paper pics
     */
    public List<CuiGridWallpaperItem> getAllWallpaperItems(final String folderName) {
        List<CuiGridWallpaperItem> wallpaperItems = new ArrayList<CuiGridWallpaperItem>();
        // Filled by the picker lookup below and then read by getPrioritizedWallpaperPickers.
        Map<String, CuiGridWallpaperItem> wallpaperPickerCategoryMap =
                new HashMap<String, CuiGridWallpaperItem>();

        List<CuiGridWallpaperItem> wallpaperPickerItemsExceptXperia =
                getAllWallpaperPickerItemsExceptXperia(wallpaperPickerCategoryMap);
        List<CuiGridWallpaperItem> prioritizedWallpaperPickers =
                getPrioritizedWallpaperPickers(wallpaperPickerCategoryMap);
        // The prioritized entries are the same objects that are stored in the map, so they are
        // dropped here and appear only once, at the front.
        wallpaperPickerItemsExceptXperia.removeAll(prioritizedWallpaperPickers);
        List<CuiGridWallpaperItem> wallpapersPrioritizedByUX = loadStaticWallpapersSync(folderName);

        // Add the wallpaper pickers in priority order followed by the static wallpapers by UX.
        wallpaperItems.addAll(prioritizedWallpaperPickers);
        wallpaperItems.addAll(wallpaperPickerItemsExceptXperia);
        wallpaperItems.addAll(wallpapersPrioritizedByUX);
        return wallpaperItems;
    }

    /**
     * Looks for any package that is capable to handle the wallpaper intent.
     *
     * @param cachedWallpaperItems map that is later to be populated with wallpaper picker packages
     *            with wallpaper items.
     * @return a list of {@link CuiGridWallpaperItem} containing wallpaper pickers.
     */
    public List<CuiGridWallpaperItem> getAllWallpaperPickerItemsExceptXperia(
            final Map<String, CuiGridWallpaperItem> cachedWallpaperItems) {
        List<CuiGridWallpaperItem> wallpaperItemsPickers = new ArrayList<CuiGridWallpaperItem>();
        Resources res = mContext.getResources();
        PackageManager pm = mContext.getPackageManager();
        // Every activity that declares ACTION_SET_WALLPAPER is returned, including ones from
        // several activities of the same package.
        Intent wallpaperPickerIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
        List<ResolveInfo> allPossibleWallpaperPackages = pm.queryIntentActivities(wallpaperPickerIntent, 0);

        for (ResolveInfo wallpaperPickerInfo : allPossibleWallpaperPackages) {
            String packageName = wallpaperPickerInfo.activityInfo.packageName;
            // Calling equals on the constant also handles a null package name.
            if (!WallpaperProvider.IGNORE_XPERIA_WALLPAPER_PICKER_PACKAGE.equals(packageName)) {
                String labelText = wallpaperPickerInfo.loadLabel(pm).toString();
                String activityClassName = wallpaperPickerInfo.activityInfo.name;
                // The drawable is decoded again for each picker, so every item holds its own
                // Bitmap.
                Bitmap moreIcon = BitmapFactory.decodeResource(res, R.drawable.cui_menu_more);
                CuiGridResource resource = new CuiGridLabelAndIconResource(null, labelText, moreIcon, null);
                ActivityItem wallpaperPickerItemPackage = new ActivityItem(packageName, activityClassName);
                CuiGridWallpaperItem gridWallpaperItem = new CuiGridWallpaperItem(
                        CuiGridItem.CuiGridItemType.ITEM_WALLPAPERS_MORE_PICKER, resource,
                        wallpaperPickerItemPackage, null, null);
                wallpaperItemsPickers.add(gridWallpaperItem);
                // Keyed by package: if one package has two matching activities, the later one
                // replaces the earlier in the map, but both stay in the returned list.
                cachedWallpaperItems.put(packageName, gridWallpaperItem);
            }
        }
        return wallpaperItemsPickers;
    }

    private List<CuiGridWallpaperItem> getPrioritizedWallpaperPickers(
            final Map<String, CuiGridWallpaperItem> cachedWallpaperItems) {

        List<CuiGridWallpaperItem> prioritizedWallpaperPickers = new ArrayList<CuiGridWallpaperItem>();

        // The order of these two checks sets the display order: photo picker first, then live
        // picker.
        if (cachedWallpaperItems.containsKey(WallpaperProvider.WALLPAPER_PICKER_PACKAGE_CATEGORY_PHOTO)) {
            CuiGridWallpaperItem photoWallpaperPickerItem = cachedWallpaperItems
                    .get(WallpaperProvider.WALLPAPER_PICKER_PACKAGE_CATEGORY_PHOTO);
            prioritizedWallpaperPickers.add(photoWallpaperPickerItem);
        }

        if (cachedWallpaperItems.containsKey(WallpaperProvider.WALLPAPER_PICKER_PACKAGE_CATEGORY_LIVE)) {
            CuiGridWallpaperItem activeWallpaperPickerItem = cachedWallpaperItems
                    .get(WallpaperProvider.WALLPAPER_PICKER_PACKAGE_CATEGORY_LIVE);
            prioritizedWallpaperPickers.add(activeWallpaperPickerItem);
        }

        return prioritizedWallpaperPickers;
    }

    /**
     * Start the wall paper picker activity.
     *
     * @param wallpaperItem
     *            the item that contains the package and the activity information
     * @param context
     *            The application context
     */
    public static void startWallpaperPicker(final CuiGridWallpaperItem wallpaperItem, final Context context) {
        // Uses the same action the pickers were found with; setClassName below targets the exact
        // activity.
        Intent setWallpaperIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
        try {
            ActivityItem activityItem = (ActivityItem) wallpaperItem.getItem();
            // Folder image items are built with a null item, so for them nothing is started.
            if (activityItem != null) {
                setWallpaperIntent.setClassName(activityItem.getPackageName(), activityItem.getName());
                // NEW_TASK lets the launch work from a non-activity context such as the
                // application context.
                setWallpaperIntent
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(setWallpaperIntent);
            }
        } catch (ActivityNotFoundException e) {
            Log.e("WallpaperProvider", "ActivityNotFoundException " + e.getMessage());
        }
    }

    /**
     * Create and return a thumbnail image of a wallpaper.
     *
     * @param wallpaperUrl
     *            The path to the wall paper picture file
     * @param width
     *            desired width of the resulting thumbnail
     * @param height
     *            desired Height of the resulting thumbnail
     * @return A Bitmap of the thumbnail. It is the caller's responsibility to ensure the Bitmap is
     *         recycled when it should be. Returns null if something went wrong.
     */
    public static Bitmap getWallpaperPreview(String wallpaperUrl, int width, int height) {
        // decodeFile returns null for a missing or undecodable file, which makes the result null.
        Bitmap bitmap = BitmapFactory.decodeFile(wallpaperUrl);
        return bitmap != null ? scaleAndCropBitmap(bitmap, width, height) : null;
    }

    /**
     * Scales so that one side equals the target and the other is at least the target, then cuts a
     * centred window of exactly width by height.
     */
    private static Bitmap scaleAndCropBitmap(Bitmap bitmap, int width, int height) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        float scale;
        int scaledWidth;
        int scaledHeight;

        // Scales along the axis whose size is closer to the target. Example: a 1000x500 image with
        // a 200x200 target gives 800 against 300, so the else branch runs: scale is 0.4, the
        // scaled size is 400x200, and x = 100, y = 0.
        if (Math.abs(bitmapWidth - width) < Math.abs(bitmapHeight - height)) {
            scale = width / (float) bitmapWidth;
            scaledWidth = width;
            // Math.max keeps the scaled side at least as large as the target, so the crop in
            // createBitmap stays inside the scaled image.
            scaledHeight = Math.max(Math.round(bitmapHeight * scale), height);
        } else {
            scale = height / (float) bitmapHeight;
            scaledHeight = height;
            scaledWidth = Math.max(Math.round(bitmapWidth * scale), width);
        }

        // Halving the surplus centres the crop; an odd surplus is truncated, which shifts the
        // window one pixel toward the start.
        int x = (scaledWidth - width) / 2;
        int y = (scaledHeight - height) / 2;

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        bitmap = Bitmap.createBitmap(scaledBitmap, x, y, width, height);

        return bitmap;
    }
}
