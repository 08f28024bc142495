package com.velnenor.home.presenter.view;

import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchableArea;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.HomeApplication;

/**
 * A group of dots (i.e. Components) indicating how many pages the Launcher
 * has and which page is selected.
 */
public class PageIndicatorView extends TouchableArea {

    /**
     * Position values given to the listener are in dot units: 0 is the centre of the first dot and
     * nbr pages - 1 the centre of the last. They are not clamped.
     */
    public interface Listener {
        /**
         * Called when the page indicator was touched.
         * @param position position along the indicator from 0 to nbr pages
         */
        public void onIndicatorPressed(float position);

        /**
         * Called when the touch on the page indicator has been released, i.e. finger has been lifted up.
         * @param position position along the indicator from 0 to nbr pages
         */
        public void onIndicatorReleased(float position);

        /**
         * Called while the finger is moved along the page indicator.
         * @param position position along the indicator from 0 to nbr pages
         */
        public void onIndicatorDragged(float position);
    }

    /**
     * The templates are never added as children. Only their bitmaps and sizes are used: the
     * bitmaps are shared by every dot, and the sizes drive spacing and touch padding.
     */
    protected Image mDeselectedTemplate;
    protected Image mSelectedTemplate;

    /**
     * This starts at 0, so setNbrPages(0) on a fresh view returns false and builds no dot groups.
     */
    protected int mNbrPages;

    protected float mIconSpacing;
    protected float mTouchPaddingX;

    protected Component mDeselected;
    protected Component mSelected;

    protected boolean mAutoHide = false;
    protected SpringDynamics mFadeDynamics = new SpringDynamics();
    protected FadeTask mFadeTask = new FadeTask();
    protected Scheduler.Task mFadeOutTask;

    // Integer part of the last indicator position, i.e. the lower of the two selected dots.
    protected int mPage = Integer.MIN_VALUE;
    protected float mIndicatorPosition = Float.NaN;

    protected Listener mListener;

     /**
     * Creates a new page indicator.
     *
     * @param resIdDeselected The background bitmap.
     * @param resIdSelected The foreground bitmap.
     */
    public PageIndicatorView(Scene scene, int resIdDeselected, int resIdSelected) {
        super(scene);
        mDeselectedTemplate = new Image(scene, resIdDeselected);
        mSelectedTemplate = new Image(scene, resIdSelected);
        mFadeDynamics.setSpring(100f, 1f);

        if (HomeApplication.useTabletLayout()) {
            // Spacing is measured centre to centre. For example, a dot 20 px wide gives 30 px on
            // tablets and 24 px otherwise.
            mIconSpacing = mDeselectedTemplate.getWidth() * 1.5f;
        } else {
            mIconSpacing = mDeselectedTemplate.getWidth() * 1.2f;
        }

        // The horizontal touch area grows by one dot height on each side. It grows vertically by
        // half a height, and only on tablets.
        mTouchPaddingX = mDeselectedTemplate.getHeight();
        float verticalTouchExpansion = HomeApplication.useTabletLayout() ?
                mDeselectedTemplate.getHeight() * 0.5f : 0;
        setTouchPadding(mTouchPaddingX, verticalTouchExpansion, mTouchPaddingX, verticalTouchExpansion);

        setTrackTouchDragging(true);
    }

    /**
     * Sets the number of pages in this page indicator.
     *
     * @param nbrPages The number of pages.
     * @return true if the number of pages have changed, otherwise false.
     */
    public boolean setNbrPages(int nbrPages) {
        // An unchanged count keeps the existing dots and the current selection. Any change
        // rebuilds every dot and forgets the selection.
        if (mNbrPages != nbrPages) {
            clear();
            mNbrPages = nbrPages;
            // Child i of each group is the dot for page i. setIndicatorPosition relies on this
            // index match.
            mDeselected = new Component(getScene());
            addChild(mDeselected);
            mSelected = new Component(getScene());
            addChild(mSelected);

            for (int i = 0; i < nbrPages; i++) {
                float posX = i * mIconSpacing;

                Image deselected = new Image(getScene(), mDeselectedTemplate.getBitmap());
                mDeselected.addChild(deselected);
                deselected.setPosition(posX, 0);
                Layouter.snapToPixel(deselected);

                Image selected = new Image(getScene(), mSelectedTemplate.getBitmap());
                mSelected.addChild(selected);
                selected.setPosition(posX, 0);
                Layouter.snapToPixel(selected);

                // Selected dots start hidden. At most the two dots around the current position are
                // shown.
                selected.setVisible(false);
            }

            // This component's size is fitted to the dots. calculateTouchPosition depends on the
            // resulting width.
            Layouter.envelopDescendants(this);

            // Reset indicator position.
            mPage = Integer.MIN_VALUE;
            mIndicatorPosition = Float.NaN;

            return true;
        }
        return false;
    }

    /**
     * Gets the current number of pages in this page indicator.
     *
     * @return the number of pages.
     */
    public int getNbrPages() {
        return mNbrPages;
    }

    /**
     * Position the indicator at the specified page. The page is an integer part of
     * the position while the fractional part is used for interpolating between two pages.
     *
     * @param position The page position along the indicator.
     */
    public void setIndicatorPosition(float position) {
        mIndicatorPosition = position;
        // Floor, not a cast, keeps negative positions on the lower page. For example, -0.5 gives
        // page -1, so only dot 0 shows, at half weight.
        int page = (int) Math.floor(position);
        if (page != mPage) {
            // The previous pair is restored to plain deselected dots before the new pair is shown.
            // The bounds checks cover positions past either end.
            if (exists(mPage)) {
                mSelected.getChild(mPage).setVisible(false);
                mDeselected.getChild(mPage).setAlpha(1.0f);
            }
            if (exists(mPage + 1)) {
                mSelected.getChild(mPage + 1).setVisible(false);
                mDeselected.getChild(mPage + 1).setAlpha(1.0f);
            }
            if (exists(page)) {
                mSelected.getChild(page).setVisible(true);
            }
            if (exists(page + 1)) {
                mSelected.getChild(page + 1).setVisible(true);
            }
            mPage = page;
        }

        if (exists(page)) {
            // For example, position 2.25 shows selected dot 2 at 0.75 and selected dot 3 at 0.25.
            // The deselected dots under them get the complementary alpha.
            float t = position - page;
            mSelected.getChild(page).setAlpha(1f - t);
            mDeselected.getChild(page).setAlpha(t);
        }
        if (exists(page + 1)) {
            float t = page + 1 - position;
            mSelected.getChild(page + 1).setAlpha(1f - t);
            mDeselected.getChild(page + 1).setAlpha(t);
        }
    }

    /**
     * Set whether the page indicator should hide itself when not in use.
     *
     * @param autoHide Hide when not in use, otherwise false.
     */
    public void setAutoHide(boolean autoHide) {
        mAutoHide = autoHide;
        if (mAutoHide) {
            // With auto-hide, the indicator fades out 1000 ms after it is enabled or after an
            // interaction ends.
            hidePageIndicator(1000);
        } else {
            showPageIndicator();
        }
    }

    /**
     * Check if auto hiding is enabled.
     * @return true if page indicator is set to hide automatically.
     */
    public boolean isAutoHidingEnabled() {
        return mAutoHide;
    }

    /**
     * Call when interaction starts to keep the page
     * indicator visible.
     */
    public void onInteractionStart() {
        if (mAutoHide) {
            showPageIndicator();
        }
    }

    /**
     * Call when interaction ends to hide the page
     * indicator if auto-hide is enabled.
     */
    public void onInteractionEnd() {
        if (mAutoHide) {
            hidePageIndicator(1000);
        }
    }

    /**
     * Check that there exists an indicator dot on this index.
     */
    protected boolean exists(int page) {
        return page >= 0 && page < mNbrPages;
    }

    /**
     * Show the page indicator. This will make it fade in.
     */
    public void showPageIndicator() {
        // A pending delayed fade-out is cancelled so it cannot hide the indicator after it has
        // been shown.
        if (mFadeOutTask != null) {
            getScene().removeTask(mFadeOutTask);
        }
        animatePageIndicatorAlphaTo(1f);
    }

    /**
     * Hide the page indicator. This will make it fade out.
     * @param delay time to wait before hiding the indicator.
     */
    public void hidePageIndicator(long delay) {
        if (mFadeOutTask == null) {
            // The task is created once and reused. Returning false makes it run a single time per
            // scheduling.
            mFadeOutTask = new Scheduler.Task() {
                public boolean onUpdate(long frameTime) {
                    animatePageIndicatorAlphaTo(0f);
                    return false;
                }
            };
        }
        // Removing the task before scheduling restarts the delay instead of leaving two pending
        // fade-outs.
        getScene().removeTask(mFadeOutTask);
        if (delay > 0) {
            getScene().addDelayedTask(mFadeOutTask, delay, 0);
        } else {
            animatePageIndicatorAlphaTo(0f);
        }
    }

    /**
     * Hide the page indicator. This will make it fade out.
     */
    public void hidePageIndicator() {
        hidePageIndicator(0);
    }

    /**
     * Animates the alpha level for the component and descendants.
     *
     * @param alpha The target alpha level for the component [0, 1].
     */
    protected void animatePageIndicatorAlphaTo(float alpha) {
        // A repeated request for the current target does nothing, so frequent calls don't restart
        // the spring. Removing the task before adding keeps only one copy scheduled.
        if (!Utils.equals(mFadeDynamics.getTarget(), alpha)) {
            Scene scene = getScene();
            mFadeDynamics.reset();
            mFadeDynamics.setTarget(alpha);
            scene.removeTask(mFadeTask);
            scene.addTask(mFadeTask);
        }
    }

    @Override
    public boolean onHover(int hoverEventType, boolean inside, float localX, float localY, MotionEvent sourceEvent) {
        return inside;
    }

    @Override
    public boolean onTouch(int touchEventType, boolean inside, float localX, float localY, MotionEvent sourceEvent) {
        // Below 0.3 descendant alpha, an auto-hiding indicator aborts the gesture and reports the
        // touch as outside, so it doesn't block what lies beneath.
        if (mAutoHide && getDescendantAlpha() < 0.3f) {
            // Page indicator is not visible and should behave as transparent when touched.
            abortTouchGesture();
            inside = false;
        } else if (mListener != null) {
            float position = calculateTouchPosition(localX);
            switch (touchEventType) {
            // Code 1 is reported as press, 0 and 15 as release, and 2 as drag. Any other code is
            // only logged.
            case 1:
                mListener.onIndicatorPressed(position);
                break;
            case 0:
            case 15:
                mListener.onIndicatorReleased(position);
                break;
            case 2:
                mListener.onIndicatorDragged(position);
                break;
            default:
                Logx.w("onTouch(): Unknown touch event: " + touchEventType);
                break;
            }
        }
        return inside;
    }

    /**
     * Calculate touched page position from touch x-position.
     * @param localX x-position of the touch event.
     * @return a position between 0 and number of pages - 1
     */
    protected float calculateTouchPosition(float localX) {
        // Half a dot width and the touch padding are removed so dot centres map to whole numbers.
        // For example, with 5 dots 20 px wide, spacing 24 and padding 20, the width is 116 and
        // localX 30 gives 0, localX 126 gives 4.
        float paddingCompensation = mDeselectedTemplate.getWidth() * 0.5f;
        return (mNbrPages - 1) * (-paddingCompensation - mTouchPaddingX + localX)
                / (getWidth() - 2.0f * paddingCompensation);
    }

    /**
     * This applies the spring value to all descendants every frame. Returning true keeps the task
     * scheduled until the spring is at rest.
     */
    private class FadeTask implements Scheduler.Task {
        public boolean onUpdate(long frameTime) {
            mFadeDynamics.update(frameTime);
            setDescendantAlpha(mFadeDynamics.getValue());
            if (!mFadeDynamics.isAtRest()) {
                getScene().invalidateComponent(PageIndicatorView.this);
                return true;
            }
            return false;
        }
    }

    /**
     * Set a listener which will receive touch events on the page indicator.
     * @param listener The listener.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
}
