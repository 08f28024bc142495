/*
 * Reads an upgrade file of folder contents, collects the app and shortcut entries listed under
 * each folder id, and later inserts them into folders that already exist in storage. parse walks
 * the XML events: each String or UUID tag makes that id the current folder, and each following
 * ActivityInfo or ShortcutInfo tag that yields an item is appended to that folder's list with the
 * next position. postCustomization reads the map that parse filled, so it gives results only after
 * parse has run. Version attributes are only checked and logged; they never change how parsing
 * proceeds.
 */
package com.velnenor.home.folder;

import android.content.Context;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.home.customization.StringUtil;
import com.velnenor.home.customization.UpgradeCustomizationBase;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.storage.Storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Used for adding items to folders
 */
public class FolderUpgradeCustomization extends UpgradeCustomizationBase {

    private Storage mStorage;

    /**
     * Folder id to its items in file order. parse fills it and postCustomization reads it. A
     * repeated id replaces the earlier list with a new empty one.
     */
    private HashMap<String, List<Item>> mFolderItems = new HashMap<String, List<Item>>();

    /**
     * Creates a new folder customization.
     * @param context The context.
     * @param storage A {@link Storage} instance.
     */
    public FolderUpgradeCustomization(Context context, Storage storage) {
        super(context);
        mStorage = storage;
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.folder_customization_id);
    }

    @Override
    public String getName() {
        return "Folder upgrade customization";
    }

    @Override
    protected boolean isOptional() {
        return true;
    }

    @Override
    public void preCustomization() {
        // Nothing to do here
    }

    @Override
    public void clearData() {
        mStorage.clearFolderData();
    }

    @Override
    public void storeData() {
        // Items are stored in postCustomization
    }

    @Override
    public void postCustomization() {
        for (String folderId : mFolderItems.keySet()) {
            List<Item> items = mFolderItems.get(folderId);
            FolderItem folderItem = mStorage.getFolderItem(folderId);
            // Ids with no matching stored folder are logged, and their collected items are
            // dropped.
            if (folderItem != null) {
                mStorage.insertFolderItems(folderItem, items);
            } else {
                String name = getName();
                Log.w(name, "Couldn't upgrade folder:" + folderId);
            }
        }
    }

    @Override
    public void finalizeCustomization() {
        // Nothing to do here
    }

    @Override
    public String getUpgradeFile(Context context) {
        return "infogroups.xml.gz";
    }

    @Override
    protected boolean parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The first event after the start must be a start tag. Otherwise parsing stops with an
        // IllegalStateException that carries the parser's text at that event.
        int event = parser.next();
        String name = getName();
        if (event != XmlPullParser.START_TAG) {
            String message = parser.getText();
            throw new IllegalStateException(message);
        }

        // uuid is the folder whose entry is being read, or null between entries. position numbers
        // the items added to it from 0.
        String uuid = null;
        int position = 0;
        for (event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("infogroups".equals(tag)) {
                    // Each version check only logs a warning for an unexpected value. The tag is
                    // then treated the same as for a known version.
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 1 && version != 2) {
                        Log.w(name, "Unknown infogroup version!");
                    }
                } else if ("java.util.HashMap".equals(tag)) {
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 1) {
                        Log.w(name, "Unknown hashmap version!");
                    }
                } else if ("com.sonyericsson.storage.externalfactories.EntryObject".equals(tag)) {
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 1) {
                        Log.w(name, "Unknown entry object version!");
                    }
                } else if ("com.sonyericsson.storage.externalfactories.KeyObject".equals(tag)) {
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 1) {
                        Log.w(name, "Unknown key object version!");
                    }
                } else if ("java.lang.String".equals(tag)) {
                    // A String tag names a folder id. It becomes the current folder and gets a
                    // fresh empty list.
                    uuid = parser.getAttributeValue(null, "string");
                    mFolderItems.put(uuid, new ArrayList<Item>());
                } else if ("java.util.UUID".equals(tag)) {
                    // A UUID tag does the same job as a String tag, taking the id from its uuid
                    // attribute.
                    uuid = parser.getAttributeValue(null, "uuid");
                    mFolderItems.put(uuid, new ArrayList<Item>());
                } else if ("com.sonyericsson.storage.externalfactories.ValueObject".equals(tag)) {
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 1) {
                        Log.w(name, "Unknown value object version!");
                    }
                } else if ("java.util.LinkedList".equals(tag)) {
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 1) {
                        Log.w(name, "Unknown linked list version!");
                    }
                } else if ("java.util.ArrayList".equals(tag)) {
                    int version = StringUtil.parseInt(parser.getAttributeValue(null, "version"), -1);
                    if (version != 2) {
                        Log.w(name, "Unknown array list version!");
                    }
                } else if ("com.sonyericsson.home.data.ActivityInfo".equals(tag)
                        || "com.sonyericsson.home.data.ShortcutInfo".equals(tag)) {
                    // Items are kept only when parsing gives one and a current folder id exists in
                    // the map. For example, three ActivityInfo tags after one UUID tag get
                    // positions 0, 1 and 2 on page view "folder".
                    ParseResult result = parseInfo(parser);
                    Item item = result.item;
                    if (item != null && uuid != null && mFolderItems.containsKey(uuid)) {
                        List<Item> items = mFolderItems.get(uuid);
                        item.setPageViewName("folder");
                        item.setLocation(new ItemLocation(0, position++));
                        items.add(item);
                    }
                } else {
                    // Tags not matched above are logged and skipped, and parsing continues with
                    // the next event.
                    Log.w(name, "Unknown start tag " + tag + " for " + getName());
                }
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                // Closing an EntryObject ends that folder's entry. Later items are then not
                // attached to it, and numbering for the next folder restarts at 0.
                if ("com.sonyericsson.storage.externalfactories.EntryObject".equals(tag)) {
                    uuid = null;
                    position = 0;
                }
            }
        }
        // The method returns true whenever it gets this far, because a bad first event throws
        // instead.
        return true;
    }
}
