package com.velnenor.home.folder;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.apptray.AppTrayAdapter;
import com.velnenor.home.apptray.AppTrayUninstallStateEnabledChecker;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.transfer.TransferHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * This class wraps everything needed for opening and closing the open folder view.
 */
public class FolderOpener {

    private final Scene mScene;
    private final Storage mStorage;
    private final PackageHandler mPackageHandler;
    private final BadgeManager mBadgeManager;
    private final FolderManager mFolderManager;
    private final StatisticsManager mStatManager;

    /**
     * Set to true only as the last step of open() and cleared only in the presenter's onClose
     * callback, so it also stays true while a close animation runs.
     */
    private boolean mIsOpen = false;
    /**
     * Bound to the main looper whatever thread builds this opener, and handed to the model.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private List<OpenFolderListener> mListeners;
    private OpenFolderView mView;

    private OpenFolderAdapter mAdapter;
    private OpenFolderModel mModel;
    private OpenFolderPresenter mPresenter;
    private FolderItemView mFolderItemView;
    private DialogHandler mDialogHandler;
    private TransferHandler mTransferHandler;
    private int mFolderMode;
    private OpenFolderPresenter.OpenFolderPresenterListener mOpenFolderPresenterListener;

    public interface OpenFolderListener {

        /**
         * Called when the current open folder has been closed. The boolean parameter tells if
         * there is currently a pick-up operation in progress.
         * @param isDraggingItem True if there is a pick-up in progress.
         */
        void onFolderClosed(boolean isDraggingItem);

        /**
         * Called when the delete button in the open folder is clicked.
         */
        void onFolderDeletePressed();

        /**
         * Called when a PageItemView located inside the open folder is picked up.
         */
        void onFolderItemLongPressed(Item item);
    }

    /**
     * The presenter is built before the adapter because the adapter takes it as its item view
     * listener; the adapter and view are then attached back to the presenter.
     */
    public FolderOpener(Scene scene, Storage storage, PackageHandler packageHandler,
            BadgeManager badgeManager, FolderManager folderManager, ResourceHandler resourceHandler,
            StatisticsManager statisticsManager, DialogHandler dialogHandler, TransferHandler transferHandler,
            KeyboardFocusManager keyboardFocusManager, Resources res, ItemCreator itemCreator) {
        mScene = scene;
        mStorage = storage;
        mPackageHandler = packageHandler;
        mBadgeManager = badgeManager;
        mFolderManager = folderManager;
        mStatManager = statisticsManager;
        mDialogHandler = dialogHandler;
        mTransferHandler = transferHandler;
        mListeners = new ArrayList<OpenFolderListener>();

        mModel = new OpenFolderModel(mHandler, mStorage, mPackageHandler, resourceHandler,
                mBadgeManager, mFolderManager, itemCreator);
        mPresenter = new OpenFolderPresenter(mScene, mModel, mStatManager, mDialogHandler,
                mTransferHandler);
        mAdapter = new OpenFolderAdapter(mScene, mModel, mPresenter, res);
        mPresenter.setAdapter(mAdapter);
        mView = new OpenFolderView(mScene, keyboardFocusManager);
        mPresenter.setView(mView);
        mOpenFolderPresenterListener = new OpenFolderPresenter.OpenFolderPresenterListener() {
            @Override
            public void onClose(boolean isDraggingItem) {
                // Guards against a second close callback, so listeners are told and teardown runs
                // once per open.
                if (mIsOpen) {
                    // Listeners are notified before the view is removed and the model unloaded.
                    notifyOnClosed(isDraggingItem);
                    mView.removeFromParent();
                    // Cleared so that a later open without the uninstall bit does not inherit this
                    // checker.
                    mAdapter.setUninstallChecker(null);
                    mModel.unload();
                    mFolderItemView = null;
                    mIsOpen = false;
                    mScene.invalidate();
                }
            }

            @Override
            public void onDelete() {
                notifyOnDeletePressed();
            }

            @Override
            public void onFolderItemLongPressed(Item item) {
                notifyOnLongPressed(item);
            }
        };
        mPresenter.addOpenFolderPresenterListener(mOpenFolderPresenterListener);
    }

    /**
     * Call this when opening a folder.
     * @param folderItemView The clicked folder.
     * @param folderMode Flags indicating features of this folder.
     */
    public void open(FolderItemView folderItemView, int folderMode) {
        // Ignored while a folder is already open, for a null view, or while the presenter is in a
        // transfer.
        if (mIsOpen || folderItemView == null || mPresenter.isInTransfer()) {
            return;
        }
        mFolderItemView = folderItemView;
        mFolderMode = folderMode;
        // The view's item must be a FolderItem; any other item type throws ClassCastException
        // here.
        mModel.load((FolderItem) mFolderItemView.getItem());
        // Also resets the adapter's hole and original position left from an earlier pickup.
        mAdapter.initialize(mModel.getItems());

        // The scene must contain a component with this id; a missing layer fails on the next line.
        Component parentView = mScene.findById(R.id.open_folder_layer);
        parentView.addChild(mView);

        // Bit 1 of the mode enables the uninstall state
        if ((folderMode & 1) == 1) {
            mAdapter.setUninstallChecker(new AppTrayUninstallStateEnabledChecker(
                    mPackageHandler));
        }
        mView.setAdapter(mAdapter);
        mPresenter.open(mFolderItemView, mFolderMode);
        // Set only after the presenter has opened, so an exception above leaves the opener closed.
        mIsOpen = true;
    }

    /**
     * Opens a folder containing a specific item and performs locate on
     * that item right away.
     * @param folderItemView The clicked folder.
     * @param folderMode Flags indicating features of this folder.
     * @see #open(FolderItemView, int)
     */
    public void openAndLocate(FolderItemView folderItemView, int folderMode, Item itemToLocate) {
        open(folderItemView, folderMode);
        // Runs even when open() returned early, for example when a folder is already open.
        mPresenter.locateItem(itemToLocate);
    }

    /**
     * Call this when closing this folder.
     * @param animated True if the closing should be animated, false otherwise.
     */
    public void close(boolean animated) {
        if (mIsOpen) {
            // mIsOpen is not cleared here; that happens in onClose once the presenter reports the
            // close.
            mPresenter.close(animated);
        }
    }

    /**
     * Add a listener to this opener.
     * Removable with {@link #removeOpenFolderListener(OpenFolderListener)}.
     */
    public void addOpenFolderListener(OpenFolderListener listener) {
        // Null listeners are ignored; adding the same listener twice makes it notified twice.
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes a listener added by {@link #addOpenFolderListener(OpenFolderListener)}.
     */
    public void removeOpenFolderListener(OpenFolderListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * To be called for cleanup if this class is no longer needed.
     */
    public void onDestroy() {
        if (mIsOpen) {
            // Fields are nulled below, so open() and openAndLocate() must not be called after
            // this.
            close(false);
        }
        mListeners.clear();

        // Detached before the presenter is destroyed, so later presenter callbacks no longer reach
        // this opener.
        mPresenter.removeOpenFolderPresenterListener(mOpenFolderPresenterListener);

        mPresenter.onDestroy();
        mPresenter = null;

        mView.close(false);
        mView = null;

        mAdapter.onDestroy();
        mAdapter = null;

        mModel.onDestroy();
        mModel = null;
    }

    /**
     * Should be called when back button is pressed.
     * @return True if back button press was consumed and False if not.
     */
    public boolean onBackButtonPressed() {
        // Captured before close(), because onClose may clear mIsOpen during that call.
        boolean handled = mIsOpen;
        if (mIsOpen) {
            close(true);
        }
        return handled;
    }

    public boolean hasFolderOpen() {
        return mIsOpen;
    }

    public OpenFolderView getOpenFolderView() {
        return mView;
    }

    private void notifyOnClosed(boolean isDraggingItem) {
        // Listeners must not add or remove listeners from inside these callbacks, as the ArrayList
        // iterator would throw ConcurrentModificationException.
        for (OpenFolderListener listener : mListeners) {
            listener.onFolderClosed(isDraggingItem);
        }
    }

    private void notifyOnDeletePressed() {
        for (OpenFolderListener listener : mListeners) {
            listener.onFolderDeletePressed();
        }
    }

    private void notifyOnLongPressed(Item longPressedItem) {
        for (OpenFolderListener listener : mListeners) {
            listener.onFolderItemLongPressed(longPressedItem);
        }
    }

    public FolderItem getFolderItem() {
        // Null after onDestroy() has released the model.
        return mModel != null ? mModel.getClosedFolderItem() : null;
    }

    public void refreshViewContent() {
        if(mView != null) {
            mView.reloadViewContent();
        }
    }
}
