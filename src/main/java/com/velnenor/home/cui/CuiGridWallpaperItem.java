/*
 * A grid item that carries a wallpaper's image path and thumbnail path, and passes 1 and 1 as the
 * last two base-class constructor arguments.
 */
package com.velnenor.home.cui;

import com.velnenor.home.data.Item;

public class CuiGridWallpaperItem extends CuiGridItem {

    private final String mImagePath;
    private final String mThumbnailPath;

    public CuiGridWallpaperItem(CuiGridItemType itemType, CuiGridResource res, Item item,
            String imagePath, String thumbnailPath) {
        super(itemType, res, item, 1, 1);
        mImagePath = imagePath;
        mThumbnailPath = thumbnailPath;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }
}
