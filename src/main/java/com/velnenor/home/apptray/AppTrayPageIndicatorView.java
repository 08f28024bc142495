/*
 * A page indicator with a drawer icon to its left and a title that can flash over it. setTitle
 * renders a hidden Label to a bitmap shown by mLabelImage, then runs two scene tasks: the title
 * tips back and fades out, while the dots and icon swing back from 120 degrees and fade in. The
 * running animations are kept in fields so a new title can cancel them, and updateConfiguration
 * re-renders the bitmap when the text size dimension changes.
 */
package com.velnenor.home.apptray;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.sahaab.home.R;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.presenter.view.PageIndicatorView;

/**
 * The page indicator for apptray.
 */
public class AppTrayPageIndicatorView extends PageIndicatorView {

    private Image mDrawerIcon;
    private Label mLabel;
    private Image mLabelImage;
    private float mTitleTextSize;

    private ComponentAnimation mTitleAnimation;
    private Animation mPageIndicatorAnimation;

    /**
     * Creates a page indicator.
     *
     * @param scene - the scene containing this view
     * @param deselectedTemplateResourceId the resource used for the deselected state
     * @param selectedTemplateResourceId the resource used for the selected state
     */
    public AppTrayPageIndicatorView(Scene scene, int deselectedTemplateResourceId,
            int selectedTemplateResourceId) {
        super(scene, deselectedTemplateResourceId, selectedTemplateResourceId);
        mDrawerIcon = new Image(getScene(), R.drawable.home_pagination_drawer);
        mTitleTextSize = getScene().getContext().getResources().getDimension(
                R.dimen.apptray_pagination_text_size);
        // mLabel is never added as a child; it only renders text into a bitmap for mLabelImage.
        mLabel = new Label(scene);
        mLabel.setTextSize(mTitleTextSize);
        mLabel.setTextColor(0xFFFFFFFF);
        mLabel.setTextShadow(2f, 1f, 1f, 0xFF000000);
        mLabelImage = new Image(scene);
        mLabelImage.setVisible(false);
        addChild(mLabelImage);
    }

    @Override
    public boolean setNbrPages(int nbrPages) {
        boolean pagesChanged = super.setNbrPages(nbrPages);
        // The icon is placed and the bounds grown only when the page count actually changes.
        if (pagesChanged) {
            mDrawerIcon.setVisible(true);
            addChild(mDrawerIcon);
            // Puts the icon's right-centre point on this view's left-centre point, so the icon
            // sits just left of the dots; envelopDescendants then grows the bounds to include it.
            Layouter.place(mDrawerIcon, 1f, 0.5f, this, 0f, 0.5f);
            Layouter.envelopDescendants(this);
            // mLabelImage is added again after the icon.
            addChild(mLabelImage);
        }
        return pagesChanged;
    }

    /**
     * Displays the title on top of the page indicator.
     *
     * @param text the title of the current page
     */
    public void setTitle(String text) {
        Scene scene = getScene();
        // Cancelling both earlier tasks lets a quick second title restart from a clean state.
        if (mTitleAnimation != null) {
            scene.removeTask(mTitleAnimation);
        }
        if (mPageIndicatorAnimation != null) {
            scene.removeTask(mPageIndicatorAnimation);
        }
        mLabel.setText(text);
        mLabelImage.setBitmap(mLabel.createBitmap());
        mLabelImage.setVisible(true);
        // Rotation and alpha are reset because an earlier title animation may have left the image
        // rotated and transparent.
        mLabelImage.setRotation(0, 0, 0);
        mLabelImage.setAlpha(1);
        Layouter.place(mLabelImage, 0.5f, 0.5f, this, 0.5f, 0.5f);

        mTitleAnimation = new ComponentAnimation(mLabelImage, 500, 700) {
            @Override
            public void onStart() {
                setPageIndicatorVisibility(false);
            }
            @Override
            public void onFinish() {
            }
        };
        mTitleAnimation.setInvisibleOnEnd(true);
        mTitleAnimation.setInterpolator(new AccelerateInterpolator());
        // The title tips back 120 degrees on X while fading from 1 to 0, then becomes invisible.
        mTitleAnimation.setRotationX(0, 120f);
        mTitleAnimation.setAlpha(1, 0f);
        mTitleAnimation.getAlpha().setInterpolator(new AccelerateInterpolator(2f));

        mPageIndicatorAnimation = new Animation(500, 1200) {

            @Override
            public void onUpdate(float pos, float delta) {
                // pos runs from 120 down to 0 and doubles as the rotation angle; at pos 60 the
                // parts are drawn at 0.5 alpha and rotated 60 degrees.
                float alpha = pos / 120f;
                setPageIndicatorRotation(pos, 0, 0);
                mDrawerIcon.setDescendantAlpha(1f - alpha);
                mDeselected.setDescendantAlpha(1f - alpha);
                mSelected.setDescendantAlpha(1f - alpha);
                AppTrayPageIndicatorView.this.getScene()
                        .invalidateComponent(AppTrayPageIndicatorView.this);
            }

            @Override
            public void onStart() {
                setPageIndicatorVisibility(true);
            }
        };

        mPageIndicatorAnimation.setInterpolator(new DecelerateInterpolator());
        mPageIndicatorAnimation.setRange(120f, 0f);
        // Hides the dots and icon at once so only the title shows until the indicator animation
        // starts and shows them again.
        setPageIndicatorVisibility(false);

        scene.addTask(mTitleAnimation);
        scene.addTask(mPageIndicatorAnimation);
        scene.invalidate();
    }

    private void setPageIndicatorVisibility(boolean visible) {
        mDrawerIcon.setVisible(visible);
        mDeselected.setVisible(visible);
        mSelected.setVisible(visible);
    }

    private void setPageIndicatorRotation(float x, float y, float z) {
        mDrawerIcon.setRotation(x, y, z);
        mDeselected.setRotation(x, y, z);
        mSelected.setRotation(x, y, z);
    }

    @Override
    protected float calculateTouchPosition(float x) {
        float padding = 0.5f * mDeselectedTemplate.getWidth();
        float iconWidth = mDrawerIcon.getWidth();
        // Maps x to a page-scaled position after removing the icon width, touch padding and half a
        // dot on each side; with width 200, dot width 20, icon 20, no touch padding, 4 pages and x
        // 120: 4 * (120 - 10 - 20) / 180 = 2.
        return mNbrPages * (-padding - mTouchPaddingX - iconWidth + x)
                / (getWidth() - 2 * padding);
    }

    /**
     * Updates the view after a configuration update is triggered.
     */
    public void updateConfiguration() {
        float fontSize = getScene().getContext().getResources().getDimension(
                R.dimen.apptray_pagination_text_size);
        // Utils.equals compares the float sizes, and the bitmap is rebuilt and re-centred only
        // when the size changed.
        if (!Utils.equals(fontSize, mTitleTextSize)) {
            mTitleTextSize = fontSize;
            mLabel.setTextSize(fontSize);
            mLabelImage.setBitmap(mLabel.createBitmap());
            Layouter.place(mLabelImage, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }

}
