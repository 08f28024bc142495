package com.velnenor.home.desktop;

/** Listener interface for {@link SelectHomePageView}. */
public interface SelectHomePageListener {

    /**
     * Called when the {@link SelectHomePageView} is clicked.
     * @param pageIndex The index of the page to select as home page.
     */
    void onSelectAsHomePageClicked(int pageIndex);
}
