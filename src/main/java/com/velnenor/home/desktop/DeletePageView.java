/*
 * Builds the accessible image button that deletes a home page. The constructor decodes the delete
 * pane bitmap through getBitmap, sets the button's id, name and spoken description, and puts the
 * pivot point at the top-left of the button and each of its images. setListener replaces the
 * listener set by its previous call instead of adding another.
 */
package com.velnenor.home.desktop;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sahaab.home.R;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;

/**
 * DeletePageView.
 */
public class DeletePageView extends AccessibleImageButton {

    private Bitmap mDeletePageBitmap;
    private ButtonListener mListener;

    /**
     * Creates a new AccessibleImageButton.
     *
     * @param scene The Scene this should be used in.
     */
    public DeletePageView(Scene scene) {
        super(scene);
        Resources res = scene.getContext().getResources();
        setBitmap(getBitmap(res));
        setId(R.id.delete_page_button);
        setName("DeleteHomePage");

        // Align hot spots left/top.
        Component hotSpot = this;
        hotSpot.setPivotPoint(0.0f, 0.0f);
        hotSpot = getReleasedImage();
        hotSpot.setPivotPoint(0.0f, 0.0f);
        hotSpot = getPressedImage();
        hotSpot.setPivotPoint(0.0f, 0.0f);
        hotSpot = getButton();
        hotSpot.setPivotPoint(0.0f, 0.0f);
        setDescription(res.getString(R.string.home_accessibility_desktop_delete_pane));
    }

    /**
     * Sets the button listener.
     * @param listener The listener.
     */
    public void setListener(ButtonListener listener) {
        // Detaches the listener from the previous call so repeated calls never leave two listeners
        // firing for one click; on the first call there is none.
        if (mListener != null) {
            removeButtonListener(mListener);
        }
        addButtonListener(listener);
        mListener = listener;
    }

    private Bitmap getBitmap(Resources res) {
        // Decodes the resource only on the first call, then returns the cached bitmap.
        if (mDeletePageBitmap == null) {
            mDeletePageBitmap = BitmapFactory.decodeResource(res, R.drawable.delete_pane, null);
        }
        return mDeletePageBitmap;
    }

}
