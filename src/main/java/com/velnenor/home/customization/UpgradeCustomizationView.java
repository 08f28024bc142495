/*
 * Persists a page view's upgrade customization. Storing writes the preferences, then inserts the
 * inherited items under the page view name. Clearing clears the preferences, then removes that
 * page view's items from storage.
 */
package com.velnenor.home.customization;

import android.content.Context;

import com.velnenor.home.storage.Storage;

/**
 * Class that takes care of persisting the items of a page view into item storage.
 */
public abstract class UpgradeCustomizationView extends UpgradeCustomizationBase {
    private Storage mStore;

    public UpgradeCustomizationView(Context context, Storage data) {
        super(context);
        mStore = data;
    }

    @Override
    public final void clearData() {
        clearPreferences();
        mStore.clear(getPageViewname());
    }

    @Override
    public final void storeData() {
        storePreferences();
        mStore.insertPageViewItems(getPageViewname(), mItems);
    }

    /**
     * Key under which the items are both inserted and cleared; subclasses supply it.
     */
    protected abstract String getPageViewname();
    protected abstract boolean storePreferences();
    protected abstract void clearPreferences();
}
