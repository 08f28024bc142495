/*
 * Reads the stage upgrade file named stage.xml.gz into items on page 0 of the "stage" page view.
 * parse walks the XML event stream, logging unexpected format versions without stopping. It passes
 * each group, activity or shortcut element to handleItem, which places the parsed item at a
 * position counted from closed value-object elements. The lifecycle hooks do nothing, and
 * storePreferences always reports success.
 */
package com.velnenor.home.stage;

import android.content.Context;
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
 * An upgrade customization for the stage.
 */
public class StageUpgradeCustomization extends UpgradeCustomizationView {

    /**
     * Creates an instance of StageUpgradeCustomization.
     * @param context The context.
     * @param store The DB.
     */
    public StageUpgradeCustomization(Context context, Storage store) {
        super(context, store);
    }

    @Override
    public void preCustomization() {
    }

    @Override
    public void postCustomization() {
    }

    @Override
    public int getCustomizationIdentifier() {
        // Reads the same stage_customization_id resource as the stage product customization, so
        // both stage customizations report one identifier.
        return mContext.getResources().getInteger(R.integer.stage_customization_id);
    }

    @Override
    public String getName() {
        return "Stage upgrade customization";
    }

    @Override
    public void finalizeCustomization() {

    }

    @Override
    public String getUpgradeFile(Context context) {
        // The context argument is ignored; the file name is fixed.
        return "stage.xml.gz";
    }

    @Override
    protected String getPageViewname() {
        return "stage";
    }

    @Override
    protected void clearPreferences() {
    }

    @Override
    protected boolean storePreferences() {
        // There are no stage preferences to write, so this always reports success.
        return true;
    }

    @Override
    protected boolean isOptional() {
        return false;
    }

    @Override
    protected boolean parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Calling next first moves past the document start, so the loop begins at the first real
        // event.
        int eventType = parser.next();
        // Counts closed value-object elements: items met before the first such end tag get
        // position 0, items inside the second value object get 1, and so on.
        int position = 0;
        final String tag = getName();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();

                if ("stage".equals(name)) {
                    // A missing or unparsable version attribute becomes -1 through the default, so
                    // it also logs the warning; none of these version checks stop parsing.
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 1) {
                        Log.w(tag, "Unknown stage version!");
                    }
                } else if ("java.util.ArrayList".equals(name)) {
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 2) {
                        Log.w(tag, "Unknown array list version!");
                    }
                } else if ("com.sonyericsson.storage.externalfactories.ValueObject".equals(name)) {
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 1) {
                        Log.w(tag, "Unknown value object version!");
                    }
                }

                else if ("com.sonyericsson.home.data.InfoGroup".equals(name)) {
                    // Group, activity and shortcut elements share one handler, and the position
                    // passed is the number of value objects closed so far.
                    handleItem(parser, position);
                } else if ("com.sonyericsson.home.data.ActivityInfo".equals(name)) {
                    handleItem(parser, position);
                } else if ("com.sonyericsson.home.data.ShortcutInfo".equals(name)) {
                    handleItem(parser, position);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("com.sonyericsson.storage.externalfactories.ValueObject".equals(parser.getName())) {
                    // Incrementing only on the end tag means an item nested inside a value object
                    // keeps that object's index.
                    position++;
                }
            }

            eventType = parser.next();
        }
        // Always true, because version mismatches are only logged and failed items are only
        // reported inside handleItem.
        return true;
    }

    private boolean handleItem(XmlPullParser parser, int position)
            throws XmlPullParserException, IOException {

        UpgradeCustomizationBase.ParseResult info = parseInfo(parser);
        Item item = info.item;
        // A null item means the element could not be converted; that case is logged as an error
        // and yields false.
        if (item != null) {
            item.setPageViewName(getPageViewname());
            // Every upgraded item goes to page 0, the same page the stage product customization
            // assigns, at the position counted by parse.
            item.setLocation(new ItemLocation(0, position));
            return addItem(item);
        } else {
            String tag = getName();
            Log.e(tag, "Error: Couldn't upgrade " + tag);
        }

        return false;
    }
}
