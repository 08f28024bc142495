package com.velnenor.home.customization;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for product customization that supports XML file with default settings and
 * product specific settings. Using this base class it's easy to implement customization
 * classes that will go through the XML files and handle the needed settings.
 * <p/>
 * When using this helper class the XML files should have the following format:<br/>
 * <pre>
 *     &lt;settings&gt;
 *         &lt;setting key="Some key"&gt;Some value&lt;/setting&gt;
 *         &lt;setting key="Another key"&gt;Another value&lt;/setting&gt;
 *         &lt;groups type="Sometype"&gt;
 *             &lt;group id="1"&gt;
 *                 &lt;setting key="Some key"&gt;Some Value&lt;/setting&gt;
 *             &lt;/group&gt;
 *         &lt;/groups&gt;
 *     &lt;/settings&gt;
 * </pre>
 * <p/>
 * Implementing a customization class, based on this class, involves overriding the abstract
 * methods in this class; {@link #getCustomSettingsResource()}, {@link #getDefaultResource()}
 * and {@link #supportsGroup(String)}.
 * If the settings should be customized by scanning for key-value tags then implement
 * {@link #handleSetting(String, String)}. If the settings should be customized by scanning for
 * settings groups and the setting within the group one should implement
 * {@link #handleSettingsGroup(String, String, HashMap)}.
 * <p/>
 * The XML values can be customized using the key-value tags or groups, or a combination of both.
 * <p/>
 * The default resource is applied first, then the custom settings resource.
 * <p/>
 * All the functions taking an XmlPullParser as parameter expect a parser state where
 * #getEventType will return START_DOCUMENT.
 */
public abstract class ProductCustomizationBase implements Customization {

    private static class SettingsGroup {
        public SettingsGroup(String type, String id) {
            this.type = type;
            this.id = id;
        }

        public String type;
        public String id;
        public HashMap<String, String> settings = new HashMap<String, String>();

        public void putSetting(String key, String value) {
            this.settings.put(key, value);
        }
    }

    /**
     * pop() and getTop() return null on an empty stack instead of throwing, which the parser uses
     * to detect an unmatched closing tag.
     */
    private static class ArrayStack<E> extends ArrayList<E> {
        public void push(E obj) {
            add(obj);
        }

        public E pop() {
            return !isEmpty() ? remove(size() - 1) : null;
        }

        public E getTop() {
            return !isEmpty() ? get(size() - 1) : null;
        }
    }

    protected Context mContext;
    /**
     * The stacks are fields, so they keep entries left over when a parse stops partway.
     */
    protected ArrayStack<String> mGroupTypes = new ArrayStack<String>();
    protected ArrayStack<SettingsGroup> mGroups = new ArrayStack<SettingsGroup>();

    /**
     * @param context Context from application.
     */
    public ProductCustomizationBase(Context context) {
        mContext = context;
    }

    /**
     * Returns false by default.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public boolean isUpgradable() {
        return false;
    }

    /**
     * Does nothing by default.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void preCustomization() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean applyCustomization() {
        // Both resources are always applied, even if the default one fails. Custom settings come
        // second so they can override the defaults.
        boolean defaultOk = applyCustomization(getDefaultResource());
        boolean customOk = applyCustomization(getCustomSettingsResource());
        return defaultOk && customOk;
    }

    /**
     * Does nothing by default.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void postCustomization() {
    }

    /**
     * Does nothing by default.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void finalizeCustomization() {
    }

    /**
     * Returns the resource, containing the default settings for the product. If no default
     * settings should be applied, then return null instead.
     *
     * @return the XmlPullParser for the default settings for the particular setting area of the
     *         product, or null if none.
     */
    protected abstract XmlPullParser getDefaultResource();

    /**
     * Returns the resource, containing the custom settings for the product. If no custom settings
     * should be applied, then return null instead.
     *
     * @return the XmlPullParser for the custom settings for the particular setting area of the
     *         product, or null if none.
     */
    protected abstract XmlPullParser getCustomSettingsResource();

    protected boolean handleSettingsGroup(String type, String id, HashMap<String, String> settings) {
        return false;
    }

    /**
     * Check if the group type is supported by the setting group finding method.
     *
     * @param groupType the group type to investigate
     *
     * @return true if the group type is supported by the setting group finding method
     */
    protected abstract boolean supportsGroup(String groupType);

    /**
     * Check if a setting is present in the array that was inserted
     *
     * @param settings the array with the settings
     * @param key the value to search for
     *
     * @return true if the key is present in the array
     */
    protected boolean inArray(String[] settings, String key) {
        boolean result = false;
        // Returns false for a null or empty array or a null key; array entries must not be null.
        if (settings == null || settings.length <= 0 || key == null) {
            return result;
        }
        for (String setting : settings) {
            if (setting.equals(key)) {
                return true;
            }
        }
        return result;
    }

    /**
     * Handles a key together with its settings. Returns false by default.
     *
     * @param key the key
     * @param settings the settings
     * @return true if the key was handled
     */
    protected boolean handleKey(String key, HashMap<String, String> settings) {
        return false;
    }

    /* Handles a setting that is not inside any group */
    protected boolean handleSetting(String key, String value) {
        return false;
    }

    /**
     * Attempts to apply customization settings given the specific XML resource. The settings
     * could be those of the default XML file, or a custom XML file.
     *
     * @param resource The XML resource to look into for the settings.
     * @return true if the resource was null or parsed successfully
     */
    protected boolean applyCustomization(XmlPullParser resource) {
        boolean result = false;
        String type = getName();
        if (resource == null) {
            result = true;
        } else {
            try {
                if (resource.getEventType() != XmlPullParser.START_DOCUMENT) {
                    Log.e(type, "Error: Wrong XML parser state");
                    result = false;
                } else {
              // A second START_DOCUMENT event is skipped before the root tag is checked.
              int eventType = resource.next();
              if (eventType == XmlPullParser.START_DOCUMENT) {
                eventType = resource.next();
              }
              if (eventType != XmlPullParser.START_TAG || !resource.getName().equals("settings")) {
                Log.e(type, "Error: Missing expected <settings> tag in customization xml file");
                result = false;
              } else {
                String groupType = null;
                SettingsGroup group = null;
                while ((eventType = resource.next()) != XmlPullParser.END_DOCUMENT) {
                  if (eventType == XmlPullParser.START_TAG) {
                    String tagName = resource.getName();
                    if ("setting".equals(tagName)) {
                      String key = resource.getAttributeValue(null, "key");
                      if (key != null) {
                        // nextText() leaves the parser on the closing tag, which require() then
                        // checks. A setting without a key stays on its start tag, so require()
                        // throws and the whole resource reports failure.
                        String settingValue = resource.nextText();
                        if (group != null) {
                          group.putSetting(key, settingValue);
                        } else {
                          // Settings outside any group go straight to handleSetting(); settings
                          // inside a group are collected until the group closes.
                          handleSetting(key, settingValue);
                        }
                      }
                      resource.require(XmlPullParser.END_TAG, null, "setting");
                    } else if ("group".equals(tagName)) {
                      String groupId = resource.getAttributeValue(null, "id");
                      // A group takes the type of the innermost open groups tag, which is null
                      // outside any groups tag.
                      group = new SettingsGroup(groupType, groupId);
                      mGroups.push(group);
                    } else if ("groups".equals(tagName)) {
                      groupType = resource.getAttributeValue(null, "type");
                      mGroupTypes.push(groupType);
                    } else {
                      Log.w(type, "Ignoring unknown tag: " + tagName);
                    }
                  } else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = resource.getName();
                    if ("group".equals(tagName)) {
                      // A closing group tag with no open group is treated as malformed XML.
                      group = mGroups.pop();
                      if(group == null) {
                          throw new XmlPullParserException("Incorrect XML format");
                      }
                      handleSettingsGroup(group.type, group.id, group.settings);
                      // After a nested group closes, settings go to the enclosing group again.
                      group = mGroups.getTop();
                    } else if ("groups".equals(tagName)) {
                      mGroupTypes.pop();
                      // Restores the type of the enclosing groups tag, or null at the top level.
                      groupType = mGroupTypes.getTop();
                    }
                  }
                }
                // Reaching the end of the document counts as success, whatever the handle methods
                // returned.
                result = true;
              }
            }
            } catch (IOException e) {
                Log.w(type, "Failed to read customization xml file " + e.toString(), e);
            } catch (XmlPullParserException e) {
                Log.w(type, "Customization XML parsing failed " + e.toString(), e);
            } catch (Throwable tr) {
                Log.w(type, "Customization failed " + tr.toString(), tr);
            }
        }

        return result;
    }
}
