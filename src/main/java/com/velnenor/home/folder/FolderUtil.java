package com.velnenor.home.folder;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.sahaab.home.R;

/**
 * Utilities used by the folder popup view.
 */
public class FolderUtil {

    // Returns false if one or more of the folder popup drawables is empty
    // (resolves to a ColorDrawable).
    public static boolean hasAllFolderResourcesVersion1(Resources res) {
        // Stops at the first empty drawable it finds.
        boolean ok = !isEmptyDrawable(res, R.drawable.home_folder_popup_body) &&
                !isEmptyDrawable(res, R.drawable.home_folder_popup_header_left) &&
                !isEmptyDrawable(res, R.drawable.home_folder_popup_header_left_pressed) &&
                !isEmptyDrawable(res, R.drawable.home_folder_popup_header_right) &&
                !isEmptyDrawable(res, R.drawable.home_folder_popup_header_right_pressed) &&
                !isEmptyDrawable(res, R.drawable.home_folder_popup_body_top_fade) &&
                !isEmptyDrawable(res, R.drawable.home_folder_popup_body_bottom_fade);
        return ok;
    }

    private static boolean isEmptyDrawable(Resources res, int id) {
        Drawable drawable = res.getDrawable(id);
        // Any ColorDrawable counts as empty, whatever its colour; every other drawable type counts
        // as present.
        return drawable instanceof ColorDrawable;
    }

}
