/*
 * Stand-in for the maker's UI support library SystemUiVisibilityWrapper: applies the plain
 * platform system-UI visibility flags to the wrapped view. Rounded corners has no platform
 * equivalent and is only kept.
 */
package com.velnenor.ui.support;

import android.view.View;

/**
 * Builds and applies the system-UI visibility of a view: the view is laid out stable, behind
 * the status bar and behind the navigation bar.
 */
public class SystemUiVisibilityWrapper {

    private final View mView;

    /**
     * Whether rounded screen corners were asked for. Nothing on the platform draws them.
     */
    public boolean mRoundedCorners;

    private SystemUiVisibilityWrapper(View view) {
        mView = view;
    }

    /**
     * @param view The view to apply the flags to.
     * @return A new wrapper for the view.
     */
    public static SystemUiVisibilityWrapper newInstance(View view) {
        return new SystemUiVisibilityWrapper(view);
    }

    /**
     * @param roundedCorners Whether rounded screen corners are wanted.
     * @return This wrapper.
     */
    public SystemUiVisibilityWrapper setRoundedCorners(boolean roundedCorners) {
        mRoundedCorners = roundedCorners;
        return this;
    }

    /**
     * Adds the layout flags to the view's system-UI visibility, keeping the flags it has.
     */
    public void apply() {
        mView.setSystemUiVisibility(mView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
