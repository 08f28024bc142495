/*
 * Builds and runs the app tray screen. The constructor creates its parts in a fixed order, because
 * each step hands objects made earlier to the next: the drop-zone view and presenter, then the
 * model, presenter and adapter, then the tray and drawer views, the drawer adapter and the sorter,
 * and finally the tablet desktop button. The parts are then wired to each other as listeners and
 * model observers. After that, the class passes lifecycle, configuration, key, focus and transfer
 * events on, mostly to the presenter. It lays out its views against the scene and a reference
 * resident, and its show and hide animations slide the tray vertically while fading it.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.sahaab.home.R;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.LifeCycleBase;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.mainview.MainViewResident;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.view.DesktopButtonView;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;

/**
 * Shows all application items in pages. Supports dragging and dropping of items and a drop
 * zone for leaving the app tray.
 */
public class AppTray extends LifeCycleBase implements MainViewResident,
        TransferView.TransferViewListener {

    /**
     * Animation interpolators.
     */
    public static final Interpolator MOVE_ITEM_ANIM_INTERPOLATOR = new DecelerateInterpolator(1.0f);
    /**
     * Used for the vertical slide and fade of the whole tray in show and hide; the 1.0
     * interpolator above is used for the desktop button's scale and fade.
     */
    public static final Interpolator DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR =
            new DecelerateInterpolator(1.5f);

    /**
     * Asked to close the tray when an item enters the drop zone, when back is not consumed, when
     * the desktop button is clicked and when home is pressed.
     */
    private final AppTrayListener mAppTrayListener;

    /**
     * When false, the desktop button and its animation are never created and stay null.
     */
    private final boolean mUseTabletLayout;

    private final Context mApplicationContext;

    /**
     * In show this object is registered with the transfer view, and in hide it is unregistered, so
     * transfer callbacks arrive only while the tray is shown.
     */
    private TransferView mTransferView;

    private AppTrayModel mAppTrayModel;

    private AppTrayPresenter mAppTrayPresenter;

    private AppTrayView mAppTrayView;

    private AppTrayDrawerView mAppTrayDrawerView;

    private AppTraySorter mAppTraySorter;

    private AppTrayDrawerAdapter mAppTrayDrawerAdapter;

    private AppTrayAdapter mAppTrayAdapter;

    private AppTrayDropZoneView mDropZoneView;

    private final Scene mScene;

    private AppTrayDropZonePresenter mDropZonePresenter;

    /**
     * Obtained from the presenter and added as a child of the tray view; placed in layout.
     */
    private Component mAppTrayPageIndicatorView;

    /**
     * Looked up in the scene when the view is created; the drop zone is positioned against it in
     * layout.
     */
    private Component mContainer3d;

    /**
     * Read from a raw resource and added to the vertical anchor of the page indicator in layout.
     */
    private float mApptrayPaginationVerticalOffset;

    /**
     * Replaced on every animated show or hide; the running one is removed from the scene first, so
     * the two never animate the view at once.
     */
    protected ComponentAnimation mAppTrayAnim;

    private DesktopButtonView mDesktopButtonView;

    /**
     * A single animation object is reused for both hiding and showing the button and is reset
     * before each run.
     */
    protected ComponentAnimation mDesktopButtonAnimation;

    private final FolderOpener mFolderOpener;

    private final KeyboardFocusManager mKeyboardFocusManager;

    /**
     * Constructs a new AppTray.
     *
     * @param scene The scene that is the parent of this component.
     * @param appContext A context instance that will live as long as this instance is active.
     * @param transferView The transfer view Component.
     */
    public AppTray(Scene scene, Context appContext, ResourceManager settings,
            AppTrayDropZoneView.AppTrayDropZoneSpaceCallback spaceCallBack, int screenWidth,
            ResourceHandler resourceHandler, PackageHandler packageHandler,
            FolderManager folderManager, BadgeManager badgeManager, Storage storage,
            StatisticsManager statisticsManager, Grid appTrayGrid, TransferHandler transferHandler,
            IntentHandler intentHandler, DialogHandler dialogHandler, ItemCreator itemCreator,
            TransferView transferView, FolderOpener folderOpener,
            KeyboardFocusManager keyboardFocusManager, AppTrayListener listener,
            boolean useTabletLayout) {

        // private field assignments.
        mScene = scene;
        mApplicationContext = appContext;
        mTransferView = transferView;
        mFolderOpener = folderOpener;
        mKeyboardFocusManager = keyboardFocusManager;
        mAppTrayListener = listener;
        mUseTabletLayout = useTabletLayout;

        // creates presenter, model, adapter and view.
        createAppTrayDropZoneView();

        mDropZoneView.setAppTrayDropZoneSpaceCallback(spaceCallBack);
        mDropZoneView.setSize(screenWidth, settings.getDimension(R.dimen.dropzone_height));
        mDropZoneView.setVisible(false);

        // Must exist before createAppTrayPresenter, which passes it to the tray presenter.
        mDropZonePresenter = new AppTrayDropZonePresenter(mScene, mDropZoneView);
        mDropZonePresenter.setDropZoneListener(
                new AppTrayDropZonePresenter.AppTrayDropZoneListener() {
            @Override
            public void onEnterDropZone() {
                // Removes the tray's id from the transfer view's targets before asking the
                // listener to close the tray.
                transferView.removeTarget(R.id.apptray);
                mAppTrayListener.closeAppTray(true);
            }
        });

        // The model comes first because the presenter, adapter, sorter and drawer adapter all take
        // it. The presenter is created before the adapter because the adapter is given the
        // presenter.
        createModel(resourceHandler, packageHandler, folderManager, badgeManager, storage,
                statisticsManager, appTrayGrid, itemCreator);
        createAppTrayPresenter(transferHandler, folderManager, packageHandler, intentHandler,
                appTrayGrid, dialogHandler, itemCreator, folderOpener);
        createAppTrayAdapter(appTrayGrid);

        // called last so that the view is constructed with all params ready. Also creates sorter.
        createAppTrayView(resourceHandler, packageHandler, keyboardFocusManager, appTrayGrid,
                settings);

        // Does nothing unless the tablet layout is used.
        createDesktopButton();
    }

    /**
     * Creates the {@link AppTrayView}.
     *
     * @param resourceHandler Resource handling instance.
     * @param packageHandler Package handling instance.
     * @param appTrayGrid The grid layout to use.
     * @param settings Resource manager, used to look up settings.
     */
    public void createAppTrayView(ResourceHandler resourceHandler, PackageHandler packageHandler,
            KeyboardFocusManager keyboardFocusManager, Grid appTrayGrid,
            ResourceManager settings) {
        // Created before the tray view because AppTrayView takes the drawer view.
        mAppTrayDrawerView = new AppTrayDrawerView(mScene);

        mAppTrayView = new AppTrayView(mScene, appTrayGrid, mAppTrayDrawerView,
                keyboardFocusManager);

        // The sorter needs the model and the adapter, which the constructor has already created.
        createAppTraySorter(resourceHandler, packageHandler);

        // The presenter receives both item clicks and page events, and is handed the view and
        // adapter in return.
        mAppTrayView.addItemClickListener(mAppTrayPresenter);
        mAppTrayView.setAdapter(mAppTrayAdapter);
        mAppTrayPresenter.setView(mAppTrayView);
        mAppTrayPresenter.setAdapter(mAppTrayAdapter);
        mAppTrayView.addPageViewGroupListener(mAppTrayPresenter);

        mAppTrayDrawerAdapter = new AppTrayDrawerAdapter(mScene.getContext(),
                mAppTrayModel, mAppTrayPresenter);

        mAppTrayDrawerView.setAdapter(mAppTrayDrawerAdapter);
        mAppTrayDrawerView.setListener(mAppTrayPresenter);

        // The drawer adapter observes the model so it sees item changes.
        mAppTrayModel.addModelObserver(mAppTrayDrawerAdapter);
        mAppTrayPresenter.setDrawerAdapter(mAppTrayDrawerAdapter);

        mAppTrayPageIndicatorView = mAppTrayPresenter.getPageIndicatorView();
        mAppTrayView.addChild(mAppTrayPageIndicatorView);
        // getView() returns the tray view assigned above, whose scene is searched for the 3D
        // container.
        mContainer3d = getView().getScene().findById(R.id.container3d);

        TypedValue temp = new TypedValue();
        // The resource is resolved and read as a float.
        settings.getValue(R.raw.apptray_pagination_vertical_offset, temp, true);
        mApptrayPaginationVerticalOffset = temp.getFloat();

        // Re-enter transfer mode when a folder closes while an item is being dragged
        mFolderOpener.addOpenFolderListener(new FolderOpener.OpenFolderListener() {
            @Override
            public void onFolderDeletePressed() {
            }

            @Override
            public void onFolderItemLongPressed(Item folderItem) {

            }

            @Override
            public void onFolderClosed(boolean isDraggingItem) {
                // Transfer mode is re-entered only if an item is still being dragged and the tray
                // is shown. onTransferStart skips this while a folder is open, so this is where
                // that drag is picked up.
                if (isDraggingItem && isVisible()) {
                    mAppTrayPresenter.enterTransferMode();
                }
            }
        });
    }

    private void createDesktopButton() {
        if (mUseTabletLayout) {
            mDesktopButtonView = new DesktopButtonView(mScene);

            // A click closes the tray the same way the drop zone does.
            mDesktopButtonView.getImageButtonView().addButtonListener(new ButtonListener.Adapter() {
                @Override
                public void onClick(Button button, float localX, float localY) {
                    mAppTrayListener.closeAppTray(true);
                }
            });
            mDesktopButtonAnimation = new ComponentAnimation(mDesktopButtonView);

            // Starts hidden; showDesktopButton or a non-animated show makes it visible.
            mDesktopButtonView.setVisible(false);
        }
    }

    /**
     * Attaches/adds this component to other container component.
     *
     * @param containerView Component to add to.
     */
    public void attachToContainer(Component containerView) {
        containerView.addChild(mAppTrayView);
        containerView.addChild(mDropZoneView);
        // The desktop button exists only on tablet layouts, so it is added only then.
        if (mUseTabletLayout) {
            containerView.addChild(mDesktopButtonView);
        }
    }

    @Override
    public void updateConfiguration() {
        // Settings are read again so the grid reflects the new configuration.
        ResourceManager settings = HomeApplication.getResourceManager(mScene.getContext());
        Grid appTrayGrid = AppTrayPresenter.createAppTrayGrid(settings);

        // The page capacity is the grid's columns times rows, for example 5 x 4 = 20 items per
        // page. It is set on the class before the presenter, adapter and view are updated with the
        // same grid.
        AppTrayModel.setMaxPageItemCount(appTrayGrid.getNumCols() * appTrayGrid.getNumRows());
        mAppTrayPresenter.updateConfiguration(appTrayGrid);
        mAppTrayAdapter.updateConfiguration(appTrayGrid);
        mAppTrayView.updateConfiguration(appTrayGrid);
        mAppTrayDrawerAdapter.updateConfiguration();
        mDropZoneView.updateConfiguration();
    }

    @Override
    public void updateResources() {
        mAppTrayModel.updateResources();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tray never consumes touch events here.
        return false;
    }

    @Override
    public Component getSpecialCaseFocusComponent(int direction) {
        // Moving focus up leads to the desktop button. In every other direction, or on non-tablet
        // layouts where the button is null, null is returned.
        if (direction == View.FOCUS_UP) {
            return mDesktopButtonView;
        }
        return null;
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle st) {
    }

    /**
     * Creates the model and starts loading its items from the given {@link Storage}.
     */
    public AppTrayModel createModel(ResourceHandler resourceHandler, PackageHandler packageHandler,
            FolderManager folderManager, BadgeManager badgeManager, Storage storage,
            StatisticsManager statManager, Grid appTrayGrid,
            ItemCreator itemCreator) {
        // Hands the model a main-looper handler.
        Handler handler = new Handler(Looper.getMainLooper());
        mAppTrayModel = new AppTrayModel(mApplicationContext, handler, storage,
                packageHandler, resourceHandler, statManager,
                badgeManager, folderManager, itemCreator);

        // The page capacity is set before loading, so loaded items are paged with the current
        // grid.
        AppTrayModel.setMaxPageItemCount(appTrayGrid.getNumCols() * appTrayGrid.getNumRows());
        mAppTrayModel.load();

        return mAppTrayModel;
    }

    /**
     * Creates the presenter.
     */
    public AppTrayPresenter createAppTrayPresenter(TransferHandler transferHandler,
            FolderManager folderManager, PackageHandler packageHandler, IntentHandler intentHandler,
            Grid appTrayGrid, DialogHandler dialogHandler, ItemCreator itemCreator,
            FolderOpener folderOpener) {
        Handler handler = new Handler(Looper.getMainLooper());
        mAppTrayPresenter = new AppTrayPresenter(mScene, mAppTrayModel,
                StorageManager.getStatistics(mApplicationContext, packageHandler), transferHandler,
                folderManager, packageHandler, intentHandler, appTrayGrid, mDropZonePresenter,
                dialogHandler, itemCreator, handler);

        // The presenter receives activity results for the request code given here.
        intentHandler.addActivityResultListener(10, mAppTrayPresenter);

        mAppTrayPresenter.setFolderOpener(folderOpener);
        return mAppTrayPresenter;
    }

    /**
     * Creates the drop zone view.
     */
    public AppTrayDropZoneView createAppTrayDropZoneView() {
        mDropZoneView = new AppTrayDropZoneView(mScene, R.id.dropzone, R.id.dropzone_droparea);
        return mDropZoneView;
    }

    /**
     * Creates the adapter.
     */
    public AppTrayAdapter createAppTrayAdapter(Grid appTrayGrid) {
        mAppTrayAdapter = new AppTrayAdapter(mScene, mAppTrayModel, appTrayGrid, mAppTrayPresenter);
        return mAppTrayAdapter;
    }

    @Override
    public boolean onBackButtonPressed() {
        // The presenter gets the first chance to handle back; otherwise the tray is closed. The
        // method always returns true, so back is always reported as handled here.
        boolean consumed = mAppTrayPresenter.onBackButtonPressed();
        if (!consumed) {
            mAppTrayListener.closeAppTray(true);
        }
        return true;
    }

    @Override
    public AppTrayView getView() {
        return mAppTrayView;
    }

    public void onPrepareClose() {
        // Called at the start of an animated hide, so open folders are closed before the tray
        // fades.
        mAppTrayPresenter.closeFolders();
    }

    /**
     * Animates the desktop button in the apptray to transparency. Removes the button from
     * touch.
     */
    public void hideDesktopButton(boolean scaleUp) {
        if (mUseTabletLayout) {
            // The button is disabled before fading, and any running button animation is removed
            // before the shared object is reset.
            mDesktopButtonView.getImageButtonView().setEnabled(false);
            mScene.removeTask(mDesktopButtonAnimation);
            hideStageIcon(mDesktopButtonAnimation, scaleUp);
        }
    }

    /**
     * Animates the desktop button in the apptray to opaque. Enables the button to touch input.
     */
    public void showDesktopButton(boolean scaleDown) {
        if (mUseTabletLayout) {
            // The button is enabled at once, while the fade-in is still running.
            mDesktopButtonView.getImageButtonView().setEnabled(true);
            mScene.removeTask(mDesktopButtonAnimation);
            showStageIcon(mDesktopButtonAnimation, scaleDown);
        }
    }

    private void layoutDesktopButton() {
        if (mUseTabletLayout) {
            // After placement the button is shifted by 3.4% of the scene's average size: for an
            // average size of 1000, offset is 34, so it moves -34 in x and +34 in y.
            Layouter.place(mDesktopButtonView, mScene, 1f, 0f, 2);
            float offset = mScene.getAverageSize() * 0.034f;
            mDesktopButtonView.move(-offset, offset);
        }
    }

    /**
     * Runs the stage icon removal animation.
     *
     * @param taskForIcon The ComponentAnimation instance to use for running the animation.
     * @param scaleUp True to animate a scale multiplication by 1.3, or false to divide the scale
     * by 1.3 instead.
     */
    public void hideStageIcon(ComponentAnimation taskForIcon, boolean scaleUp) {
        // reset clears the previous run's settings, because the same object is reused for showing
        // and hiding.
        taskForIcon.reset();
        taskForIcon.setDuration(300);
        // Over 300 ms the scale goes from 1 to 1.3, or to about 0.77 when scaleUp is false, while
        // alpha goes from 1 to 0. The component ends invisible.
        taskForIcon.setScaling(1f, scaleUp ? 1.3f : 1 / 1.3f);
        taskForIcon.setAlpha(1f, 0f);
        taskForIcon.setDescendantAlpha(true);
        taskForIcon.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        taskForIcon.setVisibleOnStart(true);
        taskForIcon.setInvisibleOnEnd(true);
        mScene.addTask(taskForIcon);
    }

    /**
     * Runs the stage icon creation animation.
     *
     * @param taskForIcon The ComponentAnimation instance to use for running the animation.
     * @param scaleDown True to animate from a scale of 1.3, or false to animate from a scale
     * of 1 / 1.3 instead.
     */
    public void showStageIcon(ComponentAnimation taskForIcon, boolean scaleDown) {
        taskForIcon.reset();
        taskForIcon.setDuration(300);
        // This mirrors hideStageIcon: the scale starts at 1.3 or about 0.77 and ends at 1, alpha
        // rises from 0 to 1, and the component stays visible at the end.
        taskForIcon.setScaling(scaleDown ? 1.3f : 1 / 1.3f, 1f);
        taskForIcon.setAlpha(0f, 1f);
        taskForIcon.setDescendantAlpha(true);
        taskForIcon.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        taskForIcon.setVisibleOnStart(true);
        taskForIcon.setInvisibleOnEnd(false);
        mScene.addTask(taskForIcon);
    }

    public void onClose() {
        mAppTrayPresenter.close();
    }

    /**
     * Creates the sorter and assigns the presenter/model/adapter.
     */
    private void createAppTraySorter(ResourceHandler resourceHandler,
            PackageHandler packageHandler) {
        mAppTraySorter = new AppTraySorter(mApplicationContext, mAppTrayModel, mAppTrayAdapter,
                resourceHandler, packageHandler);
        mAppTrayPresenter.setSorter(mAppTraySorter);
        // The sorter observes the model so it sees item changes.
        mAppTrayModel.addModelObserver(mAppTraySorter);
    }

    /**
     * Sets whether the app tray view is displayed or not.
     *
     * @param visible True whether to make this view visible, false otherwise.
     */
    public void setVisible(boolean visible) {
        mAppTrayView.setVisible(visible);
    }

    private boolean isVisible() {
        return mAppTrayView.isVisible();
    }

    @Override
    public void layout(MainViewResident reference) {

        // The tray is sized first, because the page indicator below is anchored to the tray's
        // size.
        mAppTrayView.setSizeToParent();
        layoutDesktopButton();
        // The drop zone's anchor (0.5, 1.0) is placed on the 3D container's anchor (0.5, 0.0),
        // which keeps them horizontally centered on each other.
        Layouter.place(mDropZoneView, 0.5f, 1.0f, mContainer3d, 0.5f, 0.0f);

        Layouter.place(mAppTrayPageIndicatorView, 0.5f, 0.0f, mAppTrayView, 0.5f, 0.0f
                + mApptrayPaginationVerticalOffset);

        // Place below the reference resident.
        if (reference != this) {
            // When the tray is itself the reference, it is not placed, because it would be placed
            // relative to itself.
            Layouter.place(getView(), 0.5f, 0, reference.getView(), 0.5f, 1);
        }
    }

    @Override
    public void onDestroy() {
        mAppTrayModel.onDestroy();
        mAppTrayPresenter.onDestroy();
        mAppTraySorter.onDestroy();
        mAppTrayDrawerAdapter.onDestroy();
        mAppTrayDrawerView.onDestroy();
        // The adapter and the presenter's listeners are detached from the view so that it stops
        // calling into the destroyed presenter.
        mAppTrayView.setAdapter(null);
        mAppTrayView.removeItemClickLister(mAppTrayPresenter);
        mAppTrayView.removePageViewGroupListener(mAppTrayPresenter);
        mDropZonePresenter.onDestroy();
        mDropZoneView.onDestroy();
    }

    @Override
    public void onStart() {
        mAppTrayPresenter.onStart();
    }

    @Override
    public void onStop() {
        mAppTrayPresenter.onStop();
    }

    @Override
    public void onPause() {
        mAppTrayPresenter.onPause();
    }

    @Override
    public void onResume() {
        mAppTrayPresenter.onResume();
    }

    @Override
    public void onDetach() {
        // Checked for null.
        if (mAppTrayView != null) {
            mAppTrayView.onDetach();
        }
    }

    @Override
    public void setPosition(float x, float y) {
        mAppTrayView.setPosition(x, y);
    }

    @Override
    public boolean focusView() {
        // When a folder is open, keyboard focus goes to the folder instead of the tray.
        if (mFolderOpener.hasFolderOpen()) {
            mKeyboardFocusManager.focus(mFolderOpener.getOpenFolderView());
        } else {
            mKeyboardFocusManager.focus(getView());
        }
        return true;
    }

    public void show(boolean animated) {
        if (animated) {
            // Touch stays off until the vertical slide finishes, and any running show or hide
            // animation is removed first.
            mAppTrayView.setTouchEnabled(false);
            mScene.removeTask(mAppTrayAnim);
            mAppTrayAnim = new ComponentAnimation(mAppTrayView, 300);
            // The tray slides up from 30% of the scene height to 0, for example from 576 on a
            // height of 1920. Alpha runs for 600 ms against the 300 ms slide, so the fade-in
            // outlasts the movement.
            mAppTrayAnim.setY(mScene.getHeight() * 0.3f, 0);
            mAppTrayAnim.setAlpha(0f, 1f);
            mAppTrayAnim.setDescendantAlpha(true);
            mAppTrayAnim.setInterpolator(DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR);
            mAppTrayAnim.getAlpha().setDuration(600);
            mAppTrayAnim.setVisibleOnStart(true);
            mAppTrayAnim.getY().addListener(new Animation.Listener() {
                @Override
                public void onStart(Animation animation) {
                }

                @Override
                public void onFinish(Animation animation) {
                    mAppTrayView.setTouchEnabled(true);
                }
            });
            mAppTrayAnim.addListener(new Animation.Listener() {
                {
                    // This instance initializer runs when the listener is built, so the
                    // presenter's onStart happens immediately, before the animation is added to
                    // the scene. onResume waits until the animation finishes.
                    AppTray.this.onStart();
                }

                @Override
                public void onStart(Animation animation) {
                    // At the start of the animation, the drawer is closed and the default page is
                    // shown, so each animated show begins from the same state.
                    mAppTrayView.closeAppTrayDrawer(false);
                    mAppTrayView.gotoDefaultPage();
                    mKeyboardFocusManager.focus(mAppTrayView);
                    if (mUseTabletLayout) {
                        showDesktopButton(false);
                    }
                }

                @Override
                public void onFinish(Animation animation) {
                    onResume();

                    Accessibility accessibility = mScene.getAccessibility();
                    // The announcement is sent only while accessibility is enabled.
                    if (accessibility.isEnabled()) {
                        String text = mScene.getContext().getString(
                                R.string.home_accessibility_open_drawer);
                        accessibility.sendEvent(
                                AccessibilityEvent.TYPE_ANNOUNCEMENT, text);
                    }
                }
            });
            mScene.addTask(mAppTrayAnim);
        } else {
            if (mUseTabletLayout) {
                // A non-animated show restores the button fully, because a previous hideStageIcon
                // leaves it disabled, transparent and scaled.
                mDesktopButtonView.setVisible(true);
                mDesktopButtonView.getImageButtonView().setEnabled(true);
                mDesktopButtonView.setAlpha(1f);
                mDesktopButtonView.setDescendantAlpha(1f);
                mDesktopButtonView.setScaling(1f);
            }
            // The lifecycle is the same as on the animated path, but start and resume run back to
            // back.
            onStart();
            onResume();
            mScene.findById(R.id.dropzone).setVisible(false);

            mAppTrayView.setVisible(true);
            mAppTrayView.setPosition(0, 0);
            mAppTrayView.closeAppTrayDrawer(false);
            mAppTrayView.gotoDefaultPage();
        }

        // The tray listens for transfers while it is shown; hide removes the listener on both of
        // its paths.
        mTransferView.addTransferListener(this);
    }

    public void hide(boolean animated) {
        if (animated) {
            if (mUseTabletLayout) {
                // The button scales up to 1.3 while it fades out.
                hideDesktopButton(true);
            }
            mAppTrayView.setTouchEnabled(false);
            mScene.removeTask(mAppTrayAnim);

            // An active drag is ended before the tray slides away.
            if (mTransferView.isInTransfer()) {
                mAppTrayPresenter.exitTransferMode(false);
            }

            mAppTrayAnim = new ComponentAnimation(mAppTrayView, 300);
            // The tray slides down by 30% of the scene height. The 200 ms alpha runs against the
            // 300 ms slide, so the tray is transparent before it stops moving.
            mAppTrayAnim.setY(0, mScene.getHeight() * 0.3f);
            mAppTrayAnim.setAlpha(1f, 0f);
            mAppTrayAnim.setDescendantAlpha(true);
            mAppTrayAnim.setInterpolator(DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR);
            mAppTrayAnim.getAlpha().setDuration(200);
            mAppTrayAnim.setInvisibleOnEnd(true);
            mAppTrayAnim.addListener(new Animation.Listener() {
                {
                    // This runs as soon as the listener is built: the presenter is paused and
                    // folders are closed immediately, while stop and close wait for the animation
                    // to finish.
                    onPause();
                    onPrepareClose();
                }

                @Override
                public void onStart(Animation animation) {
                    mScene.findById(R.id.dropzone).setVisible(false);
                }

                @Override
                public void onFinish(Animation animation) {
                    onStop();
                    onClose();
                    // The view is invisible by now, so touch and descendant alpha are restored to
                    // defaults; the next animated show sets its own alpha anyway.
                    getView().setTouchEnabled(true);
                    getView().setDescendantAlpha(1f);
                }
            });
            mScene.addTask(mAppTrayAnim);
        } else {
            // The non-animated path keeps the same pause, stop and close order as the animated
            // one, but without the folder closing step.
            onPause();
            onStop();
            mAppTrayView.setVisible(false);
            if (mUseTabletLayout) {
                mDesktopButtonView.setVisible(false);
            }
            onClose();
        }
        mTransferView.removeTransferListener(this);
    }

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    public void onHomeButtonPressed(boolean pushToBackStage) {
        // An open folder is closed before the presenter handles home; pushToBackStage is passed on
        // to the listener unchanged.
        if (mFolderOpener.hasFolderOpen()) {
            mFolderOpener.close(false);
        }
        mAppTrayPresenter.homeButtonPressed();
        mAppTrayListener.closeAppTray(pushToBackStage);
    }

    @Override
    public void refreshViewContent() {
        mAppTrayPresenter.refreshViewContent();
    }

    @Override
    public void onTransferStart(Transferable dragged) {
        // While a folder is open, transfer mode is not entered here. The folder-closed listener
        // enters it once the folder closes during the drag.
        if (!mFolderOpener.hasFolderOpen()) {
            mAppTrayPresenter.enterTransferMode();
        }
    }

    @Override
    public void onTransferEnd() {
        // Unlike the call in hide, which passes false, this call passes true.
        mAppTrayPresenter.exitTransferMode(true);
    }

}
