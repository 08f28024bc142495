package com.velnenor.home.desktop;

import com.velnenor.home.ui.pageview.PageView;

/**
 * DeletePageListener.
 */
public interface DeletePageListener {

    /**
     * Callback for when the delete page is clicked.
     *
     * @param pageView pageView
     */
    void onDeletePageClicked(PageView pageView);
}
