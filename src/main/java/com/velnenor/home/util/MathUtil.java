package com.velnenor.home.util;

/**
 * Math helpers.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /**
     * Restricts a value to be within a specified range. If min is greater than max, min is
     * returned for values below it and max otherwise.
     *
     * @param value The value to clamp.
     * @param min The minimum value.
     * @param max The maximum value.
     * @return The clamped value.
     */
    public static int clamp(int value, int min, int max) {
        // For example, clamp(15, 0, 10) is 10 and clamp(-3, 0, 10) is 0. min is tested first, so
        // clamp(5, 10, 0) gives 10.
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Restricts a value to be within a specified range. If min is greater than max, min is
     * returned for values below it and max otherwise.
     *
     * @param value The value to clamp.
     * @param min The minimum value.
     * @param max The maximum value.
     * @return The clamped value.
     */
    public static float clamp(float value, float min, float max) {
        // Every comparison with NaN is false, so a NaN value is returned unchanged whatever the
        // range.
        return value < min ? min : (value > max ? max : value);
    }
}
