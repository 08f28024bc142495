package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.model.ResourceItem;

/**
 * A {@link ActivityResource} contains the data needed to represent
 * a way to start an activity on an {@link Item}.
 */
public class ActivityResource implements ResourceItem {
    private final String mLabel;
    private final Bitmap mBitmap;
    private final boolean mIsDefault;
    /**
     * Not final, unlike the other fields: updateResource in the loader replaces the badge on an
     * existing instance instead of creating a new one.
     */
    private String mBadgeLabel;

    /**
     * Create a new {@link ActivityResource} with presentation data.
     *
     * @param label The label that should be displayed next to the icon.
     * @param bitmap The {@link Bitmap} that should be used as icon.
     * @param badgeLabel This is the label in the badge. Will be null for no badge shown.
     * @param isDefault Tells whether this is a default loading resource.
     */
    public ActivityResource(String label, Bitmap bitmap, String badgeLabel, boolean isDefault) {
        mLabel = label;
        mBitmap = bitmap;
        mBadgeLabel = badgeLabel;
        mIsDefault = isDefault;
    }

    /**
     * @return The label for this {@link ResourceItem}.
     */
    @Override
    public String getLabel() {
        return mLabel;
    }

    /**
     * @return The icon for this {@link ResourceItem}.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * @return the badgeLabel for this {@link ActivityResource}
     */
    public String getBadgeLabel() {
        return mBadgeLabel;
    }

    /**
     * @param badgeLabel the badgeLabel to set
     */
    public void setBadge(String badgeLabel) {
        mBadgeLabel = badgeLabel;
    }

    /**
     * True only for the placeholder shown while the real icon and label are still loading; loaded
     * resources pass false.
     */
    @Override
    public boolean isDefault() {
        return mIsDefault;
    }
}
