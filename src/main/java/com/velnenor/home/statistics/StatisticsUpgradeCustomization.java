/*
 * Reads a legacy statistics XML upgrade file into StatisticsItem objects and writes them to
 * Storage. parse fills mStatisticsItems, clearData wipes stored statistics, and storeData inserts
 * whatever parse collected, so parse has to run before storeData for anything to be written. Each
 * ActivityStats element sets a running start count, and the next ActivityInfo element uses it and
 * then resets it to zero.
 */
package com.velnenor.home.statistics;

import android.content.Context;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.home.customization.StringUtil;
import com.velnenor.home.customization.UpgradeCustomizationBase;
import com.velnenor.home.storage.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Statistics import customization.
 * <p>
 *
 * <pre>{@code
 * <statistics version="1">
 *   <java.util.LinkedList version="1">
 *     <com.sonyericsson.home.statistics.ActivityStats
 *         start_count_apptray="1" start_count_desktop="2" start_count_fixed_item="3"/>
 *     <com.sonyericsson.home.data.ActivityInfo version="1"
 *         packagename="Package name."
 *         name="Class name."
 *         />
 *   </java.util.LinkedList>
 * </statistics>
 * }</pre>
 *
 */
public class StatisticsUpgradeCustomization extends UpgradeCustomizationBase {

    private Storage mStorage;

    /** The statistics to be stored */
    private List<StatisticsItem> mStatisticsItems = new ArrayList<StatisticsItem>();

    public StatisticsUpgradeCustomization(Context context, Storage storage) {
        super(context);
        mStorage = storage;
    }

    @Override
    public int getCustomizationIdentifier() {
        // The identifier comes from an integer resource, not a constant in this class.
        return mContext.getResources().getInteger(R.integer.stat_customization_id);
    }

    @Override
    public String getName() {
        return "Statistics";
    }

    @Override
    public void preCustomization() {
        // Nothing to do.
    }

    @Override
    public void clearData() {
        mStorage.clearStatisticsData();
    }

    @Override
    public void storeData() {
        // Inserts the whole list built by parse in one call; if parse found nothing, the list is
        // empty.
        mStorage.insertStatisticsItems(mStatisticsItems);
    }

    @Override
    public void postCustomization() {
        // Nothing to do.
    }

    @Override
    public void finalizeCustomization() {
        // Nothing to do.
    }

    @Override
    public String
            getUpgradeFile(Context context) {
        // The same file name is returned whatever context is passed.
        return "statistics.xml.gz";
    }

    @Override
    protected boolean isOptional() {
        return true;
    }

    @Override
    protected boolean parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Nothing ever sets this to false, so a parse that finishes returns true; malformed input
        // shows up as an exception instead.
        boolean success = true;
        int eventType = parser.next();
        // The first event after the current position must be a start tag; otherwise parsing stops
        // with an IllegalStateException carrying the parser text.
        if (eventType != XmlPullParser.START_TAG) {
            throw new IllegalStateException(parser.getText());
        }
        // Declared outside the loop because an ActivityStats element sets it and the following
        // ActivityInfo element reads it.
        int startCount = 0;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if ("statistics".equals(tagName)) {
                    String version = parser.getAttributeValue(null, "version");
                    // A missing or unreadable version gives the fallback -1; any value other than
                    // 1 only logs a warning and parsing carries on.
                    int versionNbr = StringUtil.parseInt(version, -1);
                    if (versionNbr != 1) {
                        Log.w("StatisticsUpgradeCustomization", "Unknown statistics version!");
                    }
                } else if ("java.util.LinkedList".equals(tagName)) {
                    String version = parser.getAttributeValue(null, "version");
                    int versionNbr = StringUtil.parseInt(version, -1);
                    if (versionNbr != 1) {
                        Log.w("StatisticsUpgradeCustomization", "Unknown Linked list version!");
                    }
                } else if ("com.sonyericsson.home.statistics.ActivityStats".equals(tagName)) {
                    int attributeCount = parser.getAttributeCount();
                    // Reset so that counts from an earlier stats element never leak into this one.
                    startCount = 0;
                    for (int i = 0; i < attributeCount; i++) {
                        String key = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        // start_count replaces the running total, while the other keys add to it,
                        // so attribute order matters: apptray=1, desktop=2, fixed_item=3 gives 6,
                        // but a start_count=5 that comes after apptray=1 leaves 5.
                        if ("start_count".equals(key)) {
                            startCount = StringUtil.parseInt(value, 0);
                        }
                        if ("start_count_apptray".equals(key)) {
                            startCount += StringUtil.parseInt(value, 0);
                        } else if ("start_count_desktop".equals(key)) {
                            startCount += StringUtil.parseInt(value, 0);
                        } else if ("start_count_fixed_item".equals(key)) {
                            startCount += StringUtil.parseInt(value, 0);
                        } else if ("start_count_folder".equals(key)) {
                            startCount += StringUtil.parseInt(value, 0);
                        }
                    }
                } else if ("com.sonyericsson.home.data.ActivityInfo".equals(tagName)) {
                    int attributeCount = parser.getAttributeCount();
                    String packagename = null;
                    String activityname = null;
                    // The version is only used for the warning below and does not change how the
                    // element is read.
                    int version = -1;

                    for (int i = 0; i < attributeCount; i++) {
                        String key = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        if ("packagename".equals(key)) {
                            packagename = value;
                        } else if ("name".equals(key)) {
                            activityname = value;
                        } else if ("version".equals(key)) {
                            version = StringUtil.parseInt(value, -1);
                        }
                    }
                    if (version != 1) {
                        Log.w(getName(), "Unknown activity info version " + version);
                    }

                    // An entry missing either name is dropped, but startCount is still reset
                    // afterwards, so its counts are lost.
                    if (packagename != null && activityname != null) {
                        // This one legacy activity is remapped to its replacement only when that
                        // replacement activity is available; otherwise the old names are stored
                        // unchanged.
                        if ("com.sonyericsson.androidapp.storefront".equals(packagename)
                                && "com.sonyericsson.androidapp.storefront.activities.ProxyActivity"
                                .equals(activityname)
                                && isActivityAvailable("com.velnenor.sonyselect",
                                        "com.velnenor.sonyselect.activities.LaunchActivity")) {
                            packagename = "com.velnenor.sonyselect";
                            activityname = "com.velnenor.sonyselect.activities.LaunchActivity";
                        }

                        StatisticsItem statisticsItem = new StatisticsItem(packagename,
                                activityname, startCount);
                        mStatisticsItems.add(statisticsItem);
                    }
                    // Reset so that an ActivityInfo with no stats element before it is stored with
                    // a count of zero.
                    startCount = 0;
                }
            }
            eventType = parser.next();
        }
        return success;
    }

}
