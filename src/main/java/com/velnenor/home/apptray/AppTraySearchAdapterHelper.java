/*
 * Builds a static, search-ready snapshot of the app tray's items and answers prefix queries
 * against it as a one-column cursor of suggestion ids. storeModelInOwnOrder flattens top-level
 * activities, folders and the activities inside folders into entries numbered by position. It
 * keeps only entries whose resource yields both a label and a bitmap, storing them in a shared
 * static map. getCursor matches queries against that map, and the cursor accessors read the id
 * column back to look up an entry's label, icon or item. The map must be filled before queries
 * return anything, and the id Integer.MIN_VALUE marks a "no match" row.
 */
package com.velnenor.home.apptray;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.util.SparseArray;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.ActivityResource;
import com.velnenor.home.presenter.resource.FolderResource;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

public final class AppTraySearchAdapterHelper {

    /**
     * The cursor carries only the _ID column; everything else about a row is fetched from
     * sModelMap by that id.
     */
    private static final String[] PROJECTION = {
        BaseColumns._ID
    };

    /**
     * Shared by every method here and keyed by suggestion id; it holds only entries that got both
     * a label and an icon, so stored ids can have gaps.
     */
    private static final SparseArray<ModelEntry> sModelMap = new SparseArray<>();

    /**
     * Returned for the Integer.MIN_VALUE "no match" row; its label, icon and item are null, so the
     * cursor accessors give null for them.
     */
    private static final ModelEntry sNoSearchSuggestionModelEntry =
            new ModelEntry(Integer.MIN_VALUE, null, null, null, null);

    /**
     * Ids follow the flattened order: items [A, folder F holding B and C, D] give A=0, F=1, B=2,
     * C=3, D=4. Clearing first drops every entry from an earlier model.
     */
    public static void storeModelInOwnOrder(AppTrayModel model, FolderManager folderManager) {
        sModelMap.clear();
        List<ModelEntry> modelEntries = new ArrayList<>();

        List<Item> allItems = model.getItems();
        for (Item item : allItems) {
            if (item instanceof ActivityItem) {
                // modelEntries.size() before the add is the next free index, which becomes the
                // entry's suggestion id.
                modelEntries.add(new ModelEntry(modelEntries.size(), item, null));
            } else if (item instanceof FolderItem) {
                FolderItem folderItem = (FolderItem) item;
                modelEntries.add(new ModelEntry(modelEntries.size(), folderItem, null));
                // Only activities inside a folder are added; other sub-item types are skipped, and
                // a null content list adds nothing beyond the folder itself.
                List<Item> items = folderManager.getFolderItems(folderItem);
                if (items != null) {
                    for (Item subItem : items) {
                        if (subItem instanceof ActivityItem) {
                            modelEntries.add(
                                    new ModelEntry(modelEntries.size(), subItem, folderItem));
                        }
                    }
                }
            }
        }

        // Entries with no resource, or whose resource gives a null label or icon, are not stored,
        // so they never appear in results even though they used up an id.
        for (ModelEntry modelEntry : modelEntries) {
            if (model.hasResource(modelEntry.mItem)) {
                String label = null;
                Bitmap icon = null;
                ResourceItem resource = model.getResource(modelEntry.mItem);
                if (resource instanceof ActivityResource) {
                    ActivityResource activityResource = (ActivityResource)resource;
                    label = activityResource.getLabel();
                    icon = activityResource.getBitmap();

                }
                if (resource instanceof FolderResource) {
                    FolderResource folderResource = (FolderResource) resource;
                    label = folderResource.getLabel();
                    icon = folderResource.getBitmap();
                }

                if (label != null && icon != null) {
                    modelEntry.mLabel = label;
                    modelEntry.mIcon = icon;
                    sModelMap.put(modelEntry.mSearchSuggestionId, modelEntry);
                }
            }
        }
    }

    public static void clearModel() {
        sModelMap.clear();
    }

    /**
     * Returns null for any id not in the map, including Integer.MIN_VALUE.
     */
    public static Item getItem(int searchSuggestionId) {
        ModelEntry entry = sModelMap.get(searchSuggestionId);
        return entry != null ? entry.mItem : null;
    }

    /**
     * Null for top-level activities, for folders themselves and for unknown ids.
     */
    public static FolderItem getFolderInWhichItemIsLocated(int searchSuggestionId) {
        ModelEntry entry = sModelMap.get(searchSuggestionId);
        return entry != null ? entry.mFolderInWhichItemIsLocated : null;
    }

    /**
     * Matches searchString as a prefix of the whole label or of any later whitespace-separated
     * word, compared at PRIMARY collator strength so case and accents are ignored. Priority
     * records where the match was found: 0 for the label start, 1 for the second word, 2 for the
     * third, and so on.
     */
    public static Cursor getCursor(String searchString) {
        final MatrixCursor cursor = new MatrixCursor(PROJECTION);
        // A null query gives an empty cursor, not a no-match row.
        if (searchString == null) {
            return  cursor;
        }

        // An empty query matches every label at priority 0, because two zero-length strings are
        // equal, so all stored entries are returned and no no-match row is added.
        final int searchStringLength = searchString.length();

        final List<ModelEntry> nonEmptyQueryResults = new ArrayList<>();

        int numberOfModelEntries = sModelMap.size();
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);

        for (int i = 0; i < numberOfModelEntries; i++) {
            ModelEntry modelEntry = sModelMap.valueAt(i);
            String label = modelEntry.mLabel;
            int priority = 0;
            boolean matchFound = false;

            // Example: query "ma" against label "Photo Map": the label start "Ph" fails, the first
            // word is skipped, priority becomes 1, then "Map" starts with "Ma" and matches at
            // priority 1.
            if (label.length() >= searchStringLength
                    && collator.equals(label.substring(0, searchStringLength),
                                         searchString)) {
                matchFound = true;
            } else {
                // The first word is skipped because it begins where the label does, which the
                // check above already covered.
                StringTokenizer tokenizer = new StringTokenizer(label);
                if (tokenizer.hasMoreTokens()) {
                    tokenizer.nextToken();
                }
                priority++;
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken();
                    if (token.length() >= searchStringLength
                            && collator.equals(token.substring(0, searchStringLength),
                                                 searchString)) {
                        matchFound = true;
                        break;
                    }
                    priority++;
                }
            }
            if (matchFound) {
                // Priority is written onto the shared entry, so each query overwrites it; it only
                // means something for the sort that follows.
                modelEntry.mSearchPriority = priority;
                nonEmptyQueryResults.add(modelEntry);
            }
        }

        // Ties on priority are broken by label at TERTIARY strength, so labels that differ only in
        // case or accents still get a defined order.
        collator.setStrength(Collator.TERTIARY);
        Comparator<ModelEntry> comparator = new Comparator<ModelEntry>() {
            @Override
            public int compare(ModelEntry entry1, ModelEntry entry2) {
                int p1 = entry1.mSearchPriority;
                int p2 = entry2.mSearchPriority;

                // Lower priority sorts first, so matches at the label start come before matches on
                // later words.
                if (p1 > p2) {
                    return +1;
                }
                if (p2 > p1) {
                    return -1;
                }
                return collator.compare(entry1.mLabel, entry2.mLabel);
            }
        };
        Collections.sort(nonEmptyQueryResults, comparator);

        for (ModelEntry entry : nonEmptyQueryResults) {
            cursor.newRow().add(entry.mSearchSuggestionId);
        }

        // A non-empty query with no hits yields one row with id Integer.MIN_VALUE, which the
        // cursor accessors map to sNoSearchSuggestionModelEntry.
        if (searchStringLength > 0 && cursor.getCount() == 0) {
            cursor.newRow().add(Integer.MIN_VALUE);
        }

        return cursor;
    }

    public static Bitmap getIconFromCursor(Cursor cursor) {
        ModelEntry entry = getModelEntryFromCursor(cursor);
        return entry != null ? entry.mIcon : null;
    }

    public static String getLabelFromCursor(Cursor cursor) {
        ModelEntry entry = getModelEntryFromCursor(cursor);
        return entry != null ? entry.mLabel : null;
    }

    public static int getSearchSuggestionIdFromCursor(Cursor cursor) {
        ModelEntry entry = getModelEntryFromCursor(cursor);
        return entry != null ? entry.mSearchSuggestionId : Integer.MIN_VALUE;
    }

    /**
     * Reads the row the cursor is currently on, so it must be positioned on a valid row. An id
     * missing from the map, for example after clearModel, gives null.
     */
    private static ModelEntry getModelEntryFromCursor(Cursor cursor) {
        int idColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
        int searchSuggestionId = cursor.getInt(idColumnIndex);

        if (searchSuggestionId == Integer.MIN_VALUE) {
            return sNoSearchSuggestionModelEntry;
        } else {
            return sModelMap.get(searchSuggestionId);
        }
    }

    /**
     * mSearchPriority starts at Integer.MAX_VALUE and is set only by getCursor when the entry
     * matches.
     */
    private static class ModelEntry {
        public int mSearchSuggestionId;
        public Item mItem;
        public FolderItem mFolderInWhichItemIsLocated;
        public String mLabel;
        public Bitmap mIcon;
        private int mSearchPriority = Integer.MAX_VALUE;

        public ModelEntry(int id, Item item, String label, Bitmap icon,
                FolderItem folderInWhichItemIsLocated) {
            mSearchSuggestionId = id;
            mItem = item;
            mLabel = label;
            mIcon = icon;
            mFolderInWhichItemIsLocated = folderInWhichItemIsLocated;
        }

        public ModelEntry(int id, Item item, FolderItem folderInWhichItemIsLocated) {
            this(id, item, null, null, folderInWhichItemIsLocated);
        }
    }
}
