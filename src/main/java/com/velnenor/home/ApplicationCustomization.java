/*
 * Supplies two boolean application flags, app sharing and STK USIM name display, to the
 * customization framework and saves them. The resource getters hand the base class the default and
 * custom global XML. supportsGroup and handleSetting accept only the two keys in SUPPORTED_TAGS,
 * and storeData writes the current field values through ApplicationPreferenceManager. Both flags
 * start true, so a key absent from the XML leaves that flag enabled.
 */
package com.velnenor.home;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.home.customization.ProductCustomizationBase;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ApplicationCustomization extends ProductCustomizationBase {

    private static final String[] SUPPORTED_TAGS = {
        "app-share-enabled",
        "stk-usim-name-display-enabled"
    };

    /**
     * Both default to true and only handleSetting changes them.
     */
    private boolean mIsAppShareEnabled = true;
    private boolean mIsStkUSIMNameDisplayEnabled = true;
    private ApplicationPreferenceManager mPrefManager;

    /**
     * A convenience method to get the identifier of this customization.
     * @return The identifier for this customization.
     */
    public static final int getCustomizationId(Context context) {
        return context.getResources().getInteger(R.integer.application_customization_id);
    }

    /**
     * Creates an instance of ApplicationCustomization.
     * @param context Context to use.
     */
    public ApplicationCustomization(Context context) {
        super(context);
        mPrefManager = new ApplicationPreferenceManager(context);
    }

    @Override
    public boolean isUpgradable() {
        return true;
    }

    @Override
    public int getCustomizationIdentifier() {
        return getCustomizationId(mContext);
    }

    @Override
    public String getName() {
        return "Application customization";
    }

    @Override
    public void clearData() {
    }

    @Override
    public void storeData() {
        // Reading first loads the stored STK setup menu titles. Passing them back to setValues
        // keeps them, so only the two flags are replaced before store commits.
        mPrefManager.read();
        mPrefManager.setValues(mIsAppShareEnabled, mIsStkUSIMNameDisplayEnabled,
                mPrefManager.getStkSetupMenuTitles());
        mPrefManager.store();
    }

    @Override
    protected boolean supportsGroup(String groupType) {
        return inArray(SUPPORTED_TAGS, groupType);
    }

    @Override
    protected XmlPullParser getDefaultResource() {
        // When the resource is missing, this logs a warning and returns null, so callers get null
        // rather than an exception.
        XmlPullParser xml = null;
        try {
            xml = mContext.getResources().getXml(R.xml.default_settings_global);
        } catch (Resources.NotFoundException nfe) {
            Log.w(getName(), "Failed to find customization xml file", nfe);
        }
        return xml;
    }

    @Override
    protected XmlPullParser getCustomSettingsResource() {
        XmlPullParser xml = null;
        try {
            xml = mContext.getResources().getXml(R.xml.custom_settings_global);
        } catch (Resources.NotFoundException nfe) {
            Log.w(getName(), "Failed to find customization xml file", nfe);
        }
        return xml;
    }

    @Override
    protected boolean handleSetting(String key, String value) {
        boolean handled = true;
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "1", "yes" or
        // null all give false. Any other key returns false, telling the caller the setting was not
        // consumed.
        if ("app-share-enabled".equals(key)) {
            mIsAppShareEnabled = Boolean.parseBoolean(value);
        } else if ("stk-usim-name-display-enabled".equals(key)) {
            mIsStkUSIMNameDisplayEnabled = Boolean.parseBoolean(value);
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    protected boolean handleSettingsGroup(String groupType, String groupId,
            HashMap<String, String> settings) {
        // No settings groups are handled, so this always reports false.
        return false;
    }

}
