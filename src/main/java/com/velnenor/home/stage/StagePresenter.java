/*
 * Runs the stage, a small grid of page items. Clicks open folders or launch apps. A long press
 * starts a drag through the inner drag source. The inner drop target follows a drag across the
 * grid, hints the cell under it, and on drop creates a folder, adds to a folder or fills an empty
 * cell through the item creator and the stage model. The long-pressed view is kept in a field that
 * the drag source clears and the drop target reads to tell a move from a new item. The hovered
 * cell is also kept in a field, set while hovering and copied when the drop happens. setView must
 * run before the animations, onDestroy or any drag, and setAdapter and setFolderOpener must run
 * before hovering or clicking a folder.
 */
package com.velnenor.home.stage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderHintCreator;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.presenter.DropHintHelper;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click and long-press listener for the stage's page item views, and owns the drop
 * target that is added to the stage view as a child.
 */
public class StagePresenter implements PageItemViewListener {

    /**
     * The show animation decelerates so the stage slows as it slides into place, and the hide
     * animation accelerates as it leaves.
     */
    private static final Interpolator ANIM_SHOW_INTERPOLATOR = new DecelerateInterpolator(2.5f);

    private static final Interpolator ANIM_HIDE_INTERPOLATOR = new AccelerateInterpolator(2.5f);

    private FolderOpener mFolderOpener;

    private StageAdapter mAdapter;

    private final Context mContext;

    private StatisticsManager mStatisticsManager;

    private StageModel mModel;

    private Scene mScene;

    private StageView mStageView;

    private PageItemView mDragItem;

    private TransferHandler mTransferHandler;

    private boolean mLandscape;

    private ComponentAnimation mShowAnimation;

    private ComponentAnimation mHideAnimation;

    private StageDropTarget mDropTarget;

    private ItemCreator mItemCreator;

    private Handler mMainThreadHandler;

    private Grid mGrid;

    private int mStageVerticalOffset;

    private int mStageHorizontalOffset;

    /**
     * Static, so the count is shared by every presenter in the process and is never reset here.
     */
    private static int sSessionAppStartCount = 0;

    /**
     * Told about long presses only, after the drag has started.
     */
    private List<StagePresenterListener> mListeners = new ArrayList<StagePresenterListener>();

    /**
     * Receives the end of drags that began with a long press on this stage, and always clears
     * mDragItem so the drop target stops treating later drops as moves.
     */
    private DragSource mDragSource = new DragSource() {
        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent event) {
            // A local drop was already applied by the stage drop target, so only a drop elsewhere
            // deletes the item from the model and saves the change; a null transferable changes
            // nothing.
            if (!event.isLocal && transferable != null) {
                Item item = transferable.getItem();
                List<Item> itemDeleted = new ArrayList<Item>();
                mModel.deleteItem(item);
                itemDeleted.add(item);
                TrackingUtil.sendEvent("Stage",
                        "ItemRemoved",
                        TrackingUtil.getTrackingName(item),
                        item.getLocation().position);
                // The deleted item is passed with the save so the model can treat it as removed.
                mModel.writeToStorageAndUpdate("stage", itemDeleted);
            }
            mDragItem = null;
        }

        @Override
        public void onTransferCanceled(Transferable transferable) {
            // On cancel the view is shown again and its item is put back into the model, undoing
            // the hide and removal done in onLongPress; if either part is missing, only an error
            // is logged.
            Component comp = transferable.getComponent();
            Item item = transferable.getItem();
            if (comp != null && item != null) {
                comp.setVisible(true);
                mModel.addItem(item);
            } else {
                Log.e("StagePresenter", "Item + " + item + " couldn't be added back to the model  "
                        + "due to  comp " + comp + " item " + item);
            }
            mDragItem = null;
        }
    };

    /**
     * The scene must be set before updateConfiguration runs, since the grid offsets are computed
     * from the scene size.
     */
    public StagePresenter(Context context,
            Scene scene,
            StageModel model,
            StatisticsManager statisticsManager,
            Grid grid,
            TransferHandler transferHandler,
            ItemCreator itemCreator) {
        mContext = context;
        mStatisticsManager = statisticsManager;
        mModel = model;
        mScene = scene;
        mTransferHandler = transferHandler;
        // The drop target is built here but only joins the view tree in setView.
        mDropTarget = new StageDropTarget(scene);
        // Item creator results are posted to this main-thread handler, so the drop callbacks
        // update views on the UI thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mItemCreator = itemCreator;
        updateConfiguration(grid);
    }

    /**
     * Needs setView to have run first, because the stage view is used without a null check.
     */
    public void onDestroy() {
        mStageView.onDestroy();
        mListeners.clear();
    }

    /**
     * Note that Grid takes rows before columns, while the resources are read columns first.
     */
    public static Grid createStageGrid(ResourceManager resources) {
        int numCols = resources.getInteger(R.integer.stage_grid_columns);
        int numRows = resources.getInteger(R.integer.stage_grid_rows);
        int cellWidth = resources.getDimensionPixelSize(R.dimen.stage_cell_width);
        int cellHeight = resources.getDimensionPixelSize(R.dimen.stage_cell_height);
        Grid grid = new Grid(numRows, numCols, cellWidth, cellHeight);
        return grid;
    }

    public void setView(StageView stage) {
        mStageView = stage;
        // Registered as a property so the transfer system can find the drop target from the stage
        // view.
        mStageView.setProperty("DropTarget.DropTarget", mDropTarget);
        mStageView.getListeners().addBoundsChangeListener(
                new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float width, float height) {
                // The drop area is as wide as the stage but twice as tall, so the area that
                // accepts drops is larger than the visible stage.
                mDropTarget.setSize(width, 2 * height);
                // Placed again with the same anchors on each size change so it stays aligned with
                // the stage.
                Layouter.place(mDropTarget, 0.5f, 0, mStageView, 0.5f, 0);
            }
        });
        mStageView.addChild(mDropTarget);
        Layouter.place(mDropTarget, 0.5f, 0, mStageView, 0.5f, 0);
    }

    /**
     * A null view is ignored; folders open at index 0, and any other view handles its own click.
     */
    @Override
    public void onClicked(PageItemView clicked) {
        if (clicked != null) {
            if (clicked instanceof FolderItemView) {
                mFolderOpener.open((FolderItemView) clicked, 0);
            } else {
                boolean appStarted = clicked.handleClick(mContext);
                if (appStarted) {
                    // Launches are counted per item only when handleClick reports that an app
                    // started.
                    mStatisticsManager.incrementStartCount(clicked.getItem());
                    sSessionAppStartCount++;
                    // Sends one event at the 1st launch with value 1, then at the 21st, 41st and
                    // so on with value 20. For example, a count of 21 gives 21 % 20 == 1 and 21 >
                    // 1, so 20 is sent.
                    if (sSessionAppStartCount % 20 == 1) {
                        TrackingUtil.sendEvent("Stage", "AppLaunched", "",
                                sSessionAppStartCount > 1 ? 20L : 1L);
                    }
                }
            }
        }
    }

    @Override
    public void onLongPress(PageItemView v) {
        // A second long press during a running transfer, or a press on a view that cannot be
        // dragged, is ignored.
        if (!mTransferHandler.isInTransfer() && v.isDraggable()) {
            // Touch on the scrollable content is cancelled first so it does not keep handling the
            // gesture once the drag starts.
            mScene.cancelTouch(mStageView.getScrollableContent());
            // The view is hidden and its item removed before the transfer starts. The drag source
            // restores both on cancel, and a drop back onto the stage re-adds the item at its new
            // place.
            v.setVisible(false);
            mModel.removeItemWithId(v.getItem().getUniqueId());
            mDragItem = v;
            // 6 is passed as the set of end actions this source allows for the transfer.
            mTransferHandler.startTransfer(mDragSource,
                    6, new StageTransferable(v));
            for (StagePresenterListener listener : mListeners) {
                listener.onLongPressItem(v.getItem());
            }
        }
    }

    public void setAdapter(StageAdapter adapter) {
        mAdapter = adapter;
    }

    public void addStagePresenterListener(StagePresenterListener listener) {
        mListeners.add(listener);
    }

    public void removeStagePresenterListener(StagePresenterListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Update dependent on configuration.
     * @param grid The stage grid.
     */
    public void updateConfiguration(Grid grid) {
        // Puts the spare space of the scene on the grid's long axis, split evenly on both sides.
        // For example, a 1080 px wide scene with 5 columns of 200 px gives a horizontal offset of
        // (1080 - 1000) / 2 = 40 and a vertical offset of 0. Grids with at least as many rows as
        // columns are centered vertically instead.
        mGrid = grid;
        // Read here and used by the show and hide animations to choose between sliding on X and on
        // Y.
        mLandscape = LayoutUtils.useLandscapeLayout(mScene);
        if (mGrid.getNumCols() > mGrid.getNumRows()) {
            mStageHorizontalOffset =
                    (int) ((mScene.getWidth() - (mGrid.getNumCols()
                    * mGrid.getCellWidth())) / 2f);
            mStageVerticalOffset = 0;
        } else {
            mStageHorizontalOffset = 0;
            mStageVerticalOffset =
                    (int) ((mScene.getHeight() - (mGrid.getNumRows()
                    * mGrid.getCellHeight())) / 2f);
        }
    }

    /**
     * Subtracts the offset and divides by the cell size, truncating toward zero. With an offset of
     * 40 and cells of 200, y = 250 gives 210 / 200 = 1. Results can fall outside the grid, so
     * callers clamp them.
     */
    private int getRow(float y) {
        return (int) ((y - mStageVerticalOffset) / mGrid.getCellHeight());
    }

    private int getCol(float x) {
        return (int) ((x - mStageHorizontalOffset) / mGrid.getCellWidth());
    }

    public void setFolderOpener(FolderOpener folderOpener) {
        mFolderOpener = folderOpener;
    }

    /**
     * Any running show or hide animation is removed first, so two animations never move the stage
     * view at the same time.
     */
    public void startShowAnimation() {
        stopAnimationsIfNeeded();
        // Lasts 100 ms and makes the view visible as it starts.
        mShowAnimation = new ComponentAnimation(mStageView, 100L);
        // The view slides in along X in landscape and along Y otherwise. For example, a parent
        // 1920 px tall with a 200 px stage and no bottom offset animates Y from 960 + 100 = 1060
        // to 960 - 100 = 860.
        if (mLandscape) {
            float parentWidth = mScene.getWidth();
            float widgetWidth = mStageView.getWidth();
            mShowAnimation.setX(parentWidth / 2 + widgetWidth / 2, parentWidth / 2 - widgetWidth
                    / 2 - DisplayData.getRightOffset());
        } else {
            float parentHeight = mScene.getHeight();
            float widgetHeight = mStageView.getHeight();
            mShowAnimation.setY(parentHeight / 2 + widgetHeight / 2, parentHeight / 2 - widgetHeight
                    / 2 - DisplayData.getBottomOffset());
        }
        mShowAnimation.setInterpolator(ANIM_SHOW_INTERPOLATOR);
        mShowAnimation.setVisibleOnStart(true);
        mScene.addTask(mShowAnimation);
    }

    /**
     * Mirrors the show animation: starts from the resting position including the display offset,
     * ends half the parent plus half the stage, and hides the view once done.
     */
    public void startHideAnimation() {
        stopAnimationsIfNeeded();
        mHideAnimation = new ComponentAnimation(mStageView, 100L);
        if (mLandscape) {
            float parentWidth = mScene.getWidth();
            float widgetWidth = mStageView.getWidth();
            mHideAnimation.setX(parentWidth / 2 - widgetWidth / 2 - DisplayData.getRightOffset(),
                    parentWidth / 2 + widgetWidth / 2);
        } else {
            float parentHeight = mScene.getHeight();
            float widgetHeight = mStageView.getHeight();
            mHideAnimation.setY(parentHeight / 2 - widgetHeight / 2 - DisplayData.getBottomOffset(),
                    parentHeight / 2 + widgetHeight / 2);
        }
        mHideAnimation.setInterpolator(ANIM_HIDE_INTERPOLATOR);
        mHideAnimation.setInvisibleOnEnd(true);
        mScene.addTask(mHideAnimation);
    }

    /**
     * Each stop removes its task from the scene and clears the field, so calling these with
     * nothing running does nothing.
     */
    private void stopAnimationsIfNeeded() {
        stopShowAnimationIfNeeded();
        stopHideAnimationIfNeeded();
    }

    private void stopShowAnimationIfNeeded() {
        if (mShowAnimation != null) {
            mScene.removeTask(mShowAnimation);
            mShowAnimation = null;
        }
    }

    private void stopHideAnimationIfNeeded() {
        if (mHideAnimation != null) {
            mScene.removeTask(mHideAnimation);
            mHideAnimation = null;
        }
    }

    /**
     * Stage items are always dragged as a single cell, one row by one column, whatever the view
     * reports.
     */
    private static class StageTransferable extends PageItemViewTransferable {

        public StageTransferable(PageItemView view) {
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

    /**
     * Hit area for drags over the stage. enter resets the hovered location, over tracks the cell
     * under the pointer and shows hints, and exit or drop ends by calling cleanup.
     */
    private class StageDropTarget extends Component implements DropTarget {

        /**
         * The hovered location. It is reset to this starting value by enter, cleanup and a hover
         * outside any location, and is copied by drop.
         */
        private ItemLocation mLocation = new ItemLocation(Integer.MAX_VALUE, -1);

        private DropHintHelper mDropHintHelper;

        /**
         * Reused for each hover event to receive the pointer position projected onto the stage
         * view.
         */
        private final float[] mCoordsOver = new float[2];

        private FolderHintCreator mFolderHintCreator = new FolderHintCreator(mScene);

        /**
         * The folder hint icon and the stage view it covers are valid only while mHiddenItemId
         * holds an item id.
         */
        private Image mFolderHintView = null;

        private PageItemView mHiddenView = null;

        /**
         * Id of the folder last announced for accessibility, so a hover announces each folder only
         * once until the pointer moves away.
         */
        private long mOverlappedFolderId = Long.MIN_VALUE;

        /**
         * Holds this value whenever no stage view is hidden behind a folder hint; resetFolderHint
         * checks for it before restoring.
         */
        private long mHiddenItemId = -9223372036854775807L;

        public StageDropTarget(Scene scene) {
            super(scene);
            setId(R.id.stage_droparea);
            mDropHintHelper = new DropHintHelper(mModel,
                    PageItemViewFactory.getFactory(),
                    "stage");
        }

        /**
         * Decides the result from the hovered location saved by over. The folder and creation
         * paths finish asynchronously through the item creator, and each path ends by calling
         * dropFinished with 1 on success or 0 with no event on failure.
         */
        @Override
        public void drop(final Transferable t, final int possibleEndActions, Image transferImage,
                final DropCallback dropCallback) {

            // Base callback for the item creator: a failure shows its message only when the
            // resource id is not 0, restores any hidden view and reports a failed drop. Success
            // does nothing unless a subclass overrides it.
            class ResultBase implements ItemCreator.ResultListener {
                @Override
                public void onResult(Item item) {
                }

                @Override
                public void onFailure(int textResId) {
                    if (textResId != 0) {
                        Toast.makeText(mContext, textResId, Toast.LENGTH_SHORT).show();
                    }
                    cleanup(true);
                    dropCallback.dropFinished(0, null);
                }
            }

            // A copy is taken because cleanup resets mLocation while the asynchronous callbacks
            // below still need the drop location.
            final ItemLocation location = ItemLocation.copy(mLocation);

            // Items the model refuses, a missing location and a negative position end the drop as
            // failed before anything changes.
            if (!mModel.acceptItem(t.getItem())
                    || location == null
                    || location.position < 0) {
                dropCallback.dropFinished(0, null);
                cleanup(false);
                return;
            }

            mStageView.enableItemAnimations(false);

            final Item item = t.getItem();
            // Cases are checked in order: folder creation before adding to a folder, so when both
            // apply a new folder is made; an empty cell only when nothing is there; any other
            // occupied cell fails.
            final Item overlappedItem = mModel.getItemAtLocation(location);
            final boolean wouldCreateFolder = overlappedItem != null && mModel.canCreateContainer(item, overlappedItem);
            final boolean wouldAddToFolder = overlappedItem != null && mModel.acceptItem(overlappedItem, item);
            final boolean emptySlot = overlappedItem == null;
            // Set only for drags that began with a long press on this stage, so this tells a move
            // within the stage from an item arriving from elsewhere.
            final boolean moving = mDragItem != null;

            if (wouldCreateFolder) {

                final DropEvent event = new DropEvent(false, 16, moving);

                ResultBase creationCallback = new ResultBase() {
                    @Override
                    public void onResult(Item folder) {
                        List<Item> removed = new ArrayList<Item>(2);

                        folder.setPageViewName("stage");
                        // The new folder takes the overlapped item's cell. The dragged item, when
                        // moving, and the overlapped item are removed from the model and passed to
                        // the save as removed.
                        folder.setLocation(ItemLocation.copy(overlappedItem.getLocation()));

                        if (moving) {
                            removed.add(item);
                        }
                        removed.add(overlappedItem);

                        if (moving) {
                            mModel.removeItemWithId(item.getUniqueId());
                        }
                        mModel.removeItemWithId(overlappedItem.getUniqueId());
                        mModel.addItem(folder);
                        // Called with false so the view hidden behind the folder hint stays hidden
                        // now that the folder replaces it.
                        cleanup(false);

                        TrackingUtil.sendEvent("Stage", "FolderCreated", "", folder.getLocation().position);
                        mModel.writeToStorageAndUpdate("stage", removed);
                        dropCallback.dropFinished(1, event);
                    }
                };

                // When the possible end actions are exactly 16, a new item is first created from
                // the dragged one and the folder is built from that; otherwise the dragged item is
                // used as it is.
                if (possibleEndActions == 16) {
                    mItemCreator.create(item, new ResultBase() {
                        @Override
                        public void onResult(Item newItem) {
                            List<Item> items = new ArrayList<Item>(2);
                            items.add(overlappedItem);
                            items.add(newItem);
                            mItemCreator.createFolder(items, creationCallback, mMainThreadHandler);
                        }
                    }, mMainThreadHandler);
                } else {
                    List<Item> items = new ArrayList<Item>(2);
                    items.add(overlappedItem);
                    items.add(item);
                    mItemCreator.createFolder(items, creationCallback, mMainThreadHandler);
                }

                // The announcement is sent once folder creation has been started, before the
                // asynchronous result arrives.
                Accessibility accessibility = mScene.getAccessibility();
                if (accessibility.isEnabled()) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, mContext.getString(R.string.home_accessibility_folder_created));
                }
            } else if (wouldAddToFolder) {
                final DropEvent event = new DropEvent(false, 8, moving);

                ResultBase resultCallback = new ResultBase() {
                    @Override
                    public void onResult(Item folder) {
                        List<Item> removed = new ArrayList<Item>(1);

                        TrackingUtil.sendEvent("Stage", "AppAddedToFolder", "", mModel.getNumberOfItemsInFolder((FolderItem) folder));
                        // On a move the original stage item is removed and the change saved.
                        // Otherwise nothing left the stage, so the hidden view is restored and the
                        // adapter is told to refresh.
                        if (moving) {
                            removed.add(item);
                            mModel.removeItemWithId(item.getUniqueId());
                            cleanup(false);
                            mModel.writeToStorageAndUpdate("stage", removed);
                            dropCallback.dropFinished(1, event);
                        } else {
                            cleanup(true);
                            mAdapter.notifyContentChanged();
                            dropCallback.dropFinished(1, event);
                        }
                    }
                };

                // Same rule as for folder creation: with end actions of exactly 16 a new item is
                // created before it is added to the folder.
                if (possibleEndActions == 16) {
                    mItemCreator.create(item, new ResultBase() {
                        @Override
                        public void onResult(Item newItem) {
                            mItemCreator.add(overlappedItem, newItem, resultCallback, mMainThreadHandler);
                        }
                    }, mMainThreadHandler);
                } else {
                    mItemCreator.add(overlappedItem, item, resultCallback, mMainThreadHandler);
                }

            } else if (emptySlot) {
                final DropEvent event = new DropEvent(false, 4, moving);

                // The dragged view was hidden on long press and is shown again here whatever the
                // outcome.
                if (moving) {
                    mDragItem.setVisible(true);
                    // Compared before setLocation overwrites the location, so ItemMoved is tracked
                    // only when the cell really changed.
                    boolean moved = !t.getItem().getLocation().equals(location);
                    item.setLocation(location);
                    // Only items named for the stage are re-added; other cases and a refused add
                    // are only logged.
                    if (item.getPageViewName().equals("stage")) {
                        if (mModel.addItemToStage(item)) {
                            if (moved) {
                                TrackingUtil.sendEvent("Stage", "ItemMoved", "", location.position);
                            }
                            dropCallback.dropFinished(1, event);
                        } else {
                            Log.e("StagePresenter", "Item " + item.getPackageName()
                                    + " not added to the stage.");
                        }
                    } else {
                        Log.e("StagePresenter", "Item " + item.getPackageName()
                                + " to move not part of the stage context");
                    }
                    cleanup(true);
                } else {
                    // An item from elsewhere becomes a new stage item, created when the end
                    // actions are exactly 16 and copied otherwise, then placed at the copied
                    // location.
                    ResultBase result = new ResultBase() {
                        @Override
                        public void onResult(Item newItem) {
                            newItem.setPageViewName("stage");
                            newItem.setLocation(location);
                            mModel.addItemToStage(newItem);
                            cleanup(true);
                            TrackingUtil.sendEvent("Stage", "ItemAdded", TrackingUtil.getTrackingName(item), newItem.getLocation().position);
                            dropCallback.dropFinished(1, event);
                        }
                    };
                    if (possibleEndActions == 16) {
                        mItemCreator.create(item, result, mMainThreadHandler);
                    } else {
                        mItemCreator.copy(item, result, mMainThreadHandler);
                    }
                }
            } else {
                // The cell is taken by an item that neither makes nor accepts a folder, so the
                // drop fails and any hidden view is shown again.
                cleanup(true);
                dropCallback.dropFinished(0, null);
            }
            // Runs right away, even while item creator callbacks are still pending.
            mDropHintHelper.stopHinting();
        }

        /**
         * A hint is set up only for transferables that support hinting and that the model accepts,
         * and only when both the component and the drag image exist. Returns true in every case.
         */
        @Override
        public boolean enter(Transferable t, Image transferImage,
                TransferEvent event) {

            if (t.supportsHinting() && mModel.acceptItem(t.getItem())) {
                Component comp = t.getComponent();
                if (comp != null && transferImage != null) {
                    mDropHintHelper.setView(mStageView);
                    mDropHintHelper.setupHint(t, mGrid.getCellWidth(), mGrid.getCellHeight());
                }
                mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
            }
            return true;
        }

        @Override
        public void over(Transferable t, Image transferImage, TransferEvent event) {
            final Item item = t.getItem();

            if (t.supportsHinting() && mModel.acceptItem(item)) {

                // The screen position of the dragged item is projected into the stage view's
                // coordinates before being turned into a cell.
                ComponentTransform.projectScreenPointOnComponent(mStageView,
                        event.xScreenItemPosition,
                        event.yScreenItemPosition, mCoordsOver);

                // Each coordinate is truncated to an int, offset and divided into a cell index,
                // then clamped so a pointer past the edge maps to the nearest edge cell. With 5
                // columns, an index of -1 becomes 0 and 7 becomes 4.
                int col = (int) mCoordsOver[0];
                col = getCol(col);
                col = MathUtil.clamp(col, 0, mGrid.getNumCols() - 1);

                int row = (int) mCoordsOver[1];
                row = getRow(row);
                row = MathUtil.clamp(row, 0, mGrid.getNumRows() - 1);

                // The adapter maps the column and row to a location; a null result means no
                // location there and clears every hint below.
                final ItemLocation location = mAdapter.getLocationForColRow(col, row);

                if (location != null) {
                    Item overlappedItem = mModel.getItemAtLocation(location);
                    boolean wouldCreateFolder = overlappedItem != null && mModel.canCreateContainer(item, overlappedItem);
                    boolean wouldAddToFolder = overlappedItem != null && mModel.acceptItem(overlappedItem, item);

                    // For a folder hint the plain drop hint at the old location is hidden, and the
                    // overlapped view is replaced by an enlarged folder hint icon.
                    if (wouldCreateFolder) {
                        if (!location.equals(mLocation)) {
                            mDropHintHelper.hideHint(mLocation);
                            mLocation.set(location);
                        }

                        // The hint is rebuilt only when a different item is under the pointer, so
                        // hovering the same item keeps the current hint.
                        if (overlappedItem.getUniqueId() != mHiddenItemId) {
                            resetFolderHint(true);
                            mOverlappedFolderId = Long.MIN_VALUE;
                            mHiddenView = mStageView.getPageItem(overlappedItem.getUniqueId());

                            // A null hint leaves the overlapped view visible and mHiddenItemId
                            // unchanged.
                            mFolderHintView = mFolderHintCreator.createHint(mHiddenView);
                            if (mFolderHintView != null) {
                                float x = mFolderHintCreator.getIconX(mHiddenView);
                                float y = mFolderHintCreator.getIconY(mHiddenView);

                                mHiddenView.setVisible(false);
                                mHiddenItemId = overlappedItem.getUniqueId();
                                // The hint must be in the page view before it is positioned at the
                                // view's location plus the icon offset and scaled to 1.15.
                                moveFolderHintViewToCurrentPage();
                                mFolderHintView.setPosition(mHiddenView.getX() + x, mHiddenView.getY() + y);
                                mFolderHintView.setScaling(1.15f);
                                mFolderHintView.setVisible(true);
                            }
                        }
                    } else if (wouldAddToFolder) {
                        if (!location.equals(mLocation)) {
                            mDropHintHelper.hideHint(mLocation);
                            mLocation.set(location);
                        }
                        // Any folder-creation hint is cleared, since dropping here adds to an
                        // existing folder instead.
                        resetFolderHint(true);

                        long id = overlappedItem.getUniqueId();

                        // The folder's description is announced only when the pointer reaches a
                        // different folder, and the id is recorded even when accessibility is off.
                        if (mOverlappedFolderId != id) {
                            Accessibility accessibility = mScene.getAccessibility();
                            if (accessibility.isEnabled()) {
                                PageItemView folder = mStageView.getPageItem(id);
                                if (folder != null) {
                                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, folder.getButton().getDescription());
                                }
                            }
                            mOverlappedFolderId = id;
                        }
                    } else {
                        // The drop hint moves only when the location changed and the model reports
                        // it vacant, so hovering one cell does not redraw the hint.
                        resetFolderHint(true);
                        mOverlappedFolderId = Long.MIN_VALUE;
                        if (!location.equals(mLocation) && mModel.isVacant(location)) {
                            // Centers are measured from the middle of the grid. For example, with
                            // 5 columns of 200 px, column 3 gives (3 - 2.5) * 200 = 100.
                            float hintItemCenterX = ((col - mGrid.getNumCols() * 0.5f)
                                    * mGrid.getCellWidth());
                            float hintItemCenterY = ((row - mGrid.getNumRows() * 0.5f)
                                    * mGrid.getCellHeight());
                            mDropHintHelper.hint(location, hintItemCenterX, hintItemCenterY);
                            mLocation.set(location);
                        }
                    }
                } else {
                    resetFolderHint(true);
                    mOverlappedFolderId = Long.MIN_VALUE;
                    mDropHintHelper.hideHint(mLocation);
                    mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
                }
            }
        }

        /**
         * Leaving the drop area restores any view hidden behind a folder hint.
         */
        @Override
        public void exit(Transferable t, Image transferImage) {
            cleanup(true);
        }

        /**
         * Stops hinting, resets the hovered location and announced folder, and clears the folder
         * hint. The argument sets whether the view hidden behind it is shown again.
         */
        private void cleanup(boolean showPreviouslyHidden) {
            mDropHintHelper.stopHinting();
            mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
            mOverlappedFolderId = Long.MIN_VALUE;
            resetFolderHint(showPreviouslyHidden);
        }

        /**
         * Nothing changes when the hint already shares a parent with the hidden view; otherwise it
         * is detached from its old parent and added to the stage's page view.
         */
        private void moveFolderHintViewToCurrentPage() {
            PageView targetPageView = mStageView.getPageView();

            Component hintViewParent = mFolderHintView.getParent();
            if (hintViewParent == mHiddenView.getParent()) {
                return;
            }

            if (hintViewParent != null) {
                hintViewParent.removeChild(mFolderHintView);
            }

            targetPageView.addChild(mFolderHintView);
        }

        /**
         * Acts only while an item is hidden. The hint is hidden and dropped, the hidden view's
         * visibility is set to the argument, and the id returns to its value for nothing hidden.
         */
        private void resetFolderHint(boolean showPreviouslyHidden) {
            if (mHiddenItemId != -9223372036854775807L) {
                if (mFolderHintView != null) {
                    mFolderHintView.setVisible(false);
                    mFolderHintView = null;
                }
                if (mHiddenView != null) {
                    mHiddenView.setVisible(showPreviouslyHidden);
                }
                mHiddenItemId = -9223372036854775807L;
            }
        }
    }

    /**
     * Implemented by code that needs to know when a stage item is long-pressed; the call comes
     * after the item is removed from the model and its drag has started.
     */
    public interface StagePresenterListener {
        void onLongPressItem(Item item);
    }

}
