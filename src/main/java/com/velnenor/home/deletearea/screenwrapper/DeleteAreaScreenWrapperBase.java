package com.velnenor.home.deletearea.screenwrapper;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;

/**
 * This class contains common things in DeleteAreaScreenWrapper classes.
 */
public abstract class DeleteAreaScreenWrapperBase implements DeleteAreaScreenWrapper {

    protected final Scene mScene;

    protected final Component mLayoutReference;

    /**
     * Assigned by each subclass constructor once its view exists. It is shared by every show and
     * hide, so only one fade can be tracked at a time.
     */
    protected ComponentAnimation mDeleteAreaAnimation;

    /**
     * Guards show and hide so that repeated calls in the same direction do nothing.
     */
    protected boolean mIsDeleteAreaVisible = false;

    /**
     * Constructs a new delete area wrapper.
     *
     * @param scene The scene in which the delete area is displayed.
     * @param layoutReference Layout reference
     */
    public DeleteAreaScreenWrapperBase(final Scene scene, final Component layoutReference) {
        mScene = scene;
        mLayoutReference = layoutReference;
    }

    /**
     * Fade hides the delete area from the screen.
     * If the delete area view is not visible to the user, nothing will happen.
     */
    @Override
    public void hide() {
        if (mIsDeleteAreaVisible) {
            mIsDeleteAreaVisible = false;
            // Stops any fade still running before the subclass starts the opposite one.
            mScene.removeTask(mDeleteAreaAnimation);
        }
    }

    /**
     * Fade reveals the delete area to the screen.
     * If the delete area view is already visible to the user, nothing will happen.
     */
    @Override
    public void show(final boolean fromFront) {
        if (!mIsDeleteAreaVisible) {
            mIsDeleteAreaVisible = true;
            // Stops any fade still running before the subclass starts the opposite one.
            mScene.removeTask(mDeleteAreaAnimation);
        }
    }

}
