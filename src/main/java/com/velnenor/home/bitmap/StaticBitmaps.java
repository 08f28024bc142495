package com.velnenor.home.bitmap;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import com.velnenor.home.resources.ResourceManager;

/**
 * Keeps bitmaps along with their nine patch rects in a static cache.
 */
public class StaticBitmaps {

    private static final String TAG = StaticBitmaps.class.getName();

    private static final class ImageData {

        final Bitmap bitmap;

        final Rect rect;

        private ImageData(Bitmap bitmap, Rect rect) {
            this.bitmap = bitmap;
            this.rect = rect;
        }
    }

    /**
     * One entry per resource id, for both plain and nine patch bitmaps. Access is guarded by the
     * class lock through the synchronized public methods.
     */
    private static SparseArray<ImageData> sBitmapArray = new SparseArray<ImageData>();

    private StaticBitmaps() {
        // disabled
    }

    /**
     * Gets a copy of bitmap.
     *
     * @param res Resource manager
     * @param id Bitmap resource id
     * @return A new bitmap copied from the cached bitmap,
     * NULL if the resource id can not be found.
     */
    public static synchronized Bitmap getBitmapCopy(ResourceManager res, int id) {
        Bitmap bitmap = getOrCreateBitmap(res, id, null);
        if (bitmap != null) {
            // The mutable ARGB_8888 copy lets callers edit pixels without altering the shared
            // cached bitmap.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return bitmap;
    }

    /**
     * Gets a reference to nine patch bitmap.
     *
     * @param res Resource manager
     * @param id Bitmap resource id
     * @param rect Nine patch rect
     * @return A nine patch bitmap, null if resource does not exist
     */
    public static synchronized Bitmap getNinePatchBitmap(ResourceManager res, int id, Rect rect) {
        if (rect == null) {
            throw new IllegalArgumentException("Rect must not be null");
        }
        // The cached instance itself is returned and is shared with other callers, so it must not
        // be modified or recycled.
        return getOrCreateBitmap(res, id, rect);
    }

    /**
     * Clears bitmap references from the cache.
     */
    public static synchronized void clearAll() {
        // Only references are dropped; bitmaps are not recycled because callers may still hold
        // them.
        sBitmapArray.clear();
    }

    /**
     *
     * @param id the name of the resource in the internal ID space
     * @param nineRect nine patch rect
     * @return if bitmap is already loaded, returns it, else returns null
     */
    private static Bitmap getFromCache(int id, Rect nineRect) {
        ImageData data = sBitmapArray.get(id);
        Bitmap bitmap = null;

        if (data != null) {
            bitmap = data.bitmap;
            // The cached rect is copied into the caller's rect rather than handed out. An entry
            // cached without a rect leaves nineRect unchanged.
            if (data.rect != null && nineRect != null) {
                nineRect.set(data.rect);
            }
        }

        return bitmap;
    }

    private static void addToCache(int id, Bitmap bitmap, Rect rect) {
        ImageData data = new ImageData(bitmap, rect);
        sBitmapArray.put(id, data);
    }

    private static Bitmap getOrCreateBitmap(ResourceManager resourceManager, int id, Rect nineRect) {
        Bitmap bitmap = getFromCache(id, nineRect);

        if (bitmap == null) {
            if (nineRect != null) {
                Rect rect = new Rect();
                bitmap = resourceManager.getNinePatchBitmap(id, rect);
                if (bitmap != null) {
                    addToCache(id, bitmap, rect);
                    nineRect.set(rect);
                }
            } else {
                try {
                    bitmap = resourceManager.getBitmap(id);
                    addToCache(id, bitmap, null);
                } catch (Exception e) {
                    Log.w(TAG, "getBitmap: resource not found!");
                }
            }
        }

        return bitmap;
    }
}
