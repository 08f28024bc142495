/*
 * Base for a grid of label-and-icon items whose subclasses fill mGridItems in load() and then call
 * setLoaded() to tell registered listeners. Items start with text-only resources. When an
 * AsyncBitmapLoader hands back bitmaps through onBitmapLoaded, the item's resource is swapped and
 * listeners get onModelItemChanged with its index. The grid supplies the row, column and cell
 * sizes, and label bitmaps are scaled to the cell width. onDestroy cancels queued worker tasks and
 * empties the items and listeners, so a later bitmap callback finds no index and is only logged.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import com.sahaab.home.R;
import com.velnenor.flix.util.Utils;
import com.velnenor.flix.util.Worker;
import com.velnenor.grid.Grid;
import com.velnenor.home.textview.TextViewUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CuiGridModel implements AsyncBitmapLoader.BitmapLoadListener<CuiGridItem> {
    protected final Context mContext;

    protected final Grid mGrid;

    /**
     * Item order here is the position used by getGridItem and by change notifications.
     */
    protected final List<CuiGridItem> mGridItems = new ArrayList<CuiGridItem>();

    /**
     * Shared by every model; created on the first construction from the font name resource and
     * reused afterwards.
     */
    private static Typeface sFont;

    protected final AtomicBoolean mIsLoaded = new AtomicBoolean(false);

    protected final Worker mWorker = new Worker("CuiGridModelWorker", 0);

    protected List<CuiGridModelListener> mGridModelListeners = new ArrayList<CuiGridModelListener>();

    protected CuiGridModel(Context context, Grid grid) {
        mContext = context;
        mGrid = grid;
        // Later models skip this block, so the font is read from the first context's resources
        // only.
        if (sFont == null) {
            Resources res = context.getResources();
            String fontName = res.getString(R.string.icon_font_name);
            sFont = Typeface.create(fontName, Typeface.NORMAL);
        }
    }

    public void onDestroy() {
        mWorker.cancelAll();
        mGridItems.clear();
        mIsLoaded.set(false);
        mGridModelListeners.clear();
    }

    public abstract void load();

    public int getNumberOfRows() {
        return mGrid.getNumRows();
    }

    public int getNumberOfColumns() {
        return mGrid.getNumCols();
    }

    public int getCellWidth() {
        return mGrid.getCellWidth();
    }

    public int getCellHeight() {
        return mGrid.getCellHeight();
    }

    public int getGridItemCount() {
        return mGridItems.size();
    }

    public CuiGridItem getGridItem(int position) {
        return mGridItems.get(position);
    }

    public CuiGridItem.CuiGridItemType getGridItemType(int position) {
        return getGridItem(position).getGridItemType();
    }

    public CuiGridResource getResource(int position) {
        // Returns null until setLoaded has run, even if items were already added.
        return isLoaded() ? getGridItem(position).getResource() : null;
    }

    public void addModelListener(CuiGridModelListener listener) {
        // A listener added after loading is called at once, so it does not miss the one-time load
        // event; it is called before being added to the list.
        if (isLoaded()) {
            listener.onModelLoaded();
        }
        mGridModelListeners.add(listener);
    }

    public boolean isLoaded() {
        return mIsLoaded.get();
    }

    protected void setLoaded() {
        // The flag is set before notifying, so listeners that call isLoaded or getResource from
        // onModelLoaded see the loaded state.
        mIsLoaded.set(true);
        for (CuiGridModelListener listener : mGridModelListeners) {
            listener.onModelLoaded();
        }
    }

    protected void notifyGridItemChanged(int index) {
        for (CuiGridModelListener listener : mGridModelListeners) {
            listener.onModelItemChanged(index);
        }
    }

    protected Bitmap createBitmapFromLabel(String label, float textSize, int numberOfRows) {
        TextView textView = TextViewUtilities.createTextView(mContext, textSize, numberOfRows);
        textView.setTypeface(sFont);
        textView.setText(label);
        // The bitmap is limited to 90% of the cell width, e.g. a 200 px cell gives 180 px;
        // ARGB_4444 uses two bytes per pixel.
        return Utils.createBitmapFromView(textView, (int)(mGrid.getCellWidth() * 0.9f), -1, 1,
                Bitmap.Config.ARGB_4444);
    }

    @Override
    public void onBitmapLoaded(CuiGridItem gridItem, BitmapLoaderItem bitmaps) {
        // indexOf relies on the item's equals; after onDestroy clears the list it returns -1 and
        // the result is dropped.
        int gridItemIndex = mGridItems.indexOf(gridItem);
        if (gridItemIndex < 0 || bitmaps == null || gridItem == null) {
            Log.e("CuiGridModel", "Loading bitmaps " + bitmaps
                    + " for gridItem " + gridItem + " with index " + gridItemIndex + " failed");
        } else {
            CuiGridResource res = gridItem.getResource();
            Bitmap iconBitmap = bitmaps.getIconBitmap();
            Bitmap labelBitmap = bitmaps.getLabelBitmap();
            // The new resource keeps the old label text and second bitmap and takes the freshly
            // rendered label and icon bitmaps.
            gridItem.setResource(new CuiGridLabelAndIconResource(labelBitmap, res.getLabel(),
                    iconBitmap, res.getBitmap2()));
            // Listeners learn the position so they can redraw just that cell.
            notifyGridItemChanged(gridItemIndex);
        }
    }

    /**
     * Interface definition for a callback to be invoked when a Cui Grid Model has been loaded.
     */
    public interface CuiGridModelListener {

        /**
         * Called when the model has been loaded.
         */
        public void onModelLoaded();

        /**
         * Called when an item in the model has been changed after finished loading.
         *
         * @param gridItemIndex index of the item in the model.
         */
        public void onModelItemChanged(int gridItemIndex);
    }
}
