/*
 * Draws the header of an open folder from scene components: a left and right nine-patch background
 * pair with hidden pressed twins, a label drawn from an off-screen TextView into a bitmap, an
 * optional edit icon, and an optional delete text image with its own button and divider. Setting a
 * label measures the text and resizes the header, and every positive setSize runs layout, which
 * splits the width between the label area and the right-hand part and rebuilds the label bitmap
 * when needed. Button listeners swap normal and pressed backgrounds and pass clicks on to an
 * OpenFolderHeaderListener.
 */
package com.velnenor.home.folder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.sahaab.home.R;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.textview.TextViewUtilities;

/**
 * A UI component that draws the header for the open folder.
 * It consists of two different buttons: one for editing the folder name
 * and one for deleting the selected folder.
 *
 */
public class OpenFolderHeaderView extends Component {

    private String mLabel;
    /**
     * Set by setLabel and cleared in layout once the label bitmap has been rebuilt, so new text is
     * drawn even when the bounds stay the same.
     */
    private boolean mLabelDirty;
    /**
     * Read once in the constructor; when true, layout ends by mirroring the whole arrangement.
     */
    private boolean mIsRtlLanguage = false;

    private NinePatchImage mBackgroundLeft;
    private NinePatchImage mBackgroundRight;
    /**
     * The pressed images start hidden and are only shown by setLabelPressed or setDeletePressed.
     */
    private NinePatchImage mPressedBackgroundLeft;
    private NinePatchImage mPressedBackgroundRight;
    /**
     * Visible only while the delete button exists.
     */
    private NinePatchImage mDivider;
    private Image mLabelImage;
    private Image mEditIcon;
    private Button mLabelButton;
    /**
     * Null unless setShowDeleteButton(true) was called; layout and setLabelPressed test this field
     * to choose between the one-part and the two-part header.
     */
    private Button mDeleteButton;
    private Image mDeleteImage;
    /**
     * Used for the delete text when it is created; setTextColor does not change it, so a delete
     * label made later keeps the constructor color.
     */
    private final int mTextColor;
    private float mHorizontalComponentPadding;

    private OpenFolderHeaderListener mClickListener;

    /**
     * Width and height bounds of the last rendered label bitmap, compared in layout so the bitmap
     * is only rebuilt when they change.
     */
    private int mLabelMaxWidth;
    private int mLabelHeight;
    /**
     * Measured width of the current text, used in layout to decide whether the edit icon fits next
     * to it.
     */
    private int mLabelPreferredWidth;

    private TextView mLabelTextView;

    /**
     * Constructor.
     * @param scene The scene.
     */
    public OpenFolderHeaderView(Scene scene) {
        super(scene);

        Resources res = scene.getContext().getResources();

        mHorizontalComponentPadding = res.getDimensionPixelSize(
                R.dimen.open_folder_header_horizontal_component_padding);

        float marginTop = res.getDimensionPixelSize(R.dimen.open_folder_header_margin_top);
        float marginBottom = res.getDimensionPixelSize(R.dimen.open_folder_header_margin_bottom);

        // Fetch theme text color
        int textColor;

        float horizontalMargin = res.getDimensionPixelSize(R.dimen.open_folder_header_horizontal_margin);
        // The inner margin is read back by setLabel and layout to derive the label height and the
        // label area width.
        setInnerMargin(horizontalMargin,
                marginTop, horizontalMargin, marginBottom);

        // Version-1 resources take the text color through ThemeUtils with the resource color as
        // fallback; the other set uses the resource color directly.
        if(FolderUtil.hasAllFolderResourcesVersion1(res)) {
            mBackgroundLeft = new NinePatchImage(scene, R.drawable.home_folder_popup_header_left);
            mBackgroundRight = new NinePatchImage(scene, R.drawable.home_folder_popup_header_right);
            mPressedBackgroundLeft = new NinePatchImage(scene, R.drawable.home_folder_popup_header_left_pressed);
            mPressedBackgroundRight = new NinePatchImage(scene, R.drawable.home_folder_popup_header_right_pressed);
            textColor = ThemeUtils.getThemeColor(getScene().getContext(), res.getColor(R.color.open_folder_header_text_color));
        } else {
            mBackgroundLeft = new NinePatchImage(scene, R.drawable.home_folder_popup_header_left_v2);
            mBackgroundRight = new NinePatchImage(scene, R.drawable.home_folder_popup_header_right_v2);
            mPressedBackgroundLeft = new NinePatchImage(scene, R.drawable.home_folder_popup_header_left_pressed_v2);
            mPressedBackgroundRight = new NinePatchImage(scene, R.drawable.home_folder_popup_header_right_pressed_v2);
            textColor = res.getColor(R.color.open_folder_header_text_color);
        }
        mTextColor = textColor;
        addChild(mBackgroundLeft);
        addChild(mBackgroundRight);
        // Pressed backgrounds are added hidden; press handling toggles visibility instead of
        // swapping bitmaps.
        mPressedBackgroundLeft.setVisible(false);
        mPressedBackgroundRight.setVisible(false);
        addChild(mPressedBackgroundLeft);
        addChild(mPressedBackgroundRight);

        float dividerMarginTop = res.getDimensionPixelSize(R.dimen.open_folder_header_divider_padding_top);
        float dividerMarginBottom = res.getDimensionPixelSize(R.dimen.open_folder_header_divider_padding_bottom);

        mDivider = new NinePatchImage(scene, R.drawable.home_folder_header_div);
        // The top and bottom paddings are subtracted from the header height when layout sizes the
        // divider.
        mDivider.setOuterPadding(0f, dividerMarginTop, 0f, dividerMarginBottom);
        mDivider.setVisible(false);
        addChild(mDivider);

        // This TextView is never added as a child; it only renders text into the bitmaps shown by
        // mLabelImage.
        mLabelTextView = TextViewUtilities.createTextView(scene.getContext(), res.getDimension(R.dimen.open_folder_text_size));
        //Reset shadow layer to remove background shadow of header button TextView
        mLabelTextView.setShadowLayer(0f, 0.0f, 0.0f, 0);

        mLabelTextView.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        mLabelImage = new Image(scene);
        mLabelImage.setOuterPadding(mHorizontalComponentPadding, 0, mHorizontalComponentPadding, 0);
        addChild(mLabelImage);

        // No drawable is set on the label button; layout sizes it as the touch area over the label
        // part of the header.
        mLabelButton = new AccessibleButton(scene);
        mLabelButton.setId(R.id.open_folder_header_button);
        mLabelButton.addButtonListener(new LabelButtonListener());
        addChild(mLabelButton);

        mEditIcon = new Image(scene, R.drawable.home_folder_header_edit_icn);
        mEditIcon.setOuterPadding(mHorizontalComponentPadding, 0, mHorizontalComponentPadding, 0);
        mEditIcon.setVisible(false);
        addChild(mEditIcon);

        // In RTL the backgrounds and edit icon are flipped horizontally by negative x scaling,
        // while the text keeps its locale direction.
        mIsRtlLanguage = res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? true : false;
        if (mIsRtlLanguage) {
            mBackgroundLeft.setScaling(-1, 1);
            mBackgroundRight.setScaling(-1, 1);
            mPressedBackgroundLeft.setScaling(-1, 1);
            mPressedBackgroundRight.setScaling(-1, 1);
            mEditIcon.setScaling(-1, 1);
        }

        // At this point mLabelImage has no bitmap, so only the edit icon tint takes effect.
        setTextColor(mTextColor);
    }

    /**
     * Set the header label.
     * @param label The label.
     */
    public void setLabel(String label) {
        // Null or unchanged labels are ignored, so no measuring or resizing happens.
        if (label != null && !label.equals(mLabel)) {
            mLabel = label;
            mLabelTextView.setText(mLabel);
            
            RectF margin = getInnerMargin();
            // Measures using the width bound from the last layout.
            Utils.measureView(mLabelTextView, mLabelMaxWidth, LayoutParams.MATCH_PARENT);
            int labelHeight = mLabelTextView.getMeasuredHeight();
            mLabelPreferredWidth = mLabelTextView.getMeasuredWidth();
            mLabelDirty = true;
            // Header height is text height plus top and bottom inner margins, for example 40 + 8 +
            // 6 = 54.
            float height = (labelHeight + margin.top + margin.bottom);
            // Triggers layout, which rebuilds the label bitmap because mLabelDirty is set.
            setSize(getWidth(), height);
        }
    }

    /**
     * Sets the text color of the header text.
     *
     * @param textColor the text color
     */
    public void setTextColor(int textColor) {
        // Update label text
        mLabelTextView.setTextColor(textColor);
        // Only re-renders an existing label, reusing the current image size so the bounds stay as
        // layout set them.
        if(mLabelImage.getBitmap() != null) {
            Bitmap labelBitmap = Utils.createBitmapFromView(mLabelTextView,
                    (int)mLabelImage.getWidth(),
                    (int)mLabelImage.getHeight(),
                    1,
                    Bitmap.Config.ARGB_4444);
            mLabelImage.setBitmap(labelBitmap);
            mScene.invalidateComponent(mLabelImage);
        }

        // Update edit icon
        mEditIcon.getPaint().setColorFilter(
                new PorterDuffColorFilter(textColor, PorterDuff.Mode.MULTIPLY));
    }

    /**
     * Call if the delete button should be visible. This will show a delete button on the right side of the header.
     * @param show If the delete button should be visible or not.
     */
    public void setShowDeleteButton(boolean show) {
        if (show) {
            // The delete parts are built only once; further calls with true change nothing.
            if (mDeleteButton == null) {
                mDeleteButton = new AccessibleButton(mScene);
                mDeleteButton.addButtonListener(new DeleteButtonListener());

                mDeleteImage = new Image(mScene);
                TextView deleteTextView = TextViewUtilities.createTextView(mScene.getContext(),
                        mScene.getContext().getResources().getDimension(R.dimen.open_folder_delete_text_size));
                //Reset shadow layer to remove background shadow of header button TextView
                deleteTextView.setShadowLayer(0f, 0.0f, 0.0f, 0);

                deleteTextView.setText(R.string.gui_delete_txt);
                deleteTextView.setTextColor(mTextColor);

                deleteTextView.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
                // The delete text is drawn once into a bitmap, so its color and text stay fixed
                // until the button is removed and shown again.
                Bitmap labelBitmap = Utils.createBitmapFromView(deleteTextView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1, Bitmap.Config.ARGB_4444);
                mDeleteImage.setBitmap(labelBitmap);

                mDeleteImage.setOuterPadding(mHorizontalComponentPadding, 0, mHorizontalComponentPadding, 0);

                addChild(mDeleteImage);
                addChild(mDeleteButton);

                // Nothing here re-runs layout; the delete parts are positioned on the next setSize
                // or edit icon change.
                mDivider.setVisible(true);
            }
        } else if (mDeleteButton != null) {
            // Clearing the references makes layout and setLabelPressed fall back to the one-part
            // header.
            removeChild(mDeleteButton);
            mDeleteButton = null;
            removeChild(mDeleteImage);
            mDeleteImage = null;

            mDivider.setVisible(false);
        }
    }

    /**
     * Call if the edit button should be visible. This will show a pen icon on the title label which indicates that the folder name can be edited.
     * @param show If the edit icon should be visible or not.
     */
    public void setShowEditIcon(boolean show) {
        boolean needsLayout = false;
        // Layout runs only when the icon's visibility really changes and the header is visible.
        if(show && !mEditIcon.isSetToVisible()) {
            mEditIcon.setVisible(true);
            needsLayout = true;
        } else if(!show && mEditIcon.isSetToVisible()) {
            mEditIcon.setVisible(false);
            needsLayout = true;
        }

        if(needsLayout && isVisible()) {
            layout(getWidth(), getHeight());
            mScene.invalidateComponent(this);
        }
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // Zero or negative sizes are stored but skip layout.
        if (width > 0f && height > 0f) {
            layout(width, height);
            mScene.invalidateComponent(this);
        }
    }

    private void layout(float width, float height) {
        // Guards callers such as setShowEditIcon, which pass the current size even if it was never
        // set.
        if (width <= 0f || height <= 0f) {
            return;
        }

        RectF margin = getInnerMargin();
        float labelButtonWidth = width - margin.left - margin.right;
        int labelTextMaxWidth = (int)labelButtonWidth;
        float buttonWidth;
        // With a delete button the right part is the delete image width plus right margin, and the
        // label bounds lose the delete width; otherwise the right part is the natural width of the
        // right background bitmap. For width 400, margins 16 and a delete image of 80, the label
        // bounds are 288 and the right part 96.
        if( mDeleteButton != null ) {

            labelTextMaxWidth -= mDeleteImage.getWidth();
            buttonWidth = mDeleteImage.getWidth() + margin.right;
        } else {
            Bitmap rBitmap = mBackgroundRight.getBitmap();
            buttonWidth = rBitmap.getWidth();
        }

        if(mEditIcon.isSetToVisible()) {
            // Room for the edit icon is taken only when preferred text width, icon width and both
            // paddings fit; text 150, icon 24 and padding 8 need 190, which fits in 288 and leaves
            // 264.
            float neededWidthForEditIcon = mLabelPreferredWidth + mEditIcon.getWidth() + (int)(mHorizontalComponentPadding * 2f);
            if(labelTextMaxWidth >= neededWidthForEditIcon) {
                labelTextMaxWidth -= mEditIcon.getWidth();
            }
        }

        // The left part runs to the right part without subtracting margins: 400 - 96 = 304.
        labelButtonWidth = width - buttonWidth;
        int labelHeight = (int)(height - margin.top - margin.bottom);
        mBackgroundLeft.setSize(labelButtonWidth, height);
        mBackgroundRight.setSize(buttonWidth, height);
        mPressedBackgroundLeft.setSize(labelButtonWidth, height);
        mPressedBackgroundRight.setSize(buttonWidth, height);
        // Left backgrounds anchor to the header's left edge and right backgrounds to the right
        // edge of their left partner, so the pair spans the full width.
        Layouter.place(mBackgroundLeft, 0f, 0.5f, this, 0f, 0.5f);
        Layouter.place(mPressedBackgroundLeft, 0f, 0.5f, this, 0f, 0.5f);
        Layouter.place(mBackgroundRight, 0f, 0.5f, mBackgroundLeft, 1f, 0.5f);
        Layouter.place(mPressedBackgroundRight, 0f, 0.5f, mPressedBackgroundLeft, 1f, 0.5f);

        // With a delete button the label is clickable only over the left part; otherwise over the
        // whole header.
        if( mDeleteButton != null ) {
            mLabelButton.setSize(labelButtonWidth, height);
        } else {
            mLabelButton.setSize(width, height);
        }

        // Rebuilding happens only when bounds change or new text arrived, since the bitmap is
        // costly to draw.
        if (labelTextMaxWidth != mLabelMaxWidth || labelHeight != mLabelHeight || mLabelDirty) {
            // Horizontal paddings come off the bounds: 264 - 16 = 248 pixels for text.
            int maxLabelWidth = labelTextMaxWidth - (int)(mHorizontalComponentPadding * 2f);
            mLabelTextView.setMaxWidth(maxLabelWidth);
            Bitmap labelBitmap = Utils.createBitmapFromView(mLabelTextView,
                    maxLabelWidth,
                    labelHeight,
                    1,
                    Bitmap.Config.ARGB_4444);
            mLabelImage.setBitmap(labelBitmap);
            mLabelMaxWidth = labelTextMaxWidth;
            mLabelHeight = labelHeight;
            mLabelDirty = false;
        }

        Layouter.place(mLabelButton, 0f, 0.5f, this, 0f, 0.5f);
        // The label image is centered on the header, not on the left part.
        Layouter.place(mLabelImage, 0.5f, 0.5f, this, 0.5f, 0.5f, 2);

        if(mDeleteButton != null) {
            mDeleteButton.setSize(buttonWidth, height);

            // Button is placed to the right
            Layouter.place(mDeleteButton, 1f, 0.5f, this, 1f, 0.5f);
            Layouter.place(mDeleteImage, 1f, 0.5f, this, 1f, 0.5f, 2);

            RectF dividerOuterPadding = mDivider.getOuterPadding();
            // The divider keeps its width and fills the header height minus its own paddings, at
            // the left edge of the right background.
            mDivider.setSize(mDivider.getWidth(), height - dividerOuterPadding.top - dividerOuterPadding.bottom);
            Layouter.place(mDivider, 0f, 0f, mBackgroundRight, 0f, 0f);
        }

        if(mEditIcon.isSetToVisible()) {
            if(mDeleteButton != null) {
                // Beside a delete button the edit icon sits just left of the delete text;
                // otherwise at the header's right edge.
                Layouter.place(mEditIcon, 1f, 0.5f, mDeleteImage, 0f, 0.5f);
            } else {
                Layouter.place(mEditIcon, 1f, 0.5f, this, 1f, 0.5f, 2);
            }
        }

        // Mirroring runs last, after all placement, so it acts on final positions.
        if (mIsRtlLanguage) {
            mirrorLayout();
        }
    }

    /**
     * Set a listener for clicks on header label.
     * @param clickListener
     */
    public void setOnClickListener(OpenFolderHeaderListener clickListener) {
        // A null listener is allowed; clicks are then ignored.
        mClickListener = clickListener;
    }

    /**
     * Resets the header to be not pressed.
     */
    public void resetState() {
        // Also restores the right background, since setDeletePressed does not check for a delete
        // button.
        setLabelPressed(false);
        setDeletePressed(false);
    }

    /**
     * Press and release drive the pressed look; long press is reported as a click.
     */
    private class LabelButtonListener implements ButtonListener {

        @Override
        public void onPress(Button button, float x, float y) {
            setLabelPressed(true);
        }

        @Override
        public void onRelease(Button button, float x, float y) {
            setLabelPressed(false);
        }

        @Override
        public void onClick(Button button, float x, float y) {
            if (mClickListener != null) {
                mClickListener.onLabelClicked();
            }
        }

        @Override
        public void onLongPress(Button button, float x, float y) {
            if (mClickListener != null) {
                mClickListener.onLabelClicked();
            }
        }

        @Override
        public void onHoverEnter(Button button) {
        }

        @Override
        public void onHoverExit(Button button) {
        }
    }

    /**
     * Without a delete button the right part belongs to the label, so both halves change; with
     * one, only the left half.
     */
    private void setLabelPressed(boolean labelPressed) {
        if (labelPressed) {
            mBackgroundLeft.setVisible(false);
            mPressedBackgroundLeft.setVisible(true);
            if (mDeleteButton == null) {
                mBackgroundRight.setVisible(false);
                mPressedBackgroundRight.setVisible(true);
            }
        } else {
            mBackgroundLeft.setVisible(true);
            mPressedBackgroundLeft.setVisible(false);
            if (mDeleteButton == null) {
                mBackgroundRight.setVisible(true);
                mPressedBackgroundRight.setVisible(false);
            }
        }
        mScene.invalidateComponent(this);
    }

    /**
     * Long press on delete does nothing; only a click reaches the listener.
     */
    private class DeleteButtonListener implements ButtonListener {

        @Override
        public void onPress(Button button, float x, float y) {
            setDeletePressed(true);
        }

        @Override
        public void onRelease(Button button, float x, float y) {
            setDeletePressed(false);
        }

        @Override
        public void onClick(Button button, float x, float y) {
            if (mClickListener != null) {
                mClickListener.onDeleteClicked();
            }
        }

        @Override
        public void onLongPress(Button button, float x, float y) {}

        @Override
        public void onHoverEnter(Button button) {
        }

        @Override
        public void onHoverExit(Button button) {
        }
    }

    /**
     * Only the right half changes, and only the right background is invalidated.
     */
    private void setDeletePressed(boolean deletePressed) {
        if (deletePressed) {
            mBackgroundRight.setVisible(false);
            mPressedBackgroundRight.setVisible(true);
        } else {
            mBackgroundRight.setVisible(true);
            mPressedBackgroundRight.setVisible(false);
        }
        mScene.invalidateComponent(mBackgroundRight);
    }

    /**
     * A listener for interaction with the header label.
     *
     */
    public interface OpenFolderHeaderListener {
        /**
         * Called when the label is clicked.
         */
        void onLabelClicked();
        /**
         * Called when the delete button is clicked.
         */
        void onDeleteClicked();
    }

}
