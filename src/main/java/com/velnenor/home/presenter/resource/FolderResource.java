package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.sahaab.home.R;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.bitmap.StaticBitmaps;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.resources.ResourceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link FolderResource} contains the data needed to represent
 * a folder.
 */
public class FolderResource implements ResourceItem {
    /**
     * Guards the shared sFolderIconDisplayData and the copies of the folder background, which
     * several resources may touch at once.
     */
    private static final Object sObjectLock = new Object();
    private static final String TAG = FolderResource.class.getSimpleName();
    private static FolderIconDisplayData sFolderIconDisplayData = null;
    private String mLabel = "";
    private String mBadgeLabel = null;
    private boolean mHasGeneratedIcon = false;
    private List<Item> mFolderItems = new ArrayList<Item>();
    private List<Bitmap> mFolderItemBitmaps;
    private Bitmap mFolderBackground = null;
    private Bitmap mBitmap;
    private final boolean mIsDefaultResource;

    /**
     * Creates a new {@link FolderResource} with presentation data.
     *
     * @param context A {@link Context} reference.
     * @param label The label that should be displayed below the icon.
     * @param folderItemBitmaps The {@link Bitmap}s of the {@link Item}s this folder contains.
     * @param folderItems The {@link Item}s this folder contains.
     * @param badgeLabel This is the label in the badge. will be null for no badge shown.
     */
    public FolderResource(Context context, String label, List<Bitmap> folderItemBitmaps,
            List<Item> folderItems, String badgeLabel) {
        mLabel = label;
        mBadgeLabel = badgeLabel;
        mFolderItemBitmaps = folderItemBitmaps;
        if (folderItems != null) {
            mFolderItems.addAll(folderItems);
        }
        // The display data is static and shared by all folders, so checking and replacing it must
        // happen under the lock.
        synchronized (sObjectLock) {
            Resources res = context.getResources();
            ResourceManager rm = HomeApplication.getResourceManager(context);
            mFolderBackground = StaticBitmaps.getBitmapCopy(rm, R.drawable.home_folder_folder_v2);
            if (mFolderBackground == null) {
                /* Folder image could not be loaded, create a small empty bitmap instead */
                int size = rm.getDimensionPixelSize(R.dimen.icon_image_size) + 2;
                mFolderBackground = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }
            // Recomputed only when the background width changes, for example after a density or
            // resource change; otherwise the cached sizes are reused.
            if (sFolderIconDisplayData == null ||
                    sFolderIconDisplayData.backgroundIconSize != mFolderBackground.getWidth()) {
                sFolderIconDisplayData = new FolderIconDisplayData(res, mFolderBackground);
            }
            // A mutable copy, because getBitmap later draws miniatures directly onto mBitmap;
            // drawing on mFolderBackground would spoil the fallback used on failure.
            mBitmap = mFolderBackground.copy(Bitmap.Config.ARGB_8888, true);
        }
        mIsDefaultResource = false;
    }

    /**
     * Creates a new default {@link FolderResource} with presentation data.
     *
     * @param label The label that should be displayed below the icon.
     * @param bitmap The {@link Bitmap} that should be used as icon.
     */
    public FolderResource(String label, Bitmap bitmap) {
        // Default folders keep mFolderItemBitmaps null, so getBitmap returns the given bitmap
        // untouched and never needs sFolderIconDisplayData.
        mLabel = label;
        mBitmap = bitmap;
        mIsDefaultResource = true;
    }

    /**
     * @return The label for this {@link Item}.
     */
    @Override
    public String getLabel() {
        return mLabel;
    }

    /**
     * @return The badge for this {@link FolderResource}.
     */
    public String getBadge() {
        return mBadgeLabel;
    }

    /**
     * Sets the mBadgeLabel for this {@link FolderResource}.
     *
     * @param badgeLabel The mBadgeLabel that should be set
     */
    public void setBadge(String badgeLabel) {
        mBadgeLabel = badgeLabel;
    }

    /**
     * @return The icon for this {@link Item}.
     */
    public Bitmap getBitmap() {
        // The folder icon is composed lazily on first request and only once; the item bitmaps are
        // dropped afterwards so they can be collected.
        if (!mHasGeneratedIcon && mFolderItemBitmaps != null) {
            try {
                List<Bitmap> miniatures = createMiniatures(mFolderItemBitmaps);
                mBitmap = createFolderIcon(mBitmap, miniatures);
            } catch (Throwable t) {
                /**
                 * mBitmap may be updated in a synchronized block outside this
                 * method, therefore we have to change reference in synchronized
                 * block
                 */
                synchronized (sObjectLock) {
                    // On any failure the icon falls back to a plain copy of the background, with
                    // no miniatures.
                    mBitmap = mFolderBackground.copy(Bitmap.Config.ARGB_8888, true);
                }
            } finally {
                // Set even after a failure, so a broken composition is not retried on every call.
                mHasGeneratedIcon = true;
                mFolderItemBitmaps = null;
            }
        }
        return mBitmap;
    }

    /**
     * @return The folder items that this {@link Item}.
     */
    public List<Item> getFolderItems() {
        return mFolderItems;
    }

    @Override
    public boolean isDefault() {
        return mIsDefaultResource;
    }

    /**
     * Create miniatures out of the icons.
     *
     * @param icons The {@link Bitmap} list to be transformed into miniatures.
     * @return a list of icons represented as {@link Bitmap} miniatures
     */
    private List<Bitmap> createMiniatures(List<Bitmap> icons) {
        List<Bitmap> miniatures = new ArrayList<Bitmap>();
        if (icons != null) {
            for (Bitmap bitmap : icons) {
                // This just makes sure we have the right size of the icon, it
                // will be skipped if the bitmap is already scaled properly
                Bitmap scaledBitmap = IconUtilities.createIconBitmap(bitmap,
                        sFolderIconDisplayData.displayDensityDpi,
                        sFolderIconDisplayData.miniatureIconSize,
                        sFolderIconDisplayData.miniatureIconSize, 0);
                if (scaledBitmap != null) {
                    miniatures.add(scaledBitmap);
                }
            }
        }
        return miniatures;
    }

    /**
     * Populate existing bitmap with miniature icons in a two-column grid.
     * We assume all bitmaps are already converted to proper scaled size.
     *
     * @param background The background to paint the miniatures on.
     * @param miniatures The {@link Bitmap} list with miniatures to paint on background.
     * @return the modified background {@link Bitmap} that contains the miniatures.
     */
    private static Bitmap createFolderIcon(
            Bitmap background, List<Bitmap> miniatures) {
        // An empty folder keeps the bare background.
        if (miniatures == null || miniatures.size() <= 0) {
            return background;
        }

        int nbrOfMiniatureIcons = miniatures.size();
        Canvas iconCanvas = new Canvas(background);
        // Items fill a two-column grid row by row: index 0 top-left, 1 top-right, 2 bottom-left, 3
        // bottom-right. Index 4 and up get the second-row y again, so they overlap earlier
        // miniatures; callers should pass at most four.
        for (int i = 0; i < nbrOfMiniatureIcons; i++) {
            Bitmap previewIcon = miniatures.get(i);
            if (previewIcon != null) {
                float x;
                if (i % 2 == 0) {
                    x = sFolderIconDisplayData.miniaturePaddingSide;
                } else {
                    x = sFolderIconDisplayData.miniaturePaddingSide +
                            sFolderIconDisplayData.miniatureIconSize +
                            sFolderIconDisplayData.miniaturePaddingBetween;
                }
                float y;
                if (i / 2 == 0) {
                    y = sFolderIconDisplayData.miniaturePaddingSide;
                } else {
                    y = sFolderIconDisplayData.miniaturePaddingSide +
                            sFolderIconDisplayData.miniatureIconSize +
                            sFolderIconDisplayData.miniaturePaddingBetween;
                }

                iconCanvas.drawBitmap(previewIcon, x, y, null);
            }
        }
        return background;
    }

    /**
     * Sizes used to lay out the miniature icons on the folder background.
     */
    public static final class FolderIconDisplayData {
        public final int backgroundIconSize;
        public final int miniaturePaddingSide;
        public final int miniatureIconSize;
        public final int miniaturePaddingBetween;
        public final int displayDensityDpi;

        public FolderIconDisplayData(Resources res, Bitmap background) {
            int width = background.getWidth();
            int height = background.getHeight();
            if (width != height) {
                Log.w(TAG, "The folder bg icon is not square!");
            }
            backgroundIconSize = width;
            miniaturePaddingSide = res.getDimensionPixelSize(R.dimen.folder_miniature_padding_side);
            int paddingBetween = res.getDimensionPixelSize(R.dimen.folder_miniature_padding_between);
            // Two miniatures plus both side paddings and the gap fill the width. Example: width
            // 100, side 10, between 6 gives (100 - 20 - 6) / 2 = 37.
            miniatureIconSize = (backgroundIconSize - miniaturePaddingSide*2 - paddingBetween) / 2;
            // Recomputed from the rounded size so integer division leftovers go into the gap: 100
            // - 74 - 20 = 6, or 7 when the division dropped a pixel.
            miniaturePaddingBetween = backgroundIconSize - miniatureIconSize*2 - miniaturePaddingSide*2;
            displayDensityDpi = res.getDisplayMetrics().densityDpi;
        }
    }
}
