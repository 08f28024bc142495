/*
 * Abstract widget item for grid entries; it passes 0 with the class and package names to
 * WidgetItem and leaves the icon resource, icon package and label to subclasses.
 */
package com.velnenor.home.cui;

import com.velnenor.home.data.WidgetItem;

public abstract class CuiGridWidgetBaseItem extends WidgetItem {

    public CuiGridWidgetBaseItem(final String className, final String packageName) {
        super(0, className, packageName);
    }

    public abstract int getIconResourceId();

    public abstract String getIconPackageName();

    public abstract String getLabel();
}
