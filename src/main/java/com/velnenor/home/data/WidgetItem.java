package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;

/**
 * A data object that represents a Widget.
 */
public class WidgetItem extends Item {

    private final String mPackageName;
    private final String mClassName;
    private final int mAppWidgetId;

    /**
     * Constructs a widget item with the specified widget ID, package name and class name.
     *
     * @param appWidgetId the widget id.
     * @param className the class name.
     * @param packageName the package name.
     */
    public WidgetItem(int appWidgetId, String className, String packageName) {
        mAppWidgetId = appWidgetId;
        mPackageName = packageName;
        mClassName = className;
    }

    /**
     * Constructs a widget item with the specified package name and class name and a default ID.
     *
     * @param className the class name.
     * @param packageName the package name.
     */
    public WidgetItem(String className, String packageName) {
        // Uses 0 as the default widget id, which getAppWidgetId reports as created without an id.
        this(0, className, packageName);
    }

    /**
     * Create an WidgetItem from supplied componentName. The default ID 0 will be used.
     *
     * @param componentName the component name of the widget to be added.
     */
    public WidgetItem(ComponentName componentName) {
        this(0, componentName.getClassName(), componentName.getPackageName());
    }

    /**
     * @return the application widget app ID. Note that the ID might be 0 if the widget was created
     * without an ID.
     */
    public int getAppWidgetId() {
        return mAppWidgetId;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * @return class name.
     */
    public String getClassName() {
        return mClassName;
    }

    /**
     * The widget id is part of equality, so two widgets of the same class with different ids are
     * not equal. Two id-less (0) widgets of the same class are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mAppWidgetId;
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
        WidgetItem other = (WidgetItem) obj;
        if (mAppWidgetId != other.mAppWidgetId) {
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

    @Override
    public String toString() {
        return WidgetItem.class.getSimpleName() + " [" + mPackageName + "/" + mClassName +
                ", widgetId=" + mAppWidgetId + " @" +
                (getLocation() != null ? getLocation().toString() : " null ") + "]";
    }
}
