/*
 * Reads per-view settings for the app tray, desktop and stage from a ResourceManager into cached
 * fields, then applies them to IconLabelView instances as label line counts, maximum icon and text
 * sizes, and mirrored-icon offsets. The constructor calls updateConfiguration, so every helper
 * reads the values from the most recent call, and calling it again refreshes them all.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.sahaab.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.Item;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemViewFactory;

/**
 * Base class for creating item views.
 */
public abstract class ItemViewCreatorBase implements PageItemViewFactory.ItemViewCreator {

    /** The ResourceManager that contains all the configuration resources. */
    protected ResourceManager mResourceManager;

    private int mIconSizeAppTray;
    private int mIconSizeStage;
    private int mTextLinesAppTray;
    private int mMaxTextSizeAppTray;
    private int mTextLinesDesktop;
    private int mMaxTextSizeDesktop;
    private int mTextLinesStage;
    private int mStageMirrorSize;
    private boolean mStageIconLabels;

    /**
     * Creates and initiates a new instance of {@link ItemViewCreatorBase},
     * using the provided resource manager for retrieving configuration keys.
     *
     * @param resourceManager
     *            The resource manager that holds defined resources
     */
    public ItemViewCreatorBase(ResourceManager resourceManager) {
        mResourceManager = resourceManager;
        updateConfiguration(resourceManager);
    }

    @Override
    public void updateConfiguration(ResourceManager res) {
        mTextLinesAppTray = res.getInteger(R.integer.apptray_item_text_lines);
        mMaxTextSizeAppTray = res.getDimensionPixelSize(R.dimen.apptray_icon_label_max_text_size);
        mIconSizeAppTray = res.getDimensionPixelSize(R.dimen.apptray_icon_image_size);
        mIconSizeStage = res.getDimensionPixelSize(R.dimen.stage_icon_image_size);
        // The desktop line count comes from one of two integer keys chosen by the multi-line flag,
        // while the app tray and stage each read a single key.
        if (res.getBoolean(R.bool.enable_desktop_multi_line_labels)) {
            mTextLinesDesktop = res.getInteger(R.integer.desktop_multi_line_mode_item_text_lines);
        } else {
            mTextLinesDesktop = res.getInteger(R.integer.desktop_item_text_lines);
        }
        mMaxTextSizeDesktop = res.getDimensionPixelSize(R.dimen.desktop_icon_label_max_text_size);
        mTextLinesStage = res.getInteger(R.integer.stage_item_text_lines);
        mStageMirrorSize = res.getDimensionPixelSize(R.dimen.stage_mirror_size);
        mStageIconLabels = res.getBoolean(R.bool.enable_stage_icon_labels);
    }

    /**
     * Tells whether the icon of the item gets a mirror effect.
     *
     * @param item The item being evaluated
     * @return True if the item icon is mirrored, false if not
     */
    protected boolean hasIconMirrorEffect(Item item) {
        return false;
    }

    protected boolean includedLabel(Item item) {
        // Labels are always included outside the "stage" page view, including when the page view
        // name is null; on the stage they depend only on the enable_stage_icon_labels flag.
        return mStageIconLabels || !"stage".equals(item.getPageViewName());
    }

    /**
     * Calculates number of lines in item-label for different ItemViews.
     */
    protected int getItemViewTextLines(String viewName) {
        // Any view name other than the three known ones, or null, falls back to a one-line label.
        int textLines = 1;
        if (viewName != null) {
            if ("apptray".equals(viewName)) {
                textLines = mTextLinesAppTray;
            } else if ("desktop".equals(viewName)) {
                textLines = mTextLinesDesktop;
            } else if ("stage".equals(viewName)) {
                textLines = mTextLinesStage;
            }
        }
        return textLines;
    }

    protected int getStageMirrorSize() {
        return mStageMirrorSize;
    }

    /**
     * Creates the mirrored bitmap for a specific icon
     */
    protected Bitmap setupMirroredIcon(IconLabelView view, Bitmap bm, int size) {
        Scene scene = view.getScene();
        Context context = scene.getContext();

        // The width is taken before mirroring so the growth can be centred: for example, a 96 px
        // icon mirrored to 120 px gets an x offset of 12 and a y offset of a quarter of size.
        float bmWidthPrior = bm.getWidth();
        boolean landscape = scene.getWidth() > scene.getHeight();
        Bitmap mirroredBitmap = IconUtilities.createMirrorBitmap(context, bm, size, landscape);

        if (landscape) {
            float widthDiff = mirroredBitmap.getWidth() - bmWidthPrior;
            view.setIconOffset(widthDiff * 0.5f, size * 0.25f);
        } else {
            // In portrait the icon is shifted down by the full size, and both the button and the
            // blocking area get a top touch padding of minus a fifth of the view height, for
            // example -40 for a 200 px view.
            view.setIconOffset(0.0f, size);
            view.getButton().setTouchPadding(0f, -view.getHeight() * 0.2f, 0f, 0f);
            view.getBlockingArea().setTouchPadding(0f, -view.getHeight() * 0.2f, 0f, 0f);
        }
        return mirroredBitmap;
    }

    protected void updateViewParameters(String viewName, IconLabelView view) {
        // A value of -1 means no text cap is applied. Desktop caps only the text size, stage caps
        // only the icon (as a square), and the app tray caps both.
        int maxTextSize = -1;
        if ("apptray".equals(viewName)) {
            view.setMaxIconSize(mIconSizeAppTray);
            maxTextSize = mMaxTextSizeAppTray;
        } else if ("desktop".equals(viewName)) {
            maxTextSize = mMaxTextSizeDesktop;
        } else if ("stage".equals(viewName)) {
            view.setMaxIconSize(mIconSizeStage);
        }

        if (maxTextSize > 0) {
            view.setMaxTextSize(maxTextSize);
        }
    }
}
