package com.velnenor.home.transfer;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.home.data.Item;

/**
 * Represents something that may be transferred to another place or view.
 */
public interface Transferable {
    /**
     * @return true if this transferable supports displaying a drop hint bitmap.
     */
    boolean supportsHinting();

    /**
     * Set the drop hint bitmap.
     */
    void setDropHintBitmap(Bitmap dropHintBitmap);

    /**
     * @return the {@link Component}
     */
    Component getComponent();

    /** @return the current bitmap */
    Bitmap getBitmap();

    /** @return the z value */
    float getWorldZ();

    /**
     * @return the colspan of the Transferable. 1 if the transferable doesn't
     * support colspan.
     */
    int getColSpan();

    /**
     * @return the rowspan of the Transferable. 1 if the transferable doesn't
     * support rowspan.
     */
    int getRowSpan();

    /**
     * @return The drop hint bitmap.
     */
    Bitmap getDropHintBitmap();

    /** @return true if the supplied bitmap contains only the icon */
    boolean bitmapContainsIconOnly();

    /** @return true if the supplied bitmap has padding */
    boolean bitmapHasPadding();

    /** @return Item for the transferable */
    Item getItem();
}
