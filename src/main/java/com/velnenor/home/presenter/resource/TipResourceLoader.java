/*
 * Builds tip resources from two fixed string resources and ignores the item, so getResource and
 * getDefaultResource give resources with the same text. The loader holds no state, so an update
 * returns its input unchanged and release and delete only report true.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.content.res.Resources;

import com.sahaab.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;

/**
 * Loads a TipResource.
 */
public class TipResourceLoader implements ResourceLoader {

    @Override
    public ResourceItem getResource(Context context, Item item,
            ResourcePreloader preLoader) {
        return createResource(context);
    }

    @Override
    public ResourceItem updateResource(Context context, Item item,
            ResourceItem resourceItem) {
        return resourceItem;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        return createResource(context);
    }

    /**
     * The strings are read again on each call and a new TipResource is made each time, so the text
     * follows the context's current configuration, such as its locale.
     */
    private ResourceItem createResource(Context context) {
        Resources res = context.getResources();
        String titleLabel = res.getString(R.string.home_hint_my_home_screen_title);
        String infoLabel = res.getString(R.string.home_hint_my_home_screen_info);
        TipResource tipResource = new TipResource(titleLabel, infoLabel);
        return tipResource;
    }

    @Override
    public boolean releaseResource(boolean cancelUpdate, Item item,
            ResourceItem resourceItem, ResourcePreloader preloader) {
        return true;
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resourceItem, ResourcePreloader
            preloader) {
        return true;
    }

    @Override
    public int getLoaderId() {
        return R.id.tip_resource_loader;
    }
}
