/*
 * Slides a drop zone in from above the scene and back out, and tells a listener when a dragged
 * item reaches it. show() and close() first cancel any running slide, then either animate or
 * switch visibility at once. An inner drop target, attached to the zone's drop area, keeps an
 * enabled flag shared with the show path: it is cleared during the slide-in and after each
 * notification, and set again when the slide ends or the item leaves. The listener hears at most
 * one enter per pass over the zone.
 */
package com.velnenor.home.apptray;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.DisplayData;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.Transferable;

/**
 * Handles showing and hiding of the app tray drop zone.
 */
public class AppTrayDropZonePresenter {

    public interface AppTrayDropZoneListener {
        /**
         * Called when a dragged item enters the drop zone.
         */
        public void onEnterDropZone();
    }

    private Scene mScene;

    private AppTrayDropZoneView mDropZone;

    private final ApptrayDropZoneTarget mDropTarget = new ApptrayDropZoneTarget();

    private ComponentAnimation mCloseAnimation = null;

    private ComponentAnimation mShowAnimation = null;

    private AppTrayDropZoneListener mDropZoneListener;

    /**
     * Creates the drop zone presenter.
     *
     * @param scene The flix scene.
     * @param dropZone The view to show.
     */
    public AppTrayDropZonePresenter(Scene scene, AppTrayDropZoneView dropZone) {
        mScene = scene;
        mDropZone = dropZone;
        // The target is stored on the drop area under this property key; its flag starts enabled.
        mDropZone.getDropArea().setProperty("DropTarget.DropTarget", mDropTarget);
    }

    /**
     * Sets the dropZone listener.
     * @param listener The listener.
     */
    public void setDropZoneListener(AppTrayDropZoneListener listener) {
        mDropZoneListener = listener;
    }

    /**
     * Shows the drop zone.
     *
     * @param shouldAnimate True if the drop zone should show with a
     *        small animation.
     */
    public void show(boolean shouldAnimate) {
        // Cancelling first keeps a running close from hiding the zone later through its onFinish
        // after it has been shown.
        stopAnimationsIfNeeded();

        if (shouldAnimate) {
            mShowAnimation = new ComponentAnimation(mDropZone, 300L);

            Layouter.place(mDropZone, 0.5f, 0, mScene, 0.5f, 0);
            mDropZone.move(0, DisplayData.getTopOffset());
            // The slide starts one zone height plus the top offset above the placed position; e.g.
            // placed y 24, height 100, offset 24 gives a start of -100 and an end of 24.
            mShowAnimation.setY(mDropZone.getY()
                    - mDropZone.getHeight()
                    - DisplayData.getTopOffset(),
                    mDropZone.getY());

            mShowAnimation.addListener(new Animation.Listener() {
                @Override
                public void onStart(Animation animation) {
                    // Entries are ignored while the zone slides in and are accepted again only
                    // when the slide finishes.
                    mDropTarget.disableDropZone();
                    mDropZone.setVisible(true);
                }
                @Override
                public void onFinish(Animation animation) {
                    mDropTarget.enableDropZone();
                }
            });
            mShowAnimation.setInterpolator(new OvershootInterpolator());
            mScene.addTask(mShowAnimation);
        } else {
            // Without animation the zone accepts entries at once.
            mDropTarget.enableDropZone();
            mDropZone.setVisible(true);
        }
    }

    /**
     * Closes the drop zone.
     *
     * @param shouldAnimate True if the drop zone should close with a
     *        small animation.
     */
    public void close(boolean shouldAnimate) {
        stopAnimationsIfNeeded();

        if (shouldAnimate) {
            mCloseAnimation = new ComponentAnimation(mDropZone, 200L);
            // Reverse of the show slide: from the current y to the same point above.
            mCloseAnimation.setY(mDropZone.getY(),
                    mDropZone.getY()
                        - mDropZone.getHeight()
                        - DisplayData.getTopOffset());
            mCloseAnimation.addListener(new Animation.Listener() {
                @Override
                public void onStart(Animation animation) {
                }
                @Override
                public void onFinish(Animation animation) {
                    // Visibility is turned off only after the slide-out; the target's flag is left
                    // as it is.
                    mDropZone.setVisible(false);
                }
            });
            mCloseAnimation.setInterpolator(new DecelerateInterpolator());
            mScene.addTask(mCloseAnimation);
        } else {
            mDropZone.setVisible(false);
        }
    }

    /**
     * Clean up references.
     */
    public void onDestroy() {
        mDropZoneListener = null;
    }

    /*
     * Removes animation tasks from the scene, if they exist.
     */
    private void stopAnimationsIfNeeded() {
        // Fields are nulled after removal so a later call does not remove the same task again.
        if (mCloseAnimation != null) {
            mScene.removeTask(mCloseAnimation);
            mCloseAnimation = null;
        }

        if (mShowAnimation != null) {
            mScene.removeTask(mShowAnimation);
            mShowAnimation = null;
        }
    }

    /**
     * The flag turns repeated enter and over callbacks into one notification until exit clears the
     * block.
     */
    private class ApptrayDropZoneTarget implements DropTarget {
        private boolean mEnableDropZone;

        public ApptrayDropZoneTarget() {
            mEnableDropZone = true;
        }

        @Override
        public void drop(Transferable payload, int eventAction,
                        Image satelliteBitmap, DropCallback cb) {
            // Nothing is accepted here; the drop is reported finished with 0 and null at once.
            cb.dropFinished(0, null);
        }

        @Override
        public boolean enter(Transferable payload, Image satelliteBitmap,
                TransferEvent event) {
            // With no listener set the flag stays enabled, so a listener added later can still be
            // notified.
            if (isDropZoneEnabled() && mDropZoneListener != null) {
                this.disableDropZone();
                mDropZoneListener.onEnterDropZone();
            }
            // True is returned whether or not a notification was sent.
            return true;
        }

        @Override
        public void over(Transferable payload, Image satelliteBitmap,
                TransferEvent event) {
            // Repeating the check lets an item already inside be reported once the show slide
            // re-enables the zone.
            if (isDropZoneEnabled() && mDropZoneListener != null) {
                this.disableDropZone();
                mDropZoneListener.onEnterDropZone();
            }
        }

        @Override
        public void exit(Transferable payload, Image satelliteBitmap) {
            // Leaving the zone re-arms it so the next entry notifies again.
            this.enableDropZone();
        }

        private void disableDropZone() {
            mEnableDropZone = false;
        }

        private void enableDropZone() {
            mEnableDropZone = true;
        }

        private boolean isDropZoneEnabled() {
            return mEnableDropZone;
        }
    }
}
