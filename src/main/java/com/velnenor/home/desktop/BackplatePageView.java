package com.velnenor.home.desktop;

import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.ui.pageview.PageView;

/**
 * A PageView component with a background.
 */
public class BackplatePageView extends PageView {

    private NinePatchImage mBackplate;

    private boolean mHasColorFilter = false;

    /**
     * Creates a new PageView for the desktop.
     *
     * @param scene The Scene this should be used in.
     * @param pageIndex The index of the page this view represents.
     * @param backplate The backplate to render.
     */
    public BackplatePageView(final Scene scene, final int pageIndex,
            final NinePatchImage backplate) {
        super(scene, pageIndex);
        mBackplate = backplate;
        // Added as the first child so it is drawn behind the rest of the page content.
        getContent().addChildFirst(mBackplate);
    }

    protected NinePatchImage getBackplate() {
        return mBackplate;
    }

    /**
     * Sets the alpha of the backplate and its descendants.
     * The backplate is hidden when the alpha is close to zero.
     *
     * @param alpha The alpha that the backplate should be set to.
     */
    public void setBackplateAlpha(float alpha) {
        mBackplate.setAlpha(alpha);
        mBackplate.setDescendantAlpha(alpha);
        // Near-transparent alphas hide the backplate entirely. For example, 0.001953125 hides it,
        // while 0.002 keeps it visible at that alpha.
        if (alpha <= 0.001953125f) {
            mBackplate.setVisible(false);
        } else {
            mBackplate.setVisible(true);
        }
    }

    /**
     * Changes the color of what is rendered within this container to indicate that the user should not drop here.
     */
    public void setNudgeColor() {
        // Only the first call installs a filter and invalidates the scene. Later calls do nothing
        // until resetNudgeColor().
        if (!mHasColorFilter) {
            Paint paint = mBackplate.getPaint();
            // LightingColorFilter multiplies each RGB channel by the matching byte of the first
            // argument and adds 0.
            paint.setColorFilter(new LightingColorFilter(0xF0D1FF27, 0));
            mBackplate.setPaint(paint);
            mScene.invalidate();
            mHasColorFilter = true;
        }
    }

    /**
     * Reset the color filter added in setNudgeColor()
     */
    public void resetNudgeColor() {
        // Does nothing unless setNudgeColor() installed a filter.
        if (mHasColorFilter) {
            Paint paint = mBackplate.getPaint();
            paint.setColorFilter(null);
            mBackplate.setPaint(paint);
            mScene.invalidate();
            mHasColorFilter = false;
        }
    }
}
