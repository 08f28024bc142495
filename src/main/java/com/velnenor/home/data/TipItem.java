package com.velnenor.home.data;

import android.content.Intent;

/**
 * This class is used to describe tip card which is supposed to be shown on the grid.
 */
public class TipItem extends Item {
    /**
     * The tip id alone defines equality, so two tips with the same id are equal whatever their
     * location.
     */
    private final int mTipId;

    /**
     * Constructor
     *
     * @param id an identifier for this tip card.
     */
    public TipItem(int id) {
        mTipId = id;
    }

    /**
     * @return the identifier associated with this tip card.
     */
    public int getTipId() {
        return mTipId;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public String getPackageName() {
        return "";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TipItem other = (TipItem) obj;
        if (mTipId != other.mTipId) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Same formula as the other items with a single field: 31 * 1 + id. For example, id 2
        // gives 33.
        return 31 + mTipId;
    }

    @Override
    public String toString() {
        return "TipItem " + mTipId + " @" +
                (getLocation() != null ? getLocation().toString() : " no position");
    }
}
