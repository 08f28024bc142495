/*
 * An accessible image button whose bitmap shows whether its page is the home page. Both bitmaps
 * are decoded lazily and cached. selectAsHomePage swaps the bitmap only when the state changes,
 * and removal from a parent drops the cache, so the next swap decodes again. setListener keeps at
 * most one listener from this class registered.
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
 * Represents a button that will set the default home page.
 */
public class SelectHomePageView extends AccessibleImageButton {

    private ButtonListener mListener;
    private Bitmap mHomePageSelectedBitmap;
    private Bitmap mHomePageUnselectedBitmap;
    /**
     * Tracks the shown state, so selectAsHomePage can skip redundant swaps.
     */
    private boolean mSelectAsHomePage;

    public SelectHomePageView(Scene scene, boolean selectedAsHomePage) {
        super(scene);
        Resources res = scene.getContext().getResources();
        // Safe to call before mSelectAsHomePage is set, since getBitmap depends only on its
        // argument.
        setBitmap(getBitmap(res, selectedAsHomePage));

        setId(R.id.select_home_page_button);
        setName("SelectHomePage");
        mSelectAsHomePage = selectedAsHomePage;
        setDescription(res.getString(R.string.home_accessibility_desktop_set_as_home_pane));
        // The component, its button and both images all pivot at the top-right corner.
        setPivotPoint(1f, 0f);
        getReleasedImage().setPivotPoint(1f, 0f);
        getPressedImage().setPivotPoint(1f, 0f);
        getButton().setPivotPoint(1f, 0f);
    }

    /**
     * @param listener Add a listener to this button, replacing any previously set one.
     */
    public void setListener(ButtonListener listener) {
        // Removing the previous listener keeps repeated calls from stacking listeners.
        if (mListener != null) {
            removeButtonListener(mListener);
        }
        addButtonListener(listener);
        mListener = listener;
    }

    @Override
    public void onRemovedFrom(Component parent) {
        super.onRemovedFrom(parent);
        // Drops the cached references; the next state change decodes the drawable again.
        mHomePageSelectedBitmap = null;
        mHomePageUnselectedBitmap = null;
    }

    /**
     * Show the pane as selected as home pane.
     *
     * @param selected True if the pane is selected as home page.
     */
    public void selectAsHomePage(boolean selected) {
        if (mSelectAsHomePage != selected) {
            mSelectAsHomePage = selected;
            setBitmap(getBitmap(getScene().getContext().getResources(), selected));
        }
    }

    private Bitmap getBitmap(Resources res, boolean selectedAsHomePage) {
        Bitmap bitmap;
        // Each state decodes its drawable at most once while its cache field is set.
        if (selectedAsHomePage) {
            if (mHomePageSelectedBitmap == null) {
                mHomePageSelectedBitmap = BitmapFactory
                        .decodeResource(res, R.drawable.set_home_pane_on, null);
            }
            bitmap = mHomePageSelectedBitmap;
        } else {
            if (mHomePageUnselectedBitmap == null) {
                mHomePageUnselectedBitmap = BitmapFactory
                        .decodeResource(res, R.drawable.set_home_pane_off, null);
            }
            bitmap = mHomePageUnselectedBitmap;
        }
        return bitmap;
    }
}
