package com.velnenor.home.desktop;

import android.content.Context;

import com.velnenor.home.customization.CustomizationUtils;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.replacements.ReplacementsXmlParser;

import java.util.List;
import java.util.Map;

public class DesktopReplacementsXmlParser extends ReplacementsXmlParser {

    public DesktopReplacementsXmlParser(Context context) {
        super(context);
    }

    @Override
    protected void handleSettingsGroup(SettingsGroup group, List<Item> oldItems,
            Map<Item, Item> outReplacementMap) {
        String oldXmlPackageName = group.settings.get("package-name-old");
        String oldXmlName = CustomizationUtils.getQualifiedName(
                group.settings.get("name-old"), oldXmlPackageName);

        // If the "old" package name or "old" name is null -> no match is possible
        if (oldXmlPackageName == null || oldXmlName == null) {
            return;
        }

        // Check if it is app widget replacement
        boolean isAppWidgetReplacement = "replace-any-widget-with-app-widget"
                .equals(group.type);

        // Find if any old item match with the "old" package name and name
        // Also check if the old replacement is one of the supported replaceable items
        for (Item oldItem : oldItems) {
            String oldName = getClassNameFromItem(oldItem);
            String oldPackageName = oldItem.getPackageName();
            if (oldName != null && oldPackageName != null
                    && oldXmlPackageName.equals(oldPackageName)
                    && oldXmlName.equals(oldName)) {
                String newXmlPackageName = group.settings.get("package-name");
                String newXmlName = CustomizationUtils.getQualifiedName(
                        group.settings.get("name"), newXmlPackageName);

                // New package name and new name must be present
                if (newXmlPackageName != null && newXmlName != null) {

                    // Only replace on App Widget match
                    if (isAppWidgetReplacement
                            && (oldItem instanceof WidgetItem || oldItem instanceof AdvWidgetItem)) {
                        // The new item has no widget id yet. It is registered later, when the
                        // replacement manager builds the new items.
                        WidgetItem newItem = new WidgetItem(newXmlName, newXmlPackageName);
                        outReplacementMap.put(oldItem, newItem);
                    }
                }

                // Stops at the first match even when nothing was added, so later items with the
                // same package and class are never mapped by this group.
                break;
            }
        }
    }

    private static String getClassNameFromItem(Item item) {
        String className = null;
        if (item instanceof AdvWidgetItem) {
            AdvWidgetItem oldAdvWidgetItem = (AdvWidgetItem) item;
            className = oldAdvWidgetItem.getClassName();
        } else if (item instanceof WidgetItem) {
            WidgetItem oldWidgetItem = (WidgetItem) item;
            className = oldWidgetItem.getClassName();
        }
        return className;
    }
}
