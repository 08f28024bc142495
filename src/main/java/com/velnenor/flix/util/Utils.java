package com.velnenor.flix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * A collection of math and view utilities.
 */
public class Utils {

    /**
     * Shared by every view given default params in measureView, so changing it affects all of
     * them.
     */
    private static final ViewGroup.LayoutParams LAYOUT_PARAMS_WRAP_CONTENT =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Creates a new bitmap from a view.
     *
     * @param view The view to draw.
     * @param maxWidth The max width for the view.
     * @param maxHeight The max height for the view.
     * @param margin The number of pixels to add to the bitmap as a margin all around.
     * @param config The config for the new bitmap.
     * @return A new bitmap containing a view.
     */
    public static Bitmap createBitmapFromView(View view, int maxWidth, int maxHeight, int margin,
            Bitmap.Config config) {
        measureView(view, maxWidth, maxHeight);

        // Rounded up to even sizes, e.g. a 101x57 view gets a 102x58 layout; the bitmap adds the
        // margin on each side.
        final int width = Utils.roundUpToNearest(view.getMeasuredWidth(), 2);
        final int height = Utils.roundUpToNearest(view.getMeasuredHeight(), 2);
        Bitmap bitmap = Bitmap.createBitmap(width + 2 * margin, height + 2 * margin, config);
        Canvas canvas = new Canvas(bitmap);
        // Shifts drawing so the view sits inside the margin.
        canvas.translate(margin, margin);
        view.layout(0, 0, width, height);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Measures a view using the specified max size. If the view pass in has
     * no layout params, shared wrap-content layout params will be set on it.
     *
     * @param view The view to measure.
     * @param maxWidth The max width.
     * @param maxHeight The max height.
     * @see #measureView(View, int, int, boolean)
     */
    public static void measureView(View view, int maxWidth, int maxHeight) {
        measureView(view, maxWidth, maxHeight, false);
    }

    /**
     * Measures a view using the specified max size. If the view pass in has
     * no layout params, shared wrap-content layout params will be set on it.
     *
     * @param view The view to measure.
     * @param maxWidth The max width.
     * @param maxHeight The max height.
     * @param addBitmapMode Whether to force the view to required dimension exactly.
     */
    public static void measureView(View view, int maxWidth, int maxHeight, boolean addBitmapMode) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        if (lp == null) {
            lp = LAYOUT_PARAMS_WRAP_CONTENT;
            view.setLayoutParams(lp);
        }

        final int width;
        if (maxWidth > 0) {
            if (addBitmapMode) {
                width = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
            }
            else {
                width = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
            }
        }
        else if (maxWidth == ViewGroup.LayoutParams.MATCH_PARENT && lp.width >= 0) {
            width = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY);
        }
        else {
            width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        final int height;
        if (maxHeight > 0) {
            if (addBitmapMode) {
                height = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY);
            }
            else {
                height = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
            }
        }
        else if (maxHeight == ViewGroup.LayoutParams.MATCH_PARENT && lp.height >= 0) {
            height = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
        }
        else {
            height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        view.measure(width, height);
    }

    /**
     * Returns the maximum zoom factor of a source to fit in a destination and
     * still keep the original proportions of the source.
     * <p/>
     * Using the <tt>fitInside</tt> parameter one can control whether the dest
     * should be completely filled by the source image or of the source should
     * completely fit inside of the dest.
     */
    public static float calculateScalingToFit(float srcWidth, float srcHeight,
            float destWidth,
            float destHeight, boolean fitInside) {
        // A zero source size gives an infinite scale; no check is made.
        float sX = destWidth / srcWidth;
        float sY = destHeight / srcHeight;

        if (fitInside) {
            return Math.min(sX, sY);
        }
        else {
            return Math.max(sX, sY);
        }
    }

    /**
     * Calculates the recommended sample size to use when decoding a bitmap
     * and fitting it into a destination.
     *
     * @param srcWidth The width of the source to fit into the <tt>destWidth</tt>.
     * @param srcHeight The height of the source to fit into the <tt>destHeight</tt>.
     * @param destWidth The width of the destination.
     * @param destHeight The height of the destination.
     * @param fitInside Whether the source will fit inside the dest or fill it.
     * @return A sample size that can be passed into a bitmap decode function.
     */
    public static int calculateSampleSizeToFit(int srcWidth, int srcHeight,
            int destWidth,
            int destHeight, boolean fitInside) {
        float s = calculateScalingToFit(srcWidth, srcHeight, destWidth, destHeight, fitInside);

        if (s < 1) {
            // Truncated, e.g. a scale of 0.4 gives sample size 2, not 2.5.
            return (int) (1 / s);
        }
        else {
            return 1;
        }
    }

    /**
     * Performs a linear interpolation between two values and returns the result.
     *
     * @param v1 The first value.
     * @param v2 The second value.
     * @param a The alpha value, where 0 represents v1 and 1 v2.
     */
    public static float linear(float v1, float v2, float a) {
        return (v2 - v1) * a + v1;
    }

    /**
     * Performs a cubic interpolation of alpha. The resulting curve is flat near
     * alpha=0 and alpha=1 and steep in between.
     *
     * @param a The alpha value [0-1].
     * @return The smooth alpha value.
     */
    public static float smooth(float a) {
        // Gives 0 at 0, 0.5 at 0.5 and 1 at 1; outside 0 to 1 the result is not clamped.
        return 3.0f * a * a - 2.0f * a * a * a;
    }

    /**
     * Restricts a value to be within a specified range.
     *
     * @param value The value to clamp.
     * @param min The minimum value.
     * @param max The maximum value.
     * @return The clamped value.
     */
    public static float clamp(float value, float min, float max) {
        // If min is greater than max, min is returned for values below it and max otherwise.
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Compares two float values for equality with a tolerance of 0.0001.
     *
     * @see #equals(Object, Object)
     */
    public static boolean equals(float f1, float f2) {
        return Math.abs(f1 - f2) < 0.0001f;
    }

    /**
     * Compares two objects for equality, where either both objects are <tt>null</tt> or both are
     * of the same class and {@link Object#equals(Object)} returns <tt>true</tt>.
     *
     * @return <tt>true</tt> if the objects are the same instance or equal, otherwise <tt>false</tt>.
     * @see #equals(float, float)
     */
    public static boolean equals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        else if (a == null || b == null || a.getClass() != b.getClass()) {
            return false;
        }
        else {
            return a.equals(b);
        }
    }

    /**
     * Rounds a value away from zero to the nearest multiple.
     *
     * @param value The value to round.
     * @param multiple The multiple to round to.
     * @return The rounded value.
     * @see #isEven(int)
     */
    public static int roundUpToNearest(float value, int multiple) {
        if (value >= 0) {
            // Example: 5 with multiple 2 gives 6, -5 gives -6.
            return (int)Math.ceil(value / multiple) * multiple;
        }
        else {
            return (int)Math.floor(value / multiple) * multiple;
        }
    }

    /**
     * Calculates if a given value is even, or divisible by two.
     *
     * @param value The value.
     * @return <tt>true</tt> if the value is even, otherwise <tt>false</tt>.
     * @see #roundUpToNearest(float, int)
     */
    public static boolean isEven(int value) {
        return (value & 1) == 0;
    }

}
