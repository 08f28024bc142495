/*
 * Builds the desktop (home) button: an accessible image button sized to one stage cell, with an
 * optional text label. The label is made only when a resource flag allows it; its text is rendered
 * once into a bitmap through a TextView. layout sizes the component and places the label and
 * button, choosing landscape or portrait margins by comparing scene width and height. It runs at
 * construction and on every scene size change. getText exposes the label text for text lookups.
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

public class DesktopButtonView extends Component implements Component.TextComponent,
        Scene.LifeCycleListener {

    private final AccessibleImageButton mImageButtonView;
    private Image mLabelView;
    private String mText;
    private float mIconTextMarginPort;
    private float mIconTextMarginLand;

    public DesktopButtonView(Scene scene) {
        super(scene);
        Context context = scene.getContext();
        Resources res = context.getResources();
        ResourceManager rm = HomeApplication.getResourceManager(context);
        setCameraProjection(2);

        mImageButtonView = new AccessibleImageButton(mScene, R.drawable.apptray_home_normal, null);
        addChild(mImageButtonView);
        mImageButtonView.setId(R.id.desktop_button);
        mImageButtonView.setName("DesktopButton");
        mImageButtonView.setDescription(
                res.getString(R.string.home_accessibility_desktop_button));

        // Without this flag mLabelView stays null, and layout simply centers the button.
        if (res.getBoolean(R.bool.enable_stage_icon_labels)) {
            TextView textView =
                    TextViewUtilities.createTextView(context, rm.getDimensionPixelSize(
                            R.dimen.icon_label_text_size), 1);
            textView.setSingleLine(true);
            textView.setGravity(Gravity.LEFT);

            mLabelView = new Image(mScene);
            mLabelView.setName("Label view");
            addChild(mLabelView);

            mText = res.getString(R.string.home_action_bar_option_home_txt);

            textView.setText(mText);
            // The label bitmap is capped at 95% of the stage cell width; for example, a 100 px
            // cell gives 95 px.
            mLabelView.setBitmap(Utils.createBitmapFromView(textView,
                    (int) (rm.getDimensionPixelSize(R.dimen.stage_cell_width) * 0.95f), -1, 1,
                    Bitmap.Config.ARGB_4444));

            TypedValue value = new TypedValue();
            // Margins are read as floats and used by layout as 1 minus the margin for the label's
            // vertical position.
            res.getValue(R.raw.icon_text_margin_port, value, true);
            mIconTextMarginPort = value.getFloat();
            res.getValue(R.raw.icon_text_margin_land, value, true);
            mIconTextMarginLand = value.getFloat();
        }
        // Initial placement; onSceneSizeChanged repeats it whenever the scene resizes.
        layout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onSceneCreated(int width, int height) {
    }

    @Override
    public void onSceneSizeChanged(int oldWidth, int oldHeight, int newWidth, int newHeight) {
        layout();
    }

    private void layout() {
        Scene scene = getScene();
        Context context = scene.getContext();
        ResourceManager rm = HomeApplication.getResourceManager(context);
        setSize(rm.getDimensionPixelSize(R.dimen.stage_cell_width),
                rm.getDimensionPixelSize(R.dimen.stage_cell_height));
        // The button fills this whole component.
        mImageButtonView.getButton().setSizeTo(this);
        if (mLabelView != null) {
            // The scene counts as landscape when it is wider than tall. There the margin is scaled
            // by 1.1, so a margin of 0.1 gives 1 − 0.11 = 0.89.
            if (scene.getWidth() > scene.getHeight()) {
                Layouter.place(mLabelView, 0.5f, 0f, this, 0.5f, 1f - mIconTextMarginLand * 1.1f);
                // The button is placed relative to the label, so the label must be placed first.
                Layouter.place(mImageButtonView, 0.5f, 0.87f, mLabelView, 0.5f, 0f);
            } else {
                Layouter.place(mLabelView, 0.5f, 0f, this, 0.5f, 1f - mIconTextMarginPort);
                Layouter.place(mImageButtonView, 0.5f, 0.9f, mLabelView, 0.5f, 0f);
            }
        } else {
            Layouter.place(mImageButtonView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }

    public AccessibleImageButton getImageButtonView() {
        return mImageButtonView;
    }

    @Override
    public CharSequence getText() {
        // Empty when labels are disabled, since mText is then never set.
        return mText != null ? mText : "";
    }
}
