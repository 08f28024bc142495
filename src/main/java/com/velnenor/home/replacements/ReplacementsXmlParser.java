package com.velnenor.home.replacements;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.velnenor.home.data.Item;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Superclass for implementing a replacement XML parser
 *
 * Handles the parsing of a XML file. Extract pairs of old
 * (identifier) and new item components. Stores the extracted components in a
 * map of item.
 */
public abstract class ReplacementsXmlParser {

    private static final String LOG_TAG = ReplacementsXmlParser.class.getSimpleName();

    private final Context mContext;

    public ReplacementsXmlParser(Context context) {
        mContext = context;
    }

    /**
     * Parse the replacement XML of the parameter resId to find a replacement of old. The method
     * will iterate over all expected tags in the XML and send data
     * to the abstract handleSettingsGroup method. The abstract method
     * will parse the data further and add it to the parsedReplacementMap.
     *
     * @param oldItems Items to compare the replacement-XML with (see implementation details
     * in the {@link #handleSettingsGroup(SettingsGroup, List, Map)})
     * @param resId Resource file to parse
     * @return Map of parsed replaced item pairs
     * @throws XmlPullParserException if the file is missing or cannot be read or parsed
     */
    public Map<Item, Item> parseReplacementsFromXML(List<Item> oldItems, int resId)
            throws XmlPullParserException {
        XmlPullParser xml;
        try {
            // A missing resource is rethrown as XmlPullParserException, so callers handle only one
            // exception type.
            xml = mContext.getResources().getXml(resId);
        } catch (Resources.NotFoundException nfe) {
            throw new XmlPullParserException("Failed to find replacement xml file", null, nfe);
        }
        Map<Item, Item> parsedReplacementMap = new HashMap<Item, Item>();
        try {
            int state = xml.getEventType();
            if (state != XmlPullParser.START_DOCUMENT) {
                throw new XmlPullParserException("Error: Wrong XML parser state", null,
                        null);
            }
            // Skips a second START_DOCUMENT event if the parser reports one before the root tag.
            state = xml.next();
            if (state == XmlPullParser.START_DOCUMENT) {
                state = xml.next();
            }

            if (state != XmlPullParser.START_TAG || !xml.getName().equals("settings")) {
                throw new XmlPullParserException("Error: Missing expected <settings>"
                        + " tag in replacement xml file", null, null);
            }
            Stack<String> groupTypesStack = new Stack<String>();
            Stack<SettingsGroup> settingsGroupStack = new Stack<SettingsGroup>();

            SettingsGroup settingsGroup = null;
            String groupType = null;
            while (true) {
                state = xml.next();
                if (state == XmlPullParser.END_DOCUMENT) {
                    break;
                } else if (state == XmlPullParser.START_TAG) {
                    String element = xml.getName();
                    if ("setting".equals(element)) {
                        // A setting without a key is skipped, but nextText still has to consume
                        // its body so require finds the end tag.
                        String key = xml.getAttributeValue(null, "key");
                        // nextText leaves the parser on the END_TAG; a setting with child
                        // elements makes it throw.
                        String eventType = xml.nextText();
                        if (key != null) {
                            if (settingsGroup != null) {
                                // A setting outside any group is silently dropped, and a repeated
                                // key overwrites the earlier value.
                                settingsGroup.putSetting(key, eventType);
                            }
                        }
                        xml.require(XmlPullParser.END_TAG, null, "setting");
                    } else if ("group".equals(element)) {
                        // The group takes the type of the innermost open groups element, or null
                        // if there is none.
                        settingsGroup = new SettingsGroup(groupType);
                        settingsGroupStack.push(settingsGroup);
                    } else if ("groups".equals(element)) {
                        groupType = xml.getAttributeValue(null, "type");
                        groupTypesStack.push(groupType);
                    } else {
                        Log.w(LOG_TAG, "Ignoring unknown tag: " + element);
                    }
                } else if (state == XmlPullParser.END_TAG) {
                    String eventType = xml.getName();
                    if ("group".equals(eventType)) {
                        // A closing group with no matching open group is a format error.
                        SettingsGroup group = null;
                        if (!settingsGroupStack.empty()) {
                            group = settingsGroupStack.pop();
                        }
                        if (group == null) {
                            throw new XmlPullParserException("Incorrect XML format");
                        }
                        handleSettingsGroup(group, oldItems, parsedReplacementMap);
                        // After a nested group closes, later settings go to the enclosing group
                        // again.
                        settingsGroup = null;
                        if (!settingsGroupStack.empty()) {
                            settingsGroup = settingsGroupStack.peek();
                        }
                    } else if ("groups".equals(eventType)) {
                        // Restores the type of the outer groups element, so nesting behaves like a
                        // scope.
                        groupType = null;
                        if (!groupTypesStack.empty()) {
                            groupTypesStack.pop();
                            if (!groupTypesStack.empty()) {
                                groupType = groupTypesStack.peek();
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new XmlPullParserException(
                    "Failed to read replacement XML file " + e.toString(), xml, e);
        } catch (XmlPullParserException e) {
            throw new XmlPullParserException(
                    "Replacement XML parsing failed " + e.toString(), xml, e);
        } catch (Throwable th) {
            throw new XmlPullParserException(
                    "Replacement failed " + th.toString(), xml, th);
        }
        return parsedReplacementMap;
    }

    /**
     * Handle the extraction of packageName, class names and other settings that
     * is required for future use in a project-specific way.
     * The parsedReplacementMap can be used to store the old items and their
     * replacing items.
     *
     * @param group The Tag which contents that needs to be parsed
     * @param items Items to compare the replacement-XML with
     * @param parsedReplacementMap Structure to store the relevant data
     */
    protected abstract void handleSettingsGroup(SettingsGroup group, List<Item> items,
            Map<Item, Item> parsedReplacementMap);

    /**
     * A group's settings in document order, with the type of its enclosing groups element; the
     * type may be null.
     */
    protected static class SettingsGroup {
        public HashMap<String, String> settings;

        public String type;

        public SettingsGroup(String typeIn) {
            settings = new HashMap<String, String>();
            type = typeIn;
        }

        public void putSetting(String key, String value) {
            settings.put(key, value);
        }
    }
}
