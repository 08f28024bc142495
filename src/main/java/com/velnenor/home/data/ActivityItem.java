package com.velnenor.home.data;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * A data object that represents an Activity. To start the activity, see {@link #getIntent()}.
 */
public class ActivityItem extends Item {
    private final String mPackageName;
    private final String mName;

    /**
     * Constructor. To get activity info from built-in platform calls, see
     * {@link android.content.pm.PackageManager}.
     *
     * @param ri the activity resolve info
     */
    public ActivityItem(ResolveInfo ri) {
        // Delegates to the string constructor, so a resolve info whose package or activity name is
        // null is rejected with IllegalArgumentException.
        this(ri.activityInfo.packageName, ri.activityInfo.name);
    }

    /**
     * Constructor
     *
     * @param packageName the activity package
     * @param name the activity name
     */
    public ActivityItem(String packageName, String name) {
        // Both names are required. This keeps getIntent from ever building a component with a null
        // part.
        if (packageName == null || name == null) {
            throw new IllegalArgumentException();
        }
        mPackageName = packageName;
        mName = name;
    }

    /**
     * Constructor
     *
     * @param component the component name
     */
    public ActivityItem(ComponentName component) {
        this(component.getPackageName(), component.getClassName());
    }

    /**
     * Copy constructor, does not copy the unique id @see {@link Item#getUniqueId()}.
     * @param item the item to copy
     */
    public ActivityItem(ActivityItem item) {
        super(item);
        mPackageName = item.mPackageName;
        mName = item.mName;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * @return the name of the represented activity
     */
    public String getName() {
        return mName;
    }

    /**
     * @return an intent to start the activity
     */
    @Override
    public Intent getIntent() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setComponent(new ComponentName(mPackageName, mName));
        // NEW_TASK is needed because callers may start the activity from a non-activity context.
        // RESET_TASK_IF_NEEDED brings an existing task to its root state.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return i;
    }

    /**
     * Equality uses only package and activity name, so copies with different unique ids, storage
     * ids or locations are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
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
        ActivityItem other = (ActivityItem) obj;
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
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
        return ActivityItem.class.getSimpleName() + " [" + mPackageName + "/" + mName + " @" +
                (getLocation() != null ? getLocation().toString() : " null ") + "]";
    }
}
