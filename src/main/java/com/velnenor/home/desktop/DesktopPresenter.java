package com.velnenor.home.desktop;

import android.app.SearchManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Dynamics;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.DeletePageDialogFragment;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.cui.CuiDesktopObserver;
import com.velnenor.home.cui.CuiGridAdapter;
import com.velnenor.home.cui.CuiGridAppModel;
import com.velnenor.home.cui.CuiGridItem;
import com.velnenor.home.cui.CuiGridItemView;
import com.velnenor.home.cui.CuiGridMainMenuModel;
import com.velnenor.home.cui.CuiGridModel;
import com.velnenor.home.cui.CuiGridShortcutModel;
import com.velnenor.home.cui.CuiGridView;
import com.velnenor.home.cui.CuiGridWallpaperItem;
import com.velnenor.home.cui.CuiGridWallpaperModel;
import com.velnenor.home.cui.CuiGridWidgetFirstLevelModel;
import com.velnenor.home.cui.CuiGridWidgetGroupItem;
import com.velnenor.home.cui.CuiGridWidgetLeafItem;
import com.velnenor.home.cui.CuiGridWidgetSecondLevelModel;
import com.velnenor.home.cui.HeaderView;
import com.velnenor.home.cui.WallpaperProvider;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderHintCreator;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.DropHintHelper;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.search.SearchBarPresenter;
import com.velnenor.home.search.SearchBarPresenterListener;
import com.velnenor.home.search.SearchBarView;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.tip.TipManager;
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
import com.velnenor.home.ui.pageview.PageViewGroupListener;
import com.velnenor.home.ui.pageview.PageViewInteractionListener;
import com.velnenor.home.ui.pageview.PageViewSelectionListener;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents the desktop pages. It launches items and opens folders on tap, acts as drag source and
 * drop target for items, enters and leaves customize (CUI) mode, edits pages, resizes widgets and
 * keeps the page indicator, search bar and wallpaper offsets in step with scrolling.
 */
public class DesktopPresenter implements PageItemViewListener, PageViewInteractionListener,
        PageViewGroupListener, DesktopViewTouchListener, PageViewSelectionListener,
        SelectHomePageListener, DeletePageListener, ResizableFrameListener,
        ScaleGestureDetector.OnScaleGestureListener, CuiGridItemView.CuiGridItemEventListener,
        HeaderView.CuiHeaderViewEventListener {

    /** Pinching in below this accumulated factor enters CUI mode. */
    private static final float PINCH_IN_FACTOR = 0.8f;

    /** Pinching out above this accumulated factor leaves CUI mode. */
    private static final float PINCH_OUT_FACTOR = 1.25f;

    /**
     * Set by every constructor, so the newest presenter wins. onDestroy clears it only while it
     * still points to that presenter.
     */
    private static DesktopPresenter sInstance;

    /**
     * This count is static, so it is shared by every presenter and lasts as long as the process.
     */
    private static int sSessionAppStartCount = 0;

    private final Context mContext;

    private final WallpaperWorker mWallpaperWorker;

    private final DesktopModel mModel;

    private final StatisticsManager mStatisticsManager;

    private final Scene mScene;

    private final TransferHandler mTransferHandler;

    private final DialogHandler mDialogHandler;

    private final ItemCreator mItemCreator;

    private final KeyboardFocusManager mKeyboardFocusManager;

    private final TipManager mTipManager;

    private final Handler mMainThreadHandler;

    private final DropHintHelper mDropHintHelper;

    private final DesktopDropTarget mDropTarget;

    /**
     * Replaced by updateConfiguration. All cell, span and vacancy calculations here read the
     * current grid.
     */
    private Grid mGrid;

    private FolderOpener mFolderOpener;

    private DesktopView mDesktopView;

    private DesktopAdapter mAdapter;

    private DesktopPageIndicatorView mPageIndicatorView;

    private SearchBarPresenter mSearch;

    /**
     * Never null after the constructor. It is rebuilt for each grid in updateConfiguration.
     */
    private DesktopAutoMoveManager mAutoMove;

    /** The CUI menu shown in CUI mode: the grid of the current level, in the CUI layer. */
    private CuiGridView mCuiMenu;

    /** The model of the grid shown in mCuiMenu. */
    private CuiGridModel mCuiModel;

    /** The menu entries opened to reach the current level; empty at the main menu. */
    private final List<CuiGridItem> mCuiPath = new ArrayList<CuiGridItem>();

    private final Component mCuiLayer;

    private final ResourceHandler mResourceHandler;

    private final PackageHandler mPackageHandler;

    /**
     * True from enterCui until exitCui. The CUI menu, its model and mCuiPath are used only while
     * this is true.
     */
    private boolean mInCui;

    /** The view being dragged from this desktop; non-null means a local move. */
    private PageItemView mDragItem;

    /** The widget view the resize frame is attached to, or null when no frame is shown. */
    private PageItemView mResizeView;

    /**
     * These are read from resources in updateConfiguration. The margins are pixels from the view's
     * edges, and the durations are milliseconds for postDelayed.
     */
    private int mPageSwitchMarginLeft;
    private int mPageSwitchMarginRight;
    private int mCuiPageSwitchMarginRight;
    private int mFirstPageSwitchWaitDuration;
    private int mFirstPageSwitchLongWaitDuration;
    private int mMinPageSwitchDuration;

    private final List<DesktopPresenterListener> mListeners =
            new ArrayList<DesktopPresenterListener>();

    private final List<CuiPresenterListener> mCuiListeners = new ArrayList<CuiPresenterListener>();

    private final List<CuiDesktopObserver> mCuiObservers = new ArrayList<CuiDesktopObserver>();

    /**
     * The source of drags started by onLongPress. Both outcomes end with endDrag(), so mDragItem
     * never outlives a transfer.
     */
    private final DragSource mDragSource = new DragSource() {
        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent event) {
            // A local drop was already placed by drop(). A drop elsewhere (delete area, stage,
            // folder) deletes the item here and saves the removal.
            if (!event.isLocal && transferable != null) {
                Item item = transferable.getItem();
                // The removed item is passed in a list, so storage drops it together with the
                // model write.
                List<Item> itemDeleted = new ArrayList<Item>(1);
                mModel.deleteItem(item);
                itemDeleted.add(item);
                TrackingUtil.sendEvent("Desktop", "ItemRemoved",
                        TrackingUtil.getTrackingName(item), item.getLocation().page);
                mModel.writeToStorageAndUpdate("desktop", itemDeleted);
            }
            endDrag();
        }

        // onLongPress took the item out of the model. A cancel puts it back at its old cell and
        // shows its view again.
        @Override
        public void onTransferCanceled(Transferable transferable) {
            Component comp = transferable.getComponent();
            if (comp != null) {
                comp.setVisible(true);
            }
            // Items pushed aside during the drag go back first, so the old cell is free when the
            // item is re-added.
            mAutoMove.restoreLocationsIfNeeded(true);
            mAutoMove.reset();
            mModel.addItem(transferable.getItem());
            endDrag();
        }

        private void endDrag() {
            // Cleared first, so a later drop is not taken for a local move.
            mDragItem = null;
            if (mAdapter != null) {
                // The adapter lets go of the picked-up view and rebuilds from the model, which
                // again holds the item or no longer has it.
                mAdapter.clearPickup();
                mAdapter.notifyContentChanged();
            }
        }
    };

    /**
     * A CUI menu item is only a template that the drop target creates from, so nothing changes here
     * when its transfer ends; the desktop shows the menu again.
     */
    private final DragSource mCuiDragSource = new DragSource() {
        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent event) {
        }

        @Override
        public void onTransferCanceled(Transferable transferable) {
        }
    };

    /**
     * Shows the resize frame around a widget once its view is back on a page after a local drop.
     */
    private final DesktopView.DesktopItemViewChangeListener mDroppedViewListener =
            new DesktopView.DesktopItemViewChangeListener() {
        @Override
        public void onPageItemViewAdded(PageItemView itemView) {
            // Both callbacks go through showResizableFrame, which detaches this listener. The
            // frame is therefore shown once per drop.
            showResizableFrame(itemView);
        }

        @Override
        public void onPageItemViewUpdated(PageItemView itemView) {
            showResizableFrame(itemView);
        }

        @Override
        public void onPageItemViewRemoved(PageItemView itemView) {
        }
    };

    public DesktopPresenter(Context applicationContext, WallpaperWorker wallpaperWorker,
            DesktopModel model, StatisticsManager statisticsManager, Scene scene,
            ResourceHandler resourceHandler, TransferHandler transferHandler,
            PackageHandler packageHandler, Grid grid, Component cuiLayer,
            DialogHandler dialogHandler, ItemCreator itemCreator,
            KeyboardFocusManager keyboardFocusManager, TipManager tipManager) {
        // The drop target reads mScene and mModel in its initialisers, so they come first.
        mContext = applicationContext;
        mWallpaperWorker = wallpaperWorker;
        mModel = model;
        mStatisticsManager = statisticsManager;
        mScene = scene;
        mTransferHandler = transferHandler;
        mDialogHandler = dialogHandler;
        mItemCreator = itemCreator;
        mKeyboardFocusManager = keyboardFocusManager;
        mTipManager = tipManager;
        mCuiLayer = cuiLayer;
        mResourceHandler = resourceHandler;
        mPackageHandler = packageHandler;
        // Used for ItemCreator results, so they come back on the main thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mDropHintHelper = new DropHintHelper(model, PageItemViewFactory.getFactory(), "desktop");
        mDropTarget = new DesktopDropTarget();
        // The confirmation dialog of onDeletePageClicked returns the page index here.
        mDialogHandler.addDialogActionListener(DialogFactory.Action.DELETE_PAGE.getActionCode(),
                new DialogActionResultHandler.DialogActionListener() {
                    @Override
                    public void onDialogActionPerformed(int actionCode, Bundle data) {
                        if (data != null) {
                            // A missing key reads as page 0.
                            deletePage(data.getInt("pageIndex"));
                        }
                    }
                });
        sInstance = this;
        // On this first call mAutoMove and mSearch are still null, so nothing old is destroyed and
        // the search bar is not touched.
        updateConfiguration(grid);
    }

    /**
     * @return The live presenter, or null when no desktop exists.
     */
    public static DesktopPresenter getInstance() {
        return sInstance;
    }

    public static Grid createDesktopGrid(ResourceManager resources) {
        int numCols = resources.getInteger(R.integer.desktop_grid_columns);
        int numRows = resources.getInteger(R.integer.desktop_grid_rows);
        int cellWidth = resources.getDimensionPixelSize(R.dimen.desktop_cell_width);
        int cellHeight = resources.getDimensionPixelSize(R.dimen.desktop_cell_height);
        // Grid takes rows before columns.
        return new Grid(numRows, numCols, cellWidth, cellHeight);
    }

    /**
     * Must run before the view is added to the scene: laying the view out needs the page indicator
     * and the search bar created here.
     */
    public void setView(final DesktopView view) {
        mDesktopView = view;
        mDesktopView.setProperty("DropTarget.DropTarget", mDropTarget);
        mDropHintHelper.setView(view);

        ResourceManager rm = HomeApplication.getResourceManager(mContext);
        mPageIndicatorView = new DesktopPageIndicatorView(mScene,
                R.drawable.home_pagination_deselected, R.drawable.home_pagination_selected);
        mPageIndicatorView.setName("DesktopPageIndicatorView");
        mPageIndicatorView.setAutoHide(rm.getBoolean(R.bool.desktop_pagination_autohide));
        view.setPageIndicatorView(mPageIndicatorView);

        SearchBarView searchBarView = new SearchBarView(mScene);
        view.setSearchBarView(searchBarView);
        mSearch = new SearchBarPresenter(mContext,
                (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE));
        mSearch.setView(searchBarView);
        mSearch.setSearchBarPresenterListener(new SearchBarPresenterListener() {
            @Override
            public void onSearchBarVisibilityChanged(boolean visible) {
                // setSearchBarVisible only picks the indicator layout; the layout is redone here.
                view.setSearchBarVisible(visible);
                // Before the view is in the scene there is no layout to redo. The flag is still
                // stored for the first layout.
                if (view.getParent() != null) {
                    view.layoutDesktop();
                }
            }
        });
    }

    public void setAdapter(DesktopAdapter adapter) {
        mAdapter = adapter;
    }

    public void setFolderOpener(FolderOpener folderOpener) {
        mFolderOpener = folderOpener;
    }

    public void addDesktopPresenterListener(DesktopPresenterListener listener) {
        mListeners.add(listener);
    }

    public void addCuiListener(CuiPresenterListener listener) {
        mCuiListeners.add(listener);
    }

    public void addCuiDesktopObserver(CuiDesktopObserver observer) {
        mCuiObservers.add(observer);
    }

    /**
     * Update dependent on configuration.
     * @param grid The desktop grid.
     */
    public void updateConfiguration(Grid grid) {
        mGrid = grid;
        // The auto-mover's grid is final, so a new grid needs a new manager. The view detaches the
        // resize frame silently, so the resize session is forgotten too.
        if (mAutoMove != null) {
            mAutoMove.onDestroy();
        }
        mAutoMove = new DesktopAutoMoveManager(mContext, grid, mModel);
        mAutoMove.setAutoMoveHandler(new DesktopAutoMoveManager.AutoMoveHandler(mAutoMove));
        // Locations are changed in place, so the views only need to be laid out again.
        mAutoMove.registerListener(new DesktopAutoMoveManager.AutoMoveEventListener() {
            @Override
            public void onItemsAutoMoved(List<Item> items) {
                if (mAdapter != null) {
                    mAdapter.notifyContentChanged();
                }
            }
        });
        mResizeView = null;

        ResourceManager rm = HomeApplication.getResourceManager(mContext);
        mPageSwitchMarginLeft = rm.getDimensionPixelSize(R.dimen.desktop_page_switch_margin_left);
        mPageSwitchMarginRight = rm.getDimensionPixelSize(R.dimen.desktop_page_switch_margin_right);
        mCuiPageSwitchMarginRight =
                rm.getDimensionPixelSize(R.dimen.desktop_cui_page_switch_margin_right);
        mFirstPageSwitchWaitDuration =
                rm.getInteger(R.integer.desktop_first_page_switch_wait_duration);
        mFirstPageSwitchLongWaitDuration =
                rm.getInteger(R.integer.desktop_first_page_switch_long_wait_duration);
        mMinPageSwitchDuration = rm.getInteger(R.integer.desktop_min_page_switch_duration);

        // Null until setView has run.
        if (mSearch != null) {
            mSearch.updateConfiguration();
        }
    }

    public void onStart() {
        if (mDesktopView != null) {
            mDesktopView.onStart();
        }
    }

    public void onResume() {
        if (mDesktopView != null) {
            mDesktopView.onResume();
            mDesktopView.onFocus();
            updateWallpaperOffsets();
        }
    }

    public void onPause() {
        if (mDesktopView != null) {
            // The frame is hidden before the view pauses, so a resize session never spans a pause.
            hideResizableFrame();
            mDesktopView.onDefocus();
            mDesktopView.onPause();
        }
    }

    public void onStop() {
        if (mDesktopView != null) {
            mDesktopView.onStop();
        }
    }

    public void onDestroy() {
        // A newer presenter may already have replaced the instance. Only a reference to this
        // presenter is cleared.
        if (sInstance == this) {
            sInstance = null;
        }
        // Pending page-switch callbacks are removed, so none runs after destroy.
        mDropTarget.stopPageSwitching();
        if (mDesktopView != null) {
            mDesktopView.onDestroy();
        }
        if (mSearch != null) {
            mSearch.onDestroy();
        }
        mAutoMove.onDestroy();
        destroyCuiMenu();
        // Undoes the listener registered in the constructor.
        mDialogHandler.removeDialogActionListener(DialogFactory.Action.DELETE_PAGE.getActionCode());
        mListeners.clear();
        mCuiListeners.clear();
        mCuiObservers.clear();
    }

    @Override
    public void onClicked(PageItemView clicked) {
        // A click during a transfer, or a null click, is ignored.
        if (clicked == null || mTransferHandler.isInTransfer()) {
            return;
        }
        hideResizableFrame();
        Item item = clicked.getItem();
        // Folders are chosen by their view type and tips by their item type. Everything else is
        // launched by its view.
        if (clicked instanceof FolderItemView) {
            mFolderOpener.open((FolderItemView) clicked, 0);
        } else if (item instanceof TipItem) {
            // A tip only forwards clicks from its close button.
            mModel.removeItemAndUpdate("desktop", item);
            mTipManager.unregisterTipItem((TipItem) item);
        } else if (clicked.handleClick(mContext)) {
            mStatisticsManager.incrementStartCount(item);
            sSessionAppStartCount++;
            // One event per 20 launches: on launch 1 with value 1, then on launches 21, 41 and so
            // on with value 20.
            if (sSessionAppStartCount % 20 == 1) {
                TrackingUtil.sendEvent("Desktop", "AppLaunched", "",
                        sSessionAppStartCount > 1 ? 20L : 1L);
            }
        }
    }

    @Override
    public void onLongPress(PageItemView v) {
        // Ignored while another transfer runs, so one drag cannot start on top of another.
        if (!mTransferHandler.isInTransfer() && v.isDraggable()) {
            // Snaps first, so a drag never starts from a half-scrolled page.
            if (mDesktopView.isInteracting()) {
                mDesktopView.snapToClosestPage();
            }
            hideResizableFrame();
            // Cancels the page's own touch handling, so the page does not scroll or click under
            // the drag.
            mScene.cancelTouch(mDesktopView.getScrollableContent());
            // The view is hidden, not removed. A local drop or a cancel makes it visible again.
            v.setVisible(false);
            Item item = v.getItem();
            // The adapter keeps the picked-up view alive while its item is out of the model. The
            // freed cell is then available to auto-move and hints.
            if (mAdapter != null) {
                mAdapter.pickup(item);
            }
            // From here until drop() or a cancel, the item is out of the model.
            mModel.removeItemWithId(item.getUniqueId());
            mDragItem = v;
            mTransferHandler.startTransfer(mDragSource, 6, new PageItemViewTransferable(v));
            for (DesktopPresenterListener listener : mListeners) {
                listener.onLongPressItem(item);
            }
        }
    }

    /**
     * Zooms out so that items can be dropped on any page. In CUI mode the menu makes way instead.
     */
    public void enterTransferMode() {
        hideResizableFrame();
        if (mInCui) {
            hideCuiMenu();
        } else {
            mDesktopView.zoomOutToItemTransfer(true);
            mSearch.hide();
        }
    }

    /**
     * Safe to call when not in transfer mode; the desktop calls it on every animated show.
     */
    public void exitTransferMode() {
        if (!mInCui) {
            mDesktopView.zoomInFromItemTransfer(true);
            mSearch.show();
        }
    }

    public boolean isInCUIMode() {
        return mInCui;
    }

    /**
     * Enters CUI mode. This is the keyboard entry point, so the menu gets keyboard focus.
     */
    public void enterCustomizeMode() {
        enterCui(true);
    }

    /**
     * Shows the CUI menu; also the end of a transfer made in CUI mode.
     */
    public void showCuiMenu() {
        if (mCuiMenu != null) {
            mCuiMenu.setVisible(true);
        }
    }

    public void hideCuiMenu() {
        if (mCuiMenu != null) {
            mCuiMenu.setVisible(false);
        }
    }

    /**
     * A menu entry opens its grid; an item is added to the current page; a wallpaper is set, or its
     * picker started.
     */
    @Override
    public void onGridItemClicked(CuiGridItem gridItem) {
        // Ignored during a transfer, so a tap cannot add an item mid-drag.
        if (gridItem == null || mTransferHandler.isInTransfer()) {
            return;
        }
        switch (gridItem.getGridItemType()) {
            case ITEM_WIDGET_LEAF:
            case ITEM_APP_LEAF:
            case ITEM_SHORTCUT_LEAF:
                addCuiItem(gridItem);
                break;
            case ITEM_WALLPAPER_LEAF:
                new WallpaperProvider.SetWallpaperTask(mContext).execute(
                        ((CuiGridWallpaperItem) gridItem).getImagePath());
                break;
            case ITEM_WALLPAPERS_MORE_PICKER:
                WallpaperProvider.startWallpaperPicker((CuiGridWallpaperItem) gridItem, mContext);
                break;
            // Everything else is a menu entry. An entry without a model leaves the path and the
            // grid unchanged.
            default:
                CuiGridModel model = createCuiModel(gridItem);
                if (model != null) {
                    // The entry is pushed before showCuiGrid, which reads the top entry for its
                    // header.
                    mCuiPath.add(gridItem);
                    showCuiGrid(model);
                }
                break;
        }
    }

    /**
     * Drags a widget, app or shortcut from the menu; the drop target creates it with action 16.
     */
    @Override
    public void onGridItemLongPressed(final CuiGridItemView view) {
        final CuiGridItem gridItem = view.getCuiGridItem();
        // A widget group's view takes long presses too, but only leaves can be placed.
        if (gridItem == null || gridItem.getItem() instanceof CuiGridWidgetGroupItem
                || mTransferHandler.isInTransfer()) {
            return;
        }
        // The template is chosen now, so the drop creates the item from it and not from the menu
        // view.
        final Item template = getCuiTemplate(gridItem);
        // Stops the menu from scrolling while its item is dragged.
        mScene.cancelTouch(mCuiMenu);
        // Action 16 makes drop() create the item from the template instead of moving or copying an
        // existing one.
        mTransferHandler.startTransfer(mCuiDragSource, 16, new Transferable() {
            private Bitmap mDropHintBitmap;

            // Hinting is on, so the desktop shows a drop hint for the template. The hint bitmap
            // lives in this transferable.
            @Override public boolean supportsHinting() { return true; }
            @Override public void setDropHintBitmap(Bitmap bitmap) { mDropHintBitmap = bitmap; }
            @Override public Bitmap getDropHintBitmap() { return mDropHintBitmap; }
            @Override public Component getComponent() { return view; }
            @Override public Bitmap getBitmap() { return view.getIcon().getBitmap(); }
            @Override public float getWorldZ() { return view.getWorldZ(); }
            @Override public int getColSpan() { return gridItem.getColSpan(); }
            @Override public int getRowSpan() { return gridItem.getRowSpan(); }
            @Override public boolean bitmapContainsIconOnly() { return false; }
            @Override public boolean bitmapHasPadding() { return true; }
            @Override public Item getItem() { return template; }
        });
        for (CuiPresenterListener listener : mCuiListeners) {
            listener.onLongPressItem();
        }
    }

    /**
     * The header goes back a level.
     */
    @Override
    public void onHeaderClicked() {
        if (!mCuiPath.isEmpty()) {
            // Pops one level, then shows the grid of the new top entry, or the main menu once the
            // path is empty.
            mCuiPath.remove(mCuiPath.size() - 1);
            showCuiGrid(createCuiModel(getCuiEntry()));
        }
    }

    /**
     * @return The menu entry of the current level, or null at the main menu.
     */
    private CuiGridItem getCuiEntry() {
        return mCuiPath.isEmpty() ? null : mCuiPath.get(mCuiPath.size() - 1);
    }

    /**
     * @return The model of the grid a menu entry opens (the main menu for null), or null for an
     * entry without a grid, such as themes.
     */
    private CuiGridModel createCuiModel(CuiGridItem entry) {
        if (entry == null) {
            return new CuiGridMainMenuModel(mContext);
        }
        switch (entry.getGridItemType()) {
            case ITEM_MAIN_MENU_WIDGETS:
                return new CuiGridWidgetFirstLevelModel(mContext);
            case ITEM_WIDGETS_GROUP:
                return new CuiGridWidgetSecondLevelModel(mContext,
                        (CuiGridWidgetGroupItem) entry.getItem());
            case ITEM_MAIN_MENU_APPS:
                return new CuiGridAppModel(mContext, mResourceHandler, mPackageHandler);
            case ITEM_APPS_MORE_SHORTCUT_GROUP:
                return new CuiGridShortcutModel(mContext);
            case ITEM_MAIN_MENU_WALLPAPERS:
                return new CuiGridWallpaperModel(mContext);
            default:
                return null;
        }
    }

    /**
     * Replaces the CUI menu with a grid of the model, headed by the current level's entry. The grid
     * lies along the bottom in portrait and along the right edge in landscape.
     */
    private void showCuiGrid(CuiGridModel model) {
        // The old grid and its model are destroyed before the new one is made, so only one menu
        // exists at a time.
        destroyCuiMenu();
        ResourceManager rm = HomeApplication.getResourceManager(mContext);
        CuiGridItem entry = getCuiEntry();
        HeaderView header = entry == null ? null : new HeaderView(mScene, this,
                entry.getResource().getBitmap1(), rm.getBitmap(R.drawable.cust_bar_back),
                entry.getResource().getLabel());
        boolean portrait = !LayoutUtils.useLandscapeLayout(mScene);
        mCuiMenu = new CuiGridView(mScene, portrait, true, true, header);
        mCuiLayer.addChild(mCuiMenu);
        float gridSize = rm.getDimension(R.dimen.cui_grid_height_large);
        if (portrait) {
            mCuiMenu.setSize(mScene.getWidth(), gridSize + DisplayData.getBottomOffset());
            Layouter.place(mCuiMenu, 0.5f, 1, mCuiLayer, 0.5f, 1);
            // The grid lays out its header only in landscape; in portrait the header sits on top.
            if (header != null) {
                header.setSize(mCuiMenu.getWidth(),
                        rm.getDimensionPixelSize(R.dimen.cui_grid_header_size));
                Layouter.place(header, 0.5f, 1, mCuiMenu, 0.5f, 0);
            }
        } else {
            mCuiMenu.setSize(gridSize + DisplayData.getRightOffset(), mScene.getHeight());
            Layouter.place(mCuiMenu, 1, 0.5f, mCuiLayer, 1, 0.5f);
        }
        // Kept so destroyCuiMenu can destroy the model together with its grid.
        mCuiModel = model;
        mCuiMenu.setAdapter(new CuiGridAdapter(mScene, model, this));
        model.load();
    }

    private void destroyCuiMenu() {
        if (mCuiMenu != null) {
            mCuiLayer.removeChild(mCuiMenu);
            mCuiMenu.onDestroy();
            // mCuiModel is set whenever mCuiMenu is, so it is not null here.
            mCuiModel.onDestroy();
            mCuiMenu = null;
            mCuiModel = null;
        }
    }

    /**
     * Creates a menu item's widget, app or shortcut and adds it to the first free area, from the
     * current page on.
     */
    private void addCuiItem(CuiGridItem gridItem) {
        // The spans are read now, because the result arrives later on the main thread.
        final int colSpan = gridItem.getColSpan();
        final int rowSpan = gridItem.getRowSpan();
        mItemCreator.create(getCuiTemplate(gridItem), new ItemCreator.ResultListener() {
            @Override
            public void onResult(Item item) {
                if (!addItemToDesktop(item, colSpan, rowSpan)) {
                    // An item that was created but could not be placed is destroyed, so a full
                    // desktop leaves nothing behind.
                    mItemCreator.destroyItem(item);
                }
            }

            @Override
            public void onFailure(int textResId) {
                // A text id of 0 means fail without a toast.
                if (textResId != 0) {
                    Toast.makeText(mContext, textResId, Toast.LENGTH_SHORT).show();
                }
            }
        }, mMainThreadHandler);
    }

    /**
     * @return What the item creator makes a menu item from: an advanced widget leaf (type 2) as an
     * AdvWidgetItem, any other leaf as it is.
     */
    private static Item getCuiTemplate(CuiGridItem gridItem) {
        Item item = gridItem.getItem();
        if (item instanceof CuiGridWidgetLeafItem
                && ((CuiGridWidgetLeafItem) item).getWidgetType() == 2) {
            CuiGridWidgetLeafItem leaf = (CuiGridWidgetLeafItem) item;
            return new AdvWidgetItem(leaf.getPackageName(), leaf.getClassName(), null);
        }
        return item;
    }

    private void enterCui(boolean byKeyboard) {
        // A repeated call does nothing. CUI also waits until a view and an adapter are set and no
        // transfer runs.
        if (mInCui || mTransferHandler.isInTransfer() || mDesktopView == null || mAdapter == null) {
            return;
        }
        hideResizableFrame();
        // An open folder is closed first, so CUI never starts on top of one.
        if (mFolderOpener != null && mFolderOpener.hasFolderOpen()) {
            mFolderOpener.close(true);
        }
        mInCui = true;
        // Edit mode must be on before the zoom, which uses the CUI targets only in edit mode. The
        // "+" pages appear only while another page can be added.
        mDesktopView.enableEditMode(mModel.getPageCount() < mModel.getMaxNumberOfPages());
        mDesktopView.zoomOutToCui(null);
        mSearch.hide();
        // Every entry into CUI starts at the main menu.
        mCuiPath.clear();
        showCuiGrid(createCuiModel(null));
        showCuiMenu();
        if (byKeyboard && mCuiMenu != null) {
            mKeyboardFocusManager.focus(mCuiMenu);
        }
        for (CuiDesktopObserver observer : mCuiObservers) {
            observer.onEnter();
        }
    }

    private void exitCui() {
        if (!mInCui) {
            return;
        }
        // Observers are told while the menu and CUI state still exist.
        for (CuiDesktopObserver observer : mCuiObservers) {
            observer.onExit();
        }
        hideCuiMenu();
        destroyCuiMenu();
        mInCui = false;
        // Edit mode is turned off only when the zoom ends; earlier, positions would jump to the
        // drag and drop targets.
        mDesktopView.zoomInFromCui(new DynamicsTask.Listener() {
            @Override
            public void onStart(DynamicsTask task, Dynamics dynamics) {
            }

            @Override
            public void onFinish(DynamicsTask task, Dynamics dynamics) {
                mDesktopView.disableEditMode();
            }
        });
        mSearch.show();
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (mDesktopView == null || mTransferHandler.isInTransfer()
                || (mFolderOpener != null && mFolderOpener.hasFolderOpen())) {
            return false;
        }
        // No scroll or long press may fire during the pinch.
        mScene.cancelTouch(mDesktopView.getScrollableContent());
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        // For example, fingers closing to 0.75 of their starting distance enter CUI, and opening
        // to 1.3 leave it. Between 0.8 and 1.25 nothing happens.
        if (!mInCui && factor < PINCH_IN_FACTOR) {
            enterCui(false);
        } else if (mInCui && factor > PINCH_OUT_FACTOR) {
            exitCui();
        }
        // Returning false makes the factor accumulate from the start of the gesture.
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public void onClick(float x, float y) {
        hideResizableFrame();
        if (mInCui) {
            exitCui();
        } else {
            // Outside CUI, the tap is passed to the wallpaper as COMMAND_TAP at the touch point.
            mWallpaperWorker.sendCommandAsync(getWindowToken(), WallpaperManager.COMMAND_TAP,
                    (int) x, (int) y, 0, null);
        }
    }

    @Override
    public boolean onLongPress(float x, float y) {
        if (!mInCui && !mTransferHandler.isInTransfer()) {
            enterCui(false);
        }
        // The long press is always consumed, even when CUI is not entered.
        return true;
    }

    /**
     * Only the "+" pages send this; a blank page is added on their side.
     */
    @Override
    public void onPageViewSelected(int pageIndex) {
        // At the page limit no page is added, even though the "+" page was tapped.
        if (mModel.getPageCount() >= mModel.getMaxNumberOfPages()) {
            return;
        }
        // An index left of the first model page is the left "+" page, so the new page goes in
        // front.
        final boolean prepend = pageIndex < mModel.getLeftPageId();
        // The animation finds the "+" page from the current bounds, so the model changes only
        // when it ends. The rebuild then drops the page the animation added.
        mDesktopView.runAddPageAnimation(pageIndex, new Animation.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                int newPage = prepend ? mModel.prependPage() : mModel.appendPage();
                if (mModel.getPageCount() >= mModel.getMaxNumberOfPages()) {
                    // At the limit the "+" pages go away, so no further page can be asked for.
                    mDesktopView.removeExpandBoundsPages();
                }
                mDesktopView.setCurrentPage(newPage, null);
            }
        });
    }

    @Override
    public void onSelectAsHomePageClicked(int pageIndex) {
        mModel.setHomePageId(pageIndex);
        mDesktopView.setHomePageIndex(pageIndex);
        // The indicator counts from 0 at the leftmost page. For example, left page -2 and home
        // page 0 give indicator index 2.
        mPageIndicatorView.setHomepageIndex(pageIndex - mModel.getLeftPageId());
    }

    /**
     * An empty page is deleted at once; otherwise the user confirms first.
     */
    @Override
    public void onDeletePageClicked(PageView pageView) {
        int page = pageView.getPageIndex();
        if (mModel.isPageEmpty(page)) {
            deletePage(page);
        } else {
            DialogFactory.showDialog(DialogFactory.Action.DELETE_PAGE.getTag(),
                    DeletePageDialogFragment.newInstance(
                            DialogFactory.Action.DELETE_PAGE.getActionCode(), page));
        }
    }

    private void deletePage(final int page) {
        mDesktopView.runDeletePageAnimation(mDesktopView.findPage(page),
                new DesktopView.DeletePageAnimationFinishedListener() {
                    @Override
                    public void onAnimationFinished() {
                        // Deletes the page's items, shifts later pages and moves home if needed.
                        mModel.deletePage(page);
                        int home = mModel.getHomePageId();
                        mDesktopView.setHomePageIndex(home);
                        mPageIndicatorView.setHomepageIndex(home - mModel.getLeftPageId());
                    }
                });
    }

    private void showResizableFrame(PageItemView view) {
        // The one-shot drop listener is detached whether or not the view can be resized.
        mDesktopView.removePageItemViewListener();
        if (view.isResizable()) {
            mDesktopView.showResizableFrame(view, view.getItem().getLocation().page);
            mResizeView = view;
        }
    }

    private void hideResizableFrame() {
        if (mResizeView != null) {
            // Cleared first. When no frame is shown, nothing happens, and auto-move is not reset.
            mResizeView = null;
            mDesktopView.hideResizableFrame();
            mAutoMove.reset();
        }
    }

    @Override
    public void onResizableFramePressed(ResizableFrame frame, PageItemView view) {
        // A null view starts no resize session.
        if (view != null) {
            mResizeView = view;
            // Saves the page's locations, so items pushed aside can be put back.
            mAutoMove.onResizeFramePressed(view.getItem(), view.getItem().getLocation().page);
        }
    }

    @Override
    public void onResizableFrameCellBoundsChanged(ResizableFrame frame, PageItemView view,
            GridRect rect) {
        // Ignored unless a press started a session.
        if (mResizeView != null) {
            // The rect is the frame's live object, so it is copied.
            mAutoMove.onResizeFrameResized(new ItemLocation(
                    mResizeView.getItem().getLocation().page,
                    rect.col, rect.row, rect.colSpan, rect.rowSpan));
        }
    }

    @Override
    public void onResizableFrameReleased(ResizableFrame frame, PageItemView view) {
        if (mResizeView == null) {
            return;
        }
        Item item = mResizeView.getItem();
        ItemLocation location = item.getLocation();
        GridRect bounds = frame.getCellBounds();
        List<Item> others = mModel.getItemsOnPage(location.page);
        // The resized item is taken out so it does not count against its own new bounds.
        others.remove(item);
        ItemLocation resized = new ItemLocation(location.page,
                bounds.col, bounds.row, bounds.colSpan, bounds.rowSpan);
        if (Model.isVacant(resized, others)) {
            // The grid of the existing location is changed in place, so the item keeps the same
            // location object.
            location.grid.set(bounds);
            mResizeView.onResizeLayout(bounds.colSpan, bounds.rowSpan);
            // Writes the whole model, so items moved aside are saved too.
            mModel.writeModelToStorage("desktop");
            frame.updateAllowedCellBounds();
        } else {
            // Items still cover the new bounds: everything goes back, and the frame is attached
            // again at the old size.
            mAutoMove.restoreLocationsIfNeeded(true);
            final PageItemView resizeView = mResizeView;
            // The frame is re-shown on a later pass of the main loop, and only if no other view
            // took the frame in the meantime.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mResizeView == resizeView) {
                        mDesktopView.showResizableFrame(resizeView,
                                resizeView.getItem().getLocation().page);
                    }
                }
            });
        }
        // Both outcomes end the auto-move session and refresh the views from the model.
        mAutoMove.reset();
        if (mAdapter != null) {
            mAdapter.notifyContentChanged();
        }
    }

    /**
     * The frame passes a null view here, since it detaches before calling.
     */
    @Override
    public void onResizableFrameExited(ResizableFrame frame, PageItemView view) {
        mResizeView = null;
        mAutoMove.reset();
        mDesktopView.removePageItemViewListener();
    }

    @Override
    public void onInteractionStart() {
        mPageIndicatorView.onInteractionStart();
    }

    @Override
    public void onInteractionEnd() {
        mPageIndicatorView.onInteractionEnd();
        // Page focus is deferred while interacting, so it is passed on now.
        mDesktopView.onFocus();
        updateWallpaperOffsets();
    }

    /**
     * Called on every scroll frame with the scroll position and the page bounds, which include the
     * "+" pages in CUI mode.
     */
    @Override
    public void onScroll(float position, float leftmostPage, float rightmostPage) {
        // The indicator counts from the leftmost page. For example, scroll position 3 with left
        // page 1 shows as 2.
        mPageIndicatorView.setIndicatorPosition(position - mModel.getLeftPageId());
        setWallpaperOffset(position);
    }

    @Override
    public void onNbrPagesChanged(int nbrPages, float positionRelToLeftPage) {
        mPageIndicatorView.setNbrPages(nbrPages);
        mPageIndicatorView.setIndicatorPosition(positionRelToLeftPage);
        mPageIndicatorView.setHomepageIndex(mModel.getHomePageId() - mModel.getLeftPageId());
        // Each page's share of the wallpaper: 5 pages give steps of 0.25, and a single page gives
        // 1.
        mWallpaperWorker.setOffsetStepsAsync(nbrPages > 1 ? 1f / (nbrPages - 1) : 1f, 0f);
    }

    public void updateWallpaperOffsets() {
        if (mDesktopView != null) {
            setWallpaperOffset(mDesktopView.getScrollPosition());
        }
    }

    /**
     * The wallpaper scrolls from its left edge on the leftmost page to its right edge on the
     * rightmost page; a single page keeps it centred.
     */
    private void setWallpaperOffset(float scrollPosition) {
        int nbrPages = mModel.getPageCount();
        // For example, with left page 0 and 5 pages, scroll 2 gives 0.5. Scrolling into a "+" page
        // is clamped to 0 or 1.
        float x = nbrPages > 1
                ? MathUtil.clamp((scrollPosition - mModel.getLeftPageId()) / (nbrPages - 1), 0f, 1f)
                : 0.5f;
        // The token is null until the view is attached, and the worker then ignores the call.
        mWallpaperWorker.setOffsetsAsync(getWindowToken(), x, 0.5f);
    }

    private IBinder getWindowToken() {
        View view = mScene.getView();
        // Null until the scene has a view, and then null until that view is attached.
        return view != null ? view.getWindowToken() : null;
    }

    /**
     * @return true if the back press was consumed.
     */
    public boolean backButtonPressed() {
        // Order: open folder, resize frame, CUI sub-level, CUI itself. The first that applies
        // takes the press.
        if (mFolderOpener != null && mFolderOpener.hasFolderOpen()) {
            // The folder's answer is returned as it is, even if it did not consume the press.
            return mFolderOpener.onBackButtonPressed();
        }
        if (mResizeView != null) {
            hideResizableFrame();
            return true;
        }
        if (mInCui && !mCuiPath.isEmpty()) {
            onHeaderClicked();
            return true;
        }
        if (mInCui) {
            exitCui();
            return true;
        }
        return false;
    }

    public void homeButtonPressed() {
        hideResizableFrame();
        // Does nothing when not in CUI.
        exitCui();
        if (mDesktopView != null && mAdapter != null && !mDesktopView.isOnHomePage()) {
            mDesktopView.setCurrentPage(mModel.getHomePageId(), null);
        }
    }

    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        if (mSearch != null) {
            mSearch.startSearch(initialQuery, selectInitialQuery, appSearchData);
        }
    }

    /**
     * Reset the view content based on the model content.
     */
    public void refreshViewContent() {
        if (mAdapter != null) {
            mAdapter.onModelChanged();
        }
        if (mSearch != null) {
            mSearch.updateSearchIcons();
        }
    }

    /**
     * @return true if some page has a free area of the given size; false until the model loads.
     */
    public boolean isSpaceAvailable(int colSpan, int rowSpan) {
        return mModel.isSpaceAvailable(mGrid, colSpan, rowSpan);
    }

    /**
     * Places an item (an installed widget, or one made from the CUI menu) in the first free area,
     * searching from the current page.
     * @return false if the model is not loaded or the desktop is full.
     */
    public boolean addItemToDesktop(Item item, int spanX, int spanY) {
        int[] pages = mModel.getPages();
        // Null until the model has loaded.
        if (pages == null) {
            return false;
        }
        // The spans are clamped to the grid so an oversized item still gets a location. For
        // example, a 6x2 widget on a 4-column grid asks for 4x2.
        spanX = MathUtil.clamp(spanX, 1, mGrid.getNumCols());
        spanY = MathUtil.clamp(spanY, 1, mGrid.getNumRows());
        // The current page may be a "+" page, so it is clamped into the model's pages. Without a
        // view the search starts at the home page.
        int startPage = mDesktopView != null
                ? MathUtil.clamp(mDesktopView.getCurrentPage(), pages[0], pages[pages.length - 1])
                : mModel.getHomePageId();
        ItemLocation location = SearchUtil.getFirstVacantLocation(spanX, spanY, mModel.getItems(),
                startPage, pages, mGrid);
        if (location == null) {
            Toast.makeText(mContext, R.string.home_error_desktop_full_txt, Toast.LENGTH_SHORT).show();
            return false;
        }
        item.setLocation(location);
        item.setPageViewName("desktop");
        // The model may still refuse the item. Its answer is the result.
        return mModel.addItemToDesktop(item);
    }

    /**
     * Drop target of the desktop view. It tracks the cell under the dragged item, shows the drop
     * hint, folder hint and nudge, switches pages at the edges, and places the item on drop.
     */
    private class DesktopDropTarget implements DropTarget {

        /**
         * The cell under the dragged item. The sentinel page marks "no drop location".
         */
        private final ItemLocation mLocation =
                ItemLocation.copy(DesktopAutoMoveManager.INVALID_ITEM_LOCATION);

        /**
         * True once the hint is shown for mLocation. It is reset whenever the location changes or
         * is cleared.
         */
        private boolean mHinted;

        /**
         * Scratch array for projected coordinates, reused on every over().
         */
        private final float[] mCoords = new float[2];

        private final FolderHintCreator mFolderHintCreator = new FolderHintCreator(mScene);

        private Image mFolderHintView;

        private PageItemView mHiddenView;

        /** Long.MIN_VALUE + 1 means "no icon hidden behind a folder hint". */
        private long mHiddenItemId = Long.MIN_VALUE + 1;

        /** Long.MIN_VALUE means no folder has been announced yet. */
        private long mOverlappedFolderId = Long.MIN_VALUE;

        /** A page tinted because the dragged item has no room on it. */
        private BackplatePageView mNudgedPage;

        /** -1 or 1 while the pointer rests in a side margin, 0 otherwise. */
        private int mSwitchDirection;

        private boolean mHasSwitchedPage;

        /**
         * The scene's view runs the page-switch loop. It is null if the scene has no view when
         * this target is made.
         */
        private final View mPostman = mScene.getView();

        private final Runnable mPageSwitcher = new Runnable() {
            @Override
            public void run() {
                // Only acts while this target owns the transfer; otherwise the loop stops.
                if (mSwitchDirection != 0 && mTransferHandler.isOurTransfer(DesktopDropTarget.this)) {
                    int page = mDesktopView.getCurrentPage() + mSwitchDirection;
                    // The loop stops at the view's outermost page and is started again by
                    // switchPageIfNeeded.
                    if (page >= mDesktopView.getLeftmostPage()
                            && page <= mDesktopView.getRightmostPage()) {
                        mDesktopView.setCurrentPage(page, null);
                        mHasSwitchedPage = true;
                        // Each following switch waits mMinPageSwitchDuration.
                        mPostman.postDelayed(this, mMinPageSwitchDuration);
                    }
                }
            }
        };

        @Override
        public boolean enter(Transferable t, Image transferImage, TransferEvent event) {
            // The hint size is in pixels. For example, a 2x1 item on 100x120 px cells gets
            // 200x120.
            if (t.supportsHinting()) {
                mDropHintHelper.setupHint(t, t.getColSpan() * mGrid.getCellWidth(),
                        t.getRowSpan() * mGrid.getCellHeight());
            }
            mLocation.set(DesktopAutoMoveManager.INVALID_ITEM_LOCATION);
            mHinted = false;
            mHasSwitchedPage = false;
            mAutoMove.onItemDragStarted((int) event.xScreenTouchPosition,
                    (int) event.yScreenTouchPosition, mDesktopView.getCurrentPage());
            // The return value tells the transfer handler whether this target takes the item at
            // all.
            return mModel.acceptItem(t.getItem());
        }

        @Override
        public void over(Transferable t, Image transferImage, TransferEvent event) {
            // Page switching runs first, so it also works over pages that give no drop location.
            switchPageIfNeeded(event.xScreenTouchPosition);

            final Item item = t.getItem();
            int page = mDesktopView.getCurrentPage();
            PageView pageView = mDesktopView.getCurrentPageView();
            // The "+" pages and unaccepted items give no drop location.
            if (pageView == null || page < mModel.getLeftPageId() || page > mModel.getRightPageId()
                    || !mModel.acceptItem(item)) {
                clearLocation();
                return;
            }

            // The item's centre, projected on the page, picks the top-left cell so that the item
            // is centred under it and stays inside the grid.
            int cols = mGrid.getNumCols();
            int rows = mGrid.getNumRows();
            int colSpan = MathUtil.clamp(t.getColSpan(), 1, cols);
            int rowSpan = MathUtil.clamp(t.getRowSpan(), 1, rows);
            ComponentTransform.projectScreenPointOnComponent(pageView,
                    event.xScreenItemPosition, event.yScreenItemPosition, mCoords);
            // For example, with 100 px cells, a 2-column item centred at 250 px gives round(2.5 -
            // 1) = 2, clamped to the range 0 to cols - 2.
            int col = MathUtil.clamp(Math.round(mCoords[0] / mGrid.getCellWidth() - colSpan / 2f),
                    0, cols - colSpan);
            int row = MathUtil.clamp(Math.round(mCoords[1] / mGrid.getCellHeight() - rowSpan / 2f),
                    0, rows - rowSpan);
            ItemLocation location = new ItemLocation(page, col, row, colSpan, rowSpan);

            // The work for a new cell (hiding the old hint, nudging) runs only when the cell
            // changes, not on every move.
            boolean changed = !location.equals(mLocation);
            if (changed) {
                mDropHintHelper.hideHint(mLocation);
                mLocation.set(location);
                mHinted = false;
                updateNudge(pageView, page, colSpan, rowSpan);
            }

            // Only a single cell can land on an icon or a folder.
            Item overlapped = colSpan == 1 && rowSpan == 1 ? mModel.getItemAtLocation(location) : null;
            if (overlapped != null && mModel.canCreateContainer(item, overlapped)) {
                // The icon must stay put while it is a folder target.
                mAutoMove.cancelAutoMove();
                mOverlappedFolderId = Long.MIN_VALUE;
                // The folder hint is rebuilt only when the icon under the pointer changes.
                if (overlapped.getUniqueId() != mHiddenItemId) {
                    showFolderHint(overlapped);
                }
            } else if (overlapped != null && mModel.acceptItem(overlapped, item)) {
                // An existing folder that accepts the item: auto-move stays off, and the folder is
                // announced.
                mAutoMove.cancelAutoMove();
                resetFolderHint(true);
                announceFolder(overlapped.getUniqueId());
            } else {
                resetFolderHint(true);
                mOverlappedFolderId = Long.MIN_VALUE;
                // Items under the dragged one move aside once the pointer has rested a moment.
                mAutoMove.onItemDragged((int) event.xScreenTouchPosition,
                        (int) event.yScreenTouchPosition, location);
                // The hint appears once the cell is free, which may be after auto-move.
                if (t.supportsHinting() && !mHinted && mModel.isVacant(location)) {
                    // Offsets are measured from the grid centre. For example, column 1 of 4 with
                    // 100 px cells gives -100 px.
                    mDropHintHelper.hint(location, (col - cols * 0.5f) * mGrid.getCellWidth(),
                            (row - rows * 0.5f) * mGrid.getCellHeight());
                    mHinted = true;
                }
            }
        }

        @Override
        public void exit(Transferable t, Image transferImage) {
            stopPageSwitching();
            cleanup(true);
            // Items pushed aside go back when the item leaves the desktop.
            mAutoMove.restoreLocationsIfNeeded(true);
            mAutoMove.reset();
        }

        @Override
        public void drop(final Transferable t, int action, Image transferImage,
                final DropCallback dropCallback) {

            // The shared failure path. Every failed drop undoes the hover state and auto-moves,
            // then reports dropFinished(0, null).
            class ResultBase implements ItemCreator.ResultListener {
                @Override
                public void onResult(Item item) {
                }

                @Override
                public void onFailure(int textResId) {
                    // A text id of 0 means fail without a toast.
                    if (textResId != 0) {
                        Toast.makeText(mContext, textResId, Toast.LENGTH_SHORT).show();
                    }
                    cleanup(true);
                    mAutoMove.restoreLocationsIfNeeded(true);
                    mAutoMove.reset();
                    dropCallback.dropFinished(0, null);
                }
            }

            // A copy, because cleanup() resets mLocation before the async creator callbacks run.
            final ItemLocation location = ItemLocation.copy(mLocation);
            final Item item = t.getItem();
            stopPageSwitching();

            // A column below 0 means over() never found a cell, as over a "+" page.
            if (!mModel.acceptItem(item) || location.grid.col < 0
                    || location.page < mModel.getLeftPageId()
                    || location.page > mModel.getRightPageId()) {
                new ResultBase().onFailure(0);
                return;
            }

            // Item animations are turned off while the drop changes the model.
            mDesktopView.enableItemAnimations(false);

            // True for a drag started on this desktop. Otherwise the item comes from elsewhere or
            // from the CUI menu.
            final boolean moving = mDragItem != null;
            final Item overlapped = location.grid.colSpan == 1 && location.grid.rowSpan == 1
                    ? mModel.getItemAtLocation(location) : null;

            if (overlapped != null && mModel.canCreateContainer(item, overlapped)) {
                final ResultBase creationCallback = new ResultBase() {
                    @Override
                    public void onResult(Item folder) {
                        List<Item> removed = new ArrayList<Item>(2);
                        folder.setPageViewName("desktop");
                        // The new folder takes the overlapped item's cell.
                        folder.setLocation(ItemLocation.copy(overlapped.getLocation()));
                        // A moved item is already out of the model. It is listed so storage
                        // removes it too.
                        if (moving) {
                            removed.add(item);
                        }
                        removed.add(overlapped);
                        mModel.removeItemWithId(overlapped.getUniqueId());
                        mModel.addItem(folder);
                        // false keeps the overlapped icon hidden while the folder replaces it.
                        finishDrop(false);
                        TrackingUtil.sendEvent("Desktop", "FolderCreated", "", location.page);
                        mModel.writeToStorageAndUpdate("desktop", removed);
                        dropCallback.dropFinished(1, new DropEvent(false, 16, moving));
                    }
                };
                // With action 16 the dragged item is first built with create(), and its result
                // goes into the folder.
                if (action == 16) {
                    mItemCreator.create(item, new ResultBase() {
                        @Override
                        public void onResult(Item newItem) {
                            createFolder(overlapped, newItem, creationCallback);
                        }
                    }, mMainThreadHandler);
                } else {
                    createFolder(overlapped, item, creationCallback);
                }
                Accessibility accessibility = mScene.getAccessibility();
                if (accessibility.isEnabled()) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            mContext.getString(R.string.home_accessibility_folder_created));
                }
            } else if (overlapped != null && mModel.acceptItem(overlapped, item)) {
                final ResultBase resultCallback = new ResultBase() {
                    @Override
                    public void onResult(Item folder) {
                        TrackingUtil.sendEvent("Desktop", "AppAddedToFolder", "",
                                mModel.getNumberOfItemsInFolder((FolderItem) folder));
                        finishDrop(true);
                        if (moving) {
                            List<Item> removed = new ArrayList<Item>(1);
                            removed.add(item);
                            mModel.writeToStorageAndUpdate("desktop", removed);
                        } else {
                            // The item was not moved from here, so nothing was removed and only
                            // the views are refreshed.
                            mAdapter.notifyContentChanged();
                        }
                        dropCallback.dropFinished(1, new DropEvent(false, 8, moving));
                    }
                };
                if (action == 16) {
                    mItemCreator.create(item, new ResultBase() {
                        @Override
                        public void onResult(Item newItem) {
                            mItemCreator.add(overlapped, newItem, resultCallback,
                                    mMainThreadHandler);
                        }
                    }, mMainThreadHandler);
                } else {
                    mItemCreator.add(overlapped, item, resultCallback, mMainThreadHandler);
                }
            } else if (overlapped == null && moving) {
                // Kept so the item can go back if the model refuses the new cell.
                ItemLocation oldLocation = item.getLocation();
                boolean resizable = mDragItem.isResizable();
                mDragItem.setVisible(true);
                item.setLocation(location);
                // A moved widget gets the resize frame once its view is back on the page.
                if (resizable) {
                    // Set before the add, so the listener sees the view that the add produces.
                    mDesktopView.setPageItemViewListener(item.getUniqueId(), mDroppedViewListener);
                }
                if (mModel.addItemToDesktop(item)) {
                    if (!location.equals(oldLocation)) {
                        TrackingUtil.sendEvent("Desktop", "ItemMoved", "", location.page);
                    }
                    finishDrop(true);
                    dropCallback.dropFinished(1, new DropEvent(false, 4, true));
                } else {
                    // The cell is still taken; the source puts the item back where it was.
                    item.setLocation(oldLocation);
                    // The one-shot listener is dropped when the move fails.
                    mDesktopView.removePageItemViewListener();
                    new ResultBase().onFailure(0);
                }
            } else if (overlapped == null) {
                // From the app tray, stage or a folder the item is copied; a CUI template
                // (action 16) is created.
                ResultBase result = new ResultBase() {
                    @Override
                    public void onResult(Item newItem) {
                        newItem.setPageViewName("desktop");
                        newItem.setLocation(location);
                        if (mModel.addItemToDesktop(newItem)) {
                            finishDrop(true);
                            // The source item's name is tracked, since newItem is its copy.
                            TrackingUtil.sendEvent("Desktop", "ItemAdded",
                                    TrackingUtil.getTrackingName(item), location.page);
                            dropCallback.dropFinished(1, new DropEvent(false, 4, false));
                        } else {
                            // A copy that cannot be placed is destroyed before the drop fails.
                            mItemCreator.destroyItem(newItem);
                            onFailure(0);
                        }
                    }
                };
                if (action == 16) {
                    mItemCreator.create(item, result, mMainThreadHandler);
                } else {
                    mItemCreator.copy(item, result, mMainThreadHandler);
                }
            } else {
                // The item under the pointer neither makes a folder with the dragged item nor
                // accepts it, so the drop fails.
                new ResultBase().onFailure(0);
            }
        }

        private void createFolder(Item overlapped, Item item, ItemCreator.ResultListener callback) {
            List<Item> items = new ArrayList<Item>(2);
            // The overlapped item comes first in the folder.
            items.add(overlapped);
            items.add(item);
            mItemCreator.createFolder(items, callback, mMainThreadHandler);
        }

        /**
         * Ends a successful drop: items that auto-move pushed aside keep their new cells.
         */
        private void finishDrop(boolean showPreviouslyHidden) {
            // The model is written only if auto-move pushed something aside.
            if (mAutoMove.hasMovedItems()) {
                mModel.writeModelToStorage("desktop");
            }
            mAutoMove.reset();
            cleanup(showPreviouslyHidden);
        }

        /**
         * Resets all hover state. With false, an icon hidden behind a folder hint stays invisible.
         */
        private void cleanup(boolean showPreviouslyHidden) {
            mDropHintHelper.stopHinting();
            mLocation.set(DesktopAutoMoveManager.INVALID_ITEM_LOCATION);
            mHinted = false;
            mOverlappedFolderId = Long.MIN_VALUE;
            resetFolderHint(showPreviouslyHidden);
            resetNudge();
        }

        /**
         * Leaves the drop location while the transfer goes on, e.g. over a "+" page. The hint set
         * up in enter() is kept for later cells.
         */
        private void clearLocation() {
            // A column of 0 or more means a valid location is held.
            if (mLocation.grid.col >= 0) {
                mDropHintHelper.hideHint(mLocation);
                mLocation.set(DesktopAutoMoveManager.INVALID_ITEM_LOCATION);
                mHinted = false;
                mAutoMove.cancelAutoMove();
            }
            mOverlappedFolderId = Long.MIN_VALUE;
            resetFolderHint(true);
            resetNudge();
        }

        private void resetNudge() {
            if (mNudgedPage != null) {
                mNudgedPage.resetNudgeColor();
                mNudgedPage = null;
            }
        }

        /**
         * Tints the page when the dragged item fits nowhere on it.
         */
        private void updateNudge(PageView pageView, int page, int colSpan, int rowSpan) {
            if (mNudgedPage != pageView) {
                resetNudge();
            }
            // Only backplate pages can be tinted, and only one page at a time.
            if (pageView instanceof BackplatePageView && mNudgedPage == null
                    && SearchUtil.getFirstVacantLocation(colSpan, rowSpan, mModel.getItems(),
                            page, new int[] {page}, mGrid) == null) {
                mNudgedPage = (BackplatePageView) pageView;
                mNudgedPage.setNudgeColor();
            }
        }

        /**
         * Switches page after the pointer has rested in a side margin, and keeps switching while it
         * stays there. The first switch after entering waits longer.
         */
        private void switchPageIfNeeded(float x) {
            int marginRight = mInCui ? mCuiPageSwitchMarginRight : mPageSwitchMarginRight;
            int direction = 0;
            if (x < mPageSwitchMarginLeft) {
                direction = -1;
            } else if (x > mDesktopView.getWidth() - marginRight) {
                direction = 1;
            }
            int page = mDesktopView.getCurrentPage() + direction;
            if (page < mDesktopView.getLeftmostPage() || page > mDesktopView.getRightmostPage()) {
                // No switch is scheduled toward a page that does not exist.
                direction = 0;
            }
            // Rescheduled only when the pointer enters or leaves a margin.
            if (direction != mSwitchDirection) {
                stopPageSwitching();
                mSwitchDirection = direction;
                if (direction != 0) {
                    // Before the first switch of this drag the long wait applies, and after it the
                    // shorter one.
                    mPostman.postDelayed(mPageSwitcher, mHasSwitchedPage
                            ? mFirstPageSwitchWaitDuration : mFirstPageSwitchLongWaitDuration);
                }
            }
        }

        void stopPageSwitching() {
            // Null when the scene had no view when this target was built.
            if (mPostman != null) {
                mPostman.removeCallbacks(mPageSwitcher);
            }
            mSwitchDirection = 0;
        }

        private void showFolderHint(Item overlapped) {
            resetFolderHint(true);
            mHiddenView = mDesktopView.getPageItem(overlapped.getUniqueId());
            // With no view for the id, or no hint made, nothing is hidden.
            mFolderHintView = mHiddenView != null ? mFolderHintCreator.createHint(mHiddenView) : null;
            // If no hint can be made, the real icon stays visible and the next over() tries again.
            if (mFolderHintView != null) {
                float x = mFolderHintCreator.getIconX(mHiddenView);
                float y = mFolderHintCreator.getIconY(mHiddenView);
                mHiddenView.setVisible(false);
                // The id is set only once the icon is really hidden, so resetFolderHint restores
                // it only then.
                mHiddenItemId = overlapped.getUniqueId();
                // The hint must be a child of the current page to be drawn above the icons.
                PageView pageView = mDesktopView.getCurrentPageView();
                Component hintParent = mFolderHintView.getParent();
                if (hintParent != pageView) {
                    if (hintParent != null) {
                        hintParent.removeChild(mFolderHintView);
                    }
                    pageView.addChild(mFolderHintView);
                }
                mFolderHintView.setPosition(mHiddenView.getX() + x, mHiddenView.getY() + y);
                // The real icon is hidden and a 1.15x copy marks where the folder would be.
                mFolderHintView.setScaling(1.15f);
                mFolderHintView.setVisible(true);
            }
        }

        private void resetFolderHint(boolean showPreviouslyHidden) {
            // There is nothing to undo unless an icon was hidden.
            if (mHiddenItemId != Long.MIN_VALUE + 1) {
                if (mFolderHintView != null) {
                    mFolderHintView.setVisible(false);
                    mFolderHintView = null;
                }
                if (mHiddenView != null) {
                    // With false the icon stays hidden, because the new folder takes its place.
                    mHiddenView.setVisible(showPreviouslyHidden);
                }
                mHiddenItemId = Long.MIN_VALUE + 1;
            }
        }

        /**
         * Each folder is announced once while it stays under the pointer.
         */
        private void announceFolder(long id) {
            if (mOverlappedFolderId != id) {
                Accessibility accessibility = mScene.getAccessibility();
                PageItemView folder = mDesktopView.getPageItem(id);
                if (accessibility.isEnabled() && folder != null) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            folder.getButton().getDescription());
                }
                mOverlappedFolderId = id;
            }
        }
    }

    /**
     * Notified when a CUI menu item starts being dragged.
     */
    public interface CuiPresenterListener {
        void onLongPressItem();
    }

    /**
     * Notified when a desktop item starts being dragged.
     */
    public interface DesktopPresenterListener {
        void onLongPressItem(Item item);
    }
}
