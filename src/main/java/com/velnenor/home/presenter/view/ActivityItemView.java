/*
 * Shows an activity as an icon with an optional label. A click launches the item's intent with a
 * scale-up animation that starts from the view's bounds, then sends a Wi-Fi offload broadcast for
 * that intent.
 */
package com.velnenor.home.presenter.view;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.sahaab.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.WifiOffloadPresenter;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Defines the visual representation of an activity.
 */
public class ActivityItemView extends IconLabelView {

    public ActivityItemView(Scene scene, Item item, boolean includeLabel,
                            PageItemViewListener listener, Resources resources) {
        super(scene, item, includeLabel, listener, resources);
    }

    @Override
    protected boolean doHandleClick(Context context) {
        boolean clickHandled = false;
        Intent intent = getItem().getIntent();
        if (null != intent) {
            try {
                // The start rectangle's origin is the view's world position offset by getPointX
                // and getPointY at 0; its size is the view's width and height.
                int iconX = (int) (getWorldX() + getPointX(0.0f));
                int iconY = (int) (getWorldY() + getPointY(0.0f));

                Bundle opts = ActivityOptions.makeScaleUpAnimation(mScene.getView(),
                        iconX, iconY, (int) getWidth(), (int) getHeight()).toBundle();

                // NEW_TASK lets the launch work from a non-activity context; RESET_TASK_IF_NEEDED
                // brings an existing task of that app forward.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent, opts);
                // Sent only after startActivity returns, so a failed launch sends no broadcast.
                WifiOffloadPresenter.sendWifiOffloadBroadcast(context, intent);
                clickHandled = true;
            } catch (Exception ex) {
                Toast.makeText(context, R.string.home_error_activity_not_found_txt,
                        Toast.LENGTH_SHORT).show();
            }
        }
        return clickHandled;
    }
}
