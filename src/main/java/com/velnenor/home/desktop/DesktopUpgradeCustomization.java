/*
 * Upgrades the desktop from an older gzipped XML export by turning each item's rectangle and info
 * tags into stored items, and carries over the page count and home page. applyPreferences reads
 * the old values from shared preferences into two fields, and storePreferences writes those fields
 * through the preference manager. If storePreferences runs without applyPreferences first, the
 * field defaults of 5 pages and home page 0 are stored. parse walks the whole document once,
 * keeping the last rectangle it read as state so it can be paired with the info tag that follows
 * it.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.home.customization.StringUtil;
import com.velnenor.home.customization.UpgradeCustomizationBase;
import com.velnenor.home.customization.UpgradeCustomizationView;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.storage.Storage;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Desktop upgrade customization class.
 */
public class DesktopUpgradeCustomization extends UpgradeCustomizationView {

    /**
     * Page count stored by storePreferences; it stays 5 unless applyPreferences has replaced it
     * with the old value or the manager's default.
     */
    private int mNbrOfPages = 5;

    /**
     * Home page index stored by storePreferences; it is 0 until applyPreferences sets it.
     */
    private int mHomePage = 0;

    private DesktopPreferenceManager mPreferenceManager;

    /**
     * Creates desktop upgrade customization.
     * @param context The context.
     * @param storage The storage.
     */
    public DesktopUpgradeCustomization(Context context, Storage storage) {
        super(context, storage);
        // One manager instance is created and read here, and storePreferences later sets values on
        // this same instance before storing it.
        mPreferenceManager = new DesktopPreferenceManager(mContext);
        mPreferenceManager.read();
    }

    @Override
    public void preCustomization() {
        //do nothing
    }

    @Override
    public void postCustomization() {
        //do nothing
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.desktop_customization_id);
    }

    @Override
    public String getName() {
        return "Desktop upgrade customization";
    }

    @Override
    public void finalizeCustomization() {
        //do nothing
    }

    @Override
    public String getUpgradeFile(Context context) {
        return "desktop.xml.gz";
    }

    @Override
    protected boolean isOptional() {
        return false;
    }

    @Override
    protected void clearPreferences() {
        Context context = mContext;
        DesktopPreferenceManager.clearAll(context);
    }

    @Override
    protected boolean storePreferences() {
        mPreferenceManager.setNumberOfPages(mNbrOfPages);
        mPreferenceManager.setHomePageId(mHomePage);
        // The left page id is reset to 0 whatever the old data held.
        mPreferenceManager.setLeftPageId(0);
        mPreferenceManager.store();
        return true;
    }

    @Override
    protected boolean applyPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. When a key is absent, the manager's default is used
        // instead, so a device without old settings still gets defined values.
        SharedPreferences preferences =
                context.getSharedPreferences("desktop_preferences", 0);
        mNbrOfPages =
                preferences.getInt("desktop_number_of_panes",
                        mPreferenceManager.getDefaultNbrOfPages());
        mHomePage =
                preferences.getInt("desktop_home_pane",
                        mPreferenceManager.getDefaultHomePage());

        return true;
    }

    @Override
    protected boolean parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Reading starts with next(), so the event the parser is on when parse is called is never
        // examined.
        int eventType = parser.next();
        boolean success = true;
        String name = getName();
        // Holds the location from the most recent DesktopRect until the enclosing DesktopItem end
        // tag clears it, so an info tag gets the rectangle read before it in the same item.
        ItemLocation itemLocation = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();

                if ("desktop".equals(tagName)) {
                    // Version mismatches on these wrapper tags only log a warning and parsing
                    // continues. A missing attribute falls back to -1, which also warns.
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 1) {
                        Log.w(name, "Unknown desktop version!");
                    }
                } else if ("java.util.ArrayList".equals(tagName)) {
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 2) {
                        Log.w(name, "Unknown array list version!");
                    }
                } else if ("com.sonyericsson.storage.externalfactories.ValueObject"
                        .equals(tagName)) {
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 1) {
                        Log.w(name, "Unknown value object version!");
                    }
                } else if ("com.sonyericsson.home.layer.desktop.DesktopItem"
                        .equals(tagName)) {
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 1) {
                        Log.w(name, "Unknown desktop item version!");
                    }
                } else if ("com.sonyericsson.home.layer.desktop.DesktopRect"
                        .equals(tagName)) {
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 1) {
                        Log.w(name, "Unknown desktop item version!");
                    }
                    // parseDesktopRect consumes events up to the rectangle's end tag, so the
                    // loop's next() resumes after it.
                    itemLocation = parseDesktopRect(parser);

                } else if (isInfoTag(tagName)) {
                    // An info tag with no rectangle earlier in its item, or one that parseInfo
                    // cannot turn into an item, marks the whole upgrade failed. The loop still
                    // goes on, so items elsewhere are added. For example, with two items where
                    // only the second lacks a rectangle, the first is added and parse returns
                    // false.
                    UpgradeCustomizationBase.ParseResult parseResult = parseInfo(parser);
                    Item item = parseResult.item;
                    if (item != null && itemLocation != null) {
                        item.setPageViewName(getPageViewname());
                        item.setLocation(itemLocation);
                        addItem(item);

                    } else {
                        success = false;
                        Log.e(name, "Error: Couldn't upgrade " + name);
                    }
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                String tagName = parser.getName();

                if ("com.sonyericsson.home.layer.desktop.DesktopItem".equals(tagName)) {
                    // Clearing here keeps one item's rectangle from being applied to the next
                    // item's info tag.
                    itemLocation = null;
                }
            }
            eventType = parser.next();
        }

        return success;
    }

    @Override
    protected String getPageViewname() {
        return "desktop";
    }

    /**
     * Parses item location from DesktopRect tag.
     * @param parser The parser used.
     * @return The item location found. Null if none found.
     * @throws XmlPullParserException If XML is malformed.
     * @throws IOException If IO error occurs.
     */
    private ItemLocation parseDesktopRect(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        ItemLocation itemLocation = null;
        // Precondition: the parser must be positioned on a start tag, or the method throws.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        String tagName = parser.getName();
        if ("com.sonyericsson.home.layer.desktop.DesktopRect".equals(tagName)) {
            int version = 1;
            // A missing attribute keeps its -1 here and still passes the check below. Only a value
            // that parseInt falls back on rejects the rectangle, because Integer.MAX_VALUE is
            // passed as that fallback. For example, pane absent gives a location on pane -1, while
            // a pane value that falls back gives null.
            int pane = -1;
            int cellx = -1;
            int celly = -1;
            int spanx = -1;
            int spany = -1;
            int attrCount = parser.getAttributeCount();
            for (int i = 0; i < attrCount; i++) {
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);

                if ("version".equals(attrName)) {
                    version = StringUtil.parseInt(attrValue, -1);
                } else if ("pane".equals(attrName)) {
                    pane = StringUtil.parseInt(attrValue, Integer.MAX_VALUE);
                } else if ("cellx".equals(attrName)) {
                    cellx = StringUtil.parseInt(attrValue, Integer.MAX_VALUE);
                } else if ("celly".equals(attrName)) {
                    celly = StringUtil.parseInt(attrValue, Integer.MAX_VALUE);
                } else if ("spanx".equals(attrName)) {
                    spanx = StringUtil.parseInt(attrValue, Integer.MAX_VALUE);
                } else if ("spany".equals(attrName)) {
                    spany = StringUtil.parseInt(attrValue, Integer.MAX_VALUE);
                }
            }

            if (version != 1) {
                Log.w(getName(), "Wrong desktop rect version ");
            }

            // If any of the five values is Integer.MAX_VALUE, no location is built and null is
            // returned, which makes the caller count the following info tag as a failure.
            if (pane != Integer.MAX_VALUE
                    && cellx != Integer.MAX_VALUE
                    && celly != Integer.MAX_VALUE
                    && spanx != Integer.MAX_VALUE
                    && spany != Integer.MAX_VALUE) {
                itemLocation = new ItemLocation(pane, -1, cellx, celly,
                        spanx, spany);
            }

            // The rectangle must be an empty element: any content between its start and end tags,
            // text included, makes next() return something else and throws.
            if (parser.next() != XmlPullParser.END_TAG) {
                throw new IllegalStateException();
            }
        }

        return itemLocation;
    }
}
