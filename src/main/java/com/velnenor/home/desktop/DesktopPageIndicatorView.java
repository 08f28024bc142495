package com.velnenor.home.desktop;

import com.sahaab.home.R;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.presenter.view.PageIndicatorView;

/**
 * Customized page indicator. Shows a home icon at the homepage index.
 */
public class DesktopPageIndicatorView extends PageIndicatorView {

    private Image mDeselectedHomepage;
    private Image mSelectedHomepage;

    /**
     * Stays Integer.MIN_VALUE until setHomepageIndex is called. The add and remove methods only
     * act when exists() accepts the index.
     */
    private int mHomepageIndex = Integer.MIN_VALUE;
    private boolean mShowHomepage = false;

    /**
     * Creates a new DesktopPageIndicatorView
     * @param scene The scene to add flix views to.
     * @param resIdDeselected The flix deselected resource id.
     * @param resIdSelected The flix selected resource id.
     */
    public DesktopPageIndicatorView(final Scene scene, final int resIdDeselected,
            final int resIdSelected) {
        super(scene, resIdDeselected, resIdSelected);
        mDeselectedHomepage = new Image(scene, R.drawable.home_pane_pagination_deselected);
        mSelectedHomepage = new Image(scene, R.drawable.home_pane_pagination_selected);
    }

    /**
     * Show/hide the home icon on the page indicator.
     * @param show true shows the icon and false hide it
     */
    public void showHomepageIndicatorIcon(final boolean show) {
        // Acts only on a change, so repeated calls do not swap the bitmaps again.
        if (mShowHomepage != show) {
            mShowHomepage = show;
            if (mShowHomepage) {
                addHomepageIcon();
            } else {
                removeHomepageIcon();
            }
        }
    }

    /**
     * Adds home icon to the page indicator if present in scene.
     */
    private void addHomepageIcon() {
        if (exists(mHomepageIndex)) {
            Image selectedImage = (Image) mSelected.getChild(mHomepageIndex);
            selectedImage.setBitmap(mSelectedHomepage.getBitmap());

            Image deselectedImage = (Image) mDeselected.getChild(mHomepageIndex);
            deselectedImage.setBitmap(mDeselectedHomepage.getBitmap());
        }
    }

    /**
     * Remove home icon of the page indicator if present in scene.
     */
    private void removeHomepageIcon() {
        if (exists(mHomepageIndex)) {
            Image selectedImage = (Image) mSelected.getChild(mHomepageIndex);
            // Puts back the normal dot bitmaps from the templates.
            selectedImage.setBitmap(mSelectedTemplate.getBitmap());

            Image deselectedImage = (Image) mDeselected.getChild(mHomepageIndex);
            deselectedImage.setBitmap(mDeselectedTemplate.getBitmap());
        }
    }

    /**
     * Set the index of the home page and update page indicator icons to show the new home icon
     * place.
     * @param newIndex The new page index of page indicator.
     */
    public void setHomepageIndex(final int newIndex) {
        // Don't add and invalidate if I don't show the home icon
        if (mShowHomepage) {
            // The icon is removed at the old index before the index changes. Otherwise the old
            // page would keep the home icon.
            removeHomepageIcon();
            mHomepageIndex = newIndex;
            addHomepageIcon();
            getScene().invalidateComponent(this);
        } else {
            // While hidden, only the index is stored. The icon is applied once
            // showHomepageIndicatorIcon(true) is called.
            mHomepageIndex = newIndex;
        }
    }

    @Override
    public boolean setNbrPages(final int nbrPages) {
        if (super.setNbrPages(nbrPages)) {
            // Re-applies the home icon when the superclass reports that the page count was applied
            // and the icon is shown.
            if (mShowHomepage) {
                addHomepageIcon();
            }
            return true;
        }
        return false;
    }
}
