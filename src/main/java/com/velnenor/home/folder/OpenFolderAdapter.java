package com.velnenor.home.folder;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;

import com.sahaab.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.apptray.AppTrayAdapter;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.PageViewBaseAdapter;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for the open folder view. Provides, labels, text and icons and helps with
 * reorder and move of icons.
 */
public class OpenFolderAdapter extends PageViewBaseAdapter implements FolderManager.FolderChangeListener {
    /**
     * The items in display order; a list index is a slot in the open folder view.
     */
    private final List<Item> mFolderItems = new ArrayList<Item>();
    private ArrayList<FolderNameObserver> mFolderNameObservers = new ArrayList<FolderNameObserver>();

    private final OpenFolderModel mModel;
    private PageItemViewFactory mViewFactory;
    private PageItemViewListener mPageItemViewListener;

    /**
     * One shared placeholder view, shown in the picked-up item's original slot.
     */
    PageItemView mOpenFolderHintView;

    /**
     * -1 means no hole and no pickup.
     */
    private int mHolePosition = -1;
    private int mOriginalPosition = -1;

    private final int mMaxIconSize;

    private int mItemTextColor;

    private Scene mScene;
    private AppTrayAdapter.AdapterEnabledChecker mUninstallChecker;

    /**
     * Creates a new OpenFolderAdapter.
     */
    public OpenFolderAdapter(Scene scene, OpenFolderModel model,
            PageItemViewListener pageItemViewListener, Resources res) {
        mScene = scene;
        mModel = model;
        mFolderItems.addAll(mModel.getItems());
        mViewFactory = PageItemViewFactory.getFactory();

        mPageItemViewListener = pageItemViewListener;

        mModel.addModelObserver(this);
        // Two pixels larger than the icon image size, e.g. 48 becomes 50.
        mMaxIconSize = res.getDimensionPixelSize(R.dimen.icon_image_size) + 2;

        // The themed colour is used only when all version 1 folder drawables are present;
        // otherwise the plain resource colour is used.
        if (FolderUtil.hasAllFolderResourcesVersion1(res)) {
            mItemTextColor = ThemeUtils.getThemeColor(
                    mScene.getContext(),
                    res.getColor(R.color.open_folder_item_text_color));
        } else {
            mItemTextColor = res.getColor(R.color.open_folder_item_text_color);
        }

        mOpenFolderHintView = new IconLabelView(mScene, null, null, "", false,
                1, mPageItemViewListener, res);

        // new Handler() binds to the calling thread's looper, so this constructor must run on a
        // thread that has one.
        mModel.addFolderChangeListener(this, new Handler());
    }

    /**
     * To be called for cleanup if this class is no longer needed.
     */
    public void onDestroy() {
        mModel.removeModelObserver(this);
        mModel.removeFolderChangeListener(this);
        mOpenFolderHintView = null;
    }

    /**
     * Replaces the items shown and clears any hole and pickup.
     * @param items The items of the folder.
     */
    public void initialize(List<Item> items) {
        mFolderItems.clear();
        mFolderItems.addAll(items);
        mHolePosition = -1;
        mOriginalPosition = -1;
    }

    @Override
    public PageItemView getItemView(int position) {
        PageItemView pageItemView;
        // A null item yields a null view, which callers must handle.
        Item item = mFolderItems.get(position);
        if (item == null) {
            pageItemView = null;
        } else {
            // The original slot of a picked-up item shows the shared hint view instead of a new
            // view, and it never animates a click.
            if (mOriginalPosition == position) {
                pageItemView = mOpenFolderHintView;
            } else {
                ResourceItem resourceItem = mModel.getResource(item);
                pageItemView = mViewFactory.createPageItemView(item,
                        resourceItem,
                        mScene,
                        mPageItemViewListener);
            }

            pageItemView.setAnimateClick(mOriginalPosition != position);

            if (pageItemView instanceof IconLabelView) {
                IconLabelView vpiv = (IconLabelView) pageItemView;
                vpiv.setCenterVertically(true);
                vpiv.setMaxIconSize(mMaxIconSize);
                vpiv.setTextColor(mItemTextColor);
                // Labels in the open folder have no text shadow
                vpiv.setTextShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
            }
            // With a checker set, uninstallable items get a delete badge; the others are
            // colour-filtered and do not animate clicks.
            if (mUninstallChecker != null) {
                if (mUninstallChecker.isEnabled(item)) {
                    pageItemView.addDeleteBadge();
                } else {
                    pageItemView.addColorFilters();
                    pageItemView.setAnimateClick(false);
                }
            }
        }

        return pageItemView;
    }

    @Override
    public void updateItemView(PageItemView pageItemView, int position) {
        Item item = mFolderItems.get(position);
        if (mOriginalPosition != position) {
            ResourceItem resourceItem = mModel.getResource(item);
            mViewFactory.updatePageItemView(pageItemView, item, resourceItem);
        }
        pageItemView.setAnimateClick(mOriginalPosition != position);

        pageItemView.setVisible(true);
        // Each branch removes the other branch's marks, so a recycled view does not keep a stale
        // badge or filter.
        if (mUninstallChecker != null) {
            if (mUninstallChecker.isEnabled(item)) {
                pageItemView.removeColorFilters();
                pageItemView.addDeleteBadge();
            } else {
                pageItemView.removeDeleteBadge();
                pageItemView.addColorFilters();
                pageItemView.setAnimateClick(false);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mFolderItems.size();
    }

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public int getMinimumNumberOfPages() {
        return 1;
    }

    @Override
    public int getMaximumNumberOfPages() {
        return 1;
    }

    @Override
    public void releaseItem(PageItemView itemView) {
    }

    @Override
    public void getLocation(int position, PageLocation pageLocation) {
    }

    /**
     * Returns the position (index) for the item at the requested index.
     * The index and the position need not be the same on account of
     * handling holes and original position.
     */
    public int getPosition(int index) {
        // Starts from the item's stored position, not from its index. Example: original 1, hole 3,
        // stored positions equal to indices: index 2 gives 1, index 4 gives 4, index 0 gives 0.
        // Index at or past the item count gives -1.
        int result = -1;
        if (index < mFolderItems.size()) {
            result = mFolderItems.get(index).getLocation().position;
            if (mOriginalPosition >= 0 && index > mOriginalPosition) {
                // There is an original position and it was before this index,
                // meaning that the indices are offset by one.
                result--;
                if (mHolePosition >= 0 && index > mHolePosition) {
                    // There is a hole and it is before the index, so the
                    // indices are shifted again.
                    result++;
                }
            } else if (mHolePosition >= 0 && index >= mHolePosition) {
                // There is a hole and it is at or before this index,
                // so indices are offset by one.
                result++;
            }
        }
        // The last case ("else") (when original is after index) does not
        // cause any change in position/index.
        return result;
    }

    @Override
    public int getDefaultPage() {
        return 0;
    }

    @Override
    public int getHomePage() {
        return 0;
    }

    @Override
    public int[] getPages() {
        return new int[] {
                0
        };
    }

    @Override
    public long getItemId(int position) {
        Item item = mFolderItems.get(position);
        return item.getUniqueId();
    }

    @Override
    public int getIndex(long id) {
        int result = -1;
        // Returns -1 when no item has this id.
        for (Item item : mFolderItems) {
            if (item.getUniqueId() == id) {
                result = mFolderItems.indexOf(item);
                break;
            }
        }
        return result;
    }

    /**
     * Removes holes in the current list. Each item's new location is saved.
     */
    public List<Item> removeHoles() {
        // Locations are rewritten in place to page 0 and position equal to the index. The returned
        // list is a new list holding the same Item objects. The hole and original position are
        // left unchanged.
        List<Item> allItems = new ArrayList<Item>(mFolderItems);
        for (int position = 0; position < allItems.size(); position++) {
            Item item = mFolderItems.get(position);
            item.getLocation().page = 0;
            item.getLocation().position = position;
        }
        return allItems;
    }

    /**
     * Makes room for an item by putting a hole in the position content.
     * @param position The position to make room for.
     * @param item The item that will be added.
     */
    public void makeRoom(int position, Item item) {
        // Listeners are notified only when the hole actually moves.
        if (setHole(position)) {
            notifyPageItemOrderChanged();
        }
    }

    /**
     * Create a hole at the supplied position. If the hole position is
     * under another item, a space for the item will appear.
     * @param holePosition where the hole should be.
     * @return True if the hole position changed.
     */
    public boolean setHole(int holePosition) {
        boolean result = false;
        // Clamped to 0..item count, where the item count means after the last item. With 5 items,
        // 9 becomes 5 and -1 becomes 0, so this cannot clear a hole; clearPickup() does that.
        int clampedPosition = MathUtil.clamp(holePosition, 0, mFolderItems.size());
        if (clampedPosition != mHolePosition) {
            mHolePosition = clampedPosition;
            result = true;
        }
        return result;
    }

    /**
     * @return The hole position or -1 if no hole is set.
     */
    public int getHolePosition() {
        return mHolePosition;
    }

    public boolean hasHole() {
        return mHolePosition != -1;
    }

    /**
     * Used for icons with long press on an open folder to prepare a move.
     * @param item The item that will be moved.
     */
    public void pickup(Item item) {
        // The hole starts at the item's stored position, not at its list index.
        mHolePosition = item.getLocation().position;
        mOriginalPosition = mHolePosition;
        notifyContentChanged();
    }

    public void clearPickup() {
        // Unlike pickup(), this does not notify listeners.
        mHolePosition = -1;
        mOriginalPosition = -1;
    }

    @Override
    public boolean isItemPickedUp(Item item) {
        return hasHole() && item.getLocation().position == mOriginalPosition;
    }

    /**
     * Drops an item. The item has to exist in the model to ensure identity.
     * This function finds the item and places it a the current hole position,
     * and removes the hole.
     * @param itemToDrop The item to drop.
     */
    public void dropItem(Item itemToDrop) {
        // Falls back to the original slot when there is no hole; when both are -1, nothing
        // changes.
        int destination = getHolePosition();
        if (destination == -1) {
            // No hole set, so put the item back at its original position.
            destination = mOriginalPosition;
        }

        if (destination != -1) {
            int numItems = mFolderItems.size();
            if (mOriginalPosition < numItems) {
                // The original slot is removed before inserting, so the destination indexes the
                // shortened list. With 5 items, original 1 and hole 3, the item ends at index 3 of
                // 5.
                mFolderItems.remove(mOriginalPosition);
                mFolderItems.add(Math.min(destination, mFolderItems.size()), itemToDrop);
            } else {
                mFolderItems.remove(numItems - 1);
                mFolderItems.add(itemToDrop);
            }
            clearPickup();
        }
    }

    @Override
    public void onModelChanged() {
        int beforeUpdate = mFolderItems.size();
        // Must run before the list is replaced, since it compares the old list with the model's
        // new one.
        if (mOriginalPosition > 0) {
            updateOriginalHolePosition();
        }

        mFolderItems.clear();
        mFolderItems.addAll(mModel.getItems());

        if (mFolderItems.size() != beforeUpdate) {
            // Locations are renumbered only when the item count changed.
            removeHoles();
        }
        notifyContentChanged();
    }

    @Override
    public void onModelItemChanged(Item itemChanged) {
        for (Item item : mFolderItems) {
            if (item.equals(itemChanged)) {
                notifyPageItemChanged(item.getUniqueId());
            }
        }
    }

    /**
     * Acts only when the model shrank. The original position defaults to the new last index, or -1
     * for an empty model. It is searched by unique id only when a different item now sits at the
     * old index, and the last match wins. Example: 5 items become 4 and the original moves from 2
     * to 1, so mOriginalPosition becomes 1.
     */
    private void updateOriginalHolePosition() {
        List<Item> newItemsInModel = mModel.getItems();
        int newSize = newItemsInModel.size();
        if (mFolderItems.size() > newSize) {
            int newOriginal = newSize - 1;
            if (mOriginalPosition < newSize) {
                Item originalInFolder = mFolderItems.get(mOriginalPosition);
                long uniqueId = originalInFolder.getUniqueId();
                Item originalInModel = newItemsInModel.get(mOriginalPosition);
                if (uniqueId != originalInModel.getUniqueId()) {
                    for (int position = 0; position < newSize; position++) {
                        Item item = newItemsInModel.get(position);
                        if (item.getUniqueId() == uniqueId) {
                            newOriginal = position;
                        }
                    }
                }
            }
            mOriginalPosition = newOriginal;
        }
    }

    protected String getFolderName() {
        return mModel.getFolderName();
    }

    /**
     * Add a {@link FolderNameObserver} object
     */
    public void registerFolderNameObserver(FolderNameObserver folderNameObserver) {
        mFolderNameObservers.add(folderNameObserver);
    }

    /**
     * remove a {@link FolderNameObserver} object
     */
    public void unregisterFolderNameObserver(FolderNameObserver folderNameObserver) {
        mFolderNameObservers.remove(folderNameObserver);
    }

    public interface FolderNameObserver {
        /**
         * Called when the folder name has been changed
         */
        void onFolderNameChanged(String folderName);
    }

    public void setUninstallChecker(AppTrayAdapter.AdapterEnabledChecker checker) {
        mUninstallChecker = checker;
    }

    public boolean isItemUninstallable(Item item) {
        // With no checker set, every item counts as uninstallable.
        return mUninstallChecker != null ? mUninstallChecker.isEnabled(item) : true;
    }

    @Override
    public void onFolderNameChanged(long folderId, String folderName) {
        // folderId is not checked, so every observer hears every folder rename.
        for (FolderNameObserver folderNameObserver : mFolderNameObservers) {
            folderNameObserver.onFolderNameChanged(folderName);
        }
    }

    @Override
    public void onFolderAdded(String pageViewName) {
        // Do nothing
    }

    @Override
    public void onFolderChanged(long folderId) {
        // Do nothing
    }
}
