/*
 * Runs the app tray: pages of items filled by an adapter, a side drawer with sort modes,
 * uninstall, search and get-app entries, a page indicator, drag and drop, an uninstall mode and
 * search results coming back from a separate activity. The constructor reads strings, registers
 * dialog listeners and builds the drop target and the page indicator. The setters for view,
 * adapter, drawer adapter, sorter and folder opener must be called before lifecycle and input
 * callbacks, because those use the fields without null checks. A long press starts a transfer
 * through mDragSource, and the inner drop target follows the hover to schedule holes, folder hints
 * and page switches. It then commits the drop through ItemCreator callbacks posted on the
 * main-thread handler. Reordering is allowed only while the sorter is in own order, and
 * mDraggedView is shared by the drag source and the drop target.
 */
package com.velnenor.home.apptray;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.UninstallApplicationDialogFragment;
import com.velnenor.home.apptray.AppTrayDrawerAdapter.AppTrayDrawerItemData;
import com.velnenor.home.apptray.AppTrayDrawerLoadHelper.AppTrayDrawerItemType;
import com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderHintCreator;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.presenter.view.ActivityItemView;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.presenter.view.PageIndicatorView;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup.ItemAnimationType;
import com.velnenor.home.ui.pageview.PageViewGroupListener;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The AppTrayPresenter handles the app tray.
 */
public class AppTrayPresenter
        implements ActivityResultHandler.ActivityResultListener, AppTrayDrawerListener,
        PageItemViewListener, PageViewGroupListener, PageIndicatorView.Listener {

    /**
     * The different app tray states.
     */
    public enum AppTray_State {
        /** Uninstall mode. */
        APPTRAY_STATE_UNINSTALL,
        /** Normal state of the app tray. */
        APPTRAY_STATE_NORMAL
    };

    /** Opens and closes folders */
    private FolderOpener mFolderOpener;

    /** The app tray grid. */
    private Grid mGrid;

    /** The app tray view. */
    private AppTrayView mView;

    /** The app tray model. */
    private AppTrayModel mAppTrayModel;

    /** The app tray adapter which takes care of filling the pages with items. */
    private AppTrayAdapter mAdapter;

    /** The app tray drawer list. */
    private AppTrayDrawerAdapter mDrawerAdapter;

    /** The app tray sorter. */
    private AppTraySorter mAppTraySorter;

    /** The application context. */
    private Context mContext;

    /** The title string(s) for the category displayed on the page indicator. */
    private String mCategoryTitleAlphabetical;
    /**
     * Like the alphabetical title, these are read once in the constructor from string resources;
     * getCategoryTitleFromSortMode picks one per sort mode, and the downloaded title is used as a
     * format string filled with the current downloaded-activity count.
     */
    private String mCategoryTitleMostUsed;
    private String mCategoryTitleDownloaded;
    private String mCategoryTitleOwnOrder;

    /** Handler for statistics. */
    private StatisticsManager mStatisticsManager;

    /** Handler for packages, used to check if activities can be uninstalled. */
    private PackageHandler mPackageHandler;

    /** Handler for starting activities for result. */
    private IntentHandler mIntentHandler;

    /** The scene. */
    private Scene mScene;

    /** Handler for drag and drop transfers. */
    private TransferHandler mTransferHandler;

    /** The view for the page indicator. */
    private AppTrayPageIndicatorView mPageIndicatorView;

    /** Factor to scale the folder hint with */
    private float mFolderHintScaleFactor;

    /** State of the app tray, uninstall mode or normal */
    private AppTray_State mState = AppTray_State.APPTRAY_STATE_NORMAL;

    /** The page item view which is being dragged, on user interaction */
    private PageItemView mDraggedView = null;

    /** Tutorial for the apptray drawer */
    private boolean mAppTrayDrawerTutorial;

    /** Helper for managing folders in the model */
    private FolderManager mFolderManager;

    /** Listener for opening folders */
    private FolderOpener.OpenFolderListener mOpenFolderListener;

    /** A flag to indicate if we should display a help toast regarding changing the sort mode. */
    private boolean mShowChangeCategoryErrorSwipeHelp = true;

    /** The current count of error swipes, it is used for providing help for changing category. */
    private int mChangeCategoryErrorSwipeCount = 0;

    /** A flag that indicates if the current error swipe already have been counted. */
    private boolean mCurrentErrorSwipeCounted = false;

    /**
     * The single drop target, built in the constructor and attached to the view in setView; while
     * a drag hovers it is also registered as a model observer.
     */
    private final ApptrayDropTarget mDropTarget;

    /**
     * Shown when transfer mode starts and closed when a transfer is cancelled, when
     * exitTransferMode runs or in close paths.
     */
    private AppTrayDropZonePresenter mDropZonePresenter;

    /**
     * The constructor registers two listeners on this handler, one for the uninstall-application
     * action code and one for the uninstall-folder action code.
     */
    private DialogHandler mDialogHandler;

    /** Create and handle folders */
    private ItemCreator mCreator;

    /** Task runner which posts things on the main thread */
    private Handler mMainThreadHandler;

    /**
     * Set each time the folder delete button is pressed in an opened folder; its result returns
     * through FolderUninstallDialogActionListener, not through this reference.
     */
    private FolderUninstallDialogFragment mFolderUninstallDialogFragment;


    /**
     * Receives the outcome of transfers this presenter starts in handleOnLongPressEvent; both
     * callbacks clear mDraggedView, which the drop target reads to tell a drag that began in this
     * tray from an item arriving from another source.
     */
    private DragSource mDragSource = new DragSource() {
        @Override
        public void onTransferCanceled(Transferable transferable) {
            // The component was hidden on long press in editable mode, so it is shown again
            // whatever the outcome.
            Component component = transferable.getComponent();
            component.setVisible(true);
            // Releases the adapter's picked-up item before the dragged one is put back with
            // dropItem.
            mAdapter.clearPickup();
            if (mDraggedView != null) {
                //The dragged item is picked up when the drag starts
                //If the transfer is canceled then we need to put it back
                if (isEditable() && itemExists(mDraggedView.getItem())) {
                    mAdapter.dropItem(mDraggedView.getItem());
                }
            }
            // Resets the same UI that exitTransferMode resets, then re-lays out the pages so the
            // restored item appears.
            mDraggedView = null;
            mDropZonePresenter.close(true);
            mPageIndicatorView.setVisible(true);
            mAdapter.notifyContentChanged();
            mView.endTransferZoom(true);
        }

        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent event) {
            // Outside own order nothing was picked up from the adapter, so only the dragged-view
            // reference needs clearing.
            if (!isEditable()) {
                mDraggedView = null;
                return;
            }
            // Drops onto this tray's own target were already committed in drop(); only drops
            // accepted by another target are handled here.
            if (!event.isLocal) {
                // The pickup is released first, then the transferred item is passed as a
                // one-element list to the model's storage write under the "apptray" page view
                // name.
                if (event.targetPersistent) {
                    List<Item> removeItem = new ArrayList<>(1);
                    removeItem.add(transferable.getItem());
                    mAdapter.clearPickup();
                    mAppTrayModel.writeToStorageAndUpdate("apptray", removeItem);
                } else if (mDraggedView != null) {
                    mAdapter.dropItem(mDraggedView.getItem());
                    mAdapter.notifyContentChanged();
                }
            }
            mDraggedView = null;
        }

        // Membership in the model's current list, so it depends on Item equality rather than on
        // the view still existing.
        private boolean itemExists(Item item) {
            return mAppTrayModel.getItems().contains(item);
        }
    };


    /**
     * Static, so it keeps counting across presenter instances in the same process; onClicked uses
     * it to send the launch tracking event only once every 20 launches.
     */
    private static int sSessionAppStartCount = 0;


    /**
     * Drop target for the tray pages. enter() registers it as a model observer and accepts only in
     * own order; over() hit-tests the hovered cell to drive page switching, delayed holes and
     * folder hints; drop() commits one of four outcomes; exit() and cleanup() undo hover state. It
     * also cancels the transfer if the dragged item disappears from the model.
     */
    private class ApptrayDropTarget implements ModelObserver, DropTarget {

        /**
         * Direction read by mPageSwitcher on each run; written by switchPageIfNeeded, so the
         * direction can change while the switcher stays scheduled.
         */
        private boolean mSwitchToNextPage;

        /**
         * Whether mPageSwitcher is currently scheduled; switchPageIfNeeded only reschedules when
         * this changes, so repeated over() calls in the same edge zone do not restart the first
         * wait.
         */
        private boolean mSwitchingPages = false;

        /**
         * Cell index on the current page in row-major order, row times columns plus column, for
         * example row 2 and column 1 on a 4-column grid give 9; -1 before the first hover, and
         * also set by HoleMaker when a delayed hole is made.
         */
        private int mDragPosition = -1;

        /** The item hidden in order to make room for the dragged item */
        private Item mSpillOverItem = null;

        /** Margin from the sides of the grid in which we switch page */
        private int mPageSwitchMarginLeft;
        /**
         * Pixel offsets and durations from resources: the right margin mirrors the left one, the
         * nudge offset widens the band in which isCloseToNextPage reports an edge, and the two
         * durations are millisecond delays passed to postDelayed for repeated and first page
         * switches.
         */
        private int mPageSwitchMarginRight;
        private int mPageSwitchNudgeOffset;
        private int mMinPageSwitchDuration;
        private int mFirstPageSwitchWaitDuration;
        /**
         * Computed lazily on the first editable enter(); -1 means not yet computed. Example: cell
         * width 200 and icon 96 give (200 - 72) / 2 = 64.
         */
        private int mMoveMargin = -1;

        /** If hovering over a legal folder target, this is its item id */
        private long mOverlappedFolderId = Long.MIN_VALUE;

        /**
         * While a folder would be created, mHintView is drawn in place of mHiddenView, and
         * mHiddenItemId holds the hidden item's id; Long.MIN_VALUE + 1 means no hint is active, a
         * sentinel distinct from the Long.MIN_VALUE used for mOverlappedFolderId.
         */
        private Image mHintView = null;
        private PageItemView mHiddenView = null;
        private long mHiddenItemId = Long.MIN_VALUE + 1;

        /**
         * The scene's Android view, used only to post and remove delayed runnables for the hole
         * maker and the page switcher, so both run on the UI thread.
         */
        private final View mPostman;
        private final HoleMaker mHoleMaker = new HoleMaker();
        private FolderHintCreator mFolderHintCreator;

        /**
         * Hole maker to possibly make room for a dragged item. A hole is created
         * only after the dragged item has hovered over the same place for some time.
         * If we're not hovering over a space between the two sides of the hole, we can
         * cancel the hole without any further side effects and the user never noticed.
         */
        private final class HoleMaker implements Runnable {
            /**
             * Page and position of the pending hole; -1 for both means none is pending.
             */
            private int mHolePage = -1;
            private int mHolePosition = -1;
            /**
             * Runs after the hover delay: the adapter opens the hole, and the item pushed out of
             * the page, if any, comes back as spill-over and is hidden; a previous spill-over that
             * is not the same item is shown again.
             */
            @Override
            public void run() {
                Item oldSpillOverItem = mSpillOverItem;
                mSpillOverItem = mAdapter.makeRoom(mHolePage, mHolePosition);
                if (oldSpillOverItem != null && oldSpillOverItem != mSpillOverItem) {
                    setItemVisibility(oldSpillOverItem, true);
                }
                if (mSpillOverItem != null) {
                    PageItemView viewItem = getPageItemView(mHolePage, mSpillOverItem);
                    if (viewItem != null) {
                        viewItem.setVisible(false);
                    }
                }
                // The hole position becomes the drag position, so a drop right after this lands in
                // the hole.
                mDragPosition = mHolePosition;
            }
            /**
             * Reschedules only when the target cell changes, so hovering on one cell lets the 300
             * ms timer run out while any move to a new cell restarts it; returns whether the
             * target changed.
             */
            private boolean updateHole(int page, int location) {
                boolean changed;
                if (page != mHolePage || location != mHolePosition) {
                    mHolePage = page;
                    mHolePosition = location;
                    mPostman.removeCallbacks(this);
                    mPostman.postDelayed(this, 300);
                    changed = true;
                } else {
                    changed = false;
                }
                return changed;
            }
            /**
             * Clears the pending target and the scheduled run; a hole already made in the adapter
             * stays until cleanup or the adapter removes it.
             */
            private void cancel(boolean visible) {
                mHolePage = -1;
                mHolePosition = -1;
                mPostman.removeCallbacks(this);
            }
        }

        /**
         * Switches one page per run and reposts itself every mMinPageSwitchDuration, but only
         * while this target owns the running transfer, so it stops on its own once the transfer
         * ends.
         */
        private Runnable mPageSwitcher = new Runnable() {
            @Override
            public void run() {
                boolean ourTransfer = inTransferMode();
                if (ourTransfer) {
                    int currentPage = mView.getCurrentPage();
                    int pageCount = mView.getPageCount();
                    if (mSwitchToNextPage) {
                        // Forward moves one page unless on the last page; there a new page is
                        // appended and shown only if the current page has items and the tray is
                        // editable. Example: with 3 pages, hovering the right edge of non-empty
                        // page 2 adds page 3 and jumps to it.
                        if (currentPage < pageCount - 1) {
                            mView.setCurrentPage(mView.getCurrentPage() + 1, null);
                        } else {
                            if (!mAdapter.isPageEmpty(currentPage) && isEditable()) {
                                // create a new page and set it to be the current page
                                int pageIndex = mAdapter.addPage();
                                mAdapter.notifyContentChanged();
                                mView.setCurrentPage(pageIndex, null);
                            }
                        }
                    } else {
                        // Leaving an empty trailing page backwards cancels the pending hole and,
                        // after the animation, re-lays out the pages unless the adapter's hole is
                        // still on the page that was left.
                        if (mAdapter.isPageEmpty(currentPage) && currentPage > 0
                                && currentPage == pageCount - 1) {
                            mHoleMaker.cancel(true);
                            mView.setCurrentPage(currentPage - 1, new Animation.Adapter() {
                                @Override
                                public void onFinish(Animation anim) {
                                    if (mAdapter.getHolePage() != currentPage) {
                                        mAdapter.notifyContentChanged();
                                    }
                                }
                            });
                        } else {
                            mView.setCurrentPage(currentPage - 1, null);
                        }
                    }
                    // Repeat interval for as long as the finger stays in the edge zone;
                    // stopPageSwitching removes it.
                    mPostman.postDelayed(this, mMinPageSwitchDuration);
                }
            }
        };

        /**
         * Searches all built pages, so it finds the item even after a page switch.
         */
        private void setItemVisibility(Item item, boolean visible) {
            PageItemView itemView = getPageItemView(item);
            if (itemView != null) {
                itemView.setVisible(visible);
            }

        }

        /**
         * Null when the page view is not built or the item has no view on it.
         */
        private PageItemView getPageItemView(int page, Item item) {
            PageView pageView = mView.findPage(page);
            return pageView != null ? pageView.getItem(item) : null;
        }

        /**
         * Tries to find an item on one of the pages
         * @param item The item to search for
         * @return The item view, null if not found
         */
        private PageItemView getPageItemView(Item item) {
            // Linear scan in page order; returns the first page view that holds the item.
            for (int i = 0; i < mView.getPageCount(); ++i) {
                PageItemView itemView = getPageItemView(i, item);
                if (itemView != null) {
                    return itemView;
                }
            }
            return null;
        }

        /**
         * True only when a transfer is running and the handler reports this target as its owner;
         * gates the page switcher and the model-change check.
         */
        private boolean inTransferMode() {
            return mTransferHandler != null
                    && mTransferHandler.isInTransfer()
                    && mTransferHandler.isOurTransfer(this);
        }

        /**
         * Reads all edge margins and durations once; the folder hint creator uses the outer
         * mScene, which the presenter's constructor assigns before it builds this target.
         */
        public ApptrayDropTarget(Scene scene, Resources res) {
            mPageSwitchMarginLeft = res.getDimensionPixelOffset(
                    R.dimen.apptray_page_switch_margin_left);
            mPageSwitchMarginRight = res.getDimensionPixelOffset(
                    R.dimen.apptray_page_switch_margin_right);
            mPageSwitchNudgeOffset = res.getDimensionPixelOffset(
                    R.dimen.apptray_page_switch_nudge_offset);
            mMinPageSwitchDuration = res.getInteger(
                    R.integer.apptray_min_page_switch_duration);
            mFirstPageSwitchWaitDuration = res.getInteger(
                    R.integer.apptray_first_page_switch_wait_duration);
            mSwitchingPages = false;
            mPostman = scene.getView();
            mFolderHintCreator = new FolderHintCreator(mScene);
        }

        /**
         * Registers for model changes until cleanup() removes it, computes the move margin once,
         * resets the overlapped folder, and accepts the transfer only in editable (own order)
         * mode.
         */
        @Override
        public boolean enter(Transferable transferable,
                Image transferImage,
                TransferEvent event) {
            boolean isEditable = isEditable();
            mAppTrayModel.addModelObserver(this);
            if (isEditable && mMoveMargin == -1) {
                ResourceManager rm = HomeApplication.getResourceManager(mContext);
                final int iconWidth = rm.getDimensionPixelSize(R.dimen.icon_image_size);
                final int cellwidth = mGrid.getCellWidth();
                mMoveMargin = (cellwidth - (iconWidth * 3 / 4)) / 2;
            }
            mOverlappedFolderId = Long.MIN_VALUE;
            return isEditable;
        }

        @Override
        public void over(Transferable transferable, Image transferImage, TransferEvent event) {

            // Page switching is handled before the editability check, so switching can run even
            // when the hit test below is skipped.
            int currentPage = mView.getCurrentPage();
            PageView pageView = mView.findPage(currentPage);
                float[] coords = new float[2];

                // The nudge band is wider than the switch margin: inside it switchPageIfNeeded is
                // asked, and it schedules only within the narrower margin; outside it any
                // scheduled switching stops.
                if (isCloseToNextPage(event.xScreenTouchPosition)) {
                    switchPageIfNeeded(event.xScreenTouchPosition);
                } else {
                    stopPageSwitching();
                }

                // The hit test only runs in own order and when the current page view exists; the
                // screen point is projected into page-local coordinates first.
                if (isEditable() && pageView != null) {
                    ComponentTransform.projectScreenPointOnComponent(pageView,
                            event.xScreenItemPosition, event.yScreenItemPosition, coords);

                    // find the item we are about to hit
                    float col = MathUtil.clamp(getCol(coords[0]), 0, mGrid.getNumCols() - 0.0001f);
                    float row = MathUtil.clamp(getRow(coords[1]), 0, mGrid.getNumRows() - 0.0001f);

                    Item intersectedItem = getItemAtLocation((int) col, (int) row);

                    PageItemView itemView = pageView.getItem(intersectedItem);
                    mDragPosition = (int) row * mGrid.getNumCols() + (int) col;

                    // An item counts as hit only while its view is visible or a folder hint is
                    // showing, since the hint hides the item's view.
                    if (intersectedItem != null
                            && ((itemView != null && itemView.isVisible())
                                    || (mHintView != null && mHintView.isVisible()))) {
                        // The fractional column picks the zone: below 0.3 means insert before the
                        // item, above 0.7 means insert after it, and the middle 40% means folder
                        // interaction. Example: col 2.85 gives 0.85, the right zone for position
                        // row * cols + 2.
                        float colFract = col - (int) col;
                        if (colFract < 0.3f) {
                            handleMoveLeftZone(currentPage, mDragPosition);
                        } else if (colFract > 0.7f) {
                            handleMoveRightZone(currentPage, mDragPosition);
                        } else {
                            // In the middle zone no reordering should happen, so any pending hole
                            // is dropped.
                            mHoleMaker.cancel(false);

                            Item transferItem = transferable.getItem();
                            // createContainer means both items can form a new folder;
                            // addToContainer means the hovered item is a container that accepts
                            // the dragged one.
                            boolean createContainer = mAppTrayModel.canCreateContainer(
                                    transferItem,
                                    intersectedItem);
                            boolean addToContainer = mAppTrayModel.acceptItem(
                                    intersectedItem,
                                    transferItem);
                            if (createContainer) {
                                // The hint is rebuilt only when hovering a different item than the
                                // one already hinted, not on every over() call.
                                if (intersectedItem.getUniqueId() != mHiddenItemId) {
                                    resetFolderHint();
                                    mOverlappedFolderId = Long.MIN_VALUE;
                                    mHiddenView = itemView;
                                    // createHint may return null; then the item's view stays
                                    // visible and the hidden id keeps its no-hint value.
                                    mHintView = mFolderHintCreator.createHint(mHiddenView);
                                    if (mHintView != null) {
                                        float iconXpos = mFolderHintCreator.getIconX(mHiddenView);
                                        float iconYpos = mFolderHintCreator.getIconY(mHiddenView);
                                        mHiddenView.setVisible(false);
                                        mHiddenItemId = intersectedItem.getUniqueId();
                                        // The hint is reparented before positioning so that the
                                        // hidden view's page coordinates plus the icon offsets
                                        // place it over the icon; it is then scaled by the factor
                                        // read in updateConfiguration.
                                        moveHintViewToCurrentPage();
                                        mHintView.setPosition(mHiddenView.getX() + iconXpos,
                                                mHiddenView.getY() + iconYpos);
                                        mHintView.setScaling(mFolderHintScaleFactor);
                                        mHintView.setVisible(true);
                                    }
                                }
                            } else if (addToContainer) {
                                // The folder's description is announced once per newly hovered
                                // folder; remembering its id stops a repeat on every over() call.
                                if (mOverlappedFolderId != intersectedItem.getUniqueId()) {
                                    Accessibility accessibility = mScene.getAccessibility();
                                    if (accessibility.isEnabled() && itemView != null) {
                                        accessibility.sendEvent(
                                                AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                                itemView.getButton().getDescription());
                                    }
                                    mOverlappedFolderId = intersectedItem.getUniqueId();
                                }
                                // Hovering an existing folder clears any creation hint left from a
                                // neighbouring item.
                                resetFolderHint();
                            }
                        }
                    } else {
                        // Over an empty cell or a hidden item: any hint, pending hole and hovered
                        // folder are cleared.
                        resetFolderHint();

                        //cancel any delayed hole creation
                        mHoleMaker.cancel(false);
                        mOverlappedFolderId = Long.MIN_VALUE;

                        // Only past the last item on the page is a hole set at once, without the
                        // HoleMaker delay, and only when setHole returns true. Example: a page
                        // with 10 items hovered at cell 12 gives 12 >= 10.
                        if (mDragPosition >= mAdapter.getItemsOnPage(currentPage)) {
                            if (mAdapter.setHole(currentPage, mDragPosition)) {
                                Item oldSpillOver = mSpillOverItem;
                                // Make room at the drag position; an item pushed out of
                                // the page is hidden while the hole exists.
                                mSpillOverItem = mAdapter.makeRoom(currentPage, mDragPosition);
                                // Same spill-over swap as in HoleMaker.run: the previous
                                // spill-over is shown again and the new one hidden.
                                if (oldSpillOver != null && oldSpillOver != mSpillOverItem) {
                                    setItemVisibility(oldSpillOver, true);
                                }
                                if (mSpillOverItem != null) {
                                    setItemVisibility(mSpillOverItem, false);
                                }
                                mAdapter.notifyContentChanged();
                            }
                        }
                    }
                }
        }

        /**
         * Commits a drop, trying in order: create a folder over a hinted item, add to an accepting
         * folder, place in an empty cell, or reject. Every path ends in dropFinished, with 0 and a
         * null event for failures and rejections, and most paths run cleanup().
         */
        @Override
        public void drop(final Transferable transferable,
                int actionSet,
                Image transferImage,
                final DropCallback dropCallback) {

            // Shared failure path for asynchronous item creation: a toast when the resource id is
            // non-zero, then empty pages are removed, hover state is cleaned, the pages are
            // re-laid out and the drop is reported with 0; onResult is filled in by each branch.
            class ResultBase implements ItemCreator.ResultListener {
                @Override
                public void onResult(Item result) {

                }

                @Override
                public void onFailure(int errorTextResourceId) {
                    if (errorTextResourceId != 0) {
                        Toast.makeText(mContext,
                                errorTextResourceId, Toast.LENGTH_SHORT).show();
                    }
                    mAdapter.removeEmptyPages();
                    cleanup();
                    mAdapter.notifyContentChanged();
                    dropCallback.dropFinished(0, null);
                }
            }

            // Outside own order the drop is refused at once and hover state is undone.
            if (!isEditable()) {
                dropCallback.dropFinished(0, null);
                cleanup();
                return;
            }

            // Item animations are switched off before the model is rewritten, and the drop result
            // is read at mDragPosition on the current page.
            mView.enableItemAnimations(false);
            Item overlappedItem = mAdapter.getItemAtLocation(mView.getCurrentPage(),
                    mDragPosition);

            final Item item = transferable.getItem();
            // Folder creation also requires the hint to be on the hovered item, so a drop in a
            // side zone onto an item does not make a folder.
            boolean hasVisibleHint = overlappedItem != null
                    && overlappedItem.getUniqueId() == mHiddenItemId;
            final boolean inFolderCreator = hasVisibleHint && overlappedItem != null
                    && mAppTrayModel.canCreateContainer(item, overlappedItem);
            final boolean inFolder = overlappedItem != null
                    && mAppTrayModel.acceptItem(overlappedItem, item);
            // A free slot means no item at the drag position, which includes a hole opened during
            // the hover.
            final boolean inFreeSlot = overlappedItem == null;

            // A non-null mDraggedView means the drag began with a long press in this tray;
            // otherwise the item came from another drag source and is not in this model.
            final boolean wasLocal = mDraggedView != null;
            // The hovered item goes into the folder list first and the dragged item second; each
            // branch builds its DropEvent with its own action value and the wasLocal flag.
            if (inFolderCreator) {
                List<Item> items = new ArrayList<>(2);
                final DropEvent dropEvent =
                        new DropEvent(true, 16, wasLocal);
                items.add(overlappedItem);
                items.add(item);
                // The result callback is delivered through mMainThreadHandler.
                mCreator.createFolder(items, new ResultBase() {
                    @Override
                    public void onResult(Item result) {
                        // Empty pages are removed before removeHoles, whose returned list is
                        // edited into the new model.
                        mAdapter.removeEmptyPages();
                        List<Item> newModel = mAdapter.removeHoles();
                        List<Item> removedItems = new ArrayList<>(2);
                        result.setPageViewName("apptray");
                        //The folder item takes the location of the overlapped item
                        result.setLocation(ItemLocation.copy(overlappedItem.getLocation()));
                        // For a local drag the dragged item also leaves the model and is reported
                        // as removed; a foreign item was never in this model.
                        if (wasLocal) {
                            removedItems.add(item);
                        }
                        removedItems.add(overlappedItem);
                        if (wasLocal) {
                            //Remove the dragged item if we are re-ordering items on the pageview
                            newModel.remove(item);
                        }
                        // The folder replaces the hovered item in the list.
                        newModel.remove(overlappedItem);
                        newModel.add(result);
                        // cleanup() unregisters this observer before the model update, so
                        // onModelChanged does not run here for an update that drops the dragged
                        // item.
                        cleanup();
                        mAppTrayModel.updateModelAndItems(newModel, removedItems);
                        dropCallback.dropFinished(1, dropEvent);
                        TrackingUtil.sendEvent(
                                "Apptray",
                                "FolderCreated", "", 0);
                        }
                    }, mMainThreadHandler);
                // The announcement is sent right away, while the folder itself is created
                // asynchronously through the callback.
                Accessibility accessibility = mScene.getAccessibility();
                    if (accessibility.isEnabled()) {
                        accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                mContext.getString(R.string.home_accessibility_folder_created));
                    }
            } else if (inFolder) {
                final DropEvent dropEvent =
                        new DropEvent(true, 8, wasLocal);
                mCreator.add(overlappedItem, item, new ResultBase() {
                    @Override
                    public void onResult(Item result) {
                        // Checks mDraggedView when the callback runs, rather than the captured
                        // wasLocal, to decide whether the dragged item must leave this model.
                        if (mDraggedView != null) {
                            // the dragged item came from the app tray and
                            // must be removed from the model
                            mAdapter.removeEmptyPages();
                            List<Item> newModel = mAdapter.removeHoles();
                            List<Item> removedItems = new ArrayList<Item>(1);
                            newModel.remove(item);
                            removedItems.add(item);
                            cleanup();
                            mAppTrayModel.updateModelAndItems(newModel, removedItems);
                            dropCallback.dropFinished(1, dropEvent);
                        } else {
                            // A foreign item leaves this model unchanged; only the pages are
                            // re-laid out.
                            mAdapter.removeEmptyPages();
                            cleanup();
                            mAdapter.notifyContentChanged();
                            dropCallback.dropFinished(1, dropEvent);
                        }
                        // The tracking value is the folder's item count after the add.
                        if (result instanceof FolderItem) {
                            TrackingUtil.sendEvent(
                                    "Apptray",
                                    "AppAddedToFolder", "",
                                    mAppTrayModel.getNumberOfItemsInFolder((FolderItem) result));
                        }
                    }
                }, mMainThreadHandler);
            } else if (inFreeSlot) {
                final DropEvent dropEvent =
                        new DropEvent(true, 4, wasLocal);
                // A local item is placed synchronously; a foreign one is first copied
                // asynchronously and the copy, renamed to the "apptray" page view, is placed.
                if (wasLocal) {
                    boolean moved = addFreeSlot(item);
                    dropCallback.dropFinished(1, dropEvent);
                    // The tracking event is sent only when dropItem reported a move.
                    if (moved && item != null) {
                        TrackingUtil.sendEvent(
                                "Apptray",
                                "ItemMoved", "", 0);
                    }
                } else {
                    mCreator.copy(item, new ResultBase() {
                        @Override
                        public void onResult(Item result) {
                            result.setPageViewName("apptray");
                            addFreeSlot(result);
                            dropCallback.dropFinished(1, dropEvent);
                        }
                    }, mMainThreadHandler);
                }
            } else {
                // Hovered item exists but neither forms nor accepts a folder: the drop is refused.
                mAdapter.removeEmptyPages();
                cleanup();
                mAdapter.notifyContentChanged();
                dropCallback.dropFinished(0, null);
            }
        }

        /**
         * Pages are re-laid out here only for foreign drags, since for local drags the drag source
         * callbacks handle layout.
         */
        @Override
        public void exit(Transferable transferable, Image transferImage) {
            cleanup();
            if (mDraggedView == null) {
                mAdapter.notifyContentChanged();
            }
        }

        /**
         * Registered only between enter() and cleanup(), so this reacts only while a drag hovers
         * this tray.
         */
        @Override
        public void onModelChanged() {
            if (inTransferMode()) {
                //finish the transfer if the model has changed and the dragged item no longer
                //exists in the model
                if (mDraggedView != null) {
                    List<Item> items = mAppTrayModel.getItems();
                    // Cancels the transfer when the dragged item has left the model; a null item
                    // list is ignored.
                    if (items != null && !items.contains(mDraggedView.getItem())) {
                        mTransferHandler.cancelTransfer();
                    }
                }
            }
        }

        @Override
        public void onModelItemChanged(Item item) {
        }

        /**
         * Safe to call repeatedly; it only removes the switcher's pending run and clears the
         * scheduled flag.
         */
        public void stopPageSwitching() {
            if (mPostman != null) {
                //clear any pending runnable
                mPostman.removeCallbacks(mPageSwitcher);
            }
            mSwitchingPages = false;
        }

        /**
         * Places the item through dropItem, removes empty pages, takes the hole-free list, cleans
         * up hover state and writes the list with no removed items; returns the flag dropItem
         * returned.
         */
        private boolean addFreeSlot(Item item) {
            boolean moved = mAdapter.dropItem(item);
            mAdapter.removeEmptyPages();
            List<Item> items = mAdapter.removeHoles();
            cleanup();
            mAppTrayModel.updateModelAndItems(items, new ArrayList<Item>());
            return moved;
        }

        /**
         * Last column check. Example: 4 columns and position 7 give 7 % 4 = 3, the right edge.
         */
        private boolean isRightEdge(int position) {
            return position % mGrid.getNumCols() == mGrid.getNumCols() - 1;
        }

        /**
         * Right zone means insert after the item. A hole already at the item or just after it
         * needs nothing. A hole earlier on the page means items shift left, so the slot after the
         * item is its own position. Otherwise the hole goes to position + 1, except in the last
         * column. Example: 4 columns, right of position 5, no hole: hole at 6.
         */
        private void handleMoveRightZone(int page, final int position) {
            if (mAdapter.getHolePage() == page
                    && (mAdapter.getHolePosition() == position + 1
                    || mAdapter.getHolePosition() == position)) {
                //cancel any delayed hole creation
                mHoleMaker.cancel(false);
            } else if (mAdapter.getHolePage() == page
                    && mAdapter.getHolePosition() < position) {
                mHoleMaker.updateHole(page, position);
            } else if (!isRightEdge(position)) {
                mHoleMaker.updateHole(page, position + 1);
            }

            resetFolderHint();
        }

        /**
         * Left zone means insert before the item. A hole at the item or just before it needs
         * nothing. A hole earlier on the page shifts items left, so the hole goes to position - 1.
         * Otherwise it goes to the item's own position. Example: hole at 2 and hovering left of 6
         * give a hole at 5.
         */
        private void handleMoveLeftZone(int page, final int position) {
            if (mAdapter.getHolePage() == page
                    && (mAdapter.getHolePosition() == position - 1
                    || mAdapter.getHolePosition() == position)) {
                //cancel any delayed hole creation
                mHoleMaker.cancel(false);
            } else if (mAdapter.getHolePage() == page
                    && mAdapter.getHolePosition() < position) {
                mHoleMaker.updateHole(page, position - 1);
            } else {
                mHoleMaker.updateHole(page, position);
            }

            resetFolderHint();
        }

        /**
         * Row-major index on the current page.
         */
        private Item getItemAtLocation(int col, int row) {
            final int pos = mGrid.getNumCols() * row + col;
            return mAdapter.getItemAtLocation(mView.getCurrentPage(), pos);
        }

        /**
         * Fractional cell coordinates; over() uses the fractional part to pick the left, middle or
         * right zone.
         */
        private float getRow(float y) {
            return y / mGrid.getCellHeight();
        }

        private float getCol(float x) {
            return x / mGrid.getCellWidth();
        }

        /**
         * Left of the left margin switches back; right of view width minus the right margin
         * switches forward. Example: width 1080 and right margin 40 switch forward for x > 1040.
         * Only a change of switching state schedules the first wait or cancels it, and the result
         * is true only when switching was just scheduled.
         */
        private boolean switchPageIfNeeded(final float x) {
            boolean result = false;
            boolean switchPage = false;
            final int switchThresholdLeft = mPageSwitchMarginLeft;
            final int switchThresholdRight = ((int) mView.getWidth()) - mPageSwitchMarginRight;
            if (x < switchThresholdLeft) { // switch to previous page
                mSwitchToNextPage = false;
                switchPage = true;
            } else if (x > switchThresholdRight) { // switch to next page
                mSwitchToNextPage = true;
                switchPage = true;
            }

            if (switchPage != mSwitchingPages) {
                mSwitchingPages = switchPage;
                mPostman.removeCallbacks(mPageSwitcher);
                if (mSwitchingPages) {
                    mPostman.postDelayed(mPageSwitcher, mFirstPageSwitchWaitDuration);
                    result = true;
                }
            }
            return result;
        }

        /**
         * Uses the margins widened by the nudge offset: the left band needs a page before the
         * current one, the right band compares the current page with the adapter's page count.
         * Example: margin 40 and nudge 20 give a left band of x < 60.
         */
        private boolean isCloseToNextPage(float x) {
            boolean result = false;
            int currentPage = mView.getCurrentPage();
            int pageCount = mAdapter.getPageCount();
            if (x < mPageSwitchMarginLeft + mPageSwitchNudgeOffset) {
                result = currentPage > 0;
            } else if (x > mView.getWidth() - (mPageSwitchMarginRight + mPageSwitchNudgeOffset)) {
                result = currentPage < pageCount;
            }
            return result;
        }

        /**
         * Undoes all hover state in order: shows the spill-over item, stops page switching,
         * cancels the pending hole, clears the pickup, unregisters from the model and removes the
         * folder hint; it can run more than once without harm to this state.
         */
        private void cleanup() {
            if (mSpillOverItem != null) {
                setItemVisibility(mSpillOverItem, true);
            }
            mSpillOverItem = null;
            stopPageSwitching();
            mHoleMaker.cancel(true);
            mAdapter.clearPickup();
            mAppTrayModel.removeModelObserver(this);
            resetFolderHint();
            mOverlappedFolderId = Long.MIN_VALUE;
        }

        /**
         * In order to draw the folder hint icon on top of the scroll container,
         * the hint icon must be a child of the current page
         */
        private void moveHintViewToCurrentPage() {
            int currentPageIndex = mView.getCurrentPage();
            PageView currentPageView = mView.findPage(currentPageIndex);
            if (currentPageView == null) {
                throw new IllegalStateException();
            }

            Component hintViewParent = mHintView.getParent();
            // If it's already a child of the page we are done
            if (hintViewParent != mHiddenView.getParent()) {
                if (hintViewParent != null) {
                    hintViewParent.removeChild(mHintView);
                }
                currentPageView.addChild(mHintView);
            }
        }

        /**
         * Does nothing when no hint is active; otherwise it hides and drops the hint, shows the
         * hidden item again and resets the hidden id.
         */
        private void resetFolderHint() {
            if (mHiddenItemId != Long.MIN_VALUE + 1) {
                if (mHintView != null) {
                    mHintView.setVisible(false);
                    mHintView = null;
                }
                if (mHiddenView != null) {
                    mHiddenView.setVisible(true);
                }
                mHiddenItemId = Long.MIN_VALUE + 1;
            }
        }
    }

    /**
     * @param scene The scene for this presenter
     * @param model The app tray model
     * @param statisticsManager responsible for tracking statistics about various events.
     * @param transferHandler The transfer handler
     * @param folderManager The FolderManager with helper functions for dealing with folders
     * @param packageHandler The PackageHandler
     * @param intentHandler The intent handler
     * @param grid The grid to be used for layout
     * @param dropZonePresenter The presenter for the drop zone
     * @param dialogHandler The dialog handler to be used
     * @param creator Creator for items
     * @param mainThreadHandler The handler run things on the main thread
     */
    public AppTrayPresenter(Scene scene, AppTrayModel model, StatisticsManager statisticsManager,
            TransferHandler transferHandler, FolderManager folderManager,
            PackageHandler packageHandler, IntentHandler intentHandler,
            Grid grid, AppTrayDropZonePresenter dropZonePresenter, DialogHandler dialogHandler,
            ItemCreator creator, Handler mainThreadHandler) {
        // The application context is kept, not the scene's own context; the strings for the page
        // indicator titles are read from it once.
        mContext = scene.getContext().getApplicationContext();

        Resources resources = mContext.getResources();
        mCategoryTitleAlphabetical = resources
                .getString(R.string.app_tray_drawer_list_item_categories_alphabetical);
        mCategoryTitleMostUsed = resources
                .getString(R.string.app_tray_drawer_list_item_categories_most_used);
        mCategoryTitleDownloaded = resources
                .getString(R.string.app_tray_drawer_list_item_categories_downloaded);
        mCategoryTitleOwnOrder = resources
                .getString(R.string.app_tray_drawer_list_item_categories_own_order);

        mAppTrayModel = model;
        mStatisticsManager = statisticsManager;
        mPackageHandler = packageHandler;
        mIntentHandler = intentHandler;
        mScene = scene;
        mTransferHandler = transferHandler;
        mFolderManager = folderManager;
        mOpenFolderListener = new AppTrayOpenFolderListener();
        // Runs before createPageIndicatorView, so its indicator null check skips the indicator
        // here; it also reads the folder hint scale factor.
        updateConfiguration(grid);

        // Built after mScene is assigned, because the drop target's constructor reads it.
        mDropTarget = new ApptrayDropTarget(scene, mContext.getResources());
        mDropZonePresenter = dropZonePresenter;
        mDialogHandler = dialogHandler;
        // On a confirmed uninstall the package and app names come from the dialog's bundle, the
        // uninstall counter grows, a tracking event carries the app's start count (0 without an
        // app name), and the package manager is asked to delete the package; a missing bundle or
        // package name does nothing.
        mDialogHandler.addDialogActionListener(
                DialogFactory.Action.UNINSTALL_APPLICATION.getActionCode(),
                new DialogActionResultHandler.DialogActionListener() {
                    @Override
                    public void onDialogActionPerformed(int actionCode, Bundle data) {
                        if (actionCode ==
                                DialogFactory.Action.UNINSTALL_APPLICATION.getActionCode()) {
                            if (data != null) {
                                String packageName =
                                        data.getString("applicationPackageName");
                                if (packageName != null) {
                                    // Tracking statistics for the activity.
                                    //package/app name and # times started
                                    String appName =
                                            data.getString("appName");

                                    mUninstallCount++;
                                    TrackingUtil.sendEvent(
                                            "Apptray",
                                            "AppUninstalled",
                                            packageName + "/" + appName,
                                            appName != null ?
                                            mStatisticsManager.getStartCount(packageName, appName)
                                            : 0);
                                    mContext.getPackageManager().deletePackage(packageName,
                                            null, 0);
                                }
                            }
                        }
                    }
        });
        mDialogHandler.addDialogActionListener(
                DialogFactory.Action.UNINSTALL_FOLDER.getActionCode(),
                new FolderUninstallDialogActionListener());

        // The indicator is created here, after updateConfiguration has run.
        createPageIndicatorView();
        mCreator = creator;
        mMainThreadHandler = mainThreadHandler;
    }

    /**
     * sets the instance of the FolderOpener instance.
     * @param opener The FolderOpener
     */
    public void setFolderOpener(FolderOpener opener) {
        mFolderOpener = opener;
    }

    /**
     * The view which this presenter will work against.
     * @param view the AppTrayView to be set
     */
    public void setView(AppTrayView view) {
        // Attaches the drop target to the view and marks the view as the background drop target.
        mView = view;
        mView.setProperty("DropTarget.DropTarget", mDropTarget);
        mView.setProperty("DropTarget.IsBackgroundDropTarget");
    }

    /**
     * Reset the view content based on the model content. Initial state for the view.
     */
    public void refreshViewContent() {
        // Rebuilds the pages from the model and sets the drawer's color filters to match the
        // current state.
        mAdapter.onModelChanged();
        final boolean isUninstallState = (mState == AppTray_State.APPTRAY_STATE_UNINSTALL);
        mDrawerAdapter.setupColorFilters(isUninstallState);
    }

    /**
     * Set the content model.
     * @param adapter the apptray page adapter to be used.
     */
    public void setAdapter(AppTrayAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * The drawer model.
     * @param drawerAdapter The adapter for the drawer list
     */
    public void setDrawerAdapter(AppTrayDrawerAdapter drawerAdapter) {
        mDrawerAdapter = drawerAdapter;
    }

    /**
     * Set sorter.
     * @param sorter sorts the content of the model.
     */
    public void setSorter(AppTraySorter sorter) {
        mAppTraySorter = sorter;
    }

    /**
     * Update the grid when rotation occurs.
     * This method will take care of size adjustments.
     *
     * @param grid The grid to be set
     */
    public void updateConfiguration(Grid grid) {
        // The scale factor is a float stored as a raw resource value, read with reference
        // resolving on; the indicator is updated only once it exists.
        mGrid = grid;
        if (mPageIndicatorView != null) {
            mPageIndicatorView.updateConfiguration();
        }
        TypedValue tempValue = new TypedValue();
        mContext.getResources()
                .getValue(R.raw.apptray_folder_hint_scale_factor, tempValue, true);
        mFolderHintScaleFactor = tempValue.getFloat();
    }

    /**
     * Checks if the app tray drawer tutorial should run and disables touch if so.
     */
    public void onStart() {
        // While the drawer tutorial is pending, touch stays off until the tutorial finishes or is
        // aborted. The category help and the indicator title are refreshed for the current sort
        // mode.
        mAppTrayDrawerTutorial = mAppTrayModel.getPreferences().shouldAppTrayDrawerTutorialRun();
        if (mAppTrayDrawerTutorial) {
            mView.setTouchEnabled(false);
        }

        SortMode sortMode = mAppTraySorter.getSortMode();
        setupCategoryHelp(sortMode);
        showTitle(sortMode);
    }

    /**
     * Called from onResume
     */
    public void onResume() {
        if (mAppTrayDrawerTutorial) {
            // When the tutorial finishes it is marked as done and the preferences are stored
            // asynchronously, so it runs once.
            mView.runDrawerTutorial(new Animation.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    mAppTrayDrawerTutorial = false;
                    mAppTrayModel.getPreferences().setAppTrayDrawerTutorial(false);
                    mAppTrayModel.storePreferencesAsync();
                }
            });
        }
    }

    /**
     * Called from onPause
     */
    public void onPause() {
        // Aborting keeps mAppTrayDrawerTutorial true, so onResume starts the tutorial again.
        if (mAppTrayDrawerTutorial) {
            mView.abortDrawerTutorial();
        }
        mView.onPause();
    }

    /**
     * Called from onStop
     */
    public void onStop() {
        mView.onStop();
    }

    /**
     * Called from onDestroy
     */
    public void onDestroy() {
        // Clears references and the search helper's stored model; handleSearchItemClicked checks
        // mIntentHandler for null after this.
        mView.onDestroy();
        mIntentHandler = null;
        mAppTrayModel = null;
        mFolderManager = null;
        AppTraySearchAdapterHelper.clearModel();
    }

    /**
     * Closes the currently opened folder, if any
     */
    public void closeFolders() {
        // Requires setFolderOpener to have been called.
        if (mFolderOpener.hasFolderOpen()) {
            mFolderOpener.close(true);
        }
    }

    /**
     * Stops the in transfer zoom. Used for animation.
     * @param animated whether to animate the stop or not
     */
    public void exitTransferMode(boolean animated) {
        // Reverses enterTransferMode: hides the drop zone, shows the indicator and ends the zoom.
        mDropZonePresenter.close(animated);
        mPageIndicatorView.setVisible(true);
        mView.endTransferZoom(animated);
    }

    /**
     * Starts the in transfer zoom out. Used for animation.
     */
    public void enterTransferMode() {
        mDropZonePresenter.show(true);
        mPageIndicatorView.setVisible(false);
        mView.startTransferZoom();
    }

    /**
     * Handles back button. Needed to delegate the back action to the view.
     * @return true if this presenter handles the back action, else pass on false.
     */
    public boolean onBackButtonPressed() {
        // Back is offered in order to an open folder, then to the tutorial or the view, and
        // finally, while in uninstall mode, it returns to normal mode.
        boolean consumed = false;
        if (mFolderOpener != null) {
            consumed = mFolderOpener.onBackButtonPressed();
        }
        if (!consumed) {
            // Aborting the tutorial leaves consumed false, so the uninstall-state check below
            // still runs.
            if (mAppTrayDrawerTutorial) {
                mView.abortDrawerTutorial();
            } else {
                //Delegate to insights in the view.
                consumed = mView.onBackButtonPressed();
            }
        }

        if (!consumed) {
            switch (mState) {
                case APPTRAY_STATE_UNINSTALL:
                    setState(AppTray_State.APPTRAY_STATE_NORMAL);
                    consumed = true;
                    break;
                default:
            }
        }
        return consumed;
    }

    /**
     * The home button is pressed. Home button needs to be delegated to insights in the view.
     */
    public void homeButtonPressed() {
        // Home aborts a running tutorial instead of reaching the view.
        if (mAppTrayDrawerTutorial) {
            mView.abortDrawerTutorial();
        } else {
            mView.onHomeButtonPressed();
        }
    }

    /**
     * Resets the view.
     */
    public void close() {
        // Resets without animation and leaves uninstall mode.
        mPageIndicatorView.setVisible(true);
        mView.endTransferZoom(false);
        setState(AppTray_State.APPTRAY_STATE_NORMAL);
    }

    /**
     * Create a new Grid for use in the app tray.
     * @param rm the resource manager used to get configuration
     * @return the current grid
     */
    public static Grid createAppTrayGrid(ResourceManager rm) {
        // Grid size and cell size come from resources; the Grid constructor takes rows before
        // columns.
        int cols = rm.getInteger(R.integer.apptray_grid_columns);
        int rows = rm.getInteger(R.integer.apptray_grid_rows);

        int cellWidth = rm.getDimensionPixelSize(R.dimen.apptray_cell_width);
        int cellHeight = rm.getDimensionPixelSize(R.dimen.apptray_cell_height);

        Grid grid;
        grid = new Grid(rows, cols, cellWidth, cellHeight);
        return grid;
    }

    @Override
    public void onClicked(PageItemView clickedView) {
        // While the drawer is open a page click only closes it.
        if (mView.isDrawerOpen()) {
            mView.closeAppTrayDrawer(true);
        } else {
            Item item = clickedView.getItem();

            switch (mState) {
                case APPTRAY_STATE_UNINSTALL:
                    // In uninstall mode only items the uninstall checker enables react. Activity
                    // items open the uninstall dialog only when a label is known, and folders open
                    // with the listener added so that their delete button goes through the folder
                    // dialog.
                    boolean isEnabled = mAdapter.isEnabled(item);
                    if (isEnabled) {
                        if (item instanceof ActivityItem) {
                            String appLabel = null;
                            if (clickedView instanceof ActivityItemView) {
                                appLabel = ((ActivityItemView) clickedView).getLabel();
                            }
                            if (appLabel != null) {
                                uninstallApplication((ActivityItem) item, appLabel);
                            }
                        } else if (item instanceof FolderItem
                                && clickedView instanceof FolderItemView) {
                            mFolderOpener.open((FolderItemView) clickedView, 1);
                            mFolderOpener.addOpenFolderListener(mOpenFolderListener);
                        }
                    }
                    break;
                default:
                    if (clickedView instanceof FolderItemView) {
                        mFolderOpener.open((FolderItemView) clickedView, 2);
                    } else {
                        // handleClick reports whether the launch worked; start counts change only
                        // then.
                        boolean launchSuccess = clickedView.handleClick(mContext);
                        if (launchSuccess) {
                            mStatisticsManager.incrementStartCount(item);
                            sSessionAppStartCount++;
                            // Sends on launches 1, 21, 41 and so on; the value is 1 for the first
                            // and 20 afterwards. Example: the 21st launch gives 21 % 20 == 1 and a
                            // value of 20.
                            if (sSessionAppStartCount % 20 == 1) {
                                TrackingUtil.sendEvent("Apptray",
                                        "AppLaunched", "",
                                        sSessionAppStartCount > 1 ?
                                                20L :
                                                1L);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onLongPress(PageItemView pressedView) {
        // A running scroll is snapped first; long presses do nothing in uninstall mode.
        if (mView.isInteracting()) {
            // Snap to the closest available page.
            mView.snapToClosestPage();
        }

        switch (mState) {
            case APPTRAY_STATE_UNINSTALL:
                break;
            default:
                handleOnLongPressEvent(pressedView);
                break;
        }
    }

    private void handleOnLongPressEvent(PageItemView pressedView) {
        // Only one transfer at a time, and only for draggable views; touch on the scroll container
        // is cancelled so the drag replaces scrolling. In non-editable modes the view is not
        // hidden and not picked up, so the order never changes, yet the item can still be dragged
        // out.
        if (!mTransferHandler.isInTransfer() && pressedView.isDraggable()) {
            mScene.cancelTouch(mView.getScrollableContent());
            mDraggedView = pressedView;
            if (isEditable()) {
              // Hide the icon while it is being dragged
              mDraggedView.setVisible(false);
            }
            mTransferHandler.startTransfer(mDragSource,
                    12,
                    new AppTrayTransferable(mDraggedView));
            if (isEditable()) {
              // pick up the item in the adapter to perform the dragging
              mAdapter.pickup(mDraggedView.getItem());
            }
        }
    }

    /**
     * Leaves the old state, then enters the new one; the later color-filter call wins, so the
     * filters end up matching the new state. Leaving uninstall mode reports the number of
     * uninstalls done in it.
     */
    private void setState(AppTray_State newState) {

        if (newState != mState) {
            switch (mState) {
                case APPTRAY_STATE_UNINSTALL:
                    mView.enableUninstallBackplate(false);
                    mAdapter.setUninstallEnabledChecker(null);
                    mDrawerAdapter.setupColorFilters(true);
                    TrackingUtil.sendEvent("ApptrayDrawer",
                                "UninstallMode", "", mUninstallCount);
                    break;
                default:
                    mDrawerAdapter.setupColorFilters(false);
                    break;
            }

            switch (newState) {
                case APPTRAY_STATE_UNINSTALL:
                    // The uninstall counter restarts each time uninstall mode is entered.
                    mUninstallCount = 0;
                    mView.enableUninstallBackplate(true);
                    mAdapter.setUninstallEnabledChecker(
                        new AppTrayUninstallStateEnabledChecker(mPackageHandler));
                    mDrawerAdapter.setupColorFilters(true);

                    boolean hasDeleteBadges = false;
                    // Stops at the first item the uninstall checker enables; if none is found, a
                    // toast tells the user that nothing can be uninstalled.
                    for (int i = 0, count = mAdapter.getItemCount(); i < count; i++) {
                        if (mAdapter.isEnabled(i)) {
                            hasDeleteBadges = true;
                            break;
                        }
                    }
                    if (!hasDeleteBadges) {
                        Toast.makeText(mContext, R.string.home_no_uninstallable_apps_txt,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    mDrawerAdapter.setupColorFilters(false);
                    break;
            }

            mState = newState;
        }
    }


    /**
     * The dialog only opens for uninstallable activities; its confirmation returns through the
     * listener registered in the constructor under the same action code.
     */
    private void uninstallApplication(ActivityItem activityItem, String appLabel) {
        if (appLabel != null && mPackageHandler.isActivityUninstallable(activityItem)) {
            DialogFactory.showDialog(DialogFactory.Action.UNINSTALL_APPLICATION.getTag(),
                    UninstallApplicationDialogFragment.newInstance(
                            DialogFactory.Action.UNINSTALL_APPLICATION.getActionCode(),
                            appLabel, activityItem.getPackageName(), activityItem.getName()));
        }
    }

    /**
     * Only in recently-installed mode: the counter grows on every scroll callback past the right
     * bound, while it stays marked as counted. The toast fires at the start of a later overscroll
     * once the counter exceeds 2, then help is switched off. Example: one overscroll lasting 3
     * callbacks gives 3; after scrolling back, the next overscroll shows the toast.
     */
    @Override
    public void onScroll(float position, float leftBounds, float rightBounds) {
        if (mShowChangeCategoryErrorSwipeHelp) {
            if (position > rightBounds) {
                if (!mCurrentErrorSwipeCounted && mChangeCategoryErrorSwipeCount > 2) {
                    mShowChangeCategoryErrorSwipeHelp = false;
                    Toast.makeText(mContext,
                            R.string.home_apptray_see_all_applications_txt,
                            Toast.LENGTH_LONG).show();
                } else {
                    mChangeCategoryErrorSwipeCount++;
                    mCurrentErrorSwipeCounted = true;
                }
            } else {
                mCurrentErrorSwipeCounted = false;
            }
        }
        // The indicator follows every scroll, whether or not help is active.
        handlePageIndicatorViewUpdate(position, leftBounds);
    }

    @Override
    public void onAppTrayDrawerItemClicked(AppTrayDrawerItemData itemData) {
        // Non-clickable drawer items are ignored; get-app entries send a tracking event with the
        // target package and launch their intent, if any.
        if (mDrawerAdapter.isItemClickable(itemData.mItemType)) {
            switch (itemData.mItemType) {
                case APPTRAY_DRAWER_ITEM_TYPE_UNINSTALL:
                    handleUninstallItemClicked();
                    break;
                case APPTRAY_DRAWER_ITEM_TYPE_SEARCH:
                    handleSearchItemClicked();
                    break;
                case APPTRAY_DRAWER_ITEM_TYPE_OWN_ORDER:
                    handleSortModeItemClicked(SortMode.OWN_ORDER);
                    break;
                case APPTRAY_DRAWER_ITEM_TYPE_ALPHABETICAL:
                    handleSortModeItemClicked(SortMode.ALPHABETICAL);
                    break;
                case APPTRAY_DRAWER_ITEM_TYPE_MOST_USED:
                    handleSortModeItemClicked(SortMode.MOST_USED);
                    break;
                case APPTRAY_DRAWER_ITEM_TYPE_DOWNLOADED:
                    handleSortModeItemClicked(SortMode.RECENTLY_INSTALLED);
                    break;
                case APPTRAY_DRAWER_ITEM_TYPE_GET_APP_1:
                case APPTRAY_DRAWER_ITEM_TYPE_GET_APP_2:
                    Intent intent = itemData.mIntent;
                    if (intent != null) {
                        TrackingUtil.sendEvent("ApptrayDrawer",
                                "AppLaunched",
                                intent.getComponent().getPackageName(), 0);
                        launchApplication(intent);
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public void onClickedOutsideAppTrayDrawer() {
        mView.closeAppTrayDrawer(true);
    }

    @Override
    public void onAppTrayDrawerDataChanged() {
        // When no downloaded items remain while sorting by recently installed, the tray falls back
        // to own order without animation.
        int nbrOfDownloadedItems = mDrawerAdapter.getNumberOfDownloadedItems();
        if (nbrOfDownloadedItems == 0
                && mAppTraySorter.getSortMode() == SortMode.RECENTLY_INSTALLED) {
            setSortMode(SortMode.OWN_ORDER, false);
        }
    }

    @Override
    public void onAppTrayDrawerItemStateChanged(AppTrayDrawerItemType itemType,
            boolean isEnabled) {
        switch (itemType) {
            case APPTRAY_DRAWER_ITEM_TYPE_UNINSTALL:
                // Leaving uninstall mode is posted to the main-thread handler rather than applied
                // inside this callback.
                if (!isEnabled) {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setState(AppTray_State.APPTRAY_STATE_NORMAL);
                        }
                    });
                }
                break;
            default:
        }
    }

    /**
     * Reordering and dropping are allowed only in own order; with no sorter set it is false.
     */
    private boolean isEditable() {
        return mAppTraySorter != null  && mAppTraySorter.getSortMode() == SortMode.OWN_ORDER;
    }

    /**
     * Added only when a folder is opened from uninstall mode, and removed again after the folder
     * closes.
     */
    private class AppTrayOpenFolderListener implements FolderOpener.OpenFolderListener {
        @Override
        public void onFolderClosed(boolean isDraggingItem) {
            // Removed once FolderOpener's loop over its listeners has ended.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFolderOpener.removeOpenFolderListener(mOpenFolderListener);
                }
            });
        }
        @Override
        public void onFolderDeletePressed() {
            // The dialog's confirmation comes back through FolderUninstallDialogActionListener.
            mFolderUninstallDialogFragment = FolderUninstallDialogFragment.newInstance();
            DialogFactory.showDialog(DialogFactory.Action.UNINSTALL_FOLDER.getTag(),
                    mFolderUninstallDialogFragment);
        }
        @Override
        public void onFolderItemLongPressed(Item item) {
        }
    }


    /**
     * The folder is taken from the opener before closing it, since after close the opener may no
     * longer hold it; its contents are then moved into the tray.
     */
    private class FolderUninstallDialogActionListener
    implements DialogActionResultHandler.DialogActionListener {

        @Override
        public void onDialogActionPerformed(int actionCode, Bundle data) {
            if (actionCode == DialogFactory.Action.UNINSTALL_FOLDER.getActionCode()
                    && mFolderOpener != null) {
                FolderItem closedFolderItem = mFolderOpener.getFolderItem();
                mFolderOpener.close(true);
                if (closedFolderItem != null) {
                    moveFolderContentsToAppTray(closedFolderItem);
                }
            }
        }
    }

    /**
     * The drawer's uninstall entry toggles the mode and then closes the drawer.
     */
    private void handleUninstallItemClicked() {
        switch (mState) {
            case APPTRAY_STATE_UNINSTALL:
                setState(AppTray_State.APPTRAY_STATE_NORMAL);
                break;
            case APPTRAY_STATE_NORMAL:
                setState(AppTray_State.APPTRAY_STATE_UNINSTALL);
                break;
            default:
        }
        mView.closeAppTrayDrawer(true);
    }

    /**
     * Retrieves the pageindicatorview for apptray.
     * @return the page indicator view.
     */
    public PageIndicatorView getPageIndicatorView() {
        return mPageIndicatorView;
    }

    /**
     * Only an actual change is tracked, announced with the new category title and closes the
     * drawer; choosing the current mode leaves the drawer open.
     */
    private void handleSortModeItemClicked(SortMode newSortMode) {
        if (setSortMode(newSortMode, true)) {
            TrackingUtil.sendEvent("ApptrayDrawer",
                    "SortMode", newSortMode.getString(), 0);
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        getCategoryTitleFromSortMode(newSortMode));
            }
            mView.closeAppTrayDrawer(true);
        }
    }

    /**
     * Swipe help is armed, with a fresh counter, only for recently-installed mode.
     */
    private void setupCategoryHelp(SortMode sortMode) {
        if (sortMode == SortMode.RECENTLY_INSTALLED) {
            mShowChangeCategoryErrorSwipeHelp = true;
            mCurrentErrorSwipeCounted = false;
            mChangeCategoryErrorSwipeCount = 0;
        } else {
            mShowChangeCategoryErrorSwipeHelp = false;
        }
    }

    /**
     * Saves the view's item animation types and enabled flag, sets random pop-in types if
     * animated, applies the new sort mode, updates the drawer selection, title and help, then
     * restores the saved settings; returns false without effect when the mode is unchanged.
     */
    private boolean setSortMode(SortMode newSortMode, boolean withAnimation) {
        SortMode oldSortMode = mAppTraySorter.getSortMode();
        boolean changed = false;
        if (oldSortMode != newSortMode) {
            // Temporarily change the item animation type for random pop-in effect.
            ItemAnimationType oldUpdateAnimType = mView.getUpdateItemAnimationType();
            ItemAnimationType oldAddAnimType = mView.getAddItemAnimationType();
            ItemAnimationType oldDeleteAnimType = mView.getDeleteItemAnimationType();
            boolean prevAnimationsEnabled = mView.isItemAnimationsEnabled();

            mView.enableItemAnimations(withAnimation);
            if (withAnimation) {
                mView.setUpdateItemAnimationType(ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION);
                mView.setAddItemAnimationType(ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION);
                mView.setDeleteItemAnimationType(ItemAnimationType.ITEM_NO_ANIMATION);
            }
            mAppTraySorter.setSortMode(newSortMode);
            mDrawerAdapter.updateSelectedSortModeItem(oldSortMode, newSortMode);

            showTitle(newSortMode);
            setupCategoryHelp(newSortMode);

            mView.enableItemAnimations(prevAnimationsEnabled);
            if (withAnimation) {
                mView.setUpdateItemAnimationType(oldUpdateAnimType);
                mView.setAddItemAnimationType(oldAddAnimType);
                mView.setDeleteItemAnimationType(oldDeleteAnimType);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Own order is also the default for any mode not listed.
     */
    private String getCategoryTitleFromSortMode(SortMode sortMode) {
        String categoryTitle;
        switch (sortMode) {
        case ALPHABETICAL:
            categoryTitle = mCategoryTitleAlphabetical;
            break;
        case MOST_USED:
            categoryTitle = mCategoryTitleMostUsed;
            break;
        case RECENTLY_INSTALLED:
            int numberOfDownloadedItems = mAppTrayModel.getNumberOfDownloadedActivities();
            categoryTitle = String.format(mCategoryTitleDownloaded, numberOfDownloadedItems);
            break;
        case OWN_ORDER:
        default:
            categoryTitle = mCategoryTitleOwnOrder;
            break;
        }
        return categoryTitle;
    }

    /**
     * Touch is disabled until onActivityResult, the model is stored in own order for the search
     * activity, and the search starts under request code 10, which onActivityResult checks; the
     * drawer closes 750 ms later.
     */
    private void handleSearchItemClicked() {
        if (mIntentHandler != null) {
            mScene.disableTouch();
            //Save the model in own order for the search activity.
            AppTraySearchAdapterHelper.storeModelInOwnOrder(mAppTrayModel, mFolderManager);
            Intent intent = new Intent(mContext, AppTraySearchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mIntentHandler.launchActivityForResult(intent,
                    10, "");
            //Close the drawer after a short delay
            mScene.getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mView.closeAppTrayDrawer(true);
                }
            }, 750);
        }
    }

    /**
     * Outside own order, the equal item instance from the adapter's current list replaces the
     * given one; in own order, or when no equal item is found, the same instance is returned,
     * which onActivityResult tests by identity.
     */
    private Item getSearchItem(Item item) {
        if (mAppTraySorter.getSortMode() != SortMode.OWN_ORDER) {
            List<Item> currentModelItems = mAdapter.getModelItems();
            int index = currentModelItems.indexOf(item);
            if (index != -1) {
                item = currentModelItems.get(index);
            }
        }
        return item;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Touch was disabled when the search was started.
        mScene.enableTouch();
        // Only request code 10 with an OK result and data is handled; both branches clear the
        // search helper's model afterwards.
        if (requestCode == 10 &&
                resultCode == Activity.RESULT_OK && data != null) {
            if ("com.velnenor.home.apptray.intent.action.LAUNCH_ITEM".equals(data.getAction())) {
                //Item must be retrieved before search adapter helper is cleared!
                Item ownOrderItem = getOwnOrderItemFromIntent(data);

                if (ownOrderItem != null) {
                    trackAnalyticsSearchEvent("ItemLaunched", ownOrderItem);
                    handleIntentActionLaunch(ownOrderItem);
                }
            } else if ("com.velnenor.home.apptray.intent.action.LOCATE_ITEM".equals(
                    data.getAction())) {
                //Item must be retrieved before search adapter helper is cleared!
                Item ownOrderItem = getOwnOrderItemFromIntent(data);
                // The containing folder is looked up only when getSearchItem kept the same
                // instance; a substituted item is located without a folder.
                if (ownOrderItem != null) {
                    FolderItem folderInWhichItemIsLocated = null;
                    Item searchItem = getSearchItem(ownOrderItem);
                    if (searchItem == ownOrderItem) {
                        folderInWhichItemIsLocated = getFolderInWhichItemIsLocatedFromIntent(data);
                    }
                    trackAnalyticsSearchEvent("ItemLocated", searchItem);
                    handleIntentActionLocate(searchItem, folderInWhichItemIsLocated);
                }
            }
            AppTraySearchAdapterHelper.clearModel();
        } else {
            AppTraySearchAdapterHelper.clearModel();
        }
    }

    /**
     * No event is sent when the item is null or has no tracking name.
     */
    private void trackAnalyticsSearchEvent(String actionType, Item item) {
        final String category = "Search";
        final String name = item != null ?
                TrackingUtil.getTrackingName(item)
                : null;
        final long value = 0;
        if (name != null) {
            TrackingUtil.sendEvent(category, actionType, name , value);
        }
    }

    private Item getOwnOrderItemFromIntent(Intent data) {
        Item ownOrderItem = null;
        // Integer.MIN_VALUE is the default for a missing id extra, so no item is looked up then.
        int searchSuggestionId = data.getIntExtra(
                "com.velnenor.home.apptray.intent.extra.SEARCH_SUGGESTION_UNIQUE_ID",
                Integer.MIN_VALUE);
        if (searchSuggestionId != Integer.MIN_VALUE) {
            ownOrderItem = AppTraySearchAdapterHelper.getItem(searchSuggestionId);
        }
        return ownOrderItem;
    }

    private FolderItem getFolderInWhichItemIsLocatedFromIntent(Intent data) {
        FolderItem folderInWhichItemIsLocated = null;
        int searchSuggestionId = data.getIntExtra(
                "com.velnenor.home.apptray.intent.extra.SEARCH_SUGGESTION_UNIQUE_ID",
                Integer.MIN_VALUE);
        if (searchSuggestionId != Integer.MIN_VALUE) {
            folderInWhichItemIsLocated =
                    AppTraySearchAdapterHelper.getFolderInWhichItemIsLocated(searchSuggestionId);
        }
        return folderInWhichItemIsLocated;
    }

    /**
     * Activities are launched and counted even when launching throws, since launchApplication
     * swallows the error. Folders switch the tray to own order, since their stored location page
     * is used, then open once the page is shown.
     */
    private void handleIntentActionLaunch(final Item ownOrderItem) {
        if (ownOrderItem instanceof ActivityItem) {
            Intent intent = ownOrderItem.getIntent();
            if (intent != null) {
                launchApplication(intent);
                mStatisticsManager.incrementStartCount(ownOrderItem);
            }
        } else if (ownOrderItem instanceof FolderItem) {
            if (mAppTraySorter.getSortMode() != SortMode.OWN_ORDER) {
                setSortMode(SortMode.OWN_ORDER, false);
            }
            final int pageToLocate = ownOrderItem.getLocation().page;
            if (pageToLocate != mView.getCurrentPage()) {
                mView.setCurrentPage(pageToLocate, new Animation.Adapter() {
                    @Override
                    public void onFinish(Animation animation) {
                        openFolderOnCurrentPage((FolderItem) ownOrderItem);
                    }
                });
            } else {
                openFolderOnCurrentPage((FolderItem) ownOrderItem);
            }
        }
    }

    /**
     * Finds the folder's view by unique id on the current page; nothing opens if that view is
     * missing or is not a folder view.
     */
    private void openFolderOnCurrentPage(FolderItem folderItem) {
        PageView currentPageView = mView.getCurrentPageView();
        if (currentPageView != null) {
            PageItemView folderView = currentPageView.getItemView(
                    folderItem.getUniqueId());
            if (folderView instanceof FolderItemView) {
                mFolderOpener.open((FolderItemView) folderView, 2);
            }
        }
    }

    /**
     * Integer.MAX_VALUE stands for no page yet: in sorted modes the sorter supplies the page, and
     * on failure the tray switches to own order. The stored location page is then used, the
     * containing folder's when there is one. Example: an item inside a folder on page 2 gives page
     * 2.
     */
    private void handleIntentActionLocate(final Item ownOrderItem,
            final FolderItem folderInWhichItemIsLocated) {
        int pageToLocate = Integer.MAX_VALUE;
        if (mAppTraySorter.getSortMode() != SortMode.OWN_ORDER) {
            // Get the page to which we would want to jump.
            pageToLocate = mAppTraySorter.getPageFromItem(ownOrderItem);
            if (pageToLocate == Integer.MAX_VALUE) {
                // Failure, must change mode then, cannot locate from pages.
                setSortMode(SortMode.OWN_ORDER, false);
            }
        }
        if (pageToLocate == Integer.MAX_VALUE) {
            if (folderInWhichItemIsLocated != null) {
                pageToLocate = folderInWhichItemIsLocated.getLocation().page;
            } else {
                pageToLocate = ownOrderItem.getLocation().page;
            }
        }

        // The drawer closes without animation before the jump, and the locate animation plays
        // after any page animation ends.
        mView.closeAppTrayDrawer(false);
        // Jump animation is played once the page to locate is shown.
        if (pageToLocate != mView.getCurrentPage()) {
            mView.setCurrentPage(pageToLocate, new Animation.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    applyJumpAnimation(ownOrderItem, folderInWhichItemIsLocated);
                }
            });
        } else {
            applyJumpAnimation(ownOrderItem, folderInWhichItemIsLocated);
        }
    }

    private void launchApplication(Intent intent) {
        if (intent != null) {
            try {
                mContext.startActivity(intent, null);
            } catch (Exception e) {
                // Silently fail if launching application fails.
            }
        }
    }

    private void applyJumpAnimation(final Item ownOrderItem,
            final FolderItem folderInWhichItemIsLocated) {
        // With a containing folder the folder is opened and the item located inside it; otherwise
        // the item's view on the page is animated.
        if (folderInWhichItemIsLocated != null) {
            PageItemView itemView = mView.getPageItem(folderInWhichItemIsLocated.getUniqueId());
            if (itemView instanceof FolderItemView) {
                mFolderOpener.openAndLocate(
                        (FolderItemView) itemView,
                        6, ownOrderItem);
            }
        } else {
            mView.applyLocateAnimationOnItemView(ownOrderItem.getUniqueId());
        }
    }

    /**
     * The pivot is the top centre, and this presenter is set as the indicator's listener.
     */
    private void createPageIndicatorView() {
        mPageIndicatorView = new AppTrayPageIndicatorView(mScene,
                R.drawable.home_pagination_deselected,
                R.drawable.home_pagination_selected);
        mPageIndicatorView.setName("AppTrayPageIndicatorView");
        mPageIndicatorView.setPivotPoint(0.5f, 0.0f);
        mPageIndicatorView.setListener(this);
    }

    private void handlePageIndicatorViewUpdate(float position, float leftBounds) {
        // The position is made relative to the left bound; the indicator follows the scroll.
        mPageIndicatorView.setIndicatorPosition(position - leftBounds);
    }

    @Override
    public void onNbrPagesChanged(int nbrOfPages, float position) {
        mPageIndicatorView.setNbrPages(nbrOfPages);
        mPageIndicatorView.setIndicatorPosition(position);
    }

    @Override
    public void onAppTrayDrawerVisibilityChanged(float openAmount) {
        // Fades the indicator as the drawer opens. Example: an open amount of 0.25 gives an alpha
        // of 0.75.
        mPageIndicatorView.setDescendantAlpha(1.0f - openAmount);
    }

    @Override
    public void onAppTrayDrawerOpened() {
        mPageIndicatorView.setEnabled(false);
    }

    @Override
    public void onAppTrayDrawerClosed() {
        mPageIndicatorView.setEnabled(true);
    }

    @Override
    public void onIndicatorPressed(float indicatorPosition) {
        // A press always scrolls, even to the current target; a drag scrolls only when the target
        // page changes.
        indicatorScroll(indicatorPosition, true /* forced */);
    }

    @Override
    public void onIndicatorDragged(float indicatorPosition) {
        indicatorScroll(indicatorPosition, false /* forced */);
    }

    @Override
    public void onIndicatorReleased(float indicatorPosition) {
        // A release rounding to -1, the slot left of the first page, opens the drawer; page
        // dragging, turned off by indicatorScroll, is turned back on.
        if (Math.round(indicatorPosition) == -1) {
            mView.openDrawer();
        }
        mView.setDragEnabled(true);
    }

    /**
     * The target is the rounded position plus the leftmost page; below the leftmost page nothing
     * scrolls, and above the rightmost page it is clamped. Example: leftmost 0, rightmost 3 and
     * position 4.6 give 5, clamped to 3.
     */
    private void indicatorScroll(float indicatorPosition, boolean forced) {
        mView.setDragEnabled(false);
        final int leftmost = mView.getLeftmostPage();
        final int rightmost = mView.getRightmostPage();
        float page = Math.round(indicatorPosition) + leftmost;
        if (page < leftmost) {
            // apptray drawer
        } else {
            if (page > rightmost) {
                page = rightmost;
            }

            if (forced || !Utils.equals(page, mView.getScrollTarget())) {
                mView.scrollTo(page);
                TrackingUtil.sendEvent("Apptray",
                        "PageIndicatorScroll", "", 0);
            }
        }
    }

    /**
     * Deletes the folder, appends copies of its activity items at the end of the tray, skips any
     * other item types, then updates the model with the folder as removed; a null item list
     * changes nothing.
     */
    private void moveFolderContentsToAppTray(FolderItem folderItem) {
        List<Item> folderItems = mFolderManager.getFolderItems(folderItem);
        if (folderItems != null) {
            mAppTrayModel.deleteItem(folderItem);
            for (Item item : folderItems) {
                if (item instanceof ActivityItem) {
                   Item newItem = new ActivityItem((ActivityItem) item);
                    mAppTrayModel.addItemLast(newItem);
                }
            }
            List<Item> removedItems = new ArrayList<Item>();
            removedItems.add(folderItem);
            mAppTrayModel.updateModel(removedItems);
        }
    }

    private void showTitle(SortMode sortMode) {
        // A title is set only once the sorter is known and the indicator has at least one page.
        if (mAppTraySorter != null
                && mPageIndicatorView != null
                && mPageIndicatorView.getNbrPages() != 0) {
            mPageIndicatorView.setTitle(getCategoryTitleFromSortMode(sortMode));
        }
    }

    /**
     * Every tray item moves as a one-by-one cell during a drag.
     */
    private static class AppTrayTransferable extends PageItemViewTransferable {

        public AppTrayTransferable(PageItemView pageItemView) {
            super(pageItemView);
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

    /**
     * Reset on entering uninstall mode, increased for each confirmed uninstall, and reported when
     * leaving uninstall mode.
     */
    private int mUninstallCount = 0;
}
