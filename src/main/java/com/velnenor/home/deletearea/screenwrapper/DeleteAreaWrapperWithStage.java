package com.velnenor.home.deletearea.screenwrapper;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.deletearea.DeleteAreaPresenter;
import com.velnenor.home.deletearea.DeleteAreaViewPhone;

/**
 * This class contains things that should be handled if a screen has a stage.
 */
public class DeleteAreaWrapperWithStage extends DeleteAreaScreenWrapperBase implements
        DeleteAreaScreenWrapper {

    private final DeleteAreaViewPhone mDeleteAreaView;

    /**
     * Constructs a new delete area.
     *
     * @param scene The scene in which the delete area is displayed
     * @param containerView The component that will be the parent of the delete area
     * @param dialogHandler Dialog handler
     * @param layoutReference Layout reference
     */
    public DeleteAreaWrapperWithStage(final Scene scene, final Component containerView,
            final DialogHandler dialogHandler, final Component layoutReference) {
        super(scene, layoutReference);

        // Order matters here. The view must exist before it is added to the container, and the
        // animation is built on this same view.
        mDeleteAreaView = new DeleteAreaViewPhone(scene);
        mDeleteAreaView.setCameraProjection(2);
        containerView.addChild(mDeleteAreaView);
        // The view starts hidden and only appears through show().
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
        // The flag is checked before super.hide() because super clears it. This keeps the icon
        // animation tied to a real visible-to-hidden change.
        if (mIsDeleteAreaVisible) {
            super.hide();
            mDeleteAreaView.hideDeleteIcon(mDeleteAreaAnimation);
        }
    }

    /**
     * Reveals the delete area to the screen.
     * If the delete area view is already visible to the user, nothing will happen.
     */
    @Override
    public void show(final boolean fromFront) {
        // The flag is checked before super.show() because super sets it. The icon animation
        // therefore starts only on a real hidden-to-visible change.
        if (!mIsDeleteAreaVisible) {
            super.show(fromFront);
            mDeleteAreaView.showDeleteIcon(mDeleteAreaAnimation, fromFront);
        }
    }

    @Override
    public void layout() {
        // Places the centre of the view (0.5, 0.5) on the centre of the layout reference.
        Layouter.place(mDeleteAreaView, /* pX= */ 0.5f, /* pY= */ 0.5f, mLayoutReference,
                /* lX= */ 0.5f, /* lY= */ 0.5f);
    }

    @Override
    public void updateConfiguration() {
        mDeleteAreaView.updateConfiguration();
    }

}
