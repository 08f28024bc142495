/*
 * Creates tip views for page items and copies a tip resource's title and info strings into them.
 * The view renders those strings itself when it next builds its label bitmaps during layout.
 */
package com.velnenor.home.presenter.view;

import android.util.Log;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.TipResource;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

public class TipItemViewCreator extends ItemViewCreatorBase {

    public TipItemViewCreator(ResourceManager resourceManager) {
        super(resourceManager);
    }

    @Override
    public PageItemView createPageItemView(Item item, ResourceItem resItem,
            Scene scene, PageItemViewListener listener) {
        PageItemView itemView = null;
        // A missing resource yields no view and a null return.
        if (resItem != null) {
            itemView = new TipItemView(scene, item, listener);
            updatePageItemView(itemView, item, resItem);
        }
        return itemView;
    }

    @Override
    public void updatePageItemView(PageItemView itemView, Item item,
            ResourceItem resItem) {
        // Only the resource is null-checked. The item view must be a non-null TipItemView and the
        // resource a TipResource, or the casts and setters below throw.
        if (resItem == null) {
            Log.e("TipItemViewCreator", "Updating TipItemView " + itemView
                    + " when resource item is null");
            return;
        }

        TipResource resource = (TipResource) resItem;
        TipItemView tipItemView = (TipItemView) itemView;
        tipItemView.setTitle(resource.getTitleLabel());
        tipItemView.setInfo(resource.getInfoLabel());
    }

}
