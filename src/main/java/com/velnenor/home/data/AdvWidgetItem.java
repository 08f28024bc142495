/*
 * Holds a widget item identified by a UUID plus a package and class name, with an optional string
 * map of customization settings. It starts no activity, so its intent is always null. Equality and
 * hashing use only the id, class name and package name. The customization map and the inherited
 * location and storage fields take no part, so two items that differ only in customization are
 * equal.
 */
package com.velnenor.home.data;

import android.content.Intent;

import java.util.HashMap;
import java.util.UUID;

public class AdvWidgetItem extends Item {
    private final UUID mAdvWidgetId;
    private final String mPackageName;
    private final String mClassName;
    private final HashMap<String, String> mCustomizationMap;

    /**
     * Passes a null map, so getCustomization returns null for items built this way.
     */
    public AdvWidgetItem(String packageName, String className, UUID id) {
        this(packageName, className, id, null);
    }

    public AdvWidgetItem(String packageName, String className, UUID id,
            HashMap<String, String> customizationMap) {
        mAdvWidgetId = id;
        mPackageName = packageName;
        mClassName = className;
        // An empty map is stored as null, so getCustomization returns either null or a non-empty
        // map; passing new HashMap<>() yields null. A non-empty map is kept by reference, so later
        // changes by the caller show through.
        mCustomizationMap =
                (customizationMap == null || customizationMap.isEmpty()) ? null : customizationMap;
    }

    public UUID getId() {
        return mAdvWidgetId;
    }

    public HashMap<String, String> getCustomization() {
        return mCustomizationMap;
    }

    public String getClassName() {
        return mClassName;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    /**
     * Hashes the same three fields equals compares, with nulls hashing as 0, keeping hashCode
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAdvWidgetId == null) ? 0 : mAdvWidgetId.hashCode());
        result = prime * result + ((mClassName == null) ? 0 : mClassName.hashCode());
        result = prime * result + ((mPackageName == null) ? 0 : mPackageName.hashCode());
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
        AdvWidgetItem other = (AdvWidgetItem) obj;
        if (mAdvWidgetId == null) {
            if (other.mAdvWidgetId != null) {
                return false;
            }
        } else if (!mAdvWidgetId.equals(other.mAdvWidgetId)) {
            return false;
        }
        if (mClassName == null) {
            if (other.mClassName != null) {
                return false;
            }
        } else if (!mClassName.equals(other.mClassName)) {
            return false;
        }
        if (mPackageName == null) {
            if (other.mPackageName != null) {
                return false;
            }
        } else if (!mPackageName.equals(other.mPackageName)) {
            return false;
        }
        return true;
    }
}
