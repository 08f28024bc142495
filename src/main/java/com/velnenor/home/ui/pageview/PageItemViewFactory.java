package com.velnenor.home.ui.pageview;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.resources.ResourceManager;

import java.util.Collection;
import java.util.HashMap;

/**
 * This singleton factory allows you to register a creator for a PageItemView.
 */
public final class PageItemViewFactory {

    /**
     * Created lazily on the first getFactory call.
     */
    private static PageItemViewFactory sFactory = null;

    /**
     * Keyed by the exact item class. Lookups use item.getClass(), so a subclass of a registered
     * class finds no creator.
     */
    private HashMap<Class<?>, ItemViewCreator> mCreators = new HashMap<Class<?>, ItemViewCreator>();

    /**
     * Interface for creating and updating item views.
     */
    public interface ItemViewCreator {

        /**
         * Called to create a view.
         *
         * @param item Item to create view for
         * @param image Image to use
         * @param scene Scene to create the view in
         * @param pageItemViewListener Listener for view events
         * @return Newly created view
         */
        PageItemView createPageItemView(Item item,
                ResourceItem image, Scene scene, PageItemViewListener pageItemViewListener);

        /**
         * Called to update the view.
         *
         * @param view View to update
         * @param item Item of the view
         * @param image Image to use
         */
        void updatePageItemView(PageItemView view, Item item, ResourceItem image);

        /**
         * Called on every registered creator when resources change.
         */
        void updateConfiguration(ResourceManager res);
    }

    private PageItemViewFactory() {
    }

    public static PageItemViewFactory getFactory() {
        if (sFactory == null) {
            sFactory = new PageItemViewFactory();
        }

        return sFactory;
    }

    public void registerItemViewCreator(Class<?> clazz, ItemViewCreator creator) {
        // Registering a class again replaces its earlier creator.
        mCreators.put(clazz, creator);
    }

    public void unregisterItemViewCreator(Class<?> clazz) {
        mCreators.remove(clazz);
    }

    public void unregisterAllItemViewCreators() {
        mCreators.clear();
    }

    /**
     * Create a new PageItemView
     */
    public PageItemView createPageItemView(Item item,
            ResourceItem image, Scene scene, PageItemViewListener pageItemViewListener) {
        // Returns null when no creator is registered for this exact class.
        ItemViewCreator creator = mCreators.get(item.getClass());
        if (creator != null) {
            return creator.createPageItemView(item, image, scene, pageItemViewListener);
        }

        return null;
    }

    public void updatePageItemView(PageItemView view, Item item, ResourceItem image) {
        // Does nothing when no creator matches.
        ItemViewCreator creator = mCreators.get(item.getClass());
        if (creator != null) {
            creator.updatePageItemView(view, item, image);
        }
    }

    public void updateConfiguration(ResourceManager res) {
        Collection<ItemViewCreator> creators = mCreators.values();
        for (ItemViewCreator creator : creators) {
            creator.updateConfiguration(res);
        }
    }
}
