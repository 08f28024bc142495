package com.velnenor.home.storage;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.StatisticsItem;

import java.util.List;
import java.util.Map;

/**
 * The {@link Storage} interface defines the methods available for persistent storage.
 * This information is used to store where each item is placed in the Home screen,
 * be able to change it by operations such as add, update or remove so that the view handling
 * could be synchronised.
 * Also {@link FolderItem items} are stored and handled through the storage.
 */
public interface Storage {
    /**
     * Retrieves all the items within a given page view which are stored in the storage.
     *
     * @param pageView the page view to get items from
     * @return a list of all items found in the given view
     */
    public List<Item> getPageViewItems(String pageView);

    /**
     * Store a given number of items with a given page view.
     * The {@link Item}s are saved in the order given by the list.
     * Note that one item in {@link Storage} can only have
     * one {@code page view} and one {@code location}.
     *
     * @param view the page view
     * @param items the item list to store
     */
    public void insertPageViewItems(String view, List<Item> items);

    /**
     * Delete all items stored with a given page view.
     *
     * @param view the page view
     */
    public void clear(String view);

    /**
     * Deletes all folder data in the {@link Storage}.
     */
    public void clearFolderData();

    /**
     * Updates all entries in the storage so that they match the given item list.
     * This will ensure that the database is consistent
     * with what is currently displayed in the screen. Should be called whenever the page views
     * changes by any sorts of operations.
     *
     * @param view the page view string
     * @param itemList the item list that all database items will be matched against
     * @param itemsToDelete a list of removed items
     */
    public void syncPageViewItems(String view, List<Item> itemList, List<Item> itemsToDelete);

    /**
     * Updates the {@link Item}s database entry.
     *
     * @param item the item data to utilise in the update query
     * @return an int representing how many items that where affected in the update,
     * 0 usually indicates an error
     */
    public int updateItem(Item item);

    /**
     * Updates the given items in the folder.
     *
     * @param items the items to update
     * @return The number of items updated. 0 means there was an error
     */
    public int updateFolderItems(List<Item> items);

    /**
     * Deletes an {@link Item} from the database.
     *
     * @param item the item that will be deleted from the database
     * @return an int representing how many items that where affected in the delete,
     * that usually is 1 or a 0 in case of an error.
     */
    public int deletePageViewItem(Item item);

    /**
     * Insert new folder entries into the storage.
     *
     * @param folderItem the new {@link FolderItem}
     * @param items the items that should be added to the folder
     */
    public void insertFolderItems(FolderItem folderItem, List<Item> items);

    /**
     * Retrieves the items for the given FolderItem.
     *
     * @param folderItem the folder to retrieve items from
     * @return a list of items inside the folder
     */
    public List<Item> getFolderItems(FolderItem folderItem);

    /**
     * Delete all information about a given {@link FolderItem}.
     *
     * @param folderItem the {@link FolderItem} to remove
     */
    public void deleteFolderItem(Item folderItem);

    /**
     * Retrieve a given FolderItem.
     *
     * @param folderId the id of the folder to retrieve
     * @return the folder of the corresponding id or null if id is unknown
     */
    public FolderItem getFolderItem(String folderId);

    /**
     * Inserts a given list of badges into {@link Storage}.
     * Any previous badges for any of the candidates are overwritten.
     *
     * @param badges list of badges to insert
     */
    public void insertBadges(List<BadgeData> badges);

    /**
     * Inserts or updates a badge in {@link Storage}.
     * Any previous badges for the candidate are overwritten.
     *
     * @param packageName Name of the package associated with the badge
     * @param className Name of the class associated with the badge
     * @param text The text to display in the badge
     */
    public void insertBadge(String packageName, String className, String text);

    /**
     * Delete a badge from the database.
     *
     * @param packageName Name of the package associated with the badge
     * @param className Name of the class associated with the badge
     * @return How many items that were affected in the delete,
     * that usually is 1 or a 0 in case of an error.
     */
    public int deleteBadge(String packageName, String className);

    /**
     * Retrieves all badges from the storage.
     *
     * @return a Map with the {@link Item} as key, and the value specifying the badge.
     */
    public Map<Item, String> getBadges();

    /**
     * Inserts an {@link StatisticsItem} into {@link Storage}.
     *
     * @param item {@link StatisticsItem} to insert
     * @return The id for the inserted item, -1 indicates an error.
     */
    public long insertStatisticsItem(StatisticsItem item);

    /**
     * Inserts a given list of {@link StatisticsItem}s into {@link Storage}.
     * Any previous data for any of the candidates are overwritten.
     *
     * @param items list of items to insert
     */
    public void insertStatisticsItems(List<StatisticsItem> items);

    /**
     * Delete a {@link StatisticsItem} from the database.
     *
     * @param item {@link StatisticsItem} to delete
     */
    public void deleteStatisticsItem(StatisticsItem item);

    /**
     * Deletes all statistics data in the {@link Storage}.
     */
    public void clearStatisticsData();

    /**
     * Delete statistics for a given package name from the database.
     *
     * @param packageName The package name for which to delete item statistics
     */
    public void deleteStatistics(String packageName);

    /**
     * Retrieves the application usage statistics from the storage.
     *
     * @return a List of {@link StatisticsItem}s, representing how many times an application is used.
     */
    public List<StatisticsItem> getApplicationStatistics();
}
