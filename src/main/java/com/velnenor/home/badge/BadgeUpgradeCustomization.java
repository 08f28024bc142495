/*
 * Reads badge messages from an upgrade XML file and saves them to storage. The parse step walks
 * the XML and pairs each activity entry with the string entry that follows it, collecting one
 * BadgeData per pair in a list. Later, storeData hands that whole list to the storage in one
 * insert, so it only writes what parse has collected before it. The other customization hooks do
 * nothing here.
 */
package com.velnenor.home.badge;

import android.content.Context;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.home.customization.StringUtil;
import com.velnenor.home.customization.UpgradeCustomizationBase;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.BadgeData;
import com.velnenor.home.storage.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class for parsing upgrade customization XML.
 */
public class BadgeUpgradeCustomization extends UpgradeCustomizationBase {

    /**
     * Grows by one entry per accepted string tag; nothing in this class clears it, so a second
     * parse would append to the first parse's badges.
     */
    private List<BadgeData> mBadges = new ArrayList<BadgeData>();
    private Storage mStorage;

    /**
     * Constructor for upgrade customization.
     *
     * @param context Application context.
     * @param storage Storage used to save.
     */
    public BadgeUpgradeCustomization(Context context, Storage storage) {
        super(context);
        mStorage = storage;
    }

    /**
     * The identifier comes from an integer resource, not a value fixed in code.
     */
    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.badge_customization_id);
    }

    @Override
    public String getName() {
        return "Badge upgrade customization";
    }

    @Override
    public void preCustomization() {
    }

    @Override
    public void clearData() {
    }

    /**
     * Writes every badge gathered by parse in a single call; if parse found none, the list passed
     * is empty.
     */
    @Override
    public void storeData() {
        mStorage.insertBadges(mBadges);
    }

    @Override
    public void postCustomization() {
    }

    @Override
    public void finalizeCustomization() {
    }

    /**
     * The file name is fixed and the context argument is not used.
     */
    @Override
    public String getUpgradeFile(Context context) {
        return "badges.xml.gz";
    }

    @Override
    protected boolean isOptional() {
        return true;
    }

    @Override
    protected boolean parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The first event read must be a start tag; otherwise the parser's current text becomes
        // the message of an IllegalStateException.
        int type = parser.next();
        final String name = getName();
        // Holds the item from the most recent ActivityInfo tag and is never reset, so every later
        // String tag pairs with it until another ActivityInfo tag replaces it.
        Item tempItem = null;

        if (type != XmlPullParser.START_TAG) {
            throw new IllegalStateException(parser.getText());
        }

        for (; type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("badges".equals(tag)) {
                    // Version checks only log. A missing or non-numeric attribute gives the
                    // default -1, which differs from 1, so it logs a warning while parsing goes
                    // on.
                    int supportedBadgesVersion = 1;
                    if (StringUtil.parseInt(
                            parser.getAttributeValue(null, "version"), -1)
                            != supportedBadgesVersion) {
                        Log.w(name, "Unknown badges version!");
                    }
                } else if ("java.util.HashMap".equals(tag)) {
                    int supportedHashMapVersion = 1;
                    if (StringUtil.parseInt(
                            parser.getAttributeValue(null, "version"), -1)
                            != supportedHashMapVersion) {
                        Log.w(name, "Unknown hashmap version!");
                    }
                } else if ("com.sonyericsson.storage.externalfactories.EntryObject".equals(tag)) {
                    int supportedEntryObjectVersion = 1;
                    if (StringUtil.parseInt(
                            parser.getAttributeValue(null, "version"), -1)
                            != supportedEntryObjectVersion) {
                        Log.w(name, "Unknown entry object version!");
                    }
                } else if ("com.sonyericsson.storage.externalfactories.KeyObject".equals(tag)) {
                    int supportedKeyObjectVersion = 1;
                    if (StringUtil.parseInt(
                            parser.getAttributeValue(null, "version"), -1)
                            != supportedKeyObjectVersion) {
                        Log.w(name, "Unknown key object version!");
                    }
                } else if ("com.sonyericsson.storage.externalfactories.ValueObject".equals(tag)) {
                    int supportedValueObjectVersion = 1;
                    if (StringUtil.parseInt(
                            parser.getAttributeValue(null, "version"), -1)
                            != supportedValueObjectVersion) {
                        Log.w(name, "Unknown value object version!");
                    }
                } else if ("java.lang.String".equals(tag)) {
                    // For example, an ActivityInfo tag followed by a String tag whose string
                    // attribute is "3" yields one BadgeData with message "3" and that item's
                    // package and activity names. A String tag before any ActivityInfo tag, or one
                    // without the attribute, is logged and skipped.
                    String str = parser.getAttributeValue(null, "string");
                    if (tempItem != null && str != null) {
                        BadgeData badge = new BadgeData(str, tempItem.getPackageName(),
                                ((ActivityItem) tempItem).getName());
                        mBadges.add(badge);
                    } else {
                        Log.w(name, "Parse failed");
                    }
                } else if ("com.sonyericsson.home.data.ActivityInfo".equals(tag)) {
                    ParseResult result = parseInfo(parser);
                    tempItem = result.item;
                } else {
                    // Only start tags reach this chain; end tags and text events pass through the
                    // loop untouched.
                    Log.w(name, "Unknown start tag "+tag+" for "+getName());
                }
            }
        }
        // Returns true whenever the loop reaches the end of the document.
        return true;
    }

}
