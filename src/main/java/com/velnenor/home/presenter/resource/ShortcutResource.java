/*
 * Unchanging holder of a shortcut's label and icon; the loader sets the default flag only on its
 * placeholder resources.
 */
package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.model.ResourceItem;

/**
 * Contains the resources needed to display a shortcut.
 */
public class ShortcutResource implements ResourceItem {

    private final String mLabel;

    private final Bitmap mBitmap;

    /**
     * True when mBitmap is the shared loading placeholder rather than the shortcut's own icon.
     */
    private final boolean mIsDefault;

    public ShortcutResource(String label, Bitmap bitmap, boolean isDefault) {
        mLabel = label;
        mBitmap = bitmap;
        mIsDefault = isDefault;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }
}
