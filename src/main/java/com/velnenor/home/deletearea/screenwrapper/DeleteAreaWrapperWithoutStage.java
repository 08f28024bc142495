package com.velnenor.home.deletearea.screenwrapper;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.deletearea.DeleteAreaPresenter;
import com.velnenor.home.deletearea.DeleteAreaViewTablet;

/**
 * The wrapper contains things that should be handled if a screen has a drop zone.
 */
public class DeleteAreaWrapperWithoutStage extends DeleteAreaScreenWrapperBase
    implements DeleteAreaScreenWrapper {

    private final DeleteAreaViewTablet mDeleteAreaView;

    /**
     * Constructs a new delete area.
     *
     * @param scene The scene in which the delete area is displayed
     * @param containerView The component that will be the parent of the delete area
     * @param dialogHandler Dialog handler
     * @param layoutReference Layout reference
     */
    public DeleteAreaWrapperWithoutStage(final Scene scene, final Component containerView,
            final DialogHandler dialogHandler, final Component layoutReference) {
        super(scene, layoutReference);

        // The view is created, added to the container, hidden and then animated, in the same order
        // as the stage variant.
        mDeleteAreaView = new DeleteAreaViewTablet(scene);
        mDeleteAreaView.setCameraProjection(2);
        containerView.addChild(mDeleteAreaView);
        mDeleteAreaView.setVisible(false);
        mDeleteAreaAnimation = new ComponentAnimation(mDeleteAreaView);

        // The presenter is not stored here. It is given the view and the dialog handler.
        new DeleteAreaPresenter(mDeleteAreaView, dialogHandler);
    }

    /**
     * Hides the delete area from the screen.
     * If the delete area view is not visible to the user, nothing will happen.
     */
    @Override
    public void hide() {
        // The flag is checked before super.hide() because super clears it. The drop zone animation
        // therefore runs only on a real change.
        if (mIsDeleteAreaVisible) {
            super.hide();
            mDeleteAreaView.hideDeleteAreaDropZone(mDeleteAreaAnimation);
        }
    }

    /**
     * Reveals the delete area to the screen.
     * If the delete area view is already visible to the user, nothing will happen.
     */
    @Override
    public void show(final boolean fromFront) {
        // The flag is checked before super.show() because super sets it. fromFront is not passed
        // to the drop zone.
        if (!mIsDeleteAreaVisible) {
            super.show(fromFront);
            mDeleteAreaView.showDeleteAreaDropZone(mDeleteAreaAnimation);
        }
    }

    @Override
    public void layout() {
        // Places the bottom centre of the view (0.5, 1) on the bottom centre of the layout
        // reference.
        Layouter.place(mDeleteAreaView, /* pX= */ 0.5f, /* pY= */ 1f, mLayoutReference,
                /* lX= */ 0.5f, /* lY= */ 1f, 2);
    }

    @Override
    public void updateConfiguration() {
        mDeleteAreaView.updateConfiguration();
    }

}
