package com.velnenor.home;

import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;

import com.sahaab.home.R;

/**
 * Display data for the display used by Home application.
 * This class provides access to the display metrics, that is display size, offsets for the actual
 * content/scene inside the display (to remove status bar, navigation bar when they are present)
 *
 */
public final class DisplayData {

    /**
     * Static state shared by every caller. updateConfiguration must run before updateOffsets,
     * which reads these sizes.
     */
    private static int sNavigationBarSize = 0;
    private static int sStatusBarSize = 0;
    private static Point sDisplaySizeExcludingBars = new Point();
    private static Point sDisplaySizeIncludingBars = new Point();

    private static int sTopOffset = 0;
    private static int sBottomOffset = 0;
    private static int sRightOffset = 0;
    private static int sXoffset = 0;
    private static int sYoffset = 0;

    /**
     * Initiate updating the display metrics.
     * @param resources The Resources instance.
     * @param display The display.
     */
    public static void updateConfiguration(Resources resources, Display display) {
        // getSize leaves out the system bars and getRealSize includes them; the difference between
        // the two locates the navigation bar.
        display.getSize(sDisplaySizeExcludingBars);
        display.getRealSize(sDisplaySizeIncludingBars);

        // A square display counts as landscape because the comparison is strict.
        boolean isPortrait = sDisplaySizeExcludingBars.x < sDisplaySizeExcludingBars.y;
        // In landscape the bar is taken to be at the bottom only if it takes no width. For
        // example, 1920 usable of 1920 real means bottom, while 1794 of 1920 means a side bar.
        boolean isNavBarLocatedInTheBottom = isPortrait
                || sDisplaySizeExcludingBars.x >= sDisplaySizeIncludingBars.x;

        int statusBarResId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system dimension does not exist.
        if (statusBarResId > 0) {
            sStatusBarSize = resources.getDimensionPixelSize(statusBarResId);
        } else {
            // Fall back to a default size when the system dimension is missing.
            sStatusBarSize = resources
                    .getDimensionPixelSize(R.dimen.home_default_status_bar_offset);
        }

        int navBarResId;
        if (isNavBarLocatedInTheBottom) {
            if (isPortrait) {
                navBarResId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            } else {
                navBarResId = resources.getIdentifier("navigation_bar_height_landscape", "dimen",
                        "android");
            }
        } else {
            // A side bar is measured by its width rather than its height.
            navBarResId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        }

        if (navBarResId > 0) {
            sNavigationBarSize = resources.getDimensionPixelSize(navBarResId);
        } else {
            // Fall back to a default size when the system dimension is missing.
            sNavigationBarSize = resources
                    .getDimensionPixelSize(R.dimen.home_default_navigation_bar_offset);
        }
    }

    /**
     * Initiate calculation of the scene offsets.
     * @param sceneWidth The width of the scene.
     * @param sceneHeight The height of the scene.
     */
    public static void updateOffsets(int sceneWidth, int sceneHeight) {
        boolean isPortrait = sceneWidth < sceneHeight;
        boolean isNavBarLocatedInTheBottom = isPortrait
                || sDisplaySizeExcludingBars.x >= sDisplaySizeIncludingBars.x;

        if (isNavBarLocatedInTheBottom) {
            // Example: a real height of 1920 and a scene height of 1776 leave 144. That matches a
            // 144 navigation bar, so the scene covers the status bar area but not the bottom.
            int heightNotCoveredByScene = sDisplaySizeIncludingBars.y - sceneHeight;
            boolean isBottomDisplayAreaCoveredByScene;
            boolean isTopDisplayAreaCoveredByScene;

            // The navigation bar alone is tested before navigation plus status bar; the first
            // match decides the case.
            if (equalsWithinTolerance(heightNotCoveredByScene, sNavigationBarSize)) {
                isBottomDisplayAreaCoveredByScene = false;
                isTopDisplayAreaCoveredByScene = true;
            } else if (equalsWithinTolerance(heightNotCoveredByScene,
                    sNavigationBarSize + sStatusBarSize)) {
                isBottomDisplayAreaCoveredByScene = false;
                isTopDisplayAreaCoveredByScene = false;
            } else {
                // A gap that matches neither size is treated as the scene covering the whole
                // display.
                isBottomDisplayAreaCoveredByScene = true;
                isTopDisplayAreaCoveredByScene = true;
            }
            updateOffsetsBasedOnBottomLocatedNavBar(isBottomDisplayAreaCoveredByScene,
                    isTopDisplayAreaCoveredByScene);
        } else {
            int widthNotCoveredByScene = sDisplaySizeIncludingBars.x - sceneWidth;
            int heightNotCoveredByScene = sDisplaySizeIncludingBars.y - sceneHeight;

            // Width is compared only with the navigation bar, and height only with the status bar,
            // because a side bar takes no height.
            boolean isRightDisplayAreaCoverdByScene = !equalsWithinTolerance(
                    widthNotCoveredByScene, sNavigationBarSize);
            boolean isTopDisplayAreaCoveredByScene = !equalsWithinTolerance(heightNotCoveredByScene,
                    sStatusBarSize);

            updateOffsetsBasedOnRightLocatedNavBar(isRightDisplayAreaCoverdByScene,
                    isTopDisplayAreaCoveredByScene);
        }
    }

    private static void updateOffsetsBasedOnBottomLocatedNavBar(
            boolean isBottomDisplayAreaCoveredByScene, boolean isTopDisplayAreaCoveredByScene) {
        if (!isBottomDisplayAreaCoveredByScene && isTopDisplayAreaCoveredByScene) {
            sBottomOffset = 0;
            sTopOffset = sStatusBarSize;
            // Example: a 144 navigation bar gives a y offset of 144 / 2 = 72.
            sYoffset = calculateYoffset(sNavigationBarSize, 0);
        } else if (!isBottomDisplayAreaCoveredByScene && !isTopDisplayAreaCoveredByScene) {
            sBottomOffset = 0;
            sTopOffset = 0;
            // Example: a 144 navigation bar and a 72 status bar give (144 - 72) / 2 = 36.
            sYoffset = calculateYoffset(sNavigationBarSize, sStatusBarSize);
        } else {
            // The scene spans both bars, so the insets are the full bar sizes and the centre does
            // not shift.
            sBottomOffset = sNavigationBarSize;
            sTopOffset = sStatusBarSize;
            sYoffset = calculateYoffset(0, 0);
        }

        // A bottom bar never shifts the content horizontally.
        sRightOffset = 0;
        sXoffset = 0;
    }

    private static void updateOffsetsBasedOnRightLocatedNavBar(
            boolean isRightDisplayAreaCoveredByScene, boolean isTopDisplayAreaCoveredByScene) {
        if (!isRightDisplayAreaCoveredByScene) {
            sRightOffset = 0;
            sXoffset = calculateXoffset(sNavigationBarSize, 0);
        } else {
            sRightOffset = sNavigationBarSize;
            sXoffset = calculateXoffset(0, 0);
        }

        if (!isTopDisplayAreaCoveredByScene) {
            sBottomOffset = 0;
            sTopOffset = 0;
            sYoffset = calculateYoffset(0, sStatusBarSize);
        } else {
            // With a side bar nothing is reserved at the bottom in either case.
            sBottomOffset = 0;
            sTopOffset = sStatusBarSize;
            sYoffset = calculateYoffset(0, 0);
        }
    }

    /**
     * Get top offset in pixels.
     * @return top offset in pixels.
     */
    public static int getTopOffset() {
        return sTopOffset;
    }

    /**
     * Get bottom offset in pixels.
     * @return bottom offset in pixels.
     */
    public static int getBottomOffset() {
        return sBottomOffset;
    }

    /**
     * Get right offset in pixels.
     * @return right offset in pixels.
     */
    public static int getRightOffset() {
        return sRightOffset;
    }

    /**
     * Get x offset in pixels.
     * @return x offset in pixels.
     */
    public static int getXoffset() {
        return sXoffset;
    }

    /**
     * Get y offset in pixels.
     * @return y offset in pixels.
     */
    public static int getYoffset() {
        return sYoffset;
    }

    private static int calculateXoffset(int offsetToTheRightNotCovered,
            int offsetToTheLeftNotCovered) {
        // Integer division truncates toward zero, so an odd difference loses half a pixel. The
        // result is negative when the left gap is larger.
        return (offsetToTheRightNotCovered - offsetToTheLeftNotCovered) / 2;
    }

    private static int calculateYoffset(int offsetInTheBottomNotCovered,
            int offsetInTheTopNotCovered) {
        return (offsetInTheBottomNotCovered - offsetInTheTopNotCovered) / 2;
    }

    private static boolean equalsWithinTolerance(int size1, int size2) {
        // Inclusive tolerance of 3 pixels; for example, 141 to 147 all match 144.
        return size2 - 3 <= size1 && size1 <= size2 + 3;
    }
}
