package com.velnenor.home.util;

import com.sahaab.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeApplication;

/**
 * Utility class for layout related utility methods.
 */
public class LayoutUtils {

    /**
     * The value is read lazily and cached for the whole process. Volatile makes the cached value
     * visible to every thread, but two threads reading it at the same moment may both load the
     * resource, which is harmless because they store the same value.
     */
    static volatile Boolean sPortraitLayoutInLandscape;

    /**
     * Evaluates if the supplied scene should use a landscape layout or not.
     * <p>
     * A landscape layout is used when the scene is in landscape, unless the resources are
     * configured to use the portrait layout in landscape.
     *
     * @param scene The scene to check on.
     * @return If the scene should use landscape layout.
     */
    public static boolean useLandscapeLayout(Scene scene) {
        if (sPortraitLayoutInLandscape == null) {
            sPortraitLayoutInLandscape = HomeApplication.getResourceManager(scene.getContext())
                    .getBoolean(R.bool.portrait_layout_in_landscape);
        }
        // A null check above guarantees the cached Boolean is set before it is unboxed here.
        return scene.isLandscape() && !sPortraitLayoutInLandscape;
    }
}
