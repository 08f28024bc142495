/*
 * Draws the app tray launcher as a cell-sized component holding an accessible image button. When a
 * resource flag enables icon labels, it also holds a text label that is rendered once into a
 * bitmap. layout sizes the component to the stage cell and stacks the label and the icon, with
 * separate margins for landscape and portrait. It runs at construction and again on every scene
 * size change. getText exposes the label text, or an empty string when labels are disabled.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.textview.TextViewUtilities;

/**
 * Button for the application tray.
 */
public class AppTrayButtonView extends Component implements Component.TextComponent,
        Scene.LifeCycleListener {

    /**
     * Always present; the label view is optional and stays null when labels are disabled.
     */
    private final AccessibleImageButton mImageButtonView;
    private Image mLabelView;
    private String mText;
    private float mIconTextMarginPort;
    /**
     * Read from raw resources only when labels are enabled. Otherwise both stay 0, which does no
     * harm because layout then centers the button without them.
     */
    private float mIconTextMarginLand;

    /**
     * Creates a new app tray button.
     * @param scene The scene that should display this button.
     */
    public AppTrayButtonView(Scene scene) {
        super(scene);

        Context context = scene.getContext();
        Resources res = context.getResources();

        ResourceManager rm = HomeApplication.getResourceManager(context);

        setCameraProjection(2);

        mImageButtonView = new AccessibleImageButton(mScene,
                rm.getBitmap(R.drawable.home_apptray_normal));
        addChild(mImageButtonView);
        mImageButtonView.setId(R.id.app_tray_button);
        mImageButtonView.setName("AppTrayButton");

        mImageButtonView
                .setDescription(res.getString(R.string.home_accessibility_apptray_button));

        if (res.getBoolean(R.bool.enable_stage_icon_labels)) {
            // This TextView exists only to render the label bitmap and is never added to the
            // component tree.
            TextView textView = TextViewUtilities.createTextView(context, rm
                    .getDimensionPixelSize(R.dimen.icon_label_text_size), 1);

            textView.setSingleLine(true);
            textView.setGravity(Gravity.LEFT);
            mLabelView = new Image(mScene);
            mLabelView.setName("Label view");
            addChild(mLabelView);

            mText = res.getString(R.string.home_action_bar_option_app_tray_txt);
            textView.setText(mText);

            // The label is rendered at 95% of a cell's width; for example, a 100 px cell gives 95
            // px.
            mLabelView.setBitmap(Utils.createBitmapFromView(textView,
                    (int) (rm.getDimensionPixelSize(R.dimen.stage_cell_width) * 0.95f), -1, 1,
                    Bitmap.Config.ARGB_4444));

            TypedValue typedValue = new TypedValue();
            // The same TypedValue is reused, so each getFloat must run before the next getValue
            // overwrites it.
            rm.getValue(R.raw.icon_text_margin_port, typedValue, true);
            mIconTextMarginPort = typedValue.getFloat();
            rm.getValue(R.raw.icon_text_margin_land, typedValue, true);
            mIconTextMarginLand = typedValue.getFloat();
        }

        layout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onSceneCreated(int width, int height) {
    }

    @Override
    public void onSceneSizeChanged(int prevWidth, int prevHeight, int width, int height) {
        layout();
    }

    private void layout() {
        Context context = getScene().getContext();
        ResourceManager rm = HomeApplication.getResourceManager(context);

        setSize(
                rm.getDimensionPixelSize(R.dimen.stage_cell_width),
                rm.getDimensionPixelSize(R.dimen.stage_cell_height));

        // The button is sized to match this component before it is placed.
        mImageButtonView.getButton().setSizeTo(this);
        if (mLabelView != null) {
            // The scene counts as landscape when it is wider than tall. Landscape scales its
            // margin by 1.1 and uses a 0.87 anchor, while portrait uses its margin as is and a 0.9
            // anchor. For example, a margin of 0.2 gives 1 - 0.22 = 0.78 in landscape and 0.8 in
            // portrait.
            if (getScene().getWidth() > getScene().getHeight()) {
                Layouter.place(mLabelView, 0.5f, 0.0f, this, 0.5f,
                        1f - mIconTextMarginLand * 1.1f);
                Layouter.place(mImageButtonView, 0.5f, .87f, mLabelView,
                        0.5f, 0.0f);
            } else {
                Layouter.place(mLabelView, 0.5f, 0.0f, this, 0.5f,
                        1f - mIconTextMarginPort);
                Layouter.place(mImageButtonView, 0.5f, .9f, mLabelView, 0.5f,
                        0.0f);
            }
        } else {
            // Without a label, the button is centered in the cell.
            Layouter.place(mImageButtonView, 0.5f, 0.5f, this, 0.5f,
                    0.5f);
        }
    }

    /**
     * Gets the image button view.
     *
     * @return The image button view.
     */
    public AccessibleImageButton getImageButtonView() {
        return mImageButtonView;
    }

    @Override
    public CharSequence getText() {
        // Returns an empty string instead of null when labels are disabled.
        return mText != null ? mText : "";
    }

}
