package com.velnenor.home.customization;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;

import java.net.URISyntaxException;

/**
 * Helper class for Customizations
 */
public class  CustomizationUtils {

    /**
     * Get the fully qualified name based on package name
     *
     * @param componentName the component name, possibly starting with "."
     * @param packageName the package name the component is coming from
     *
     * @return the fully qualified name
     *
     */
    public static String getQualifiedName(String componentName, String packageName) {
        String name = componentName;
        if (packageName != null && componentName != null) {
            // For example, ".Main" with package "com.example" becomes "com.example.Main"; names
            // without a leading dot, or with a null argument, are returned unchanged.
            if (componentName.startsWith(".")) {
                name = packageName + componentName;
            }
        }
        return name;
    }

    /*
     * Return the name of a folder based on the category name
     *
     * @param categories the categories for either favorites or other folders
     * @param categoryNames the folder names
     * @param category the category name
     *
     * @return the folder name
     */
    public static String getFolderName(String[] categories, String[] categoryNames,
            String category) {
        // An unknown or null category maps to index 0, so categoryNames needs at least as many
        // entries as categories, and one at least.
        int index = getCategoryIndex(categories, category);
        return categoryNames[index];
    }

    /**
     * Create a padded bitmap from a shortcut icon file
     *
     * @param iconFilename the filename of the shortcut icon
     *
     * @return the Bitmap created from the iconFilename
     */
    public static Bitmap createShortcutImage(String iconFilename) {
        Bitmap bitmap = null;
        if (iconFilename != null) {
            Bitmap tempBitmap =
                BitmapFactory.decodeFile(
                    "/etc/customization/content/com/sonyericsson/home/" + iconFilename);
            if (tempBitmap != null) {
                bitmap =
                    IconUtilities.createPaddedBitmap(tempBitmap, 1);
            }
        }
        return bitmap;
    }

    /**
     * Create a shortcut item with only uri
     *
     * @param title the title of the shortcut
     * @param uri the intent uri
     *
     * @return a shortcut item
     */
    public static ShortcutItem createShortcutItem(String pageViewName, String title, String uri) {
        // Page 0, position and coordinates -1, an empty download source and no icon.
        return createShortcutItem(pageViewName, title, uri,
                "", 0, -1, -1, -1, null, null);
    }

    /**
     * Create a shortcut item
     *
     * @param pageViewName the name of the pageView to add the shortcut to
     * @param title the title of the shortcut
     * @param uri the intent uri
     * @param downloadSource the package for a shortcut and its icon
     * @param page the page number to add the shortcut to
     * @param position the position of the shortcut
     * @param x the x position of the shortcut
     * @param y the y position of the shortcut
     * @param iconResourceName the resource name of the shortcut icon
     * @param iconFilename the file name of the shortcut icon
     *
     * @return a shortcut item
     */
    public static ShortcutItem createShortcutItem(String pageViewName, String title, String uri,
            String downloadSource, int page, int position, int x, int y, String iconResourceName,
            String iconFilename) {
        ShortcutItem item = null;
        Intent intent;
        try {
            intent = Intent.parseUri(uri, 0);
            String packageName = intent.getPackage();
            // When the intent names no package, the download source is used as the shortcut's
            // package.
            if (packageName == null) {
                packageName = downloadSource;
            }
            item = new ShortcutItem(packageName, title, intent);
            ItemLocation location = new ItemLocation(page, position, x, y,
                        1, 1);
            item.setLocation(location);
            item.setPageViewName(pageViewName);
            // An icon file takes precedence over the icon resource name.
            if (iconFilename != null) {
                Bitmap image = createShortcutImage(iconFilename);
                item.setShortcutData(image, null, null);
            } else {
                item.setShortcutData(downloadSource, iconResourceName);
            }
        } catch (URISyntaxException e) {
            // On an unparsable uri the exception is only printed and null is returned, so callers
            // must handle a null item.
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Get the category index based on the category name
     *
     * @param categories the categories to search among
     * @param category the category name
     */
    private static int getCategoryIndex(String[] categories, String category) {
        if (category != null) {
            // Matching ignores case, and the first match wins.
            for (int i=0; i < categories.length ; i++) {
                if (categories[i].equalsIgnoreCase(category)) {
                    return i;
                }
            }
        }
        // Use the fallback folder if not found
        return 0;
    }
}
