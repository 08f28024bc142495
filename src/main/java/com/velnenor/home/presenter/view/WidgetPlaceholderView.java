package com.velnenor.home.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;

/**
 * View that is showed instead of an AppWidgetHostView
 * when a widget can't be recreated.
 *
 * The placeholder view shows a white text label on top of a colored background.
 */
public class WidgetPlaceholderView extends Component {

    private Image mLabelView;
    private int mColor;
    private final String mLabel;

    /**
     * Creates a placeholder view
     * @param scene The scene
     * @param color The background color of the widget placeholder
     * @param label The text shown on the widget placeholder
     */
    public WidgetPlaceholderView(Scene scene, int color, String label) {
        super(scene);
        mLabelView = new Image(scene);
        addChild(mLabelView);
        mColor = color;
        mLabel = label;
        setBackgroundColor(mColor);
    }

    /**
     * The label bitmap is rebuilt on every resize, so its width always follows the current
     * placeholder size.
     */
    @Override
    public void setSize(float width, float height) {
        Context context = getScene().getContext();
        ResourceManager resources = HomeApplication.getResourceManager(context);
        int padding = resources.getDimensionPixelSize(R.dimen.widget_placeholder_margin);
        int bottomPadding = resources
                .getDimensionPixelSize(R.dimen.widget_placeholder_text_view_padding);
        /*
         * Subtract the padding from the actual widget view size, so that the padding will be shown
         * around the border of the placeholder backdrop
         */
        height = (int) (height - padding);
        width = (int) (width - padding);
        super.setSize(width, height);
        TextView labelView = createTextView(context);
        // Caps the label at the shrunk placeholder height so the text cannot grow past the
        // backdrop.
        labelView.setMaxHeight((int) height);
        labelView.setPadding(bottomPadding, bottomPadding, bottomPadding, bottomPadding);
        // A height of -1 is passed to createBitmapFromView as is; the width is the padded width
        // set above.
        int textViewHeight = -1;
        mLabelView.setBitmap(Utils.createBitmapFromView(labelView, (int) getWidth(), textViewHeight,
                1, Bitmap.Config.ARGB_4444));
    }

    private TextView createTextView(Context context) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(Color.WHITE);
        // Text size is in sp, so it scales with the user's font setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        // Marquee ellipsizing with a fading edge fades long labels at the edge instead of cutting
        // them with an ellipsis.
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setHorizontalFadingEdgeEnabled(true);
        textView.setGravity(Gravity.CENTER);
        textView.setText(mLabel);
        return textView;
    }

}
