package com.velnenor.home.cui;

import android.content.pm.ResolveInfo;

import com.velnenor.home.data.Item;

/**
 * Cui grid item.
 */
public class CuiGridItem {

    /**
     * Cui grid item types.
     */
    public enum CuiGridItemType {
        // Main menu
        ITEM_MAIN_MENU_WIDGETS,
        ITEM_MAIN_MENU_APPS,
        ITEM_MAIN_MENU_WALLPAPERS,
        ITEM_MAIN_MENU_THEMES,

        // Widgets
        ITEM_WIDGETS_GROUP,
        ITEM_WIDGET_LEAF,

        // Apps and Shortcuts
        ITEM_APPS_MORE_SHORTCUT_GROUP,
        ITEM_APP_LEAF,
        ITEM_SHORTCUT_LEAF,

        // Wallpapers
        ITEM_WALLPAPERS_MORE_PICKER,
        ITEM_WALLPAPER_LEAF
    }

    /**
     * Type and item are fixed for the item's lifetime, while the resource can be replaced through
     * setResource.
     */
    private final CuiGridItemType mGridItemType;
    private CuiGridResource mResource;
    private final Item mItem;
    private ResolveInfo mResolveInfo;
    /**
     * Every item created by the models shown spans one row and one column.
     */
    private int mRowSpan;
    private int mColSpan;

    /**
     * Creates the cui grid item without the resolve info.
     * @param itemType The grid item type.
     * @param resource The grid resource.
     * @param item The home item.
     * @param rowSpan The row span.
     * @param colSpan The column span.
     */
    public CuiGridItem(CuiGridItemType itemType, CuiGridResource resource, Item item,
            int rowSpan, int colSpan) {
        // getResolveInfo() returns null for items built this way.
        this(itemType, resource, item, null, rowSpan, colSpan);
    }

    /**
     * Creates the cui grid item with the resolve info.
     * @param itemType The grid item type.
     * @param resource The grid resource.
     * @param item The home item.
     * @param resolveInfo The activities info resource.
     * @param rowSpan The row span.
     * @param colSpan The column span.
     */
    public CuiGridItem(CuiGridItemType itemType, CuiGridResource resource, Item item,
            ResolveInfo resolveInfo, int rowSpan, int colSpan) {
        mGridItemType = itemType;
        mResource = resource;
        mItem = item;
        mResolveInfo = resolveInfo;
        mRowSpan = rowSpan;
        mColSpan = colSpan;
    }

    public CuiGridItemType getGridItemType() {
        return mGridItemType;
    }

    public CuiGridResource getResource() {
        return mResource;
    }

    /**
     * Sets specifics resource.
     * @param resource The cui resource.
     */
    public void setResource(CuiGridResource resource) {
        mResource = resource;
    }

    /**
     * This can be null; main menu items and the "more" group item are created without a home item.
     */
    public Item getItem() {
        return mItem;
    }

    public ResolveInfo getResolveInfo() {
        return mResolveInfo;
    }

    public int getRowSpan() {
        return mRowSpan;
    }

    public int getColSpan() {
        return mColSpan;
    }
}
