/*
 * Builds and drives the home screen desktop. The constructor takes the shared desktop model from
 * the application and builds a presenter and adapter bound to it, then the desktop view with the
 * presenter registered as its listener, and outside tablet layout a stage with an app tray button
 * centred on it. Show and hide run the presenter lifecycle (start and resume, pause and stop)
 * around a slide-and-fade animation, and register this object as a transfer listener only while
 * shown. Item transfers, CUI mode changes, folder events and long presses then decide which of
 * stage, app tray button and delete area are visible.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.sahaab.home.R;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.LifeCycleBase;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.cui.CuiDesktopObserver;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.deletearea.screenwrapper.DeleteAreaScreenWrapper;
import com.velnenor.home.deletearea.screenwrapper.DeleteAreaScreenWrapperFactory;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.mainview.MainViewResident;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.view.AppTrayButtonView;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.stage.Stage;
import com.velnenor.home.stage.StagePresenter;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.util.LayoutUtils;

/**
 * The main desktop.
 */
public class Desktop extends LifeCycleBase implements
        MainViewResident, TransferView.TransferViewListener {
    /**
     * Eases the desktop slide-and-fade used by show and hide; a factor of 1.5 decelerates more
     * sharply than the factor of 1.0 used below.
     */
    private static final Interpolator DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR = new DecelerateInterpolator(1.5f);
    /**
     * Eases the scale-and-fade of the app tray button in showStageIcon and hideStageIcon.
     */
    private static final Interpolator MOVE_ITEM_ANIM_INTERPOLATOR = new DecelerateInterpolator(1.0f);

    /**
     * Registered as a model observer in createPresenter and removed in onDestroy; it is handed to
     * presenter and view only in onAttachedToScene.
     */
    private DesktopAdapter mDesktopAdapter;

    /**
     * Taken from the application rather than created here, so its contents are not owned by this
     * desktop.
     */
    private DesktopModel mDesktopModel;

    private DesktopView mDesktopView;

    private DesktopPresenter mDesktopPresenter;

    private final Scene mScene;

    /**
     * Replaced on every animated show or hide; the previous instance is removed from the scene
     * first so the two never run at once.
     */
    protected ComponentAnimation mDesktopAnim;

    /**
     * One instance shared by showAppTrayButton and hideAppTrayButton; each call resets and
     * reconfigures it before scheduling it.
     */
    protected ComponentAnimation mAppTrayButtonAnimation;

    private ScaleGestureDetector mScaleGestureDetector;

    private final Context mApplicationContext;

    private TransferView mTransferView;

    private CuiFocusComponent mCuiFocusComponent;

    private DesktopListener mDesktopListener;

    private final FolderOpener mFolderOpener;

    /**
     * Decides the whole layout branch: when true no stage is created, so mStage stays null and
     * every stage access is guarded by this flag.
     */
    private final boolean mUseTabletLayout;

    private final KeyboardFocusManager mKeyboardFocusManager;

    private AppTrayButtonView mAppTrayButtonView;

    /**
     * Null in tablet layout; onDestroy and onDetach null-check it instead of testing the layout
     * flag.
     */
    private Stage mStage;

    private DeleteAreaScreenWrapper mDeleteAreaScreenWrapper;

    /**
     * Kept so onDestroy can unregister the exact listener instance added in createStage.
     */
    private StagePresenter.StagePresenterListener mStagePresenterListener;

    /**
     * Creates a new Desktop
     */
    public Desktop(Scene scene, Context applicationContext, PackageHandler packageHandler,
            ResourceHandler resourceHandler, ResourceManager resourceManager,
            Storage storage, FolderManager folderManager, BadgeManager badgeManager, ShortcutManager shortcutManager,
            TipManager tipManager, StatisticsManager statisticsManager, TransferView transferView, Grid desktopGrid,
            Component cuiLayer, DialogHandler dialogHandler, ItemCreator itemCreator,
            KeyboardFocusManager keyboardFocusManager, FolderOpener folderOpener, DesktopListener desktopListener,
            Component containerView, boolean useTabletLayout) {
        // The fields assigned here are read by the create methods below, so they must be set
        // before those calls.
        mScene = scene;
        mApplicationContext = applicationContext;
        mTransferView = transferView;
        mDesktopListener = desktopListener;
        mFolderOpener = folderOpener;
        mUseTabletLayout = useTabletLayout;
        mKeyboardFocusManager = keyboardFocusManager;
        HomeApplication application = ((HomeApplication)applicationContext);
        // The model gets its resource handler before the presenter and adapter are built around
        // it.
        mDesktopModel = application.getDesktopModel();
        mDesktopModel.setResourceHandler(resourceHandler);

        // Create the presenter
        createPresenter(packageHandler, resourceHandler, statisticsManager, transferView, desktopGrid, cuiLayer,
                dialogHandler, itemCreator, keyboardFocusManager, tipManager, folderOpener);
        // Runs after createPresenter because it registers mDesktopPresenter as the view's listener
        // and calls its setView.
        createView(resourceManager, new DesktopViewScreenWrapperFactory());
        // Runs after createView and creates mAppTrayButtonView, which the non-tablet branch below
        // passes to the delete area factory.
        createStage(scene, resourceManager, packageHandler,
                resourceHandler, storage, folderManager, badgeManager, shortcutManager, statisticsManager, itemCreator,
                containerView);

        DeleteAreaScreenWrapper.SCREEN_TYPE screenType;
        Component lowerRightStageIcon;
        // Tablet layout has no stage, so the delete area is anchored to the scene; otherwise it is
        // anchored to the app tray button.
        if (mUseTabletLayout) {
            screenType = DeleteAreaScreenWrapper.SCREEN_TYPE.SCREEN_WITHOUT_STAGE;
            lowerRightStageIcon = mScene;
        } else {
            screenType = DeleteAreaScreenWrapper.SCREEN_TYPE.SCREEN_WITH_STAGE;
            lowerRightStageIcon = mAppTrayButtonView;
        }
        // Assigned last, although listeners registered in createView and createStage use it; they
        // only dereference it when they fire, after construction has finished.
        mDeleteAreaScreenWrapper = DeleteAreaScreenWrapperFactory.getDeleteAreaScreenWrapperInstance(screenType, mScene,
                containerView, dialogHandler, lowerRightStageIcon);
    }

    private void createStage(Scene scene,
            ResourceManager resourceManager, PackageHandler packageHandler,
            ResourceHandler resourceHandler, Storage storage, FolderManager folderManager,
            BadgeManager badgeManager, ShortcutManager shortcutManager, StatisticsManager statisticsManager,
            ItemCreator itemCreator, Component containerView) {
        // The stage and its long-press listener exist only outside tablet layout; the app tray
        // button block below is built in both layouts.
        if (!mUseTabletLayout) {
            Grid stageGrid = StagePresenter.createStageGrid(resourceManager);
            mStage = new Stage(scene, mApplicationContext, packageHandler,
                    resourceHandler, storage, folderManager, badgeManager, shortcutManager, statisticsManager, stageGrid,
                    mTransferView, itemCreator, mFolderOpener);
            // A long press on a stage item hides the app tray button at once, without animation,
            // and shows the delete area.
            mStagePresenterListener = new StagePresenter.StagePresenterListener() {
                @Override
                public void onLongPressItem(Item item) {
                    setAppTrayButtonVisible(false, false);
                    mDeleteAreaScreenWrapper.show(true);
                }
            };
            mStage.addStagePresenterListener(mStagePresenterListener);
            containerView.addChild(mStage.getView());
        }
        {
            mAppTrayButtonView = new AppTrayButtonView(mScene);
            mAppTrayButtonView.getImageButtonView().addButtonListener(new ButtonListener.Adapter() {
                @Override
                public void onClick(Button button, float hotspotX, float hotspotY) {
                    // Any click on the button asks the listener to show the app tray with
                    // animation.
                    mDesktopListener.showApptray(true);
                }
            });
            containerView.addChild(mAppTrayButtonView);

            // App tray / cui menu button animation
            mAppTrayButtonAnimation = new ComponentAnimation(mAppTrayButtonView);
            // The size is captured once here, so the restore in onFinish returns to the size the
            // button had when it was created.
            final float appTrayButtonOriginalWidth = mAppTrayButtonView.getWidth();
            final float appTrayButtonOriginalHeight = mAppTrayButtonView.getHeight();
            mAppTrayButtonAnimation.addListener(new Animation.Listener() {

                @Override
                public void onStart(Animation anim) {
                }

                // Every show or hide run ends by restoring full alpha, unit scaling and the
                // captured size, so the next run starts from the resting state.
                @Override
                public void onFinish(Animation anim) {
                    mAppTrayButtonView.setAlpha(1.0f);
                    mAppTrayButtonView.setDescendantAlpha(1.0f);
                    mAppTrayButtonView.setScaling(1.0f);
                    mAppTrayButtonView.setSize(appTrayButtonOriginalWidth, appTrayButtonOriginalHeight);
                }
            });
            mAppTrayButtonView.setVisible(true);
        }
    }

    @Override
    public Component getView() {
        return mDesktopView;
    }

    /**
     * Gets the desktop presenter.
     *
     * @return The desktop presenter.
     */
    public DesktopPresenter getPresenter() {
        return mDesktopPresenter;
    }

    /**
     * Builds the presenter, then the adapter around model and presenter, and registers the adapter
     * with the model so model changes reach it.
     */
    private DesktopPresenter createPresenter(PackageHandler packageHandler, ResourceHandler resourceHandler,
            StatisticsManager statisticsManager, TransferHandler tranferHandler, Grid grid,
            Component cuiLayer, DialogHandler dialogHandler, ItemCreator creator, KeyboardFocusManager keyboardFocusManager,
            TipManager tipManager, FolderOpener folderOpener) {

        WallpaperWorker wallpaperWorker = WallpaperWorker.getInstance(mApplicationContext);

        mDesktopPresenter = new DesktopPresenter(mApplicationContext, wallpaperWorker, mDesktopModel,
                statisticsManager, mScene, resourceHandler, tranferHandler, packageHandler, grid, cuiLayer,
                dialogHandler, creator, keyboardFocusManager, tipManager);
        mDesktopAdapter = new DesktopAdapter(mScene, mApplicationContext, mDesktopModel, mDesktopPresenter);
        mDesktopModel.addModelObserver(mDesktopAdapter);
        mDesktopPresenter.setFolderOpener(folderOpener);
        return mDesktopPresenter;
    }

    /**
     * The view type depends on HomeApplication.useTabletLayout() here, while the stage and delete
     * area depend on the constructor flag.
     */
    private void createView(ResourceManager res, final DesktopViewScreenWrapperFactory desktopViewScreenWrapperFactory) {
        Grid grid = DesktopPresenter.createDesktopGrid(res);

        mDesktopView = desktopViewScreenWrapperFactory.createDesktopView(HomeApplication.useTabletLayout()
                ? DesktopViewScreenWrapperFactory.SCREEN_TYPE.SCREEN_WITHOUT_STAGE
                : DesktopViewScreenWrapperFactory.SCREEN_TYPE.SCREEN_WITH_STAGE, mScene, grid);

        // The presenter is the single handler for every listener set on the view; onDestroy
        // removes the same registrations.
        mDesktopView.addItemClickListener(mDesktopPresenter);
        mDesktopView.addInteractionListener(mDesktopPresenter);
        mDesktopView.addPageViewGroupListener(mDesktopPresenter);
        mDesktopView.addTouchListener(mDesktopPresenter);
        mDesktopView.addSelectionListener(mDesktopPresenter);
        mDesktopView.setSelectHomePageListener(mDesktopPresenter);
        mDesktopView.setDeletePageListener(mDesktopPresenter);
        mDesktopView.setResizableFrameListener(mDesktopPresenter);

        // Applied once here and again on each layout, because the display offsets can change
        // between layouts.
        updateStatusAndNavBarMargins();

        // This extra component sits inside the desktop view and is hidden while CUI mode is
        // active.
        mCuiFocusComponent = new CuiFocusComponent(mScene);
        mCuiFocusComponent.setName("CuiFocusComponent");
        mDesktopView.addChild(mCuiFocusComponent);

        // The presenter receives scale callbacks from events that onTouchEvent forwards.
        mScaleGestureDetector = new ScaleGestureDetector(mApplicationContext, mDesktopPresenter);

        mDesktopPresenter.addCuiDesktopObserver(new CuiDesktopObserver() {
            // Leaving CUI mode restores the stage and focus component; the app tray button returns
            // only when no transfer is in progress.
            @Override public void onExit() {
                showStage(true);
                setAppTrayButtonVisible(!mTransferView.isInTransfer(), true);
                mCuiFocusComponent.setVisible(true);
            }

            // Entering CUI mode hides the focus component, delete area, stage and app tray button,
            // the last two with animation.
            @Override public void onEnter() {
                mCuiFocusComponent.setVisible(false);
                mDeleteAreaScreenWrapper.hide();
                hideStage(true);
                setAppTrayButtonVisible(false, true);
            }
        });

        mDesktopPresenter.addCuiListener(new DesktopPresenter.CuiPresenterListener() {
            @Override public void onLongPressItem() {
                showStage(true);
            }
        });

        mDesktopPresenter.addDesktopPresenterListener(new DesktopPresenter.DesktopPresenterListener() {
            // A long press while in CUI mode closes the CUI menu and brings the stage back;
            // outside CUI mode nothing happens here.
            @Override public void onLongPressItem(Item item) {
                if (mDesktopPresenter.isInCUIMode()) {
                    mDesktopPresenter.hideCuiMenu();
                    showStage(true);
                }
            }
        });

        mFolderOpener.addOpenFolderListener(new FolderOpener.OpenFolderListener() {

            // A folder closed by dragging an item out continues as a transfer on the desktop, but
            // only while the desktop is visible.
            @Override public void onFolderClosed(boolean closedByDrag) {
                if (closedByDrag && isVisible()) {
                    mDesktopPresenter.enterTransferMode();
                }
            }

            // Matches the stage long-press behaviour for items in a folder: button hidden without
            // animation, delete area shown; skipped in tablet layout or when the desktop is
            // hidden.
            @Override public void onFolderItemLongPressed(Item item) {
                if (!mUseTabletLayout && isVisible()) {
                    setAppTrayButtonVisible(false, false);
                    mDeleteAreaScreenWrapper.show(true);
                }
            }

            @Override public void onFolderDeletePressed() {}
        });

        mDesktopPresenter.setView(mDesktopView);
    }

    @Override
    public void updateConfiguration() {
        final ResourceManager rm = HomeApplication.getResourceManager(mScene.getContext());
        Grid grid = DesktopPresenter.createDesktopGrid(rm);
        mDesktopPresenter.updateConfiguration(grid);
        mDesktopView.updateConfiguration(grid);
        mDeleteAreaScreenWrapper.updateConfiguration();
        if (!mUseTabletLayout) {
            mStage.updateConfiguration();
        }
    }

    /**
     * Sets the visibility of the app tray button view.
     *
     * @param visible (true = visible, false = not visible)
     * @param animate (true = animate, false = do not animate)
     */
    public void setAppTrayButtonVisible(boolean visible, boolean animate) {
        if (visible) {
            showAppTrayButton(animate);
        } else {
            hideAppTrayButton(animate);
        }
    }

    /**
     * Returns true if the desktop is visible and showing its home page, else false.
     *
     * @return (true = page is the home page, false = page is not the home page)
     */
    public boolean isOnHomePage() {
        // All three checks must hold; a missing or hidden view gives false before the page is
        // checked.
        return mDesktopView != null && mDesktopView.isVisible() && mDesktopView.isOnHomePage();
    }

    private boolean isVisible() {
        return mDesktopView != null && mDesktopView.isVisible();
    }

    @Override
    public boolean focusView() {
        boolean result = true;
        if (mFolderOpener.hasFolderOpen()) {
            mKeyboardFocusManager.focus(mFolderOpener.getOpenFolderView());
        } else {
            // Searches from the scene centre; for a 1080 by 1920 scene the probe point is (540,
            // 960).
            Component focusComponent = mKeyboardFocusManager.findClosest(mScene.getWidth() * 0.5f, mScene.getHeight() * 0.5f);
            if (focusComponent != null) {
                mKeyboardFocusManager.focus(focusComponent);
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onHomeButtonPressed(boolean isHomeScreenInFront) {
        // An open folder is closed whether or not the home screen is in front; the presenter is
        // told about the press only when it is.
        if (mFolderOpener.hasFolderOpen()) {
            mFolderOpener.close(isHomeScreenInFront && isOnHomePage());
        }
        if (isHomeScreenInFront) {
            mDesktopPresenter.homeButtonPressed();
        }
    }

    @Override
    public void setPosition(float x, float y) {
        mDesktopView.setPosition(x, y);
    }

    @Override
    public void layout(MainViewResident reference) {
        // The view is sized first, so the margins and placements below work on the final size.
        mDesktopView.setSizeToParent();
        updateStatusAndNavBarMargins();

        // Place the current screen
        if (reference != this) {
            // Place below the reference screen.
            Layouter.place(getView(), 0.5f, 0, reference.getView(), 0.5f, 1);
        }
        // The desktop is laid out before the focus component is placed against it and before the
        // stage, button and delete area are placed against the scene and stage.
        mDesktopView.layoutDesktop();
        Layouter.place(mCuiFocusComponent, mDesktopView, 100 + 1, 100 + 1);
        // Stage placement must precede the app tray button, which outside tablet layout is centred
        // on the stage view.
        layoutStage();
        layoutAppTrayButton();
        mDeleteAreaScreenWrapper.layout();
    }

    private void updateStatusAndNavBarMargins() {
        // The left inset is always zero; the top, right and bottom insets come from the display
        // offsets.
        mDesktopView.setInnerMargin(0, DisplayData.getTopOffset(), DisplayData.getRightOffset(), DisplayData.getBottomOffset());
    }

    @Override
    public void updateResources() {
        mDesktopModel.updateResources();
    }

    @Override
    public Component getSpecialCaseFocusComponent(int direction) {
        // Moving focus up leads to the app tray button; any other direction has no special target.
        return direction == View.FOCUS_UP ? mAppTrayButtonView : null;
    }

    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        mDesktopPresenter.startSearch(initialQuery, selectInitialQuery, appSearchData);
    }

    @Override
    public void refreshViewContent() {
        mDesktopPresenter.refreshViewContent();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event goes to the scale detector, and its result is returned as whether the
        // event was handled.
        return mScaleGestureDetector.onTouchEvent(event);
    }

    /**
     * Sets the visibility of the desktop.
     *
     * @param visible (true = visible / false = not visible)
     */
    public void setVisible(boolean visible) {
        mDesktopView.setVisible(visible);
    }

    @Override
    public void onAttachedToWindow() {
        mDesktopPresenter.updateWallpaperOffsets();
    }

    /**
     * Shows the desktop.
     * @param animate (true = animate, false = do not animate)
     */
    public void show(boolean animate) {
        // The animated path starts the presenter when the animation is created and resumes it only
        // when the animation finishes, so the presenter is not resumed while the desktop slides
        // in.
        if (animate) {
            mDesktopView.setTouchEnabled(true);

            // Remove previous desktop show/hide animation
            mScene.removeTask(mDesktopAnim);

            // If in transfer - zoom out to be able to drop item
            if (mTransferView.isInTransfer()) {
                mDesktopView.zoomOutToItemTransfer(false);
            }

            // Desktop fade in animation
            mDesktopAnim = new ComponentAnimation(mDesktopView, 300);
            // Slides down from 30 percent of the scene height above its place; for a 1920 pixel
            // scene it starts at y = -576 and ends at 0 over 300 ms.
            mDesktopAnim.setY(-mScene.getHeight() * 0.3f, 0);
            mDesktopAnim.setAlpha(0, 1);
            mDesktopAnim.setDescendantAlpha(true);
            mDesktopAnim.setInterpolator(DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR);
            // The fade finishes after 200 ms, before the 300 ms slide ends.
            mDesktopAnim.getAlpha().setDuration(200);
            mDesktopAnim.setVisibleOnStart(true);

            mDesktopAnim.addListener(new Animation.Listener() {

                {
                    Desktop.this.onStart(); // Start the desktop as soon as the animation is created
                }

                @Override
                public void onStart(Animation anim) {
                    // A transfer in progress keeps the app tray button hidden and shows the delete
                    // area; otherwise transfer mode is left and the delete area hidden.
                    boolean inTransfer = mTransferView.isInTransfer();
                    setAppTrayButtonVisible(!inTransfer, true);
                    if (inTransfer) {
                        // Show the drop zone while animating into item transfer mode
                        mDeleteAreaScreenWrapper.show(true);
                    } else {
                        mDesktopPresenter.exitTransferMode();
                        mDeleteAreaScreenWrapper.hide();
                    }
                }

                @Override
                public void onFinish(Animation anim) {
                    onResume();
                }
            });
            mScene.addTask(mDesktopAnim);
        } else {
            // Without animation the presenter is started and resumed at once, before the view is
            // shown and reset to position zero.
            onStart();
            onResume();

            // Turn on visibility
            mDesktopView.setVisible(true);
            mDesktopView.setPosition(0, 0); // Reset possible previously changed position

            mDeleteAreaScreenWrapper.layout();

            setAppTrayButtonVisible(true, false);

            // Looks the drop zone up by id in the scene and hides it.
            mScene.findById(R.id.dropzone).setVisible(false);
        }
        // Runs in both branches; it does nothing in tablet layout.
        showStage(animate);

        // Paired with the removal in hide, so onTransferStart and onTransferEnd are delivered only
        // while the desktop is shown.
        mTransferView.addTransferListener(this);
    }

    /**
     * Hides the desktop.
     *
     * @param animate if an hide animation should be played
     */
    public void hide(boolean animate) {
        if (animate) {
            // Touch is blocked while the desktop slides away and turned back on when the animation
            // finishes.
            mDesktopView.setTouchEnabled(false);

            // Remove previous show/hide desktop animation
            mScene.removeTask(mDesktopAnim);

            // Desktop hide animation
            mDesktopAnim = new ComponentAnimation(mDesktopView, 300);
            // Mirrors the show animation: from y = 0 to 30 percent of the scene height upward,
            // fading from 1 to 0 within 200 ms.
            mDesktopAnim.setY(0, -mScene.getHeight() * 0.3f);
            mDesktopAnim.setAlpha(1, 0);
            mDesktopAnim.setDescendantAlpha(true);
            mDesktopAnim.setInterpolator(DESKTOP_APPTRAY_ANIM_MOVE_INTERPOLATOR);
            mDesktopAnim.getAlpha().setDuration(200);
            mDesktopAnim.setInvisibleOnEnd(true);
            mDesktopAnim.addListener(new Animation.Listener() {

                {
                    // Pause as soon as the animation is created
                    onPause();
                }

                @Override
                public void onStart(Animation anim) {
                }

                @Override
                public void onFinish(Animation anim) {
                    // The presenter is paused when the animation is created and stopped only at
                    // its end.
                    onStop();

                    mDesktopView.setTouchEnabled(true);
                    // Resets the descendant alpha left at zero by the fade so the view is fully
                    // opaque on its next show.
                    mDesktopView.setDescendantAlpha(1);
                }
            });

            mScene.addTask(mDesktopAnim);
        } else {
            // The app tray button is hidden directly here only outside tablet layout; the call
            // below applies in both layouts.
            if (!mUseTabletLayout) {
                mAppTrayButtonView.setVisible(false);
            }
            onPause();
            onStop();

            // Remove visibility
            mDesktopView.setVisible(false);
        }

        // The app tray button is always hidden with animation, even when the desktop itself hides
        // without it.
        hideAppTrayButton(true);

        hideStage(animate);

        mTransferView.removeTransferListener(this);
    }

    /**
     * Hides the app tray button.
     * @param animation If true the button will animate away
     */
    public void hideAppTrayButton(boolean animation) {
        // Disabling the button first keeps it from taking clicks while it fades out.
        mAppTrayButtonView.getImageButtonView().setEnabled(false);
        mAppTrayButtonView.setVisible(false);

        // The button is placed even while hidden so an animation starts from the right spot.
        layoutAppTrayButton();

        // Animate away
        if (animation) {
            mScene.removeTask(mAppTrayButtonAnimation);
            // hideStageIcon sets the animation to be visible on start and invisible on end, so the
            // button stays on screen during the fade although it was just set invisible.
            hideStageIcon(mAppTrayButtonAnimation, true);
        }
    }

    /**
     * Shows the app tray button.
     * @param animate If true the button will animate in
     */
    public void showAppTrayButton(boolean animate) {
        mAppTrayButtonView.getImageButtonView().setEnabled(true);
        mAppTrayButtonView.setVisible(true);

        layoutAppTrayButton();

        // Animate in
        if (animate) {
            mScene.removeTask(mAppTrayButtonAnimation);
            showStageIcon(mAppTrayButtonAnimation, true);
        }
    }

    /**
     * Hides the stage.
     * @param animate If true the stage will animate away
     */
    public void hideStage(boolean animate) {
        // Stage visibility changes at once; the animation flag only adds the presenter's hide
        // animation on top. Tablet layout has no stage, so nothing happens.
        if (!mUseTabletLayout) {
            mStage.getView().setVisible(false);
            // The stage is placed before the button because the button is centred on the stage
            // view.
            layoutStage();
            layoutAppTrayButton();
            if (animate) {
                StagePresenter stagePresenter = mStage.getPresenter();
                stagePresenter.startHideAnimation();
            }
        }
    }

    /**
     * Shows the stage.
     * @param animate If true the stage will animate in
     */
    public void showStage(boolean animate) {
        if (!mUseTabletLayout) {
            mStage.getView().setVisible(true);
            layoutStage();
            layoutAppTrayButton();
            if (animate) {
                StagePresenter stagePresenter = mStage.getPresenter();
                stagePresenter.startShowAnimation();
            }
        }
    }

    private void layoutStage() {
        if (!mUseTabletLayout) {
            Component stageView = mStage.getView();
            // In landscape the stage sits at the right edge, shifted left by the right display
            // offset so it clears that inset.
            if (LayoutUtils.useLandscapeLayout(mScene)) {
                Layouter.place(stageView, 1, 0.5f, mScene, 1, 0.5f);
                stageView.move(-DisplayData.getRightOffset(), 0);
            } else {
                Layouter.place(stageView, 0.5f, 1, mScene, 0.5f, 1, 2);
            }
        }
    }

    private void layoutAppTrayButton() {
        if (mUseTabletLayout) {
            Layouter.place(mAppTrayButtonView, mScene, 1f, 0f, 2);
            // In tablet layout the button sits at the scene's top right corner, pulled inward by
            // 3.4 percent of the scene's average size; for an average size of 1000 it moves 34
            // left and 34 down.
            final float spacing = mScene.getAverageSize() * 0.034f;
            mAppTrayButtonView.move(-spacing, spacing);
        } else {
            Component stageView = mStage.getView();
            Layouter.place(mAppTrayButtonView, 0.5f, 0.5f, stageView, 0.5f, 0.5f);
        }
    }

    /**
     * Shows the the stage icon.
     *
     * @param animation the animation to be reused
     * @param fromFront (true = from front / false = from back)
     */
    public void showStageIcon(ComponentAnimation animation, boolean fromFront) {
        // Resetting first clears the previous run's settings, since the same instance is reused
        // for hiding.
        animation.reset();
        animation.setDuration(300);
        // From the front the icon shrinks from 1.3 to 1; from the back it grows from 1 / 1.3,
        // about 0.77, to 1, fading in over 300 ms.
        animation.setScaling(fromFront ? 1.3f : 1f / 1.3f, 1f);
        animation.setAlpha(0f, 1f);
        animation.setDescendantAlpha(true);
        animation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        animation.setVisibleOnStart(true);
        animation.setInvisibleOnEnd(false);
        mScene.addTask(animation);
    }

    /**
     * Hides the the stage icon.
     *
     * @param animation the animation to be reused
     * @param toFront (true = to front / false = to back)
     */
    public void hideStageIcon(ComponentAnimation animation, boolean toFront) {
        animation.reset();
        animation.setDuration(300);
        // The reverse of showStageIcon: toward the front it grows from 1 to 1.3, toward the back
        // it shrinks to about 0.77, and it ends invisible.
        animation.setScaling(1f, toFront ? 1.3f : 1f / 1.3f);
        animation.setAlpha(1f, 0f);
        animation.setDescendantAlpha(true);
        animation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        animation.setVisibleOnStart(true);
        animation.setInvisibleOnEnd(true);
        mScene.addTask(animation);
    }

    @Override
    public void onDestroy() {
        // Unhooks the adapter from the shared model first, because the model comes from the
        // application and can outlive this desktop.
        mDesktopModel.removeModelObserver(mDesktopAdapter);

        mDesktopPresenter.onDestroy();

        mDesktopView.setResizableFrameListener(null);
        mDesktopView.setSelectHomePageListener(null);
        mDesktopView.setDeletePageListener(null);
        // Clears the adapter that onAttachedToScene set.
        mDesktopView.setAdapter(null);

        mDesktopView.removeItemClickLister(mDesktopPresenter);
        mDesktopView.removeInteractionListener(mDesktopPresenter);
        mDesktopView.removePageViewGroupListener(mDesktopPresenter);
        mDesktopView.removeTouchListener(mDesktopPresenter);
        mDesktopView.removeSelectionListener(mDesktopPresenter);

        // The stage exists only outside tablet layout; its listener is removed before the stage is
        // destroyed.
        if (mStage != null) {
            StagePresenter presenter = mStage.getPresenter();
            if (presenter != null && mStagePresenterListener != null) {
                presenter.removeStagePresenterListener(mStagePresenterListener);
            }
            mStage.onDestroy();
        }
    }

    /**
     * Each lifecycle call is passed straight to the presenter; show and hide call these in start,
     * resume, pause, stop order.
     */
    @Override
    public void onStart() {
        mDesktopPresenter.onStart();
    }

    @Override
    public void onStop() {
        mDesktopPresenter.onStop();
    }

    @Override
    public void onPause() {
        mDesktopPresenter.onPause();
    }

    @Override
    public void onResume() {
        mDesktopPresenter.onResume();
    }

    @Override
    public boolean onBackButtonPressed() {
        return mDesktopPresenter.backButtonPressed();
    }

    @Override
    public void onDetach() {
        // The view is null-checked here although the constructor always creates it.
        if (mDesktopView != null) {
            mDesktopView.onDetach();
        }
        if (mStage != null) {
            mStage.onDetach();
        }
    }

    @Override
    public void onTransferStart(Transferable transferable) {
        // Transfer mode is entered only when no folder is open; while a folder is open the folder
        // handles the transfer.
        if (!mFolderOpener.hasFolderOpen()) {
            mDesktopPresenter.enterTransferMode();
        }
        // The button hides without animation in CUI mode and with animation otherwise; the delete
        // area is shown either way.
        setAppTrayButtonVisible(false, !mDesktopPresenter.isInCUIMode());
        mDeleteAreaScreenWrapper.show(true);
    }

    @Override
    public void onTransferEnd() {
        boolean isInCUImode = mDesktopPresenter.isInCUIMode();
        // Ending a transfer in CUI mode returns to the CUI menu with stage, button and delete area
        // hidden; otherwise transfer mode ends and the stage and button come back.
        if (isInCUImode) {
            hideStage(true);
            setAppTrayButtonVisible(false, false);
            mDeleteAreaScreenWrapper.hide();
            mDesktopPresenter.showCuiMenu();
        } else {
            mDesktopPresenter.exitTransferMode();
            showStage(false);
            setAppTrayButtonVisible(true, true);
            mDeleteAreaScreenWrapper.hide();
        }
    }

    /**
     * Called when attached to the scene.
     */
    public void onAttachedToScene() {
        // Gives presenter and view the same adapter; onDestroy clears the view's reference.
        mDesktopPresenter.setAdapter(mDesktopAdapter);
        mDesktopView.setAdapter(mDesktopAdapter);
    }

    /**
     * An invisible focus target inside the desktop view: any keyboard focus event is reported as
     * handled.
     */
    private class CuiFocusComponent extends Component implements KeyboardFocusManager.Focusable {

        /**
         * @param scene  The component scene
         */
        public CuiFocusComponent(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onKeyboardFocusEvent(KeyboardFocusManager keyboardFocusManager, int event, Component relatedComponent,
                int direction) {
            // Only an event code of 1 enters customize mode; other event codes are still reported
            // as handled.
            if (event == 1) {
                Desktop.this.getPresenter().enterCustomizeMode();
            }
            return true;
        }
    }
}
