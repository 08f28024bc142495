/*
 * Launches the item's intent when the shortcut is clicked, with a scale-up transition that starts
 * from the view's rectangle. If starting the activity throws, it shows a short error toast and
 * reports the click as unhandled.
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
import com.velnenor.home.ui.pageview.PageItemViewListener;

public class ShortcutItemView extends IconLabelView {

    public ShortcutItemView(Scene scene, Item item, boolean includeLabel,
            PageItemViewListener listener, Resources resources) {
        super(scene, item, includeLabel, listener, resources);
    }

    @Override
    protected boolean doHandleClick(Context context) {
        // An item without an intent does nothing and returns false.
        Intent intent = getItem().getIntent();
        if (intent != null) {
            try {
                // The world position plus the offset from getPointX/getPointY(0f) gives the
                // transition's start corner, and the view's width and height size the starting
                // rectangle.
                int x = (int) (getWorldX() + getPointX(0f));
                int y = (int) (getWorldY() + getPointY(0f));
                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(mScene.getView(),
                        x, y, (int) getWidth(), (int) getHeight());
                Bundle opts = options.toBundle();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent, opts);
                return true;
            } catch (Exception e) {
                // Any exception ends here, not only a missing activity, and the method then falls
                // through to return false.
                Toast.makeText(context, R.string.home_error_activity_not_found_txt, Toast.LENGTH_SHORT).show();
            }
        }

        return false;
    }
}
