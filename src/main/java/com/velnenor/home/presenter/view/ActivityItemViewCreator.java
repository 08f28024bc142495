/*
 * Creates ActivityItemViews and fills them from an ActivityResource: the icon (mirrored when the
 * item calls for it), the label with a line count taken from the page view name, the badge, then
 * the view parameters. A new view goes through the same update path as a refreshed one. With no
 * resource, creation returns null and an update only logs an error.
 */
package com.velnenor.home.presenter.view;

import android.graphics.Bitmap;
import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.ActivityResource;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * Creates and updates visual representations of ActivityItems.
 */
public class ActivityItemViewCreator extends ItemViewCreatorBase {

    private static final String TAG = "ActivityItemViewCreator";

    public ActivityItemViewCreator(ResourceManager resourceManager) {
        super(resourceManager);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene,
                                           PageItemViewListener listener) {
        ActivityItemView itemView = null;
        // No view is made without a resource, so callers must handle a null return.
        if (resourceItem != null) {
            itemView = new ActivityItemView(scene, item, includedLabel(item), listener,
                    mResourceManager.getResources());
            // A new view is filled through the same path as later refreshes, so both look the
            // same.
            updatePageItemView(itemView, item, resourceItem);
        }

        return itemView;
    }

    @Override
    public void updatePageItemView(PageItemView pageItemView, Item item,
            ResourceItem resourceItem) {
        if (resourceItem != null) {
            // Assumes the resource is an ActivityResource and the view an ActivityItemView; other
            // types throw ClassCastException.
            ActivityResource activityResource = (ActivityResource) resourceItem;
            ActivityItemView itemView = (ActivityItemView) pageItemView;
            String viewName = item.getPageViewName();

            Bitmap iconBitmap = activityResource.getBitmap();

            if (hasIconMirrorEffect(item)) {
                // The mirrored result replaces the original bitmap, so the view gets whatever
                // setupMirroredIcon returns at the stage mirror size.
                iconBitmap = setupMirroredIcon(itemView, iconBitmap, getStageMirrorSize());
            }

            itemView.setIcon(iconBitmap);
            itemView.setLabel(activityResource.getLabel(), getItemViewTextLines(viewName));
            itemView.setBadge(activityResource.getBadgeLabel());

            // Runs after the icon, label and badge are set.
            updateViewParameters(viewName, itemView);
        }
        else {
            // The view keeps its previous icon, label and badge.
            Log.e(TAG, "Updating ActivityItemView " + pageItemView + " when resource item is null");
        }
    }
}
