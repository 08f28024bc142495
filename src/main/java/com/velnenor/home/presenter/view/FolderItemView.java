package com.velnenor.home.presenter.view;

import android.content.res.Resources;

import com.sahaab.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * View of a folder in the Home application.
 */
public class FolderItemView extends IconLabelView {

    /**
     * Creates a FolderItemView object.
     *
     * @param scene the current scene
     * @param item the associated item
     * @param hasLabel
     *            true if the item view should have a label
     * @param listener
     *            listener for item view input/output
     */
    public FolderItemView(Scene scene, Item item, boolean hasLabel,
            PageItemViewListener listener, Resources res) {
        super(scene, item, hasLabel, listener, res);
    }

    @Override
    public void setLabel(String text, int lines) {
        super.setLabel(text, lines);
        // The description is rebuilt from the localized format on every label change.
        getButton().setDescription(
                String.format(mScene.getContext().getString(R.string.home_accessibility_folder_tapped), text));
    }

    @Override
    public void addDeleteBadge() {
        // Folders shall not display the delete badge.
    }

    /**
     * Only drops the label and icon references; super.onRelease is not called.
     */
    @Override
    public void onRelease() {
        mLabel = null;
        mIcon = null;
    }
}
