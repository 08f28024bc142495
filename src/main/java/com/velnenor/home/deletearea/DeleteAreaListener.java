package com.velnenor.home.deletearea;

import com.velnenor.home.ui.pageview.PageItemView;

/**
 * Called only when the dropped component is a PageItemView.
 */
public interface DeleteAreaListener {

    /**
     * Listener called once the user has dropped a view
     * on the delete area.
     *
     * @param pageItemView the view dropped to the delete area
     */
    void onDroppedOnDeleteArea(PageItemView pageItemView);
}
