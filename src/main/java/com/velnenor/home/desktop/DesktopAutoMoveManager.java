/*
 * Moves other items out of the way while one desktop item is dragged or a widget is resized, and
 * puts them back once their original spots are free again. A drag or resize press snapshots every
 * item on the page into mItemsOnPage and mItemLocationMap; each later move updates
 * mDraggedItemLocation and queues work on an AutoMoveHandler rather than doing it inline. A
 * delayed auto-move message pushes overlapped items aside through DesktopAutoMover, while restore
 * messages move displaced items back to their saved locations. Item locations are changed in
 * place, and listeners are then told which items moved. setAutoMoveHandler must be called before
 * any method that posts or removes messages.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.ViewConfiguration;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class handles automatically moving of {@link Item}s that overlap with an {@link Item} that
 * is dragged.
 *
 * Utilizes the DesktopAutoMover, which handles the actual movement logic.
 */
public class DesktopAutoMoveManager {

    /**
     * Sentinel meaning no dragged location is known yet; the manager only copies it, so this
     * shared instance is not mutated here.
     */
    public static final ItemLocation INVALID_ITEM_LOCATION =
            new ItemLocation(Integer.MAX_VALUE, -1);

    /**
     * Enum to represent which direction the user is dragging an item.
     */
    public enum DragDirection {
        /**
         * Set by onItemDragged or onResizeFrameResized and passed to every DesktopAutoMover.move
         * call.
         */
        UP, DOWN, LEFT, RIGHT
    }

    // the interface that notifies interested listeners when items have been auto-moved
    public interface AutoMoveEventListener {
        /**
         * Called on the handler's looper after item locations have already been changed in place;
         * from the auto-move path the list holds every overlapped item, including any whose
         * location did not change.
         */
        public void onItemsAutoMoved(List<Item> items);
    }

    /**
     * Static handler class to avoid handler leaks.
     */
    public static class AutoMoveHandler extends Handler {

        /**
         * Posted with a 200 ms delay and removed before each re-post, so auto-moving happens only
         * once pointer or resize motion pauses.
         */
        private static final int WHAT_AUTO_MOVE = 0;

        /**
         * Restores displaced items whose saved and current locations are both clear of the dragged
         * location.
         */
        private static final int WHAT_RESTORE_LOCATIONS = 1;

        /**
         * Sent when the dragged location changes page; restores every item unconditionally, then
         * snapshots the new page.
         */
        private static final int WHAT_RESTORE_ALL_LOCATIONS = 2;

        private final WeakReference<DesktopAutoMoveManager> mManager;

        public AutoMoveHandler(DesktopAutoMoveManager manager) {
            mManager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            // The manager is only weakly referenced; a message delivered after it is collected is
            // dropped.
            DesktopAutoMoveManager manager = mManager.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                case WHAT_AUTO_MOVE:
                    List<Item> overlappedItems = manager.getOverlappedItems();
                    if (!overlappedItems.isEmpty()) {
                        boolean hasMovedItems = manager.autoMoveOverlappedItems(overlappedItems);
                        if (hasMovedItems) {
                            manager.notifyItemsAutoMoved(overlappedItems);
                        }
                    }
                    break;

                case WHAT_RESTORE_LOCATIONS:
                    manager.restoreLocationsIfNeeded(false);
                    break;

                case WHAT_RESTORE_ALL_LOCATIONS:
                    manager.restoreLocationsIfNeeded(true);
                    // onItemDragged has already written the new page into mDraggedItemLocation, so
                    // this snapshots the destination page, not the one just restored.
                    manager.saveLocations(manager.mDraggedItemLocation.page);
                    break;

                default:
                    break;
            }
        }

    }

    // Compare two items based on their area
    private static final Comparator<Item> sAreaComparator = new Comparator<Item>() {
        @Override
        public int compare(Item item1, Item item2) {
            int result = 0;
            ItemLocation loc1 = item1.getLocation();
            ItemLocation loc2 = item2.getLocation();
            if (loc1 != null && loc2 != null) {
                GridRect grid1 = loc1.grid;
                GridRect grid2 = loc2.grid;
                int area1 = grid1.colSpan * grid1.rowSpan;
                int area2 = grid2.colSpan * grid2.rowSpan;
                // Sorts by descending area, e.g. a 2x2 item (area 4) against a 1x1 item (area 1)
                // gives 1 - 4 = -3, so the larger item comes first; a null location on either side
                // compares as equal.
                result = area2 - area1;
            }
            return result;
        }
    };

    private final List<AutoMoveEventListener> mListeners;

    /**
     * Passed to the mover and to vacancy checks as the bounds items may occupy.
     */
    private final Grid mGrid;

    private final DesktopModel mModel;

    private final DesktopAutoMover mAutoMover;

    // Sparse array containing the uid of every item and its stored position.
    // The positions preserved here are initial positions before the items
    // start auto-moving due to the dragged item overlapping them.
    private final LongSparseArray<ItemLocation> mItemLocationMap;

    // all items on the current page
    private final List<Item> mItemsOnPage;

    // the last location of a dragged item
    private final ItemLocation mDraggedItemLocation;

    // distance in pixels a touch can wander before we think the user is dragging
    private final int mTouchSlop;

    /**
     * Dereferenced by reset, onDestroy and every drag or resize callback, so it must be set before
     * any of them run.
     */
    private AutoMoveHandler mHandler;

    // used to identify item drag movement direction
    private int mPreviousX;
    private int mPreviousY;

    /**
     * Becomes true once any auto-move changes an item, and stays true until the next drag start,
     * resize press or reset; restores do not clear it.
     */
    private boolean mHasMovedItems = false;

    /**
     * Not cleared by reset, so a new drag starts with the direction left by the previous one until
     * motion updates it.
     */
    private DragDirection mDragDirection = DragDirection.UP;

    public DesktopAutoMoveManager(Context context, Grid grid, DesktopModel model) {
        mGrid = grid;
        mModel = model;
        // Scaled to the display density, so thresholds derived from it are in pixels.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A copy is used because this object is later changed with set(), which must not alter the
        // shared sentinel.
        mDraggedItemLocation = ItemLocation.copy(INVALID_ITEM_LOCATION);
        mAutoMover = new DesktopAutoMover(mGrid);
        mItemLocationMap = new LongSparseArray<>();
        mItemsOnPage = new ArrayList<>();
        mListeners = new ArrayList<>();
    }

    public void setAutoMoveHandler(AutoMoveHandler handler) {
        mHandler = handler;
    }

    /**
     * Removes pending messages and clears stored items and listeners.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mItemLocationMap.clear();
        mItemsOnPage.clear();
        mListeners.clear();
    }

    /**
     * Unlike onDestroy, keeps registered listeners and the drag direction.
     */
    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        mDraggedItemLocation.set(INVALID_ITEM_LOCATION);
        mHasMovedItems = false;
        mPreviousX = 0;
        mPreviousY = 0;
        mItemLocationMap.clear();
        mItemsOnPage.clear();
    }

    public void registerListener(AutoMoveEventListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public boolean hasMovedItems() {
        return mHasMovedItems;
    }

    /**
     * Drops any pending auto-move and runs a non-forced restore next, so items still overlapping
     * the dragged location stay where they were pushed.
     */
    public void cancelAutoMove() {
        mHandler.removeMessages(AutoMoveHandler.WHAT_AUTO_MOVE);
        mHandler.removeMessages(AutoMoveHandler.WHAT_RESTORE_LOCATIONS);
        mHandler.sendEmptyMessage(AutoMoveHandler.WHAT_RESTORE_LOCATIONS);
    }

    /**
     * The page's items are kept in largest-first order, which the overlap and restore passes then
     * follow; copies are stored so later in-place changes to item locations do not alter the
     * snapshot.
     */
    public void saveLocations(int page) {
        mItemsOnPage.clear();
        mItemsOnPage.addAll(mModel.getItemsOnPage(page));
        Collections.sort(mItemsOnPage, sAreaComparator);
        mItemLocationMap.clear();
        for (Item item : mItemsOnPage) {
            mItemLocationMap.put(item.getUniqueId(), ItemLocation.copy(item.getLocation()));
        }
    }

    public void restoreLocationsIfNeeded(boolean force) {
        List<Item> movedItems = new ArrayList<Item>();
        for (Item item : mItemsOnPage) {
            ItemLocation storedLoc = mItemLocationMap.get(item.getUniqueId());
            ItemLocation loc = item.getLocation();
            // Items with no saved entry, or already at their saved spot, are skipped.
            if (storedLoc != null && !storedLoc.equals(loc)) {
                if (force) {
                    // A forced restore ignores both overlap and vacancy, returning the item even
                    // onto the dragged area.
                    loc.set(storedLoc);
                    movedItems.add(item);
                } else if (!storedLoc.overlaps(mDraggedItemLocation)
                        && !loc.overlaps(mDraggedItemLocation)) {
                    // The dragged location is not added here because the overlap checks above
                    // already keep restores off it.
                    List<ItemLocation> locations = new ArrayList<>();
                    for (Item itemOnPage : mItemsOnPage) {
                        locations.add(itemOnPage.getLocation());
                    }
                    // Removes the first element equal to this item's location so its own footprint
                    // does not block its return.
                    locations.remove(item.getLocation());
                    boolean isVacant = DesktopAutoMover.isLocationVacant(storedLoc, locations,
                            null, mGrid);
                    if (isVacant) {
                        loc.set(storedLoc);
                        movedItems.add(item);
                    }
                    locations.clear();
                }
            }
        }

        if (!movedItems.isEmpty()) {
            notifyItemsAutoMoved(movedItems);
        }
    }

    public void onItemDragStarted(int x, int y, int page) {
        mHandler.removeCallbacksAndMessages(null);
        // Only the page is kept from the sentinel, so the first onItemDragged sees a changed
        // location and, on the same page, queues a non-forced restore.
        mDraggedItemLocation.set(INVALID_ITEM_LOCATION);
        mDraggedItemLocation.page = page;
        mHasMovedItems = false;
        mPreviousX = x;
        mPreviousY = y;
        saveLocations(page);
    }

    public void onItemDragged(int x, int y, ItemLocation itemLocation) {
        // A repeat of the same location skips both restore messages.
        if (!mDraggedItemLocation.equals(itemLocation)) {
            int oldPage = mDraggedItemLocation.page;
            mDraggedItemLocation.set(itemLocation);
            if (oldPage != itemLocation.page) {
                mHandler.removeMessages(AutoMoveHandler.WHAT_RESTORE_ALL_LOCATIONS);
                // The 5 ms delay lets rapid page changes collapse into a single forced restore.
                mHandler.sendEmptyMessageDelayed(AutoMoveHandler.WHAT_RESTORE_ALL_LOCATIONS, 5);
            } else {
                mHandler.removeMessages(AutoMoveHandler.WHAT_RESTORE_LOCATIONS);
                mHandler.sendEmptyMessage(AutoMoveHandler.WHAT_RESTORE_LOCATIONS);
            }
        }

        int deltaX = Math.abs(x - mPreviousX);
        int deltaY = Math.abs(y - mPreviousY);
        // Direction is only updated for small steps: with a slop of 24, moving dx = 10, dy = 3
        // gives RIGHT, while a jump with dx = 30 keeps the old direction. Ties, including no
        // motion at all, fall to the vertical branch, so dx = dy = 0 yields UP.
        if (deltaX < mTouchSlop && deltaY < mTouchSlop) {
            if (deltaX > deltaY) {
                mDragDirection = x > mPreviousX
                        ? DragDirection.RIGHT
                        : DragDirection.LEFT;
            } else {
                mDragDirection = y > mPreviousY
                        ? DragDirection.DOWN
                        : DragDirection.UP;
            }
        }

        // With a slop of 24 the step is 4, so the 10-pixel move above reschedules auto-move; a
        // slop under 10 still yields a step of 1.
        int step = Math.max(mTouchSlop / 5, 1);
        if (deltaX > step || deltaY > step) {
            mHandler.removeMessages(AutoMoveHandler.WHAT_AUTO_MOVE);
            mHandler.sendEmptyMessageDelayed(AutoMoveHandler.WHAT_AUTO_MOVE, 200);
        }
        mPreviousX = x;
        mPreviousY = y;
    }

    public void onResizeFramePressed(Item widgetItem, int page) {
        mHandler.removeCallbacksAndMessages(null);
        // The widget's own frame becomes the area other items must avoid.
        mDraggedItemLocation.set(widgetItem.getLocation());
        mHasMovedItems = false;
        saveLocations(page);
        // Removing the widget from both snapshots keeps it out of every overlap, move and restore
        // pass.
        mItemLocationMap.remove(widgetItem.getUniqueId());
        mItemsOnPage.remove(widgetItem);
    }

    public void onResizeFrameResized(ItemLocation location) {
        if (!mDraggedItemLocation.equals(location)) {
            boolean resizedFromLeft;
            GridRect oldGrid = mDraggedItemLocation.grid;
            GridRect newGrid = location.grid;
            // A moved origin means the top or left edge was dragged, so direction comes from the
            // origin change; otherwise it comes from the span change.
            if (newGrid.col != oldGrid.col || newGrid.row != oldGrid.row) {
                resizedFromLeft = true;
            } else {
                resizedFromLeft = false;
            }
            if (resizedFromLeft) {
                int deltaRow = newGrid.row - oldGrid.row;
                int deltaCol = newGrid.col - oldGrid.col;
                // E.g. origin col 2 → 1 with row unchanged gives deltaCol = -1 and LEFT. Equal row
                // and column changes favour the vertical direction; when both are zero, as in the
                // span branch for a page-only change, the direction is left unchanged.
                if (deltaRow != 0 && Math.abs(deltaRow) >= Math.abs(deltaCol)) {
                    mDragDirection = deltaRow > 0
                            ? DragDirection.DOWN
                            : DragDirection.UP;
                } else if (deltaCol != 0 && Math.abs(deltaCol) >= Math.abs(deltaRow)) {
                    mDragDirection = deltaCol > 0
                            ? DragDirection.RIGHT
                            : DragDirection.LEFT;
                }
            } else {
                int deltaRowSpan = newGrid.rowSpan - oldGrid.rowSpan;
                int deltaColSpan = newGrid.colSpan - oldGrid.colSpan;
                if (deltaRowSpan != 0 && Math.abs(deltaRowSpan) >= Math.abs(deltaColSpan)) {
                    mDragDirection = deltaRowSpan > 0
                            ? DragDirection.DOWN
                            : DragDirection.UP;
                } else if (deltaColSpan != 0 && Math.abs(deltaColSpan) >= Math.abs(deltaRowSpan)) {
                    mDragDirection = deltaColSpan > 0
                            ? DragDirection.RIGHT
                            : DragDirection.LEFT;
                }
            }

            mDraggedItemLocation.set(location);
            mHandler.removeMessages(AutoMoveHandler.WHAT_AUTO_MOVE);
            // The restore posted below runs after 50 ms, so it normally completes before this 200
            // ms auto-move.
            mHandler.sendEmptyMessageDelayed(AutoMoveHandler.WHAT_AUTO_MOVE, 200);
            mHandler.removeMessages(AutoMoveHandler.WHAT_RESTORE_LOCATIONS);
            mHandler.sendEmptyMessageDelayed(AutoMoveHandler.WHAT_RESTORE_LOCATIONS, 50);
        }
    }

    private List<Item> getOverlappedItems() {
        List<Item> overlappedItems = new ArrayList<Item>();
        for (Item item : mItemsOnPage) {
            ItemLocation loc = item.getLocation();
            // Overlapped items come out in the largest-first order set by saveLocations.
            boolean overlapXY = mDraggedItemLocation.overlaps(loc);
            if (overlapXY) {
                overlappedItems.add(item);
            }
        }
        return overlappedItems;
    }

    private boolean autoMoveOverlappedItems(List<Item> overlappedItems) {
        boolean hasMoved = false;

        // Occupancy list: every item on the page plus the dragged area, minus the items about to
        // be moved.
        List<ItemLocation> locations = new ArrayList<ItemLocation>();
        for (Item item : mItemsOnPage) {
            locations.add(item.getLocation());
        }
        // add dragged item location, to keep items from occupying the same location
        locations.add(mDraggedItemLocation);
        for (Item overlappedItem : overlappedItems) {
            locations.remove(overlappedItem.getLocation());
        }

        // create a map of current locations and new locations
        // the new location is from cache if possible,
        // otherwise the current location is copied
        // the current location items are then moved to their new locations
        Map<ItemLocation, ItemLocation> locationMap =
                new HashMap<ItemLocation, ItemLocation>();
        for (Item overlappedItem : overlappedItems) {
            ItemLocation itemLocation = overlappedItem.getLocation();

            ItemLocation storedLocation = mItemLocationMap.get(overlappedItem.getUniqueId());
            // An overlapped item is first snapped back to its saved spot if that spot is vacant;
            // it is then added to occupancy so later items avoid it.
            if (storedLocation != null && !storedLocation.equals(itemLocation)) {
                boolean isVacant = DesktopAutoMover.isLocationVacant(storedLocation, locations, null, mGrid);
                if (isVacant) {
                    itemLocation.set(storedLocation);
                    locations.add(itemLocation);
                    hasMoved = true;
                    continue;
                }
            }
            // Keyed by the item's live location object; the copy is what the mover changes, so
            // nothing is applied unless a move succeeds.
            locationMap.put(itemLocation, ItemLocation.copy(itemLocation));
        }

        // Values come out in HashMap order, not the area order used above.
        List<ItemLocation> locationsToMove = new ArrayList(locationMap.values());

        boolean success = false;
        switch (locationsToMove.size()) {
            case 0:
                break;

            case 1:
                success = mAutoMover.move(locationsToMove.get(0),
                        mDraggedItemLocation, mDragDirection, locations, null);
                break;

            default:
                success = mAutoMover.move(mDraggedItemLocation,
                        mDragDirection, locations, locationsToMove);
                // If the group move fails, items are placed one at a time, each placed copy
                // joining occupancy so later ones avoid it; the first failure stops the loop and
                // leaves success false.
                if (!success) {
                    for (ItemLocation loc : locationsToMove){
                        success = mAutoMover.move(loc, mDraggedItemLocation,
                                mDragDirection, locations, null);
                        if (!success) {
                            break;
                        } else {
                            locations.add(loc);
                        }
                    }
                }
                break;
        }

        // Copies are applied to items only on overall success; a partial one-by-one placement that
        // later failed is discarded.
        if (success) {
            Set<Map.Entry<ItemLocation, ItemLocation>> entrySet = locationMap.entrySet();
            for (Map.Entry<ItemLocation, ItemLocation> entry : entrySet) {
                ItemLocation itemLoc = entry.getKey();
                ItemLocation newLoc = entry.getValue();
                itemLoc.set(newLoc);
            }
            hasMoved = true;
        }

        // ORed so a single successful pass keeps the flag set for the rest of the drag.
        mHasMovedItems |= hasMoved;
        locations.clear();
        locationsToMove.clear();
        locationMap.clear();
        return hasMoved;
    }

    private void notifyItemsAutoMoved(List<Item> items) {
        // Listeners are called in registration order; null listeners were already rejected at
        // registration.
        for (AutoMoveEventListener listener : mListeners) {
            listener.onItemsAutoMoved(items);
        }
    }

}
