/*
 * Shows a fixed delete-badge image decoded from resources and named "DeleteBadge". Its bitmap is
 * cleared whenever the badge is removed from a parent, so re-adding it later shows nothing until a
 * bitmap is set again.
 */
package com.velnenor.home.presenter.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;

public class DeleteBadgeView extends Image {

    public DeleteBadgeView(Scene scene) {
        super(scene);
        Bitmap bitmap =
                BitmapFactory.decodeResource(
                        scene.getContext().getResources(), R.drawable.delete_badge, null);
        setBitmap(bitmap);
        setName("DeleteBadge");
    }

    @Override
    public void onRemovedFrom(Component oldParent) {
        super.onRemovedFrom(oldParent);
        // Properly release memory
        setBitmap(null);
    }

}
