package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.Item;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.textview.TextViewUtilities;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Page item view displaying an icon, optionally with a text label.
 * <p>
 * A badge can be set upon the view by calling {@link #setBadge(String)}.
 */
public class IconLabelView extends PageItemView implements Component.TextComponent {

    /** Image displaying the icon. */
    protected Image mIconView;

    /** Label view, used to display text. */
    protected Image mLabelView;

    /**
     * Current icon bitmap. setIcon compares against it by reference only.
     */
    protected Bitmap mIcon;

    /** The text label object. */
    protected TextView mTextView;

    /** Text label bitmap, in landscape mode. */
    protected Bitmap mLabelBitmapLandscape;
    /** Text label bitmap, in portrait mode. */
    protected Bitmap mLabelBitmapPortrait;

    /** Text margin for landscape mode. */
    private float mTextMarginLand;

    /** Text margin for portrait mode. */
    private float mTextMarginPort;

    /** View displaying the application uninstall badge. Null if remove badge should not be displayed. */
    protected DeleteBadgeView mDeleteBadgeView;

    /** View of the application badge. Null if view badge should not be displayed. */
    protected BadgeView mBadgeView;

    /**
     * Badge text as shown, after capping to the maximum badge count. Null when no badge is shown.
     */
    protected String mBadgeText;

    /** Text describing the icon i.e. application name. */
    protected String mLabel;

    /**
     * Built on the first addDeleteBadge from the label at that moment. It is kept and reused on
     * later adds, even if the label changes.
     */
    protected String mUninstallModeAccessibilityText;

    /** Whether the IconLabelView has applied colorfilters or not. */
    protected boolean mHasColorFilters = false;

    /**
     * Whether we should include a label to the view.
     */
    private final boolean mIncludedLabel;

    /**
     * The size of the text.
     */
    private int mTextSize;

    /**
     * The maximum size of the text.
     */
    private int mMaxTextSize;

    /** Used as position offset in the case of mirrored icons. */
    private float mIconOffsetX;
    /**
     * Both offsets are applied only in the labelled, non-centred layout in placeLabelAndIcon.
     */
    private float mIconOffsetY;

    /** Defines whether to do vertical centering of icon or not. */
    private boolean mCenterVertically;

    /**
     * Width and height must both be positive for the icon to be scaled down. The height also
     * shifts the label when centring vertically.
     */
    private float mMaxIconWidth;
    private float mMaxIconHeight;

    /** Text line count. */
    private int mNumberOfLines = 1;

    /**
     * Shared by all instances and created once, from the context of the first view that includes a
     * label.
     */
    private static Typeface sFont;

    /**
     * Creates a new IconLabelView based on an Item with the given icon and label.
     *
     * @param scene The Scene in which the view is created.
     * @param item The Item to create the view for.
     * @param icon The icon.
     * @param label The application name.
     * @param includeLabel If true the label will be drawn, if false it won't.
     * @param numberOfLines The number of lines
     * @param listener A callback for controlling the view.
     */
    public IconLabelView(Scene scene, Item item, Bitmap icon, String label, boolean includeLabel,
            int numberOfLines, PageItemViewListener listener, Resources res) {
        super(scene, item, listener);
        final TypedValue value = new TypedValue();
        // The resource must hold a float, because getFloat reads it as one.
        res.getValue(R.raw.desktop_icon_longpress_scale, value, true);
        buttonLongpressScaling = value.getFloat();
        mIcon = icon;
        mLabel = label;
        mNumberOfLines = numberOfLines;
        mIncludedLabel = includeLabel;
        // This constructor sets the icon and label before init, because init places the icon
        // bitmap into mIconView.
        setName(label);
        // Must run after mIncludedLabel and mNumberOfLines are assigned, since init reads both.
        init(scene);
    }

    /**
     * Creates a new IconLabelView based on an Item.
     *
     * @param scene The Scene in which the view is created.
     * @param item The Item to create the view for.
     * @param includeLabel If true the label will be drawn, if false it won't.
     * @param listener A callback for controlling the view.
     */
    public IconLabelView(Scene scene, Item item, boolean includeLabel,
            PageItemViewListener listener, Resources res) {
        super(scene, item, listener);
        final TypedValue value = new TypedValue();
        res.getValue(R.raw.desktop_icon_longpress_scale, value, true);
        buttonLongpressScaling = value.getFloat();
        mIncludedLabel = includeLabel;
        // In this constructor mIcon and mLabel stay null. The icon view starts without a bitmap
        // and no name is set until setIcon or setLabel is called.
        init(scene);
    }

    /**
     * mTextView and mLabelView exist only when a label is included. Every label access is
     * therefore guarded by mIncludedLabel or a null check.
     */
    private void init(Scene scene) {
        mIconView = new Image(scene);
        mIconView.setName("Icon view");
        mIconView.setBitmap(mIcon);
        addChild(mIconView);

        if (mIncludedLabel) {
            final Context context = scene.getContext();
            final ResourceManager res = HomeApplication.getResourceManager(context);

            final TypedValue value = new TypedValue();
            res.getValue(R.raw.icon_text_margin_land, value, true);
            mTextMarginLand = value.getFloat();
            res.getValue(R.raw.icon_text_margin_port, value, true);
            mTextMarginPort = value.getFloat();

            mTextSize = res.getDimensionPixelSize(R.dimen.icon_label_text_size);
            mTextView = TextViewUtilities.createTextView(context, mTextSize, mNumberOfLines);

            if (sFont == null) {
                sFont = Typeface.create(
                        context.getResources().getString(R.string.icon_font_name), Typeface.NORMAL);
            }

            mTextView.setTypeface(sFont);

            mLabelView = new Image(scene);
            mLabelView.setName("Label view");
            addChild(mLabelView);
        }
    }

    @Override
    public void onLayout(int width, int height) {
        setIcon(mIcon);
        // The label bitmap is rendered before placement because placement is relative to
        // mLabelView. Its width depends on this view's current width.
        createLabelBitmap();
        placeLabelAndIcon();
        // The delete badge is re-anchored after the icon moves, since it is placed relative to
        // mIconView.
        if(hasDeleteBadge()){
            Layouter.place(mDeleteBadgeView, 0.75f, 0.25f, mIconView, 1.0f, 0.0f);
        }
        layoutBadge();
    }

    /**
     * Sets the icon bitmap for this icon.
     * @param icon The icon to set, or null.
     */
    public void setIcon(Bitmap icon) {
        // Equivalent to icon != mIcon. Passing the same reference again does nothing.
        if (icon == null && mIcon != null || icon != null && icon != mIcon) {
            mIcon = icon;
            mIconView.setBitmap(icon);

            // Scaling comes before placement because placeLabelAndIcon reads the icon's vertical
            // scaling.
            scaleIconToMaxSize();
            placeLabelAndIcon();

            // Invalidate the icon component after changing the icon.
            mScene.invalidateComponent(mIconView);
        }
    }

    /**
     * Sets max width and height to which the IconLabelView should scale down its icon, when larger
     * than these. If either dimension is not positive, the icon is not scaled.
     *
     * @param width The maximum width of the icon.
     * @param height The maximum height of the icon.
     */
    public void setMaxIconSize(float width, float height) {
        mMaxIconWidth = width;
        mMaxIconHeight = height;
        scaleIconToMaxSize();
    }

    /**
     * Sets the maximum size of the icon to a square of given dimensions.
     * @param size The size of the square.
     */
    public void setMaxIconSize(float size) {
        setMaxIconSize(size, size);
    }

    /**
     * Sets the maximum text size for the text view of the label.
     * @param maxTextSize The max text size in pixels.
     */
    public void setMaxTextSize(int maxTextSize) {

        if (maxTextSize != mMaxTextSize) {
            mMaxTextSize = maxTextSize;
            // The effective size is the smaller of the configured and maximum sizes. For example,
            // 30 px configured with a 24 px maximum gives 24 px.
            int textSize = Math.min(mMaxTextSize, mTextSize);

            // The mIncludedLabel check must come first, since mTextView is null without a label.
            // Caches are flushed only when the size actually changes.
            if (mIncludedLabel && !Utils.equals(mTextView.getTextSize(), textSize)) {
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                // Flush label bitmap caches, so they are re-rendered with the new text size.
                mLabelBitmapLandscape = null;
                // Both orientations are flushed, so createLabelBitmap re-renders on the next
                // layout.
                mLabelBitmapPortrait = null;
            }
        }
    }

    /**
     * Sets the color used when drawing the label.
     * @param textColor The color.
     */
    public void setTextColor(int textColor) {
        if (mIncludedLabel) {
            mTextView.setTextColor(textColor);
        }
    }

    /**
     * Sets the shadow layer used when drawing the label.
     * @param r The shadow radius.
     * @param dx The shadow offset. Specifies how far the shadow is drawn to the right.
     * @param dy The shadow offset. Specifies how far the shadow is drawn down.
     * @param color The shadow color.
     */
    public void setTextShadowLayer(float r, float dx, float dy, int color) {
        if (mIncludedLabel) {
            mTextView.setShadowLayer(r, dx, dy, color);
        }
    }

    private void scaleIconToMaxSize() {
        if (mIconView != null) {
            float scale = 1.0f;
            if (mMaxIconWidth > 0 && mMaxIconHeight > 0) {
                Bitmap icon = mIconView.getBitmap();
                // The icon is only ever scaled down. A 200x100 icon with a 96x96 maximum gives
                // scaleX 0.48 and scaleY 0.96, so the scale is 0.48. Icons that fit are reset to
                // 1.0.
                if (icon != null && (icon.getWidth() > mMaxIconWidth || icon.getHeight() > mMaxIconHeight)) {
                    float scaleX = mMaxIconWidth / icon.getWidth();
                    float scaleY = mMaxIconHeight / icon.getHeight();
                    scale = Math.min(scaleX, scaleY);
                }
            }
            mIconView.setScaling(scale);
        }
    }

    /**
     * Getter for accessing the icon Image object.
     * @return The icon Image.
     */
    public Image getImage() {
        return mIconView;
    }

    @Override
    public String getText() {
        return getLabel();
    }

    /**
     * Sets the icon label text line, both for accessibility and display of the label text.
     *
     * @param newLabel The icon label text.
     * @param numberOfLines The number of lines the text is broken on.
     */
    public void setLabel(String newLabel, int numberOfLines) {
        // A null label keeps the previous label, name and description. The line count and cache
        // flushing below still apply.
        if (newLabel != null) {
            mLabel = newLabel;
            getButton().setDescription(mLabel);
            setName(mLabel);
        }
        if (mIncludedLabel) {
            if (numberOfLines != mTextView.getMaxLines()) {
                if (numberOfLines > 1) {
                    // setSingleLine must be called before setMaxLines because the former
                    // implicitly sets max line count to 1 if a single line is wanted.
                    mTextView.setSingleLine(false);
                    mTextView.setMaxLines(numberOfLines);
                    mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                } else {
                    mTextView.setSingleLine(true);
                    mTextView.setGravity(Gravity.LEFT);
                }
            }

            // The text view only receives the label in createLabelBitmap. Comparing with its text
            // detects a label not yet rendered, and a null label always flushes.
            if (newLabel == null || !newLabel.equals(mTextView.getText())) {
                mLabelBitmapLandscape = null;
                mLabelBitmapPortrait = null;
            }

            // Invalidation and bitmap flushing happen only when a label is drawn.
            mScene.invalidateComponent(this);
        }
        // Stored even without a label, so setLabel(String) reuses it.
        mNumberOfLines = numberOfLines;
    }

    /**
     * Returns the currently set label.
     * @return The label.
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Sets the icon label that is both for accessibility and display text.
     *
     * @param newLabel The icon label.
     */
    public void setLabel(String newLabel) {
        setLabel(newLabel, mNumberOfLines);
    }

    /**
     * Adds a delete badge to the IconLabelView. Does nothing if it is already added.
     */
    @Override
    public void addDeleteBadge() {
        if (!hasDeleteBadge()) {
            Scene scene = getScene();
            mDeleteBadgeView = new DeleteBadgeView(scene);
            addChild(mDeleteBadgeView);
            Layouter.place(mDeleteBadgeView, 0.75f, 0.25f, mIconView, 1.0f, 0.0f);
            if(mUninstallModeAccessibilityText == null){
                mUninstallModeAccessibilityText = String.format(
                        scene.getContext().getString(R.string.home_accessibility_uninstallable_item_tapped),
                        mLabel);
            }
            // This replaces any badge description until removeDeleteBadge restores the plain
            // label.
            getButton().setDescription(mUninstallModeAccessibilityText);
        }
    }

    @Override
    public void removeDeleteBadge() {
        if(hasDeleteBadge()){
            removeChild(mDeleteBadgeView);
            // Restores the plain label, which also drops any badge description set earlier.
            getButton().setDescription(mLabel);
            mDeleteBadgeView = null;
        }
    }

    /**
     * Checks if the IconLabelView currently has a delete badge.
     *
     * @return True if the IconLabelView has a delete badge and false otherwise.
     */
    private boolean hasDeleteBadge() {
        return mDeleteBadgeView != null;
    }

    /**
     * Sets the text of this IconLabelView's badge.
     *
     * Used when displaying badges with #+ style,
     * when an int would not be able to represent the label (e.g. "5+").
     * @param badgeText The text, or null for no badge.
     */
    public void setBadge(String badgeText) {
        Scene scene = getScene();
        AccessibleButton button = getButton();
        mBadgeText = badgeText;
        try{
            // Integer.parseInt(null) throws NumberFormatException, so null falls through to the
            // removal branch. Counts above getMaximumBadgeCount are replaced by
            // getMaximumBadgeText. Non-numeric text such as "5+" is kept as given.
            int num = Integer.parseInt(badgeText);
            if(num > BadgeManager.getMaximumBadgeCount()){
                mBadgeText = BadgeManager.getMaximumBadgeText();
            }
        } catch (NumberFormatException e) {
            // not an integer, just set the raw badgeText
        }
        if (mBadgeText != null) {
            Resources res = scene.getContext().getResources();
            int margin = res.getDimensionPixelSize(R.dimen.badge_margin);
            setInnerMargin(margin);
            if (mBadgeView == null) {
                mBadgeView = new BadgeView(scene);
                addChild(mBadgeView);
            }
            mBadgeView.setBadgeText(mBadgeText);
            Accessibility accessibility = scene.getAccessibility();
            // The description is updated only while accessibility is enabled. "1" selects the
            // singular string, and the name comes from getName, which follows the label.
            if (accessibility.isEnabled()) {
                int resId;
                if("1".equals(mBadgeText)){
                    resId = R.string.home_accessibility_badgeitem_single_event_tapped;
                } else {
                    resId = R.string.home_accessibility_badgeitem_multiple_event_tapped;
                }
                button.setDescription(String.format(
                    scene.getContext().getString(resId),
                    getName(),
                    mBadgeText
                ));
            }
            // Positioned after the text is set, and repositioned on every onLayout.
            layoutBadge();
            scene.invalidate();
        } else if (mBadgeView != null) {
            // Restores the plain label even while a delete badge is shown.
            button.setDescription(mLabel);
            mBadgeView.setBadgeText(null);
            removeChild(mBadgeView);
            mBadgeView = null;
            scene.invalidate();
        }
    }

    /**
     * Adds grey color filters to the IconLabelView.
     *
     * If grey colorfilters already are applied nothing happens.
     */
    @Override
    public void addColorFilters() {
        if (!mHasColorFilters) {
            // Filters reach only the children existing at this call. A badge created later by
            // setBadge is drawn without the filter.
            mIconView.getPaint().setColorFilter(new LightingColorFilter(0x807D7D7D, 0));
            if (mLabelView != null) {
                mLabelView.getPaint().setColorFilter(new LightingColorFilter(0x807D7D7D, 0));
            }
            if (mBadgeView != null) {
                mBadgeView.getPaint().setColorFilter(new LightingColorFilter(0x807D7D7D, 0));
            }
            mHasColorFilters = true;
        }
    }

    /**
     * Removes color filters from the IconLabelView.
     *
     * If there are no colorfilters applied nothing happens.
     */
    @Override
    public void removeColorFilters() {
        if (mHasColorFilters) {
            mIconView.getPaint().setColorFilter(null);
            if (mLabelView != null) {
                mLabelView.getPaint().setColorFilter(null);
            }
            if (mBadgeView != null) {
                mBadgeView.getPaint().setColorFilter(null);
            }
            mHasColorFilters = false;
        }
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Applied when creating mirrored-icon.
     * <p>
     * If set to true the label is placed around the vertical center of the view
     * and the icon directly above it.
     */
    public void setCenterVertically(boolean val) {
        // Takes effect at the next placeLabelAndIcon, for example on the next layout.
        mCenterVertically = val;
    }

    /**
     * Sets an offset for positioning the icon in case it larger than default.
     * (Used in mirror-effect).
     *
     */
    public void setIconOffset(float offsetX, float offsetY) {
        mIconOffsetX = offsetX;
        mIconOffsetY = offsetY;
    }

    /**
     * Creates images for the label, one in each orientation. The bitmaps are not recreated if
     * they have been created before. In order for this to work properly, any modifications to
     * the text in the TextView needs to set either of the bitmaps to null.
     */
    private void createLabelBitmap() {

        if(!mIncludedLabel) {
            return;
        }

        // Landscape means the scene is wider than tall; a square scene counts as portrait. Each
        // orientation keeps its own cached bitmap, so rotating does not re-render.
        boolean isLandscape = getScene().getWidth() > getScene().getHeight();

        mTextView.setText(mLabel);

        // A null or empty label hides the label view instead of rendering an empty bitmap.
        if (mLabel != null && !mLabel.equals("")) {
            Bitmap b;
            if (isLandscape) {
                if (mLabelBitmapLandscape == null) {
                    // Width is 95% of the view width, so a 200 px view gives 190 px. The cache is
                    // not refreshed if the width changes within the same orientation.
                    mLabelBitmapLandscape = Utils.createBitmapFromView(
                            mTextView, (int) (getWidth() * 0.95f), -1, Gravity.CENTER_HORIZONTAL, Bitmap.Config.ARGB_4444);
                }
                b = mLabelBitmapLandscape;
            } else {
                if (mLabelBitmapPortrait == null) {
                    mLabelBitmapPortrait = Utils.createBitmapFromView(
                            mTextView, (int) (getWidth() * 0.95f), -1, Gravity.CENTER_HORIZONTAL, Bitmap.Config.ARGB_4444);
                }
                b = mLabelBitmapPortrait;
            }
            mLabelView.setBitmap(b);
            mLabelView.setVisible(true);
        } else {
            mLabelView.setBitmap(null);
            mLabelView.setVisible(false);
        }

        mScene.invalidateComponent(mLabelView);
    }

    /**
     * Places the label and icon components.
     */
    private void placeLabelAndIcon() {

        if (!mIncludedLabel) {
            Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        } else if (mCenterVertically) {
            // Example: a 200 px high view with a 100 px icon maximum gives 0.5 + 100/400 = 0.75.
            // With no maximum set it is 0.5.
            final float labelYOffset = 0.5f + mMaxIconHeight / (2.0f * getHeight());
            Layouter.place(mLabelView, 0.5f, 0.5f, this, 0.5f, labelYOffset);
            Layouter.place(mIconView, 0.5f, 0.5f + 0.5f * mIconView
                    .getScalingY(), mLabelView,
                    0.5f, 0.0f);
        } else {
            float textMargin = mTextMarginPort;
            // Uses the same orientation test as createLabelBitmap, so margin and bitmap always
            // match.
            if (getScene().getWidth() > getScene().getHeight()) {
                textMargin = mTextMarginLand;
            }

            float textIconMargin = HomeApplication.useTabletLayout() ? 0.02f : 0f;

            // The label's top is placed at (1 - textMargin) of the view height. A margin of 0.3
            // puts it at 70%.
            Layouter.place(mLabelView, 0.5f, 0.0f, this, 0.5f, 1.0f - textMargin);

            // The anchor is 0.5 + tablet gap + half the vertical scaling. At scale 1.0 with no gap
            // it is 1.0; at scale 0.5 it is 0.75.
            Layouter.place(mIconView, 0.5f, 1.0f + textIconMargin - 0.5f + 0.5f * mIconView
                    .getScalingY(), mLabelView,
                    0.5f, 0.0f);
            // Applied after placement, so the mirror offset is relative to the computed position.
            mIconView.move(mIconOffsetX, mIconOffsetY);
        }
    }

    /**
     * Position the badge to be at the top right corner
     * but not outside the boundaries of the ItemView.
     */
    private void layoutBadge() {
        if (mBadgeView != null) {
            // Place the badge in the top right corner of the item view.
            Layouter.place(mBadgeView, 1.0f, 0.0f, this, 1.0f, 0.0f, 2);
            // First pass: the top-right corner of the item view gives the largest allowed x and
            // smallest allowed y.
            float minX = mBadgeView.getX();
            float maxY = mBadgeView.getY();
            // Place badge relative icon.
            Layouter.place(mBadgeView, 0.6f, 0.4f, mIconView, 1.0f, 0.0f);

            // Will use the position which is the leftmost of the two.
            float x1 = mBadgeView.getX();
            float y1 = mBadgeView.getY();

            // Taking the smaller x and larger y keeps the badge from extending past the view's
            // right or top edge.
            mBadgeView.setX(Math.min(minX, x1));
            mBadgeView.setY(Math.max(maxY, y1));
        }
    }
}
