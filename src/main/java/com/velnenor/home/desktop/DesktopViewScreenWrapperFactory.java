package com.velnenor.home.desktop;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;

/**
 * Creates {@link DesktopView} based on the screen type.
 */
public class DesktopViewScreenWrapperFactory {

    /**
     * This enum will be checked to determine which screen to adapt to.
     */
    public enum SCREEN_TYPE {

        /**
         * Flag to indicate a screen with stage.
         */
        SCREEN_WITH_STAGE,

        /**
         * Flag to indicate a screen without stage.
         */
        SCREEN_WITHOUT_STAGE
    }

    /**
     * Creates a {@link DesktopView} based on screen type.
     *
     * @param screenType The {@link SCREEN_TYPE}
     * @param scene The scene needed to construct the view.
     * @param grid The grid needed to construct the view.
     * @return The desktop view.
     */
    public DesktopView createDesktopView(SCREEN_TYPE screenType, Scene scene, Grid grid) {
        DesktopView desktopView;

        // A null screenType throws NullPointerException from the switch. The default branch is
        // reached only by an enum constant that has no case here.
        switch (screenType) {
            case SCREEN_WITH_STAGE:
                desktopView = new DesktopViewWithStage(scene, grid);
                break;
            case SCREEN_WITHOUT_STAGE:
                desktopView = new DesktopViewWithoutStage(scene, grid);
                break;
            default:
                throw new IllegalArgumentException("Unknown screen type supplied");
        }

        return desktopView;
    }
}
