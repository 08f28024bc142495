/*
 * MainView hosts the flix scene for the home screen, and it builds the desktop and app tray
 * residents once the scene is created. It forwards activity lifecycle calls, back and home
 * presses, touch and keyboard focus events to them. onSceneCreated wires the shared TransferView,
 * FolderOpener and HomeKeyboardFocusManager into both residents and then picks the desktop through
 * MainViewSwitcher. Broadcast calls go to every resident in the set, while start, stop, pause,
 * resume and input go only to the current one. The lifecycle state field lets a late scene
 * creation catch up, and it stops layout after destroy.
 */
package com.velnenor.home;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.FocusFinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.sahaab.home.R;
import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.grid.Grid;
import com.velnenor.home.apptray.AppTray;
import com.velnenor.home.apptray.AppTrayDropZoneView;
import com.velnenor.home.apptray.AppTrayListener;
import com.velnenor.home.apptray.AppTrayPresenter;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.desktop.DesktopListener;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.mainview.AccessibleTransferHandlerListener;
import com.velnenor.home.mainview.MainViewResident;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

import java.util.HashSet;
import java.util.Set;

/**
 * The main view for the Home application including desktop and apptray.
 */
public class MainView extends SceneView implements ViewWrappersRoot.ViewWrapperFocusListener,
        HomeKeyboardFocusManager.ViewInteractionConnector, AppTrayListener, DesktopListener {

	@SuppressWarnings("unused")
    private static final String TAG = MainView.class.getSimpleName();

    /**
     * The resident that receives start, stop, pause, resume, back, home, multi-touch and focus
     * calls. It is null until onSceneCreated sets it through the switcher, so focusView,
     * onTouchEvent and showDesktop assume the scene already exists.
     */
    private MainViewResident mCurrentMainViewResident;

    /**
     * Created in onSceneCreated; startSearch checks it for null because it can be called before
     * the scene exists.
     */
    protected MainViewSwitcher mViewSwitcher;

    /**
     * Filled with the desktop and app tray only at the end of onSceneCreated. Broadcast calls such
     * as onCreate, onDestroy, refreshViewContent and reloadResources iterate it, and being a
     * HashSet, it visits residents in no defined order.
     */
    private Set<MainViewResident> mMainViewResidents = new HashSet<MainViewResident>();

    /**
     * Cleared in onDestroy so no draw callback reaches the listener afterwards.
     */
    private OnDrawListener mOnDrawListener;

    // Life cycle states: 0 created, 1 activity created, 2 destroyed, 3 detached,
    // 4 stopped, 5 paused, 6 started, 7 resumed
    private int mLifeCycleState = 0;

    /**
     * True until the first onSceneSizeChanged, which onSceneCreated triggers; that first pass
     * skips updateConfiguration because the residents were just built.
     */
    private boolean mIsInitialSetup = true;

    /**
     * Created in onSceneCreated, which is why the home, pause and destroy paths check it for null.
     */
    protected TransferView mTransferView = null;

    /**
     * Set by forceLayoutInNextLayoutPass and cleared only when onLayout actually runs a pass or
     * when onDestroy runs; a skipped pass leaves it pending.
     */
    private boolean mForceLayoutInNextLayoutPass;

    protected FolderOpener mFolderOpener;

    /**
     * Recomputed on every scene size change; a square scene counts as not landscape.
     */
    protected boolean mLandscape;

    private ItemCreator mItemCreator = null;

    protected Context mApplicationContext;

    protected IntentHandler mIntentHandler;

    protected PackageHandler mPackageHandler;

    protected ResourceHandler mResourceHandler;

    protected final FolderManager mFolderManager;

    protected final BadgeManager mBadgeManager;

    protected DialogHandler mDialogHandler;

    protected HomeKeyboardFocusManager mKeyboardFocusManager;

    /**
     * Orientation seen at the previous onLayout. It starts undefined, so the first layout with a
     * defined orientation counts as a change.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;

    private boolean mDebugFirstDraw = true;

    private SystemUiVisibilityWrapper mSystemUiVis;

    /**
     * True from ACTION_DOWN until the primary pointer lifts or the gesture is cancelled; back and
     * home presses are ignored meanwhile.
     */
    private boolean mTouching;

    /**
     * Read once at construction and passed to both the desktop and the app tray.
     */
    protected final boolean mUseTabletLayout;

    /**
     * Called on touch mode changes.
     */
    private final ViewTreeObserver.OnTouchModeChangeListener mOnTouchModeChangeListener =
            new ViewTreeObserver.OnTouchModeChangeListener() {
                @Override
                public void onTouchModeChanged(boolean isInTouchMode) {
                    // Returning to touch mode drops any keyboard focus highlight and disallows
                    // further focus; leaving touch mode is not handled here.
                    if (isInTouchMode && mKeyboardFocusManager != null) {
                        mKeyboardFocusManager.clearFocus();
                        mKeyboardFocusManager.setAllowFocus(false);
                    }
                }
            };

    /**
     * Create the MainView. View will not be active at first, activate by calling onResume(). You
     * may want to call {@link #showDesktop(boolean)} or {@link #showApptray(boolean)} after this
     * to update the state.
     *
     * @param context The context
     */
    public MainView(Context context, IntentHandler intentHandler, PackageHandler packageHandler,
            ResourceHandler resourceHandler, FolderManager folderManager, BadgeManager badgeManager,
            DialogHandler dialogHandler, ItemCreator creator) {
        super(context);
        setAutoInvalidation(0);
        mApplicationContext = context;
        mIntentHandler = intentHandler;
        mPackageHandler = packageHandler;
        mResourceHandler = resourceHandler;
        mFolderManager = folderManager;
        mBadgeManager = badgeManager;
        mDialogHandler = dialogHandler;
        mSystemUiVis = SystemUiVisibilityWrapper.newInstance(this);
        // The wrapper is bound to this view, and rounded corners are applied immediately.
        mSystemUiVis.setRoundedCorners(true).apply();
        mUseTabletLayout = HomeApplication.useTabletLayout();
        mItemCreator = creator;
        // Focusable so that key and focus events can reach the keyboard focus manager, which
        // onSceneCreated installs as this view's listeners.
        setFocusable(true);
        setContentDescription(context.getResources().getString(
                R.string.home_application_name_txt));
    }

    /**
     * Called when the back button is pressed in this main view.
     *
     * @return True if pressing back should have an effect (e.g. hiding apptray)
     */
    public boolean onBackButtonPressed() {
        // Back is reported as not consumed when there is no resident yet or a touch is in
        // progress, so the caller can apply its own default.
        boolean consumed = false;
        if (mCurrentMainViewResident != null) {
            if (!mTouching) {
                consumed = mCurrentMainViewResident.onBackButtonPressed();
            }
        }
        return consumed;
    }

    /**
     * Call when the home button was pressed while this main view was active.
     *
     * @param homeIsInFront If home is in front (e.g. there is no other activity showing)
     */
    public void onHomeButtonPressed(boolean homeIsInFront) {
        // Focus is cleared first; the resident is told only when no drag transfer is running, and
        // never before the scene has created the transfer view.
        if (!mTouching) {
            if (mKeyboardFocusManager != null) {
                mKeyboardFocusManager.clearFocus();
            }
            if (mCurrentMainViewResident != null && mTransferView != null
                    && !mTransferView.isInTransfer()) {
                mCurrentMainViewResident.onHomeButtonPressed(homeIsInFront);
            }
        }
    }

    /**
     * Notify all residents that the activity was created.
     */
    public void onCreate() {
        // Before the scene exists the set is empty, so residents are not reached here;
        // onSceneCreated calls their onCreate itself.
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.onCreate();
        }
        mLifeCycleState = 1;
    }

    /**
     * Call when activity is detached.
     */
    public void onDetach() {
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.onDetach();
        }
        mLifeCycleState = 3;
    }

    /**
     * Call when activity is destroyed. Will close the flix scene and destroy all residents.
     */
    public void onDestroy() {
        // Teardown runs in order: stop forced layout, close the scene, destroy residents, cancel
        // transfers, then the folder opener and accessibility. State 2 then makes onLayout skip
        // every later pass.
        mForceLayoutInNextLayoutPass = false;
        if (mScene != null) {
            mScene.close();
            mScene.disableTouch(false);
        }
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.onDestroy();
        }
        if (mTransferView != null) {
            mTransferView.cancelTransfer();
            mTransferView.removeAllListeners();
        }
        if (mFolderOpener != null) {
            mFolderOpener.onDestroy();
        }
        destroyAccessibility();
        mOnDrawListener = null;
        mLifeCycleState = 2;
    }

    /**
     * Activity start.
     */
    public void onStart() {
        // Unlike onCreate, start and stop reach only the current resident.
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onStart();
        }
        mLifeCycleState = 6;
    }

    /**
     * Activity stop.
     */
    public void onStop() {
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onStop();
        }
        mLifeCycleState = 4;
    }

    /**
     * Disable touch when pausing and cancel any transfer unless a request is pending.
     */
    public void onPause() {
        // This assumes the scene exists. A running transfer survives the pause only while the
        // intent handler has a request pending.
        mScene.disableTouch();
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onPause();
        }
        if (mTransferView != null && !mIntentHandler.isRequestPending()) {
            mTransferView.cancelTransfer();
        }
        mLifeCycleState = 5;
    }

    /**
     * Enable scene touch and resume the current resident.
     */
    public void onResume() {
        // Touch is re-enabled before the resident resumes, so the resident comes back with input
        // already live.
        mScene.enableTouch();
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onResume();
        }
        mLifeCycleState = 7;
    }

    /**
     * Refresh the view content of all residents and the folder opener.
     */
    public void refreshViewContent() {
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.refreshViewContent();
        }
        if (mFolderOpener != null) {
            mFolderOpener.refreshViewContent();
        }
    }

    /**
     * Force a layout call in next layout pass.
     */
    public void forceLayoutInNextLayoutPass() {
        mForceLayoutInNextLayoutPass = true;
        // The flag makes the next onLayout pass report a change to the super class even when the
        // bounds are unchanged.
        requestLayout();
    }

    /**
     * Start search on this main view.
     *
     * @param initialQuery
     * @param selectInitialQuery
     * @param appSearchData
     */
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData) {
        if (mViewSwitcher != null) {
            // Search always runs on the desktop, which is shown without animation and becomes
            // current. Before the scene exists this does nothing.
            mCurrentMainViewResident = mViewSwitcher.setDesktop(false);
            if (mCurrentMainViewResident != null) {
                mCurrentMainViewResident.startSearch(initialQuery, selectInitialQuery,
                        appSearchData);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The orientation comes from the scene's context and stays undefined when there is no
        // scene.
        Resources resources = null;
        if (mScene != null) {
            resources = mScene.getContext().getResources();
        }
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if (resources != null) {
            orientation = resources.getConfiguration().orientation;
        }
        boolean orientationChanged = mCurrentOrientation != orientation;

        // No layout runs after onDestroy.
        if (mLifeCycleState != 2) {
            int width = r - l;
            int height = b - t;

            // Skip layout passes whose size does not match the orientation
            if ((orientation != Configuration.ORIENTATION_LANDSCAPE || width >= height)
                    && (orientation != Configuration.ORIENTATION_PORTRAIT || width <= height)) {
                // Only an accepted size updates the display offsets. For example, in landscape a
                // 1080 by 1920 pass is skipped and a later 1920 by 1080 pass is used.
                DisplayData.updateOffsets(width, height);

                // A forced or orientation-changed pass is passed on as changed, so children are
                // laid out again even with the same bounds.
                super.onLayout(changed || mForceLayoutInNextLayoutPass || orientationChanged, l, t,
                        r, b);
                mForceLayoutInNextLayoutPass = false;
            }
        }
        // The orientation is recorded even for a skipped pass, so a later matching pass at that
        // orientation is not flagged as an orientation change.
        mCurrentOrientation = orientation;
    }

    @Override
    protected void onSceneCreated(Scene scene, int w, int h) {
        // Margins are set before any component is built, so children sized to the scene see the
        // inset area.
        updateSceneMargins();

        // Root container for every layer. getContainerView finds it by this id, and sorting is
        // enabled on it.
        Component containerView = new Component(scene);
        containerView.setId(R.id.container3d);
        containerView.setName("Container3D");
        scene.addChild(containerView);
        containerView.setSizeToParent();
        containerView.setCameraProjection(3);
        containerView.setSortingEnabled(true);
        mKeyboardFocusManager = new HomeKeyboardFocusManager(scene, this);
        mKeyboardFocusManager.setAllowedAngle(160.0f);
        mKeyboardFocusManager.setAnglePenalty(0.35f);
        mKeyboardFocusManager.enableAutoAddFocusables(scene);
        Storage storage = StorageManager.getStorage(mApplicationContext);
        // View-level focus changes and key presses are handled by the focus manager, which is
        // bound to this scene.
        setOnFocusChangeListener(mKeyboardFocusManager);
        setOnKeyListener(mKeyboardFocusManager);

        scene.setConsumeTouchEvents(true);

        // The transfer view is created before the folder opener, desktop and app tray because each
        // of them receives it. It is added to the container last, after all other layers.
        mTransferView = new TransferView(scene);
        mTransferView.addTransferListener(new AccessibleTransferHandlerListener(scene));
        Component cuiLayer = new Component(scene);
        cuiLayer.setName("CuiLayer");
        containerView.addChild(cuiLayer);
        cuiLayer.setSizeTo(scene);

        Resources resources = mApplicationContext.getResources();

        ResourceManager rm =
                HomeApplication.getResourceManager(mApplicationContext);

        TipManager tipManager = TipManager.getInstance();
        Grid desktopGrid = DesktopPresenter.createDesktopGrid(rm);
        StatisticsManager statisticsManager = StorageManager.getStatistics(mApplicationContext,
                mPackageHandler);

        // The folder opener is built before both residents because each of them takes it.
        mFolderOpener = new FolderOpener(mScene, storage, mPackageHandler,
                mBadgeManager, mFolderManager, mResourceHandler, statisticsManager,
                mDialogHandler, mTransferView, mKeyboardFocusManager, resources,
                mItemCreator);

        final Desktop desktop = new Desktop(scene, mApplicationContext, mPackageHandler,
                mResourceHandler, rm, storage, mFolderManager, mBadgeManager,
                StorageManager.getShortcutManager(mApplicationContext),
                tipManager, statisticsManager, mTransferView, desktopGrid, cuiLayer,
                mDialogHandler, mItemCreator, mKeyboardFocusManager, mFolderOpener, this,
                containerView, mUseTabletLayout);
        // The desktop view is inserted first among the container's children, ahead of the CUI
        // layer added earlier.
        containerView.addChildFirst(desktop.getView());

        desktop.onAttachedToScene();
        desktop.setVisible(true);

        Grid appTrayGrid = AppTrayPresenter.createAppTrayGrid(rm);

        AppTrayDropZoneView.AppTrayDropZoneSpaceCallback appTrayDropZoneSpaceCallback =
                new AppTrayDropZoneView.AppTrayDropZoneSpaceCallback() {
                    @Override
                    public boolean isSpaceAvailable() {
                        // Asked on each call, so the answer reflects whether the desktop currently
                        // has a free one-by-one cell.
                        return desktop.getPresenter().isSpaceAvailable(1, 1);
                    }
                };

        // The width passed in is the view's width at the moment the scene is created.
        final AppTray appTray = new AppTray(scene, mApplicationContext, rm,
                appTrayDropZoneSpaceCallback, getWidth(), mResourceHandler, mPackageHandler,
                mFolderManager, mBadgeManager, storage, statisticsManager, appTrayGrid, mTransferView,
                mIntentHandler, mDialogHandler, mItemCreator, mTransferView, mFolderOpener,
                mKeyboardFocusManager, this, mUseTabletLayout);
        appTray.attachToContainer(containerView);
        // The tray starts hidden; the switcher call below shows the desktop and hides the tray.
        appTray.setVisible(false);

        Component openFolderLayer = new Component(scene);
        openFolderLayer.setId(R.id.open_folder_layer);
        containerView.addChild(openFolderLayer);

        RemovedItemsLayer removedItems = new RemovedItemsLayer(mScene);
        removedItems.setName("RemovedItems");
        containerView.addChild(removedItems);
        // The layer is placed at the negated scene position, and its dispatchers return false, so
        // touch and hover pass through it.
        removedItems.setPosition(-mScene.getX(), -mScene.getY());
        containerView.addChild(mTransferView);

        // The residents are added only here, after MainView.onCreate has passed.
        desktop.onCreate();
        // Only the desktop catches up with start and resume because it becomes the current
        // resident. For example, a scene created after onResume (state 7) gives the desktop
        // onCreate, onStart and onResume in turn.
        appTray.onCreate();
        // Catch up with the life cycle if the scene was created after start or resume
        if (mLifeCycleState == 6
                || mLifeCycleState == 7) {
            desktop.onStart();
        }
        if (mLifeCycleState == 7) {
            desktop.onResume();
        }
        // Residents join the set only after their catch-up calls, so earlier broadcasts from
        // onCreate could not have reached them.
        mMainViewResidents.add(desktop);
        mMainViewResidents.add(appTray);

        mViewSwitcher = new MainViewSwitcher(desktop, appTray);
        mCurrentMainViewResident = mViewSwitcher.setDesktop(false);

        // The first size pass runs while mIsInitialSetup is still true, so it lays residents out
        // without updateConfiguration.
        onSceneSizeChanged(scene, 0, 0, w, h);
    }

    @Override
    public void onViewWrapperFocusEvent(ViewWrappersRoot source, int event,
            ViewWrapper component, View viewInComponent, int direction) {
        switch (event) {
            case 0:
                // For event 0 the focus manager first looks for a next component inside the scene
                // in the given direction.
                Component next = mKeyboardFocusManager.getNext(direction);
                if (next != null) {
                    // This view takes Android focus so that key events keep arriving while the
                    // manager highlights the component.
                    this.requestFocus();
                    mKeyboardFocusManager.focus(next, direction);
                } else {
                    // The focus is leaving the scene, attempt to
                    // focus a View outside of it.
                    View nextViewToFocus = null;
                    View v = getRootView();
                    if (v instanceof ViewGroup) {
                        nextViewToFocus = FocusFinder.getInstance().findNextFocus(
                                (ViewGroup) v, this, direction);
                    }
                    // An outside view is accepted only if it is not wrapped by this scene;
                    // otherwise the wrapper root is asked to return focus.
                    if (nextViewToFocus != null
                            && source.findViewWrapper(nextViewToFocus) == null) {
                        nextViewToFocus.requestFocus();
                        mKeyboardFocusManager.clearFocus();
                    } else {
                        source.returnFocus();
                    }
                }
                break;
            case 1:
            case 2:
                // Do nothing
                break;
            case 3:
                mKeyboardFocusManager.clearFocus();
                break;
            default:
                // Any event value other than 0 to 3 is rejected.
                throw new IllegalArgumentException("Unknown event " + event);
        }
    }

    @Override
    public boolean focusView() {
        return mCurrentMainViewResident.focusView();
    }

    @Override
    public Component getSpecialCaseFocusComponent(int direction) {
        return mCurrentMainViewResident.getSpecialCaseFocusComponent(direction);
    }

    @Override
    public void closeAppTray(boolean withAnimation) {
        // Closing the tray means showing the desktop, with the same animation choice.
        showDesktop(withAnimation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (mScene.isTouchEnabled()) {
            // With more than one pointer the current resident also gets the event, in addition to
            // the normal handling below.
            if (event.getPointerCount() > 1) {
                // Multi-touch events are also passed to the current resident.
                mCurrentMainViewResident.onTouchEvent(event);
            }
        }
        // Only events whose action index is 0 reach the super class; other pointer actions return
        // false.
        if (event.getActionIndex() == 0) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mTouching = true;
                    // Touch forgets the last keyboard-focused component, so later key navigation
                    // does not resume from it.
                    mKeyboardFocusManager.setLastFocused(null);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mTouching = false;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // A primary-pointer ACTION_POINTER_UP is rewritten as ACTION_UP, so the scene
                    // sees the end of the gesture.
                    event.setAction(MotionEvent.ACTION_UP);
                    mTouching = false;
                    break;
                default:
                    break;
            }
            ret = super.onTouchEvent(event);
        }
        return ret;
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent ev) {
        // Always report hover events as handled.
        super.dispatchHoverEvent(ev);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Always report touch events as handled.
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Show the desktop.
     *
     * @param withAnimation Show animation
     */
    public void showDesktop(boolean withAnimation) {
        mCurrentMainViewResident = mViewSwitcher.setDesktop(withAnimation);
        // The new resident takes keyboard focus right away, and the scene is redrawn before the
        // screen is tracked.
        mCurrentMainViewResident.focusView();
        mScene.invalidate();
        TrackingUtil.setScreen("Desktop");
    }

    @Override
    public void showApptray(boolean withAnimation) {
        mCurrentMainViewResident = mViewSwitcher.setAppTray(withAnimation);
        mCurrentMainViewResident.focusView();
        mScene.invalidate();
        TrackingUtil.setScreen("Apptray");
    }

    /**
     * Reload any resources across residents.
     */
    public void reloadResources() {
        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.updateResources();
        }
    }

    /**
     * Set a draw listener, notified at the start of each draw.
     *
     * @param listener The listener
     */
    public void setOnDrawListener(OnDrawListener listener) {
        mOnDrawListener = listener;
    }

    @Override
    protected void onSceneSizeChanged(Scene scene, int pw, int ph, int w, int h) {
        updateSceneMargins();

        Component container3d = getContainerView();
        container3d.setSizeToParent();
        // Perspective scales with the shorter side, for example 24 times 1080 divided by 720 gives
        // 36 for a 1080 by 1920 scene.
        container3d.setCameraPerspective(24.0f * Math.min(w, h)
                / 720.0f);

        mLandscape = mScene.getWidth() > mScene.getHeight();
        mKeyboardFocusManager.setLandscape(mLandscape);

        // Later size changes ask every resident to update its configuration before layout.
        if (!mIsInitialSetup) {
            for (MainViewResident mainViewResident : mMainViewResidents) {
                mainViewResident.updateConfiguration();
            }
        }
        mIsInitialSetup = false;

        // The current resident is placed at the origin, and every resident then lays itself out
        // relative to it.
        mCurrentMainViewResident.setPosition(0, 0);

        for (MainViewResident mainViewResident : mMainViewResidents) {
            mainViewResident.layout(mCurrentMainViewResident);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // A failure partway through leaves the later steps undone, such as registering the touch
        // mode listener.
        try {
            super.onAttachedToWindow();
            if (mCurrentMainViewResident != null) {
                mCurrentMainViewResident.onAttachedToWindow();
            }
            getViewTreeObserver().addOnTouchModeChangeListener(mOnTouchModeChangeListener);
        } catch (Throwable t) {
            // Any failure while attaching is deliberately ignored.
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed before the super class detaches, while the observer is still the
        // same.
        getViewTreeObserver().removeOnTouchModeChangeListener(mOnTouchModeChangeListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The listener runs before the scene draws, so it sees the canvas before any content.
        if (mOnDrawListener != null) {
            mOnDrawListener.onDrawStart(canvas);
        }

        super.onDraw(canvas);
    }

    /**
     * Set the scene margins, this margin are typically where we want to draw
     * system widgets (statusbar, navigationbar).
     */
    private void updateSceneMargins() {
        // The left margin is always zero; the top, right and bottom insets come from DisplayData
        // offsets updated in onLayout.
        getScene().setInnerMargin(0, DisplayData.getTopOffset(), DisplayData.getRightOffset(),
                DisplayData.getBottomOffset());
    }

    protected Component getContainerView() {
        // Looks up the container by id, so it is only found after onSceneCreated has added it.
        return getScene().findById(R.id.container3d);
    }

    private static class RemovedItemsLayer extends Component implements Scene.Touchable.Dispatcher {

        public RemovedItemsLayer(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onDispatchTouchEvent(MotionEvent ev) {
            // Touch events are never handled by this layer.
            return false;
        }

        @Override
        public boolean onDispatchHoverEvent(MotionEvent ev) {
            // Hover events are never handled by this layer.
            return false;
        }
    }

}
