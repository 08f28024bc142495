package com.velnenor.home.cui;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;

import java.util.ArrayList;

/**
 * This class represents category item for the widget grid. This is one assigned category which
 * holds an additional set of {@link CuiGridWidgetLeafItem} items.
 */
public class CuiGridWidgetGroupItem extends CuiGridWidgetBaseItem {

    private final String mCategoryName;

    private final ArrayList<ComponentName> mWidgetProviders;

    public final ArrayList<AppWidgetProviderInfo> mProviders;

    private String mIconPackageName;

    private int mIconResourceId;

    private String mLabel;

    /**
     * Creates a group item which holds a set of {@link CuiGridWidgetLeafItem} items.
     * @param assignedCategory The assigned category name.
     */
    public CuiGridWidgetGroupItem(final String assignedCategory) {
        // Empty class and package names are passed to the base, so base fields cannot tell groups
        // apart; mCategoryName does.
        super("", "");
        // A null category is rejected because equals and hashCode depend on it.
        if (assignedCategory == null) {
            throw new IllegalArgumentException();
        }
        mCategoryName = assignedCategory;

        mWidgetProviders = new ArrayList<ComponentName>();
        mProviders = new ArrayList<AppWidgetProviderInfo>();
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    public void setLabel(final String label) {
        mLabel = label;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    @Override
    public String getIconPackageName() {
        return mIconPackageName;
    }

    public void setIconPackageName(final String iconPackageName) {
        mIconPackageName = iconPackageName;
    }

    @Override
    public int getIconResourceId() {
        return mIconResourceId;
    }

    public void setIconResourceId(final int iconResourceId) {
        mIconResourceId = iconResourceId;
    }

    /**
     * Returns an array with all the widget providers within the assigned category.
     * @return An array with {@link ComponentName} widget providers.
     */
    public ComponentName[] getAdvWidgetProviders() {
        // Returns a new array each call, so callers cannot change the group through it.
        return mWidgetProviders.toArray(new ComponentName[] {
        });
    }

    /**
     * Adds a widget provider to the category.
     * @param componentName The {@link ComponentName} of the widget provider to be added.
     */
    public void addAdvWidgetProvider(final ComponentName componentName) {

        // Duplicates are not filtered; adding the same component twice lists it twice.
        mWidgetProviders.add(componentName);

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mCategoryName == null) ? 0 : mCategoryName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!super.equals(obj)) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        CuiGridWidgetGroupItem other = (CuiGridWidgetGroupItem) obj;
        if (!mCategoryName.equals(other.getCategoryName())) {
            return false;
        }

        return true;
    }

}
