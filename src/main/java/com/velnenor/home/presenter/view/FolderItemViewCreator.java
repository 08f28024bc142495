/*
 * Creates and refreshes folder item views from a FolderResource. createPageItemView builds a
 * FolderItemView only when a resource is given, then fills it through updatePageItemView. The
 * update sets icon (mirrored when the item asks for it), badge, label and view parameters, and
 * logs instead when the view or resource is null.
 */
package com.velnenor.home.presenter.view;

import android.graphics.Bitmap;
import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.FolderResource;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

public class FolderItemViewCreator extends ItemViewCreatorBase {

    public FolderItemViewCreator(ResourceManager resourceManager) {
        super(resourceManager);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resourceItem,
            Scene scene, PageItemViewListener listener) {
        PageItemView pageItemView = null;
        // A null resource item yields no view at all.
        if (resourceItem != null) {
            pageItemView =
                    new FolderItemView(scene, item, includedLabel(item),
                            listener, mResourceManager.getResources());
            updatePageItemView(pageItemView, item, resourceItem);
        }
        return pageItemView;
    }

    @Override
    public void updatePageItemView(PageItemView pageItemView, Item item,
            ResourceItem resourceItem) {
        if (pageItemView != null && resourceItem != null) {
            // The casts require a FolderResource and a FolderItemView; other types fail here.
            FolderResource folderResource = (FolderResource) resourceItem;
            FolderItemView folderItemView = (FolderItemView) pageItemView;
            Bitmap icon = folderResource.getBitmap();
            // The mirrored icon replaces the plain bitmap only for items with the mirror effect.
            if (hasIconMirrorEffect(item)) {
                icon = setupMirroredIcon(folderItemView,
                        icon, getStageMirrorSize());
            }
            String viewName = item.getPageViewName();
            folderItemView.setIcon(icon);
            folderItemView.setBadge(folderResource.getBadge());
            folderItemView.setLabel(folderResource.getLabel(),
                    getItemViewTextLines(viewName));
            updateViewParameters(viewName, folderItemView);
        } else {
            // The view is left unchanged and only the failure is logged.
            Log.e("FolderItemViewCreator", "Updating FolderItemView "
                    + pageItemView + " with resource item " + resourceItem + " failed");
        }
    }
}
