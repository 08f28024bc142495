package com.velnenor.home.folder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.accessibility.AccessibilityEvent;

import com.sahaab.home.R;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * Class for creating a hint for folder insertion.
 */
public class FolderHintCreator {
    private final Scene mScene;
    private final int mPaddingSide;
    /**
     * Shared by every hint. createHintBitmap draws on a copy, never on this bitmap.
     */
    final Bitmap mBackgroundIcon;
    private final int mBackgroundIconWidth;
    private final int mBackgroundIconHeight;
    private final int mMiniatureIconWidth;
    private final int mMiniatureIconHeight;
    private Image mHintImage;
    private Context mContext;

    /**
     * Construct a FolderHintCreator
     *
     * @param scene The scene.
     */
    public FolderHintCreator(Scene scene) {
        mContext = scene.getContext();
        mScene = scene;
        Resources res = mContext.getResources();

        mPaddingSide = res.getDimensionPixelOffset(R.dimen.folder_miniature_padding_side);
        int paddingBetween = res.getDimensionPixelOffset(R.dimen.folder_miniature_padding_between);

        mBackgroundIcon = createBackgroundIcon();
        mBackgroundIconWidth = mBackgroundIcon.getWidth();
        mBackgroundIconHeight = mBackgroundIcon.getHeight();
        // Two miniatures per row, with side padding on both edges and one gap between them. For
        // example, width 100, side 10 and between 4 give (100 - 20 - 4) / 2 = 38.
        mMiniatureIconWidth =
                (mBackgroundIconWidth - mPaddingSide * 2 - paddingBetween) / 2;
        mMiniatureIconHeight =
                (mBackgroundIconHeight - mPaddingSide * 2 - paddingBetween) / 2;
        mHintImage = new Image(scene);
    }

    /**
     * Gets the appropriate bitmap to show if a certain PageItemView
     * is dropped on top of an object, thus introducing a hint.
     *
     * @param overlappedView is the PageItemView that will overlap with
     * another object
     *
     * @return a hint image to show, or null if no hint is acceptable
     */
    public Image createHint(PageItemView overlappedView) {
        // This local shadows the field. It stays null unless the view is an IconLabelView, and
        // that null tells the caller no hint applies.
        Image mHintImage = null;
        if (overlappedView instanceof IconLabelView) {
            Bitmap icon = ((IconLabelView) overlappedView).getImage().getBitmap();
            Bitmap miniatureIcon = IconUtilities.createIconBitmap(icon,
                    mContext, mMiniatureIconWidth, mMiniatureIconHeight, 0);
            Bitmap compositeBitmap = createHintBitmap(miniatureIcon);
            // The same Image instance is reused, so a hint returned earlier also shows the new
            // bitmap.
            this.mHintImage.setBitmap(compositeBitmap);

            Accessibility accessibility = mScene.getAccessibility();
            // The announcement is sent only while accessibility is enabled.
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.home_accessibility_Drop_to_create_folder));
            }
            mHintImage = this.mHintImage;
        }
        return mHintImage;
    }

    private Bitmap createBackgroundIcon() {
        return HomeApplication.getResourceManager(mContext).getBitmap(R.drawable.home_folder_folder_v2);
    }

    private Bitmap createHintBitmap(Bitmap miniatureBitmap) {
        // Canvas needs a mutable bitmap, and the shared background must stay unchanged, so a
        // mutable ARGB_8888 copy is drawn on.
        Bitmap folderIcon = mBackgroundIcon
                .copy(Bitmap.Config.ARGB_8888, true);
        Canvas iconCanvas = new Canvas(folderIcon);
        // Only one miniature is drawn, in the top-left slot, inset by the side padding.
        iconCanvas.drawBitmap(miniatureBitmap, mPaddingSide, mPaddingSide, null);
        return folderIcon;
    }

    /**
     * Gets the X coordinate where to display the icon.
     *
     * @param itemView the icon's view
     * @return x coordinate
     */
    public float getIconX(PageItemView itemView) {
        // Returns 0 when the view is not an IconLabelView or has no image.
        float xPos = 0f;
        if (itemView instanceof IconLabelView) {
            IconLabelView iconLabelView = (IconLabelView) itemView;
            if (iconLabelView.getImage() != null) {
                xPos = ((IconLabelView) itemView).getImage().getX();
            }
        }
        return xPos;
    }

    /**
     * Gets the Y coordinate where to display the icon.
     *
     * @param itemView the icon's view
     * @return y coordinate
     */
    public float getIconY(PageItemView itemView) {
        float yPos = 0f;
        if (itemView instanceof IconLabelView) {
            IconLabelView iconLabelView = (IconLabelView) itemView;
            if (iconLabelView.getImage() != null) {
                yPos = ((IconLabelView) itemView).getImage().getY();
            }
        }
        return yPos;
    }
}
