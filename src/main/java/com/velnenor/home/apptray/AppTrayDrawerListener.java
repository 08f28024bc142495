package com.velnenor.home.apptray;

/**
 * Listener for AppTray.
 */
public interface AppTrayDrawerListener {

    /**
     * Triggered after when visible percentage is changed.
     *
     * @param visible visible percentage.
     */
    void onAppTrayDrawerVisibilityChanged(float visible);

    /**
     * Triggered after when the drawer is opened.
     */
    void onAppTrayDrawerOpened();

    /**
     * Triggered after when the drawer is closed.
     */
    void onAppTrayDrawerClosed();

    /**
     * Triggered after when the drawer data is changed.
     */
    void onAppTrayDrawerDataChanged();

    /**
     * Triggered after when an item is clicked.
     *
     * @param item {@link AppTrayDrawerAdapter.AppTrayDrawerItemData}
     */
    void onAppTrayDrawerItemClicked(AppTrayDrawerAdapter.AppTrayDrawerItemData item);

    /**
     * Triggered when the state of a specific AppTrayDrawer item has changed.
     *
     * @param type      The {@link AppTrayDrawerLoadHelper.AppTrayDrawerItemType} of the item.
     * @param nowActive {@code true} if the item is now active, {@code false} otherwise.
     */
    void onAppTrayDrawerItemStateChanged(AppTrayDrawerLoadHelper.AppTrayDrawerItemType type,
                                         boolean nowActive);

    /**
     * On clicked outside the AppTrayDrawer.
     */
    void onClickedOutsideAppTrayDrawer();
}
