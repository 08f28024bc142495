/*
 * Builds shortcut views for page items and refreshes them from their loaded resource. The
 * resource's bitmap becomes the icon, replaced by a mirrored version when the item has the mirror
 * effect. The label is laid out with the line count and view parameters configured for the item's
 * page view name.
 */
package com.velnenor.home.presenter.view;

import android.graphics.Bitmap;
import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.ShortcutResource;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

public class ShortcutItemViewCreator extends ItemViewCreatorBase {

    public ShortcutItemViewCreator(ResourceManager resourceManager) {
        super(resourceManager);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resItem,
            Scene viewRoot, PageItemViewListener listener) {
        PageItemView itemView = null;
        // Without a loaded resource no view is built and null is returned, so the update step is
        // never reached with a null resource from here.
        if (resItem != null) {
            itemView = new ShortcutItemView(viewRoot, item, includedLabel(item), listener,
                    mResourceManager.getResources());
            updatePageItemView(itemView, item, resItem);
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(PageItemView itemView, Item item, ResourceItem resItem) {
        if (itemView == null || resItem == null) {
            Log.e("ShortcutItemViewCreator", "Updating ShortcutItemView " + itemView
                    + " with resource item " + resItem + " failed");
            return;
        }

        // Both casts assume the pair came from the shortcut path; any other resource or view type
        // throws ClassCastException.
        ShortcutResource res = (ShortcutResource) resItem;
        ShortcutItemView shortcutItemView = (ShortcutItemView) itemView;

        Bitmap icon = res.getBitmap();

        if (hasIconMirrorEffect(item)) {
            // The mirrored bitmap replaces the plain one, so the icon set below already carries
            // the mirror effect.
            icon = setupMirroredIcon(shortcutItemView, icon, getStageMirrorSize());
        }

        String stageName = item.getPageViewName();
        shortcutItemView.setIcon(icon);
        shortcutItemView.setLabel(res.getLabel(), getItemViewTextLines(stageName));
        updateViewParameters(stageName, shortcutItemView);
    }
}
