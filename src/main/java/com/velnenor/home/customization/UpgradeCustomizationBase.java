package com.velnenor.home.customization;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.model.PackageHandler;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents a base upgrade customization that reads from an xml file.
 */
public abstract class UpgradeCustomizationBase implements Customization {

    /**
     * Helper class for parsed items. Can be null.
     */
    public static class ParseResult {

        /**
         * An Item that was parsed.
         */
        public final Item item;

        /**
         * ParseResult can only be constructed from within this package; the wrapped item may be
         * null.
         */
        ParseResult(Item item) {
            this.item = item;
        }
    }

    /**
     * Get the name of the upgrade file.
     * @param context The context to use.
     * @return The name of the upgrade file.
     */
    protected abstract String getUpgradeFile(Context context);

    /**
     * Check if the upgrade must exist.
     * @return True if the upgrade must exist.
     */
    protected abstract boolean isOptional();

    /**
     * Reads the XML string and populates the tables.
     * @param xmlp The {@link XmlPullParser}.
     * @return True on success.
     * @throws XmlPullParserException If an invalid token was found in the XML
     * @throws IOException If an I/O error occurred while reading the file
     */
    protected abstract boolean parse(XmlPullParser xmlp)
            throws XmlPullParserException, IOException;

    /**
     * Filled through addItem while parsing. Duplicates are kept.
     */
    protected ArrayList<Item> mItems = new ArrayList<Item>();
    protected Context mContext;

    /**
     * Create new upgrade.
     * @param context the context to use
     */
    public UpgradeCustomizationBase(Context context) {
        mContext = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isUpgradable() {
        String path = getUpgradeDirectory(mContext);
        String filename = getUpgradeFile(mContext);
        File upgrade = new File(path, filename);
        // An optional upgrade counts as upgradable even when no file exists.
        return upgrade.exists() || isOptional();
    }

    /**
     * Applies any changes that this upgrade may make.
     * @return True if everything went smooth.
     */
    @Override
    public boolean applyCustomization() {
        String loggingName = getName();
        // Open the input stream, read it and parse the xml
        boolean customized = false;
        InputStream stream = null;
        try {
            stream = getStream();
            if (stream != null) {
                customized = applyUpgrade(stream);
                // applyPreferences runs even when applyUpgrade returned false. The result is true
                // if either step succeeded.
                customized |= applyPreferences(mContext);
            } else {
                customized = isOptional();
            }
        } catch (IOException e) {
            // Only these two exception types are caught. A runtime exception from parsing, such as
            // the IllegalStateException thrown by parseInfo, propagates after the stream is
            // closed.
            Log.e(loggingName, "I/O error when reading");
        } catch (XmlPullParserException e) {
            Log.e(loggingName, "XML parsing error");
        } finally {
            // Runs on every path, including after exceptions. A null stream is skipped inside
            // closeStream.
            closeStream(stream, loggingName);
        }
        return customized;
    }

    /**
     * Returns the location where the upgrade instructions will be read.
     * @param context the context to use.
     * @return The location of the upgrade patch envelope.
     */
    protected final String getUpgradeDirectory(Context context) {
        // The upgrade file is looked up in the app's private files directory.
        return context.getFilesDir().getPath();
    }

    /**
     * Return the stream holding the upgrade data.
     * @return The stream with the data, if there is no upgrade data availale <code>null</code>.
     * @throws IOException If the value could not be read from the data availble.
     */
    protected InputStream getStream() throws IOException {
        File upgradeFile;
        String path = getUpgradeDirectory(mContext);
        String filename = getUpgradeFile(mContext);
        upgradeFile = new File(path, filename);
        InputStream stream = null;
        if (upgradeFile.exists()) {
            FileInputStream fileStream = new FileInputStream(upgradeFile);
            BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
            // The file must be gzip-compressed. GZIPInputStream reads the header when constructed,
            // so a file that is not gzip fails here with an IOException.
            stream = new GZIPInputStream(bufferedStream);
        }
        return stream;
    }

    /**
     * If there are preferences that modifies the effect of this upgrade then those
     * preferences should be saved so that they can be applied when reading data.
     * @param context The context where to store the preferences.
     * @return <code>True</code> if everything went allright, <code>false</code> otherwise.
     */
    protected boolean applyPreferences(Context context) {
        // The default has no preferences to save, so it reports success.
        return true;
    }

    /**
     * Checks if the specified XML start tag name is an "info" or group tag.
     * @param tag The tag to test
     * @return True if the specified XML start tag name was recognized as
     *         an info or group tag.
     */
    protected boolean isInfoTag(String tag) {
        return tag != null && (
                "com.sonyericsson.home.data.WidgetInfo".equals(tag)
                || "com.sonyericsson.home.data.AdvWidgetInfo".equals(tag)
                || "com.sonyericsson.home.data.ShortcutInfo".equals(tag)
                || "com.sonyericsson.home.data.ActivityInfo".equals(tag)
                || "com.sonyericsson.home.data.InfoGroup".equals(tag));
    }

     /**
      * Parses the current info tag into an item of the right type.
      * @param xmlp The XML parser to read from.
      * @return Result holding the parsed item, or a null item if the tag could not be used.
      * @throws XmlPullParserException If an invalid XML tag was found.
      * @throws IOException If a read error occurred.
      */
    protected ParseResult parseInfo(XmlPullParser xmlp)
            throws XmlPullParserException, IOException {
        Item item = null;

        int eventType = xmlp.getEventType();
        // Precondition: the parser must be positioned on a start tag.
        if (eventType != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        String name = xmlp.getName();
        if ("com.sonyericsson.home.data.WidgetInfo".equals(name)) {
            String packageName = null;
            String id = null;
            String widgetName = null;
            // The version is -1 when the attribute is missing or unparsable. A wrong version is
            // only logged; the widget item is still built.
            int version = -1;
            int count = xmlp.getAttributeCount();
            for (int i = 0; i < count; i++) {
                String key = xmlp.getAttributeName(i);
                String value = xmlp.getAttributeValue(i);
                if ("package_name".equals(key)) {
                    packageName = value;
                } else if ("id".equals(key)) {
                    id = value;
                } else if ("name".equals(key)) {
                    widgetName = value;
                } else if ("version".equals(key)) {
                    version = StringUtil.parseInt(value, -1);
                }
            }
            if (version != 1) {
                Log.w(getName(), "Strange widget version");
            }
            // An id that is missing or not a number becomes -1.
            item = new WidgetItem(StringUtil.parseInt(id, -1), widgetName, packageName);
        } else if ("com.sonyericsson.home.data.AdvWidgetInfo".equals(name)) {
            String packageName = null;
            String className = null;
            String uuid = null;
            int version = -1;
            int count = xmlp.getAttributeCount();
            for (int i = 0; i < count; i++) {
                String key = xmlp.getAttributeName(i);
                String value = xmlp.getAttributeValue(i);
                if ("class_name".equals(key)) {
                    className = value;
                } else if ("package_name".equals(key)) {
                    packageName = value;
                } else if ("id".equals(key)) {
                    uuid = value;
                } else if ("version".equals(key)) {
                    version = StringUtil.parseInt(value, -1);
                }
            }
            if (className == null) {
                // A missing class_name defaults to the package name plus ".SemcWidget". If the
                // package name is also missing, string concatenation yields "null.SemcWidget".
                className = packageName + ".SemcWidget";
            }
            if (version != 1 && version != 2) {
                Log.w(getName(), "Strange adv widget version");
            }
            // Without an id no item is produced. A malformed id makes UUID.fromString throw
            // IllegalArgumentException, which is not caught.
            if (uuid != null) {
                item = new AdvWidgetItem(packageName, className, UUID.fromString(uuid), null);
            } else {
                Log.w(getName(), new StringBuilder("The data for advwidget ")
                            .append(packageName).append(" ").append(className)
                            .append(" is not parsed correctly due to invalid id")
                            .toString());
            }
        } else if ("com.sonyericsson.home.data.ShortcutInfo".equals(name)) {
            Intent intent = null;
            String shortcutPackageName = null;
            String shortcutName = null;
            String resource = null;
            String bitmap = null;
            int version = -1;
            byte[] image = null;
            int count = xmlp.getAttributeCount();
            for (int i = 0; i < count; i++) {
                String key = xmlp.getAttributeName(i);
                String value = xmlp.getAttributeValue(i);
                if ("package_name".equals(key)) {
                    shortcutPackageName = value;
                } else if ("label".equals(key)) {
                    // Labels are stored Base64-encoded.
                    shortcutName = StringUtil.decodeSafeString(value);
                } else if ("intent".equals(key)) {
                    // Catch URISyntaxException
                     try {
                         // A malformed intent URI leaves the intent null, and the shortcut is then
                         // dropped below.
                         intent = Intent.parseUri(value, 0);
                     } catch (URISyntaxException e) {
                         intent = null;
                     }
                } else if ("resource_name".equals(key)) {
                    resource = value;
                } else if ("bitmap_path".equals(key)) {
                    bitmap = value;
                } else if ("version".equals(key)) {
                    version = StringUtil.parseInt(value, -1);
                }
            }
            if (version != 1) {
                Log.w(getName(), "Wrong ShortcutInfo version");
            }
            // A shortcut needs both a label and an intent. For the icon: package name plus
            // resource name means no image bytes are kept here. A resource name alone is read from
            // the app's "img" directory. Otherwise the bitmap path is read. With none of these the
            // image is null.
            if (shortcutName != null && intent != null) {
                if (shortcutPackageName != null && resource != null) {
                    image = null;
                } else if (resource != null) {
                    image = readImage(mContext, "img", resource);
                } else if (bitmap != null) {
                    image = readImage(bitmap);
                }
                item = new ShortcutItem(shortcutPackageName, shortcutName, intent);
                ((ShortcutItem)item).setShortcutData(image, shortcutPackageName, resource);
            }
        } else if ("com.sonyericsson.home.data.ActivityInfo".equals(name)) {
            String className = null;
            String packageName = null;
            int version = -1;
            int count = xmlp.getAttributeCount();
            for (int i = 0; i < count; i++) {
                String key = xmlp.getAttributeName(i);
                String value = xmlp.getAttributeValue(i);
                if ("packagename".equals(key)) {
                    packageName = value;
                } else if ("name".equals(key)) {
                    className = value;
                } else if ("sharable".equals(key)) {
                    // Not used
                } else if ("version".equals(key)) {
                    version = StringUtil.parseInt(value, -1);
                }
            }
            // An activity is kept only when both names are present and the version is exactly 1.
            // This is stricter than the other tags, which only log a wrong version.
            if (packageName != null && className != null && version == 1) {
                item = new ActivityItem(packageName, className);
                item = checkForPackageChange((ActivityItem)item);
            }
        } else if ("com.sonyericsson.home.data.InfoGroup".equals(name)) {
            String id = null;
            String label = null;
            int count = xmlp.getAttributeCount();
            for (int i = 0; i < count; i++) {
                String key = xmlp.getAttributeName(i);
                String value = xmlp.getAttributeValue(i);
                if ("uuid".equals(key)) {
                    id = value;
                } else if ("label".equals(key)) {
                    label = StringUtil.decodeSafeString(value);
                } else if ("version".equals(key)) {
                    int version = StringUtil.parseInt(value, -1);
                    if (version != 1 && version != 2) {
                        Log.w(getName(), "Wrong folder version");
                    }
                }
            }
            // A folder without a uuid or a label yields a null item.
            if (id == null || label == null) {
                // Something went wrong
            } else {
                item = new FolderItem(label, id);
            }
        }
        // A ParseResult is always returned. Its item is null for unknown tags or unusable data.
        return new ParseResult(item);
    }

    /**
     * Parser util method for checking if store front is removed or not.
     * @param item The item to parse.
     * @return item if still applicable, store front if set to go.
     */
    protected Item checkForPackageChange(ActivityItem item) {
        if (item != null) {
            // The storefront ProxyActivity is swapped for the LaunchActivity named below only when
            // that activity is installed. In every other case the item is returned unchanged.
            if ("com.sonyericsson.androidapp.storefront".equals(item.getPackageName())
                    && "com.sonyericsson.androidapp.storefront.activities.ProxyActivity"
                    .equals(item.getName())) {
                if (isActivityAvailable("com.velnenor.sonyselect",
                        "com.velnenor.sonyselect.activities.LaunchActivity")) {
                    return new ActivityItem("com.velnenor.sonyselect",
                            "com.velnenor.sonyselect.activities.LaunchActivity");
                }
            }
        }
        return item;
    }

    /**
     * Checks if the specified package name and class name belong to an activity that
     * is installed on this device.
     * @param packageName The package name
     * @param className The class name of the activity
     * @return Return true if the activity is installed
     */
    protected boolean isActivityAvailable(String packageName, String className) {
        return PackageHandler.isActivityInstalled(mContext, packageName, className);
    }

    /**
     * Add the item to the item list.
     * @param item The item to add.
     * @return True on success.
     */
    protected boolean addItem(Item item) {
        // ArrayList.add always returns true, so this method always returns true.
        if (mItems.add(item)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the XML string and populates the tables.
     *
     * @param stream the stream from the upgrade.
     * @return <code>true</code> on success, <code>false</code> otherwise.
     * @throws XmlPullParserException If an invalid token was found in the XML
     * @throws IOException If an I/O error occurred while reading the file
     */
    private boolean applyUpgrade(InputStream stream) throws XmlPullParserException, IOException {
        final String XML_ENCODING = "UTF-8";
        XmlPullParser xmlp = Xml.newPullParser();
        // Set the input, read with UTF-8 encoding
        xmlp.setInput(stream, XML_ENCODING);
        int eventType = xmlp.getEventType();
        // parse must start at START_DOCUMENT and leave the parser on the last event before the end
        // of the document. Otherwise the check below throws.
        if (eventType != XmlPullParser.START_DOCUMENT) {
            throw new XmlPullParserException("Not at the start of document");
        }
        boolean result = parse(xmlp);
        eventType = xmlp.next();
        if (eventType != XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("Not at the end of document");
        }
        return result;
    }

    /**
     * Close the provided stream safely, printing any exception to the console.
     *
     * @param closeable  the stream instance.
     * @param streamName the name of the stream to use for error logging.
     */
    private void closeStream(Closeable closeable, String streamName) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(getName(), "Failed to close stream " + streamName);
            }
        }
    }

    /**
     * Reads an image file from the data directory.
     * @param context The context to use.
     * @param dir The sub directory.
     * @param file The filename.
     * @return The image as a byte array, or <code>null</code> if not found / error.
     */
    private byte[] readImage(Context context, String dir, String file) {
        File dataDirectory = context.getDir(dir, Context.MODE_PRIVATE);
        File inputFile = new File(dataDirectory, file);
        return readImage(inputFile);
    }

    /**
     * Reads an image file from the data directory.
     * @param fileName The filename.
     * @return The image as a byte array, or <code>null</code> if not found / error.
     */
    private byte[] readImage(String fileName) {
        File inputFile = new File(fileName);
        return readImage(inputFile);
    }

    /**
     * Reads an image file.
     * @param inputFile the image file.
     * @return the image as a byte array.
     */
    private byte[] readImage(File inputFile) {
        if (inputFile.exists() && inputFile.isFile()) {
            byte[] buffer = null;
            FileInputStream input = null;
            String name = getName();

            try {
                input = new FileInputStream(inputFile);
                // The buffer is sized to the file length and filled by a single read. A return of
                // -1 means nothing could be read, and the result is null.
                buffer = new byte[(int)inputFile.length()];
                if (input.read(buffer, 0, buffer.length) == -1) {
                    buffer = null;
                }
            } catch (FileNotFoundException e) {
                Log.e(name, "Couldn't find file!?");
            } catch (OutOfMemoryError e) {
                Log.e(name, "Out of memory upgrading !?");
            } catch (IOException e) {
                Log.e(name, "Couldn't read file!?");
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }

            // Null after any caught failure. A missing path or a directory also returns null
            // below.
            return buffer;
        }
        return null;
    }
}
