package com.velnenor.home.apptray;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.StaticBitmaps;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageView;

/**
 * Represents one paged view of apps in the app tray.
 */
public class AppTrayPageView extends PageView {

    /** If background of the app tray is completely transparent or not */
    private final boolean mIsDefaultBackplateCompletelyTransparent;

    /** If uninstall background of the app tray is completely transparent or not */
    private final boolean mIsUninstallBackplateCompletelyTransparent;

    /** The default backplate is the background of the app tray */
    private Component mDefaultBackplate;

    /** The uninstall backplate is the background of the app tray when dragging an app */
    private Component mUninstallBackplate;

    /** If uninstall backplate is enabled or not */
    private boolean mIsUninstallBackplateEnabled = false;

    /**
     * Creates an instance of AppTrayPageView.
     *
     * @param scene The scene that includes the page view.
     * @param id The id of the app tray page view.
     * @param backplateWidth width of the backplate
     * @param backplateHeight hight of the backplate
     */
    public AppTrayPageView(Scene scene, int id, float backplateWidth, float backplateHeight) {
        super(scene, id);
        // Create backplate of app tray
        ResourceManager rm = HomeApplication.getResourceManager(scene.getContext());
        Drawable apptrayBgDrawable = rm.getDrawable(R.drawable.apptray_pane_bg_v2);
        Drawable apptrayUninstallBgDrawable = rm.getDrawable(R.drawable.apptray_pane_uninstall_bg_v2);

        // A drawable that is a ColorDrawable counts as completely transparent. No backplate
        // component is created for it, so the field stays null and every later use must check for
        // null.
        mIsDefaultBackplateCompletelyTransparent = isDrawableCompletelyTransparent(apptrayBgDrawable);
        mIsUninstallBackplateCompletelyTransparent = isDrawableCompletelyTransparent(apptrayUninstallBgDrawable);

        if (!mIsDefaultBackplateCompletelyTransparent) {
            mDefaultBackplate = createBackplate(scene, R.drawable.apptray_pane_bg_v2, new Rect(), rm, "Apptray default backplate", backplateWidth, backplateHeight);
            getContent().addChildFirst(mDefaultBackplate);
        }

        if (!mIsUninstallBackplateCompletelyTransparent) {
            mUninstallBackplate = createBackplate(scene, R.drawable.apptray_pane_uninstall_bg_v2, new Rect(), rm, "Apptray uninstall backplate", backplateWidth, backplateHeight);
            // Keeps the uninstall backplate right after the default one, so both stay behind the
            // page content. Without a default backplate it goes first instead.
            if (mDefaultBackplate != null) {
                getContent().addChildAfter(mDefaultBackplate, mUninstallBackplate);
            } else {
                getContent().addChildFirst(mUninstallBackplate);
            }
            // Hidden until enableUninstallBackplate(true) shows it in place of the default
            // backplate.
            mUninstallBackplate.setVisible(false);
        }
    }

    private Component createBackplate(Scene scene, int res, Rect rect, ResourceManager rm, String name, float width, float height) {
        Bitmap backplateBitmap = StaticBitmaps.getNinePatchBitmap(rm, res, rect);
        Component backplateComponent = new NinePatchImage(scene, backplateBitmap, rect);
        ((NinePatchImage) backplateComponent).setName(name);
        ((NinePatchImage) backplateComponent).setSize(width, height);

        return backplateComponent;
    }

    private boolean isDrawableCompletelyTransparent(Drawable drawable) {
        return (drawable instanceof ColorDrawable);
    }

    /**
     * Enable or disable the uninstall backplate
     * @param enable if backplate shall be visible or not
     */
    public void enableUninstallBackplate(boolean enable) {
        // Acts only on a real state change. With a transparent uninstall drawable the call does
        // nothing, which also keeps it away from mUninstallBackplate, which is null then.
        if (!mIsUninstallBackplateCompletelyTransparent && enable != mIsUninstallBackplateEnabled) {
            if (mDefaultBackplate != null) {
                mDefaultBackplate.setVisible(!enable);
            }
            mUninstallBackplate.setVisible(enable);
            mIsUninstallBackplateEnabled = enable;
        }
    }

    /**
     * Updates backplate with new size
     * @param backplateWidth width of the component
     * @param backplateHeight heigth of the component
     */
    public void updateBackplateSize(float backplateWidth, float backplateHeight) {
        // Either backplate may be null when its drawable is completely transparent.
        if (mDefaultBackplate != null) {
            mDefaultBackplate.setSize(backplateWidth,backplateHeight);
        }
        if (mUninstallBackplate != null) {
            mUninstallBackplate.setSize(backplateWidth,backplateHeight);
        }
    }
}
