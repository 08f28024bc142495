package com.velnenor.home.desktop;

import android.content.Context;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageLocation;

import java.util.List;

/**
 * Adapter for Desktop.
 * The Adapter is responsible of creating and updating views in response to model changes.
 */
public class DesktopAdapter extends PageViewBaseAdapter {

    private final Scene mScene;

    private Item mPickedUpItem = null;

    private final DesktopModel mModel;

    PageItemViewListener mPageItemViewListener;

    /**
     * @param scene The scene in which the desktop will be displayed.
     * @param c Context
     * @param model DesktopModel
     * @param pageItemViewListener The PageItemViewListener that will be used on pageItemViews, when called.
     */
    public DesktopAdapter(final Scene scene,
            final Context c,
            final DesktopModel model,
            PageItemViewListener pageItemViewListener) {
        mScene = scene;
        mModel = model;
        mPageItemViewListener = pageItemViewListener;
    }

    @Override
    public void onModelChanged() {
        notifyContentChanged();
    }

    @Override
    public void onModelItemChanged(Item item) {
        List<Item> items = mModel.getItems();
        for (Item m : items) {
            // Every item equal to the changed one is notified, not just the first.
            if (m.equals(item)) {
                notifyPageItemChanged(m.getUniqueId());
            }
        }
    }

    @Override
    public int getItemCount() {
        return mModel.getCount();
    }

    @Override
    public PageItemView getItemView(int position) {
        PageItemView pageItemView = null;
        // Returns null instead of throwing when the position is out of range or there is no model.
        if (mModel != null && position >= 0 && position < mModel.getCount()) {
            ResourceItem item = mModel.getResource(position);
            Item itemModel = mModel.getItem(position);
            // We use the item view factory to create the correct view type.
            pageItemView = PageItemViewFactory.getFactory().createPageItemView(itemModel, item, mScene, mPageItemViewListener);
        }
        return pageItemView;
    }

    @Override
    public void updateItemView(PageItemView view, int position) {
        // We ask the model for new data to show
        ResourceItem item = mModel.getResource(position);
        // Unlike getItemView, this method does no range check on position.
        Item itemModel = mModel.getItem(position);
        // We use the item view factory to update the item view.
        PageItemViewFactory.getFactory().updatePageItemView(view, itemModel, item);
    }

    /**
     * Will be called when an item is picked up by the user.
     *
     * @param item the item picked up
     */
    public void pickup(Item item) {
        mPickedUpItem = item;
    }

    /**
     * Will be called when an item is dropped by the user.
     *
     * @param item the dropped item
     */
    public void dropItem(Item item) {
        // The argument is not used. Dropping only clears the pickup state.
        clearPickup();
    }

    /**
     * Clear the picked up item.
     */
    public void clearPickup() {
        mPickedUpItem = null;
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        // Compares with equals(), so any item equal to the picked-up one counts as picked up.
        return mPickedUpItem != null && mPickedUpItem.equals(item);
    }

    @Override
    public void releaseItem(PageItemView pageItemView) {
        // The view of the picked-up item is kept, not released. While nothing is picked up, the
        // comparison is against null.
        if (pageItemView != null && !pageItemView.getItem().equals(mPickedUpItem)) {
            pageItemView.release();
        }
    }

    @Override
    public void getLocation(int position, PageLocation location) {
        // Fills the caller's PageLocation rather than returning a new object.
        Item item = mModel.getItem(position);
        ItemLocation loc = item.getLocation();

        location.page = loc.page;
        location.col = loc.grid.col;
        location.row = loc.grid.row;
        location.colSpan = loc.grid.colSpan;
        location.rowSpan = loc.grid.rowSpan;
    }

    @Override
    public int getDefaultPage() {
        // Integer.MAX_VALUE stands for "no default page" until the model has loaded.
        return mModel.isLoaded() ? mModel.getHomePageId() : Integer.MAX_VALUE;
    }

    @Override
    public int getHomePage() {
        return mModel.getHomePageId();
    }

    @Override
    public int getPageCount() {
        return mModel.getPageCount();
    }

    @Override
    public int getMinimumNumberOfPages() {
        return DesktopModel.getMinimumNumberOfPages();
    }

    @Override
    public int getMaximumNumberOfPages() {
        return mModel.getMaxNumberOfPages();
    }

    @Override
    public int[] getPages() {
        return mModel.getPages();
    }

    @Override
    public long getItemId(int position) {
        return mModel.getItem(position).getUniqueId();
    }

    @Override
    public int getIndex(long uniqueId) {
        // Linear scan that calls getItemCount() on each pass. Returns -1 when no item has this id.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == uniqueId) {
                return i;
            }
        }
        return -1;
    }
}
