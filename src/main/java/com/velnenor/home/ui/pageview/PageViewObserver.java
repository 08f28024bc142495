/*
 * Is notified when page items are reordered, when one item changes by id, or when the content as a
 * whole changes.
 */
package com.velnenor.home.ui.pageview;

public interface PageViewObserver {

    void onPageItemOrderChanged();

    void onPageItemChanged(long id);

    void onContentChanged();
}
