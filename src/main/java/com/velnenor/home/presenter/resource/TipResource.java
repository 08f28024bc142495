/*
 * Holds the title and info text of a tip; with an empty label and a default flag that is always
 * false, the same type serves both full and default tip resources.
 */
package com.velnenor.home.presenter.resource;

import com.velnenor.home.model.ResourceItem;

/**
 * Contains the resources needed to display a tip.
 */
public class TipResource implements ResourceItem {

    private final String mTitleLabel;
    private final String mInfoLabel;

    public TipResource(String titleLabel, String infoLabel) {
        mTitleLabel = titleLabel;
        mInfoLabel = infoLabel;
    }

    public String getTitleLabel() {
        return mTitleLabel;
    }

    public String getInfoLabel() {
        return mInfoLabel;
    }

    /**
     * The tip shows only its title and info text, so the generic label is empty.
     */
    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
