package com.velnenor.home.textview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A collection of utility class methods for creating text views.
 */
public class TextViewUtilities {

    /**
     * Layout params that wrap the content both in width and height.
     */
    private static final ViewGroup.LayoutParams LAYOUT_PARAMS_WRAP_CONTENT =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Creates a text view with default parameters.
     * <ul>
     * <li>A single rowed text view (word warp disabled)</li>
     * <li>Ellipsize set to TruncateAt.MARQUEE</li>
     * <li>Fading edge set to horizontal</li>
     * <li>Shadow set to 2f, 1f, 1f</li>
     * <li>Text color set to white</li>
     * </ul>
     *
     * @param context {@link Context}
     * @param textSize The text size in pixels.
     * @return A created text view with set default parameters, see above.
     */
    public static TextView createTextView(Context context, float textSize) {
        // Delegates with one row, so the result is single-line and left-aligned.
        return createTextView(context, textSize, 1);
    }

    /**
     * Creates a {@link TextView} with default parameters.
     * <ul>
     * <li>Ellipsize set to TruncateAt.MARQUEE</li>
     * <li>Fading edge set to horizontal</li>
     * <li>Shadow set to 2f, 1f, 1f</li>
     * <li>Text color set to white</li>
     * </ul>
     * @param context {@link Context}
     * @param textSize The text size in pixels.
     * @param numberOfRows The number of rows when word warp is enabled.
     * @return The created text view with set default parameters, see above.
     */
    public static TextView createTextView(Context context, float textSize, int numberOfRows) {
        TextView textView = new TextView(context);
        // Every view made here shares this one LayoutParams instance, so changing it on one view
        // changes it on all of them.
        textView.setLayoutParams(LAYOUT_PARAMS_WRAP_CONTENT);
        textView.setTextColor(Color.WHITE);
        // COMPLEX_UNIT_PX takes textSize as raw pixels, with no density or font scaling.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // Any value of 1 or less, including 0 and negatives, gives a single-line view. Only larger
        // values allow wrapping and centre the text.
        if (numberOfRows > 1) {
            textView.setSingleLine(false);
            textView.setMaxLines(numberOfRows);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            textView.setSingleLine(true);
            textView.setGravity(Gravity.LEFT);
        }

        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setHorizontalFadingEdgeEnabled(true);
        // Black shadow with radius 2 and offset 1, 1 behind the white text.
        textView.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        return textView;
    }

    /**
     * Creates a {@link TextView} with specified parameters.
     * <ul>
     * <li>Ellipsize set to TruncateAt.MARQUEE</li>
     * </ul>
     * @param context {@link Context}
     * @param text The text that is set
     * @param textSize The text size in pixels.
     * @param numberOfRows The number of rows when word warp is enabled.
     * @param textColor The text color.
     * @param padding The padding for the {@link TextView}
     * @param typeFace The type that dictates the character style
     * @param gravity The gravity {@link Gravity}
     * @return The created text view with set default parameters, see above.
     */
    public static TextView createTextView(Context context, String text, float textSize, int numberOfRows,
            int textColor, Rect padding, Typeface typeFace, int gravity) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(LAYOUT_PARAMS_WRAP_CONTENT);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // Same row rule as above, but gravity here always comes from the caller rather than the
        // row count.
        if (numberOfRows > 1) {
            textView.setSingleLine(false);
            textView.setMaxLines(numberOfRows);
        } else {
            textView.setSingleLine(true);
        }

        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setGravity(gravity);
        textView.setTextColor(textColor);
        // padding must not be null, or this throws NullPointerException.
        textView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        // The typeface is set on the view's Paint, not through TextView.setTypeface.
        textView.getPaint().setTypeface(typeFace);
        textView.setText(text);
        return textView;
    }
}
