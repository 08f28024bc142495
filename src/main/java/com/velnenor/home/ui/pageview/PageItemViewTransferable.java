/*
 * Wraps a PageItemView as a Transferable, reading the item, component, world depth and grid spans
 * from the view and its item. The bitmap comes from the icon image only when the view is an
 * IconLabelView; otherwise there is none. The drop-hint bitmap is just stored, for whoever sets
 * it.
 */
package com.velnenor.home.ui.pageview;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.transfer.Transferable;

/**
 * A simple implementation of the Transferable interface that is supplied with a PageItemView instance
 * and returns most of the data inherent to the item itself.
 */
public class PageItemViewTransferable implements Transferable {

    protected PageItemView mPageItemView;
    protected Bitmap mDropHintBitmap;

    public PageItemViewTransferable(PageItemView pageItemView) {
        mPageItemView = pageItemView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Item getItem() {
        return mPageItemView.getItem();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getComponent() {
        return mPageItemView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsHinting() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowSpan() {
        // The spans come from the grid part of the item's location, not from the view's size.
        return mPageItemView.getItem().getLocation().grid.rowSpan;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColSpan() {
        return mPageItemView.getItem().getLocation().grid.colSpan;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bitmap getBitmap() {
        // Only IconLabelView supplies an image; any other view type yields null.
        return mPageItemView instanceof IconLabelView ? ((IconLabelView)mPageItemView).getImage().getBitmap() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getWorldZ() {
        return mPageItemView.getWorldZ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDropHintBitmap(Bitmap bitmap) {
        mDropHintBitmap = bitmap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bitmap getDropHintBitmap() {
        return mDropHintBitmap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean bitmapContainsIconOnly() {
        // This and bitmapHasPadding always return opposite values, both decided by whether the
        // view is an IconLabelView.
        return mPageItemView instanceof IconLabelView;
    }

    @Override
    public boolean bitmapHasPadding() {
        return !(mPageItemView instanceof IconLabelView);
    }
}
