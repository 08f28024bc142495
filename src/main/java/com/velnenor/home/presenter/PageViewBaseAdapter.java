/*
 * Lets a page view adapter tell its observers that its content, one page item or the item order
 * changed, all through one shared observable. Subclasses still supply the model-observer and
 * adapter callbacks.
 */
package com.velnenor.home.presenter;

import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.ui.pageview.PageViewAdapter;
import com.velnenor.home.ui.pageview.PageViewObservable;
import com.velnenor.home.ui.pageview.PageViewObserver;

/**
 * Base implementation of a {@link PageViewAdapter} which also implements
 * {@link ModelObserver}.
 */
public abstract class PageViewBaseAdapter implements ModelObserver, PageViewAdapter {

    /**
     * Created once and never replaced, so the observers registered here are the ones that every
     * notify call reaches.
     */
    private final PageViewObservable mObservable = new PageViewObservable();

    public void notifyContentChanged() {
        mObservable.notifyContentChanged();
    }

    public void notifyPageItemChanged(long id) {
        mObservable.notifyPageItemChanged(id);
    }

    public void notifyPageItemOrderChanged() {
        mObservable.notifyPageItemOrderChanged();
    }

    @Override
    public void registerObserver(PageViewObserver observer) {
        mObservable.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(PageViewObserver observer) {
        mObservable.unregisterObserver(observer);
    }
}
