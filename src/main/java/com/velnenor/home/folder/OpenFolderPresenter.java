/*
 * Drives an open folder: it opens and closes an OpenFolderView, launches or offers to uninstall
 * clicked items, starts drags from the folder on long press and accepts drops into it. Mode flags
 * read at open decide two things: whether clicks uninstall instead of launch, and whether items
 * dragged out are kept. The dragged item view is shared state, set when a drag starts and cleared
 * when it is dropped, completed or canceled. The adapter's pickup and hole state is driven from
 * the same drag. setView and setAdapter must be called before open, since open and the drag code
 * use mView and mAdapter, and onDestroy detaches every registered listener.
 */
package com.velnenor.home.folder;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.UninstallApplicationDialogFragment;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.presenter.view.ActivityItemView;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for an open folder.
 */
public class OpenFolderPresenter implements DialogActionResultHandler.DialogActionListener,
       OpenFolderAdapter.FolderNameObserver, PageItemViewListener {

    /**
     * Listeners are notified in the order they were added; the list allows duplicates, so a
     * listener added twice gets every event twice.
     */
    private final List<OpenFolderPresenterListener> mListeners =
            new ArrayList<OpenFolderPresenterListener>();

    private Context mContext;

    private OpenFolderView mView;

    /**
     * Guards open and close so repeated calls do nothing; also cleared when the view itself
     * reports that it closed.
     */
    private boolean mIsOpen;

    private boolean mIsPersistentMode;

    private boolean mIsUninstallMode;

    /**
     * Raw mode flags from the last open; the two booleans above are derived from its low bits.
     */
    private int mMode;

    private OpenFolderModel mModel;

    private TransferHandler mTransferHandler;

    private DialogHandler mDialogHandler;

    private OpenFolderDropTarget mDropTarget;

    private OpenFolderAdapter mAdapter;

    /**
     * The open_folder component of the view; it carries the drop target and is the space that drag
     * coordinates are projected into.
     */
    private Component mDropTargetView;

    private Scene mScene;

    /**
     * First entry of the default folder-name array; a folder with exactly this name shows the edit
     * icon.
     */
    private String mDefaultLabel;

    private StatisticsManager mStatisticsManager;

    /**
     * The item view that the user started dragging from the folder, or null if no item from the
     * folder is being dragged.
     */
    private PageItemView mDraggedView = null;

    private OpenFolderView.OpenFolderViewListener mOpenFolderViewListener =
            new OpenFolderView.OpenFolderViewListener() {
        @Override
        public void onOpen() {
        }

        @Override
        public void onClose() {
            // The flag is cleared before listeners are told, so a listener that calls open again
            // is not ignored.
            mIsOpen = false;
            notifyClose();
        }

        @Override
        public void onLabelClicked() {
            // Opens the rename dialog with the current name; its result arrives in
            // onDialogActionPerformed through the FOLDER_NAME registration made in the
            // constructor.
            String tag = DialogFactory.Action.FOLDER_NAME.getTag();
            FolderNameDialogFragment dialog = FolderNameDialogFragment.newInstance(
                    DialogFactory.Action.FOLDER_NAME.getActionCode(),
                    R.string.home_folder_dialog_folder_name_txt, mModel.getFolderName());
            DialogFactory.showDialog(tag, dialog);
        }

        @Override
        public void onDeleteClicked() {
           notifyDelete();
        }

        @Override
        public void onOutsideClicked() {
            OpenFolderPresenter.this.close(true);
        }
    };

    private DragSource mDragSource = new DragSource() {

        @Override
        public void onTransferCompleted(Transferable transferData, DropEvent event) {
            // For a drop that is not local, the outcome decides the item's fate: a persistent
            // target takes it out of the folder, a folder in persistent mode gets it back, and
            // otherwise it is removed. After a removal the adapter compacts the gaps.
            if (!event.isLocal) {
                if (event.targetPersistent) {
                    // Dropped on a persistent target, remove the item from the folder.
                    mModel.removeItemWithId(mDraggedView.getItem().getUniqueId());
                    mAdapter.removeHoles();
                } else if (mIsPersistentMode) {
                    // The folder is in persistent mode, so put the item back in the folder.
                    if (mDraggedView != null) {
                        mAdapter.dropItem(mDraggedView.getItem());
                    }
                } else {
                    // Otherwise just remove it.
                    mModel.removeItemWithId(mDraggedView.getItem().getUniqueId());
                    mAdapter.removeHoles();
                }
            }
            // Every outcome clears the dragged view and the adapter's pickup, so the next long
            // press starts from a clean state.
            mDraggedView = null;
            mAdapter.clearPickup();
        }

        @Override
        public void onTransferCanceled(Transferable transferData) {
            // The dragged component was hidden when the drag began, so it is made visible again
            // before the item is put back and the content refreshed.
            transferData.getComponent().setVisible(true);
            mAdapter.clearPickup();
            if (mDraggedView != null) {
                mAdapter.dropItem(mDraggedView.getItem());
                mDraggedView = null;
                mAdapter.notifyContentChanged();
            }
        }
    };

    /**
     * Interface for listening to changes in the open folder.
     */
    public interface OpenFolderPresenterListener {
        /**
         * Called when a folder is closed.
         *
         * @param removingRecent True if an item from the folder is being dragged.
         */
        void onClose(boolean removingRecent);

        /**
         * Called when the delete button is clicked.
         */
        void onDelete();

        /**
         * Called after a drag has been started from a long-pressed item in the folder.
         */
        void onFolderItemLongPressed(Item pressedItem);
    }

    /**
     * Create an instance.
     *
     * @param scene The object that represents the root level.
     * @param model The model to display the open folder.
     * @param statisticsManager The manager for statistics.
     * @param dialogHandler The handler that takes care of dialogs.
     * @param transferHandler A transfer handler for handle transfers of items.
     */
    public OpenFolderPresenter(Scene scene, OpenFolderModel model,
            StatisticsManager statisticsManager, DialogHandler dialogHandler,
            TransferHandler transferHandler) {
        // The application context is kept instead of the scene's own context, so the presenter
        // holds no reference to a shorter-lived context.
        mContext = scene.getContext().getApplicationContext();
        mScene = scene;
        mModel = model;
        mStatisticsManager = statisticsManager;
        mTransferHandler = transferHandler;

        mDialogHandler = dialogHandler;
        // Rename results are routed to this presenter until onDestroy removes the registration.
        mDialogHandler.addDialogActionListener(
                DialogFactory.Action.FOLDER_NAME.getActionCode(), this);

        // The drop target observes the model so it can cancel an ongoing drag whose item has
        // vanished from the folder.
        mDropTarget = new OpenFolderDropTarget(scene);
        mModel.addModelObserver(mDropTarget);

        mDefaultLabel =  mContext.getResources().getStringArray(
                R.array.home_folder_name_default_txt)[0];
    }

    /**
     * Open the folder.
     *
     * @param closedFolderView The view representing the closed folder that is displayed.
     * @param mode The mode flags to use when opening the folder, where bit 1 means uninstall
     * mode and bit 2 means persistent mode.
     */
    public void open(Component closedFolderView, int mode) {
        // Mode is read only when the folder is actually opened. Example: mode 3 sets both
        // persistent and uninstall mode, and mode 2 sets persistent mode only.
        if (!mIsOpen) {
            mMode = mode;
            mIsPersistentMode = (mMode & 2) == 2;
            mIsUninstallMode = (mMode & 1) == 1;
            // The delete button appears only in uninstall mode; the edit icon depends on the
            // adapter's current folder name.
            mView.setShowDeleteButton(mIsUninstallMode);
            updateEditIconVisibility(mAdapter.getFolderName());
            mView.open(closedFolderView);
            mIsOpen = true;
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.home_accessibility_folder_opened));
            }
        }
    }

    /**
     * Close the folder.
     *
     * @param animated true if the close should be animated else false.
     */
    public void close(boolean animated) {
        if (mIsOpen) {
            // The open flag is cleared right away rather than waiting for the view's onClose
            // callback.
            mView.close(animated);
            mIsOpen = false;
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility != null && accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.home_accessibility_folder_closed));
            }
        }
    }

    @Override
    public void onClicked(PageItemView clickedView) {
        // Outside uninstall mode a start is counted only when the view reports that it handled the
        // click. In uninstall mode only uninstallable activity items shown by an ActivityItemView
        // with a non-null label open the dialog; other clicks are ignored.
        Item item = clickedView.getItem();
        if (!isInUninstallMode()) {
            if (clickedView.handleClick(mContext)) {
                mStatisticsManager.incrementStartCount(item);
            }
        } else if (mAdapter != null && mAdapter.isItemUninstallable(item)) {
            if (item instanceof ActivityItem) {
                String title = null;
                if (clickedView instanceof ActivityItemView) {
                    title = ((ActivityItemView) clickedView).getLabel();
                }
                if (title != null) {
                    showUninstallDialog((ActivityItem) item, title);
                }
            }
        }
    }

    @Override
    public void onLongPress(PageItemView pressedView) {
        handleOnLongPressEvent(pressedView);
    }

    /**
     * Add a OpenFolderPresenterListener.
     *
     * @param listener The listener to add.
     */
    public void addOpenFolderPresenterListener(OpenFolderPresenterListener listener) {
        mListeners.add(listener);
    }

    /**
     * Remove a OpenFolderPresenterListener.
     *
     * @param listener The listener to remove.
     */
    public void removeOpenFolderPresenterListener(OpenFolderPresenterListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Set the view that should be animated. The view must be set in order for this presenter to
     * work correctly.
     *
     * @param view The view to use when animating.
     */
    public void setView(OpenFolderView view) {
        // A null view is ignored and the previous view stays. Otherwise the view gets the
        // listener, and the drop target is attached to its open_folder component under the
        // DropTarget.DropTarget property.
        if (view != null) {
            mView = view;
            view.setListener(mOpenFolderViewListener);
            mDropTargetView = mView.findById(R.id.open_folder);
            mDropTargetView.setProperty("DropTarget.DropTarget", mDropTarget);
        }
    }

    /**
     * Whether the presenter is in uninstall mode or not
     *
     * @return true if in uninstall mode else false
     */
    public boolean isInUninstallMode() {
        return mIsUninstallMode;
    }

    /**
     * This method must be invoked when this presenter is not in use any more so that all
     * listener references are removed.
     */
    public void onDestroy() {
        // Detaches from the view, model, dialog handler and listeners; after this the presenter
        // gets no more callbacks from those sources.
        if (mView != null) {
            mView.setListener((OpenFolderView.OpenFolderViewListener) null);
        }
        mModel.removeModelObserver(mDropTarget);
        mDialogHandler.removeDialogActionListener(
                DialogFactory.Action.FOLDER_NAME.getActionCode());
        mListeners.clear();
    }

    /**
     * Tell if an item is dragged from the open folder at the moment.
     *
     * @return true if an item is dragged from the open folder at the moment.
     */
    public boolean isInTransfer() {
        // All three checks must hold, so a transfer started by some other drag source never counts
        // even while this folder has a dragged view.
        return (mDraggedView != null && mTransferHandler.isInTransfer() &&
                mTransferHandler.isOurTransfer(mDragSource));
    }

    private void notifyClose() {
        for (OpenFolderPresenterListener listener : mListeners) {
            // Passes true while an item picked from this folder is still being dragged.
            listener.onClose(mDraggedView != null);
        }
    }

    private void notifyDelete() {
        for (OpenFolderPresenterListener listener : mListeners) {
            listener.onDelete();
        }
    }

    private void notifyLongPress(Item pressedItem) {
        for (OpenFolderPresenterListener listener : mListeners) {
            listener.onFolderItemLongPressed(pressedItem);
        }
    }

    /**
     * Reports a one-by-one span for every item, so a dragged folder item always takes a single
     * cell.
     */
    private class OpenFolderTransferable extends PageItemViewTransferable {

        public OpenFolderTransferable(PageItemView view) {
            super(view);
        }

        @Override
        public int getRowSpan() {
            return 1;
        }

        @Override
        public int getColSpan() {

            return 1;
        }
    }

    @Override
    public void onDialogActionPerformed(int actionCode, Bundle data) {
        // Other action codes are ignored, and a missing bundle or missing message string leaves
        // the name unchanged; the announcement formats the new name into the renamed text.
        if (actionCode == DialogFactory.Action.FOLDER_NAME.getActionCode()) {
            if (data != null) {
                String folderName = data.getString("message");
                if (folderName != null) {
                    mModel.setFolderName(folderName);
                    Accessibility accessibility = mScene.getAccessibility();
                    if (accessibility.isEnabled()) {
                        accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                String.format(mScene.getContext().getString(
                                R.string.home_accessibility_folder_renamed), folderName));
                    }
                }
            }
        }
    }

    private void handleOnLongPressEvent(PageItemView pressedView) {
        // A drag starts only when no transfer is running, the view is draggable and the folder is
        // not in uninstall mode.
        if (!mTransferHandler.isInTransfer() && pressedView.isDraggable() && !isInUninstallMode()) {
            mView.cancelItemPressed();
            // The dragged view is recorded before startTransfer, so drag callbacks that run during
            // the start already see it; the adapter pickup and hiding the view follow.
            mDraggedView = pressedView;
            mTransferHandler.startTransfer(mDragSource, 6, new OpenFolderTransferable(pressedView));
            mAdapter.pickup(pressedView.getItem());
            mDraggedView.setVisible(false);
            notifyLongPress(pressedView.getItem());
        }
    }

    /**
     * Manages the drop target for the {@link OpenFolderView}. This is the receiving part of the
     * drag and drop operation.
     */
    private class OpenFolderDropTarget implements ModelObserver, DropTarget {

        /**
         * Grid height captured on enter; over uses it to find the scroll zones.
         */
        float mViewHeight;

        /**
         * Last index computed under the pointer; HoleMaker.run also moves it to where room was
         * made.
         */
        private int mDragPosition;

        private final HoleMaker mHoleMaker = new HoleMaker();

        /**
         * Reused buffer for the pointer projected into the drop component, x at index 0 and y at
         * index 1.
         */
        float[] mCoordsOver = new float[2];

        /**
         * The scene's root view, used only to post and remove HoleMaker, so hole changes run later
         * from the view's message queue instead of inside over.
         */
        private final View mPostman;

        public OpenFolderDropTarget(Scene scene) {
            mPostman = scene.getView();
        }

        @Override
        public void onModelChanged() {
            // During this target's transfer, a dragged item that is no longer among the model's
            // items cancels the transfer.
            if (inTransferMode() && mDraggedView != null) {
                List<Item> items = mModel.getItems();
                if (items != null && !items.contains(mDraggedView.getItem())) {
                    mTransferHandler.cancelTransfer();
                }
            }
        }

        @Override
        public void onModelItemChanged(Item item) {
        }

        @Override
        public void drop(Transferable transferable, int action, Image dragImage,
                DropCallback dropCallback) {

            // Item animations are turned off and the item placed before the drop is reported
            // finished. The gaps are then removed, and the resulting list is written back to the
            // model before the content refreshes.
            mView.enableItemAnimations(false);
            mAdapter.dropItem(transferable.getItem());
            mDraggedView = null;
            dropCallback.dropFinished(1, new DropEvent(true, 4, true));

            List<Item> items = mAdapter.removeHoles();
            mModel.updateModelAndItems(items);
            mAdapter.notifyContentChanged();
        }

        @Override
        public boolean enter(Transferable transferable, Image dragImage,
                com.velnenor.home.transfer.DropTarget.TransferEvent event) {

            // Entry is always accepted; only the grid height is refreshed.
            mViewHeight = mView.getGridHeight();
            return true;
        }

        @Override
        public void over(Transferable transferable, Image dragImage,
                com.velnenor.home.transfer.DropTarget.TransferEvent event) {

            // Scroll the content when the drag is within the top or bottom eighth of the grid.
            ComponentTransform.projectScreenPointOnComponent(mDropTargetView,
                    event.xScreenItemPosition, event.yScreenItemPosition, mCoordsOver);

            // Example: with a grid height of 800, y below 100 scrolls by -1 and y above 700
            // scrolls by 1, once per over call.
            if (mCoordsOver[1] < mViewHeight / 8) {
                mView.scrollContent(-1);
            } else if (mCoordsOver[1] > mViewHeight * 7 / 8) {
                mView.scrollContent(1);
            }

            int itemPositionUnderCursor =
                    mView.getItemIndexAtScreenLocation(mCoordsOver);

            int itemCount = mAdapter.getItemCount();
            // Turns the count into the last index; an empty adapter gives 0 rather than -1.
            itemCount = Math.max(0, itemCount - 1);

            // Use last position as default if no position could be found.
            if (itemPositionUnderCursor < 0 ||
                    itemPositionUnderCursor > itemCount) {
                mDragPosition = itemCount;
                mHoleMaker.updateHole(itemCount);
            } else {
                PageItemView intersectedItemView =
                        mAdapter.getItemView(itemPositionUnderCursor);
                mDragPosition = itemPositionUnderCursor;
                if (intersectedItemView != null && intersectedItemView.isVisible()) {
                    // Which half of the item the pointer is over picks the zone: up to 0.5 is the
                    // left half, above it the right half.
                    float fraction = mView.getItemViewFraction(mCoordsOver);

                    if (fraction <= 0.5f) {
                        handleMoveLeftZone(mDragPosition);

                    } else if (fraction > 0.5f) {
                        handleMoveRightZone(mDragPosition);
                    } else {
                        mHoleMaker.cancel();
                    }
                } else {
                    // Over a missing or hidden item the pending hole is canceled. The method
                    // returns when the position lies within the item count; otherwise it sets a
                    // hole there and makes empty room.
                    mHoleMaker.cancel();
                    if (mDragPosition <= mAdapter.getItemCount()) {
                        return;
                    }

                    if (mAdapter.setHole(mDragPosition)) {
                        mAdapter.makeRoom(mDragPosition, null);
                    }
                }
            }
        }

        @Override
        public void exit(Transferable transferable, Image dragImage) {
            // Leaving the folder cancels any pending hole and closes the folder with animation.
            mHoleMaker.cancel();
            OpenFolderPresenter.this.close(true);
        }

        private boolean isRightEdge(int position) {
            int columns = mView.getNumberOfColumns();
            // Example: with 4 columns, positions 3, 7 and 11 are right edges.
            return (position % columns == columns - 1);
        }

        /**
         * If the hole is already at the position or just after it, nothing changes; a hole before
         * it moves to the position; otherwise it moves one past, except on a right edge. Example:
         * 4 columns, hole 6, position 2 gives hole 3.
         */
        private void handleMoveRightZone(int position) {
            if (mAdapter.getHolePosition() ==
                    position + 1 || mAdapter.getHolePosition() == position) {
                mHoleMaker.cancel();

            } else if (mAdapter.getHolePosition() < position) {
                mHoleMaker.updateHole(position);

            } else if (!isRightEdge(position)) {
                mHoleMaker.updateHole(position + 1);
            }
        }

        /**
         * If the hole is already at the position or just before it, nothing changes; a hole before
         * it moves to position minus one, otherwise to the position. Example: hole 1 and position
         * 4 give hole 3.
         */
        private void handleMoveLeftZone(int position) {
            if (mAdapter.getHolePosition() ==
                    position - 1 || mAdapter.getHolePosition() == position) {
                mHoleMaker.cancel();

            } else if (mAdapter.getHolePosition() < position) {
                mHoleMaker.updateHole(position - 1);

            } else {
                mHoleMaker.updateHole(position);
            }
        }

        private boolean inTransferMode() {
            return (mTransferHandler != null &&
                    mTransferHandler.isInTransfer() && mTransferHandler.isOurTransfer(this));
        }

        /**
         * Holds at most one pending hole move, so rapid pointer moves collapse into the latest
         * one.
         */
        private final class HoleMaker implements Runnable {

            private int mHolePosition = -1;

            @Override
            public void run() {
                if (mDraggedView != null) {
                    // Room is made only while an item from this folder is being dragged, and the
                    // drag position follows the new hole.
                    mAdapter.makeRoom(mHolePosition, mDraggedView.getItem());
                    mDragPosition = mHolePosition;
                }
            }

            private boolean updateHole(int position) {
                boolean updated = false;
                // The same position returns false without reposting, so repeated over calls on one
                // slot do not restart the pending move.
                if (position != mHolePosition) {
                    mHolePosition = position;
                    mPostman.removeCallbacks(this);
                    mPostman.post(this);
                    updated = true;
                }
                return updated;
            }

            private void cancel() {
                // Resetting to -1 means the next updateHole with any valid index posts again.
                mHolePosition = -1;
                mPostman.removeCallbacks(this);
            }
        }
    }

    public void setAdapter(OpenFolderAdapter adapter) {
        // Swapping adapters moves the folder-name registration; a null adapter only unregisters
        // the old one.
        if (mAdapter != null) {
            mAdapter.unregisterFolderNameObserver(this);
        }
        if (adapter != null) {
            adapter.registerFolderNameObserver(this);
        }
        mAdapter = adapter;
    }

    private void showUninstallDialog(ActivityItem item, String title) {
        String tag = DialogFactory.Action.UNINSTALL_APPLICATION.getTag();
        // The dialog gets the shown label along with the activity's package and name.
        UninstallApplicationDialogFragment dialog =
                UninstallApplicationDialogFragment.newInstance(
                DialogFactory.Action.UNINSTALL_APPLICATION.getActionCode(), title,
                item.getPackageName(), item.getName());
        DialogFactory.showDialog(tag, dialog);
    }

    public void locateItem(Item item) {
        mView.locateItem(item);
    }

    @Override
    public void onFolderNameChanged(String name) {
        updateEditIconVisibility(name);
    }

    private void updateEditIconVisibility(String newName) {
        // A null name does not equal the default label, so the edit icon is hidden.
        if (mDefaultLabel.equals(newName)) {
           mView.setShowEditIcon(true);
        } else {
           mView.setShowEditIcon(false);
        }
    }
}
