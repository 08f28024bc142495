package com.velnenor.home.deletearea.screenwrapper;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.DialogHandler;

/**
 * A factory class for creating DeleteAreaScreenWrapper objects.
 */
public class DeleteAreaScreenWrapperFactory {

    /**
     * Get a DeleteAreaScreenWrapper instance.
     *
     * @param screenType Specifies what kind of delete area screen wrapper that should be returned
     * @param scene The scene in which the delete area is displayed.
     * @param containerView The component that will be the parent of the delete area view
     * @param dialogHandler Dialog handler
     * @param layoutReference Layout reference
     * @return A DeleteAreaScreenWrapper object of the specified type
     */
    public static DeleteAreaScreenWrapper getDeleteAreaScreenWrapperInstance(
            DeleteAreaScreenWrapper.SCREEN_TYPE screenType, Scene scene, Component containerView,
            DialogHandler dialogHandler, Component layoutReference) {
        DeleteAreaScreenWrapperBase daWrapper = null;
        // A null screenType throws NullPointerException here, because Java switches on an enum
        // dereference it.
        switch (screenType) {
            case SCREEN_WITH_STAGE:
                // Building a wrapper has side effects. It adds a hidden delete area view to
                // containerView and creates a presenter for it.
                daWrapper = new DeleteAreaWrapperWithStage(scene, containerView,
                        dialogHandler, layoutReference);
                break;
            case SCREEN_WITHOUT_STAGE:
                daWrapper = new DeleteAreaWrapperWithoutStage(scene, containerView,
                        dialogHandler, layoutReference);
                break;

            // Reachable only if a SCREEN_TYPE constant is added without a matching case here.
            default:
                throw new IllegalArgumentException("Unknown screen type supplied");
        }
        return daWrapper;
    }

}
