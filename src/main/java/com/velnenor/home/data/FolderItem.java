package com.velnenor.home.data;

import android.content.Intent;

import java.util.UUID;

/**
 * An item representing a folder.
 */
public class FolderItem extends Item {

    private String mName;
    private String mCustId;

    /**
     * Constructor
     * @param name the name of the folder
     * @param custId a unique identifier for the folder, may be <code>null</code> if not used.
     */
    public FolderItem(String name, String custId) {
        // Only the name is required. The custId may be null, and equals and hashCode handle a null
        // custId.
        if (name == null) {
            throw new IllegalArgumentException();
        }
        mName = name;
        mCustId = custId;
    }

    /**
     * {@link FolderItem} copy constructor, does not copy the unique id @see {@link Item#getUniqueId()}.
     * The copy gets a new random custId.
     * @param item the item to create an instance of
     */
    public FolderItem(FolderItem item) {
        super(item);
        mName = item.mName;
        // A fresh random custId keeps the copy from being equal to the original, since equals
        // compares custId and name.
        mCustId = UUID.randomUUID().toString();
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public String getPackageName() {
        return "";
    }

    /**
     * @return the name of the folder as seen (or to be seen) by the user.
     */
    public String getName() {
        return mName;
    }

    /**
     * Updates the name of the folder.
     * @param name the new name of the folder.
     */
    public void setName(String name) {
        // The name is part of hashCode. Renaming a folder that is held in a hash-based collection
        // leaves it under the wrong bucket.
        mName = name;
    }

    /**
     * @return the custId of this folder, may be <code>null</code>.
     */
    public String getCustId() {
        return mCustId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mCustId == null) ? 0 : mCustId.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        return result;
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
        FolderItem other = (FolderItem) obj;
        if (mCustId == null) {
            if (other.mCustId != null) {
                return false;
            }
        } else if (!mCustId.equals(other.mCustId)) {
            return false;
        }
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return mCustId + " " + mName;
    }
 }
