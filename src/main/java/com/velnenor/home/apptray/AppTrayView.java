package com.velnenor.home.apptray;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.sahaab.home.R;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.WiggleAnimation;
import com.velnenor.home.util.SystemUiExtensions;

import java.util.Iterator;

/**
 * The paged app tray view with a drawer that can be pulled out from the left.
 */
public class AppTrayView extends PageViewGroup implements Scene.Touchable.Dispatcher,
        KeyboardFocusManager.FocusDelegate {

    /*
     * view objects
     */
    /** The button that pulls out the app tray drawer. */
    protected Button mAppTrayDrawerHandle;

    /** The drawer with app tray elements */
    protected AppTrayDrawerView mAppTrayDrawerView;

    /*
     * states
     */

    /** The drawer is currently animating/pulled out. */
    protected boolean mAppTrayDrawerHandlePulled;

    /** The particular scrollable deviation the drawer handle represents. */
    protected float mAppTrayDrawerPosition;

    /**
     * Drawer width as ratio of home screen. 1.0 means it spans the whole screen width, when in an
     * open position.
     */
    protected float mDrawerWidth;

    /**
     * An offset the drawer needs to be shoved on Y as some view elements may otherwise fall
     * between pixels.
     */
    protected float mDrawerOffsetY;

    /*
     * misc
     */

    /** Animations */
    private Animation mDrawerTutorialOpenAnimation;
    private Animation mDrawerTutorialCloseAnimation;

    /**
     * Zoom applied during drag and drop, scaled by the current zoom position.
     */
    private float mDragNDropZoomPosition;

    /**
     * The horizontal grid position when not zoomed.
     */
    private float mNormalGridHorizontalPosition;

    /**
     * The vertical grid position when not zoomed.
     */
    private float mNormalGridVerticalPosition;

    /**
     * The display position during drag drop to match the item being dropped into
     * coordinates in the scene during drag drop.
     */
    private float mDragNDropZoomHorizontalPosition;

    /**
     * The display position during drag drop to match the item being dropped into
     * coordinates in the scene during drag drop.
     */
    private float mDragNDropZoomVerticalPosition;

    /** Keyboard focus manager */
    private final KeyboardFocusManager mKeyboardFocusManager;

    private float mBackgroundAlpha;

    /**
     * Decides if this view should perform background dimming.
     */
    private final boolean mIsDimming;

    /**
     * The enabled state of dispatching touch events. When this is false
     * {@link #onDispatchTouchEvent(MotionEvent)} will return false.
     */
    private boolean mTouchEnabled;

    /**
     * Drag enabled controls if touch dispatch should also drag the drawer widget.
     */
    private boolean mDragEnabled;

    /** Should the uninstall backplate be enabled for the pages. */
    private boolean mUseUninstallBackplate = false;

    /** The background color */
    private int mBackgroundColor;

    public AppTrayView(Scene scene, Grid grid, AppTrayDrawerView taskView,
            KeyboardFocusManager keyboardFocusManager) {
        super(scene, grid);
        setId(R.id.apptray);
        setName("AppTrayView");

        mTouchEnabled = true;
        mDragEnabled = true;

        Resources res = scene.getContext().getResources();

        mBackgroundColor = SystemUiExtensions.getSystemUiBackgroundColor(scene.getContext());
        // A fully opaque system UI colour would hide the wallpaper, so the resource colour is used
        // instead. Translucent colours are kept as they are.
        if ((mBackgroundColor & 0xff000000) == 0xff000000) {
            // Opaque system UI color, use the one in resources
            mBackgroundColor = res.getColor(R.color.apptray_background_color);
        }
        mIsDimming = res.getBoolean(R.bool.apptray_dimming);

        mAppTrayDrawerView = taskView;
        // The resource holds a percentage, so 80 becomes a ratio of 0.8.
        mDrawerWidth = res.getInteger(R.integer.apptray_drawer_width_ratio) / 100.0f;

        mGestureDetector = new GestureDetector(scene.getContext());
        mGestureDetector.setVerticalDraggingEnabled(false);

        mScrollController = new ListTouchHelper(scene.getContext(), getScene().getScheduler());
        mScrollController.setSnappingStrategy(new AppTraySnappingStrategy(1.0f));
        mScrollListener = new ScrollListener();
        mScrollController.addListener(mScrollListener);

        mGestureDetector.addGestureListener(mScrollController);

        mKeyboardFocusManager = keyboardFocusManager;
        mKeyboardFocusManager.addFocusListener(new KeyboardFocusManager.FocusHandler() {
            @Override
            public void onKeyboardFocusEvent(KeyboardFocusManager source, int event,
                    Component newFocus, int direction) {
                if (newFocus == mAppTrayDrawerView && event == 0) {
                    closeAppTrayDrawer(true);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        mGestureDetector.removeGestureListener(mScrollController);
        mGestureDetector.onDestroy();
        mScrollController.clearListeners();

        super.onDestroy();
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent();

        initializeAppTrayDrawer();
        createAppTrayDrawerHandle();

        // A previous size of 0,0 forces a full first layout once the view has a parent. The drawer
        // and handle must already exist at that point.
        onSceneSizeChanged(0, 0, (int)getWidth(), (int)getHeight());
        // The view always starts with the drawer closed and the handle visible.
        appTrayDrawerClosed();
    }

    @Override
    public void onSceneSizeChanged(int prevWidth, int prevHeight, int width, int height) {
        ResourceManager rm = HomeApplication.getResourceManager(getScene().getContext());

        setSizeToParent();

        setScrollableContentSize(getWidth() - rm.getDimension(R.dimen.apptray_grid_width_padding),
                rm.getDimension(R.dimen.apptray_grid_height));
        setupHorizontalScrollController(mScrollController);

        mNormalGridVerticalPosition = rm.getDimension(R.dimen.apptray_grid_offset)
                + DisplayData.getYoffset();
        mNormalGridHorizontalPosition = 0;
        setGridVerticalPosition(mNormalGridVerticalPosition);

        mDragNDropZoomVerticalPosition = rm.getDimension(R.dimen.apptray_grid_zoom_offset)
                + DisplayData.getYoffset();
        mDragNDropZoomHorizontalPosition = mNormalGridHorizontalPosition;

        TypedValue value = new TypedValue();
        rm.getValue(R.raw.apptray_dragndrop_zoom_position, value, true);
        mDragNDropZoomPosition = value.getFloat();
        mDrawerWidth = rm.getInteger(R.integer.apptray_drawer_width_ratio) / 100.0f;

        updateScrollBounds();
        mScrollController.abort();

        // The drawer is made 0.02 of the screen width narrower than its ratio. The same 0.02
        // margin appears in every drawer position, so these values must change together.
        mAppTrayDrawerView.onDrawerSizeChanged(width, height, width * (mDrawerWidth - 0.02f));
        // An odd drawer height would centre on half a pixel, so the drawer is shoved by 0.5 to
        // keep it on whole pixels.
        mDrawerOffsetY = !Utils.isEven((int) mAppTrayDrawerView.getHeight()) ? 0.5f : 0f;

        // An open drawer stays fully pulled out after a resize. A closed drawer keeps the current
        // scroll position and is parked off screen.
        if (isDrawerOpen()) {
            mScrollController.moveTo(mScrollController.getBoundsMin());
            // Matches the onMove placement for a position at the lower bound.
            mAppTrayDrawerView.setPosition(getWidth() * (mDrawerWidth - 1.0f - 0.02f),
                    mDrawerOffsetY, 0.5f, 0.5f);
        } else {
            mScrollController.moveTo(mScrollController.getCurrent());
            mAppTrayDrawerView.setPosition(getWidth() * (-1.0f - 0.02f), mDrawerOffsetY, 0.5f, 0.5f);
        }

        super.onSceneSizeChanged(prevWidth, prevHeight, width, height);

        placeAppTrayDrawerHandle();
    }

    public void initializeAppTrayDrawer() {
        addChild(mAppTrayDrawerView);
        mAppTrayDrawerView.initialize(getWidth(), getHeight(), getWidth() * (mDrawerWidth - 0.02f));
    }

    /**
     * @return Whether the app tray drawer is open
     */
    public boolean isDrawerOpen() {
        return mAppTrayDrawerView.isOpen();
    }

    /**
     * Play a drawer tutorial. This will play an animation that opens the drawer partly
     * and closes it again.
     *
     * @param listener Is notified when the tutorial is finished, may be null.
     */
    protected void runDrawerTutorial(Animation.Listener listener) {
        mDrawerTutorialOpenAnimation = new Animation(750, 500) {
            @Override
            public void onStart() {
                mScrollController.startMove();
            }

            @Override
            public void onUpdate(float position, float dt) {
                // Scroll positions below 0 pull the drawer out. The open animation moves to
                // -mDrawerWidth, and the close animation runs the same path backwards.
                mScrollController.moveTo(-mDrawerWidth * Utils.smooth(position));
            }

            @Override
            public void onFinish() {
                mScrollController.endMove();
            }
        };

        mDrawerTutorialCloseAnimation = new Animation(500, 2500) {
            @Override
            public void onStart() {
                mScrollController.startMove();
            }

            @Override
            public void onUpdate(float position, float dt) {
                mScrollController.moveTo(-mDrawerWidth * Utils.smooth(position));
            }

            @Override
            public void onFinish() {
                mScrollController.endMove();
                // Touch is re-enabled only when the close animation finishes. An aborted tutorial
                // does not re-enable it.
                setTouchEnabled(true);
            }

            @Override
            protected void notifyFinish() {
                super.notifyFinish();

                // Listeners are cleared after notifying, so the tutorial listener fires once and
                // is not held on to.
                clearListeners();
            }
        };
        // The reversed range makes the close animation run from open back to closed.
        mDrawerTutorialCloseAnimation.setRange(1.0f, 0.0f);
        if ( listener != null ) {
            mDrawerTutorialCloseAnimation.addListener(listener);
        }

        getScene().addTask(mDrawerTutorialOpenAnimation);
        getScene().addTask(mDrawerTutorialCloseAnimation);
    }

    public void abortDrawerTutorial() {
        if (mDrawerTutorialCloseAnimation != null) {
            // Listeners are cleared first so an aborted tutorial never reports completion.
            mDrawerTutorialCloseAnimation.clearListeners();
            getScene().removeTask(mDrawerTutorialCloseAnimation);
        }
        if (mDrawerTutorialOpenAnimation != null) {
            getScene().removeTask(mDrawerTutorialOpenAnimation);
        }
    }

    /**
     * Creates a {@link #mAppTrayDrawerHandle} button that can be pulled to open the drawer.
     */
    protected void createAppTrayDrawerHandle() {
        Scene scene = getScene();

        mAppTrayDrawerHandle = new Button(scene);
        mAppTrayDrawerHandle.setReleaseOnDrag(2);
        mAppTrayDrawerHandle.setTrackTouchDragging(true);
        mAppTrayDrawerHandle.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onPress(Button button, float localX, float localY) {
                appTrayHandlePulled();
                // A press snaps just below the anchor to reveal a sliver of the drawer. Release
                // snaps back unless a drag has taken over.
                mScrollController.snapTo(mAppTrayDrawerPosition - 0.1f);
                mGestureDetector.setVerticalDraggingEnabled(true);
            }

            @Override
            public void onRelease(Button button, float localX, float localY) {
                mScrollController.snapTo(mAppTrayDrawerPosition);
                mGestureDetector.setVerticalDraggingEnabled(false);
            }
        });
        mAppTrayDrawerHandle.setName("AppTrayDrawerHandle");
        addChild(mAppTrayDrawerHandle);
    }

    /**
     * Places the {@link #mAppTrayDrawerHandle} button. Called whenever the scene dimensions
     * change. It spans the full height along the left edge of the screen.
     */
    protected void placeAppTrayDrawerHandle() {
        Scene scene = getScene();
        mAppTrayDrawerHandle.setSize(scene.getWidth() * 0.075f, scene.getHeight());
        Layouter.place(mAppTrayDrawerHandle, 0.0f, Float.MIN_VALUE, scene, 0.0f,
                Float.MIN_VALUE);
    }

    /**
     * Closes the drawer, either directly without an animation or by snapping back
     * the scroll position.
     * 
     * @param animate If true closes the drawer with an animation, otherwise
     *            closes it directly.
     */
    public void closeAppTrayDrawer(boolean animate) {
        if (animate) {
            mScrollController.snapTo(mAppTrayDrawerPosition);
            if (mKeyboardFocusManager.getFocused() == mAppTrayDrawerView) {
                mKeyboardFocusManager.focusNext(66);
            }
        } else {
            appTrayDrawerClosed();
        }
    }

    public void openDrawer() {
        appTrayHandlePulled();
        mAppTrayDrawerView.notifyVisibilityChanged(1.0f);
        mAppTrayDrawerView.setOpen(true, false);
        // Snaps to the fully open position, including the 0.02 margin used for the drawer width.
        mScrollController.snapTo(mAppTrayDrawerPosition - mDrawerWidth - 0.02f);
    }

    /**
     * Scroll to the default page in the grid.
     */
    public void gotoDefaultPage() {
        mScrollController.moveTo(mAdapter.getDefaultPage());
    }

    /**
     * To be called when the user starts pulling out the drawer handle button.
     */
    protected void appTrayHandlePulled() {
        mAppTrayDrawerHandlePulled = true;

        // anchor the drawer to the current page, floored to a whole page
        mAppTrayDrawerPosition = (float) Math.floor(getScrollPosition() + 0.15f);
        // The lower bound is extended by the drawer width, so scroll positions below the anchor
        // stand for pulling the drawer out.
        mScrollController.setBounds(mAppTrayDrawerPosition - mDrawerWidth, getRightmostPage());
    }

    /**
     * Resets the drawer to its closed state, shows the handle again and restores the
     * scroll bounds.
     */
    protected void appTrayDrawerClosed() {
        mAppTrayDrawerHandle.setVisible(true);
        mAppTrayDrawerHandlePulled = false;

        setZoomPosition(0.0f);
        mAppTrayDrawerView.setOpen(false, false);
        mAppTrayDrawerView.notifyVisibilityChanged(0.0f);

        // The anchor returns to 0 before the bounds are restored, so the lower bound becomes
        // -mDrawerWidth.
        mAppTrayDrawerPosition = 0.0f;

        updateScrollBounds();
    }

    @Override
    protected PageView createPage(Scene scene, int index, float parentWidth,
            float parentHeight, float width, float height) {
        AppTrayPageView page = new AppTrayPageView(scene, index, parentWidth, parentHeight);
        page.setSize(width, height);
        page.enableUninstallBackplate(mUseUninstallBackplate);
        return page;
    }

    @Override
    protected PageView updatePage(Scene scene, PageView page, int index,
            float parentWidth, float parentHeight, float width, float height) {
        final AppTrayPageView apptrayPage = (AppTrayPageView)page;
        apptrayPage.setSize(width, height);
        apptrayPage.updateBackplateSize(parentWidth, parentHeight);
        apptrayPage.enableUninstallBackplate(mUseUninstallBackplate);
        return page;
    }

    protected void updateScrollBounds() {
        mScrollController.setBounds(mAppTrayDrawerPosition - mDrawerWidth, getRightmostPage());
    }

    @Override
    public int getPageCount() {
        // Page indices start at 0, so the count is the rightmost index plus one.
        return getRightmostPage() + 1;
    }

    /**
     * @param touchEnabled Sets the ability to the app tray to dispatch touch
     *            events.
     */
    public void setTouchEnabled(boolean touchEnabled) {
        mTouchEnabled = touchEnabled;
    }

    /**
     * If false, dragging the drawer widget is not allowed.
     * 
     * @param dragEnabled Enables or disables the option to drag the drawer
     *            widget list.
     */
    public void setDragEnabled(boolean dragEnabled) {
        mDragEnabled = dragEnabled;
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent event) {
        if (mTouchEnabled) {
            // With drag disabled, gestures no longer scroll, but children still receive the touch.
            if (mDragEnabled) {
                mGestureDetector.onTouchEvent(event);
            }
            return getScene().dispatchTouchEventToChildren(event, this);
        }

        return false;
    }
    @Override
    public boolean onDispatchHoverEvent(MotionEvent event) {
        return getScene().dispatchHoverEventToChildren(event, this);
    }

    @Override
    public void setAlpha(float alpha) {
        if (mIsDimming) {
            /*
             * A third of the applied alpha is used for the background
             * dimming, so the dimming fades out linearly with the alpha.
             */
            mBackgroundAlpha = alpha / 3f;
        }
        super.setAlpha(alpha);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mIsDimming) {
            /*
             * Draw a dimmed clearing on top of the wallpaper. See the
             * setAlpha() method for more info on why an applied alpha
             * influences the background.
             */
            int colorAlpha = (int) (mBackgroundAlpha * (mBackgroundColor >>> 24));
            canvas.drawColor((colorAlpha << 24) | (mBackgroundColor & 0x00ffffff));
        }
        super.onDraw(canvas);
    }

    /**
     * Zooms to the drag and drop zoom position.
     */
    public void startTransferZoom() {
        zoomTo(1.0f);
    }

    /**
     * Resets the zoom to 0. Should be called on drops.
     * @param animate If true will use an animation when resetting the zoom, if
     *            false it will happen immediately.
     */
    public void endTransferZoom(boolean animate) {
        zoomTo(0.0f, animate);
    }

    @Override
    public void onZoomUpdated(float position) {
        // The zoom depth is scaled by the configured drag and drop zoom, while the grid offsets
        // interpolate linearly with the same position.
        mZoomPosition = mDragNDropZoomPosition * position;
        
        setGridHorizontalPosition(Utils.linear(mNormalGridHorizontalPosition,
                mDragNDropZoomHorizontalPosition, position));
        setGridVerticalPosition(Utils.linear(mNormalGridVerticalPosition,
                mDragNDropZoomVerticalPosition, position));

        updateFromTouch();
    }

    @Override
    protected void updateFromTouch(boolean forceUpdate) {
        float depth = getDepth();
        // The scroll position counts pages, so it is scaled by scene width. For example, position
        // 2.0 on a 1080 wide scene shifts the content 2160 to the left.
        float hpos = mGridHorizontalPosition - mScrollPosition * mScene.getWidth();
        float vpos = mGridVerticalPosition;
        float zpos = mZoomPosition * depth;

        mScrollableContent.setPosition(hpos, vpos);
        // Z and the culling area are recomputed only when Z changes by more than 0.0001 or an
        // update is forced. A position-only change from scrolling skips this work.
        if (forceUpdate || Math.abs(zpos - mScrollableContent.getZ()) > 0.0001f) {
            mScrollableContent.setZ(zpos);

            Scene s = getScene();
            // scale the culling area around the scene center according to the content depth
            float cullDelta = (1.88f - mScrollableContent.getWorldZ() / depth) / 1.88f;
            float sl = 0.0f;
            float st = 0.0f;
            float sr = s.getWidth();
            float sb = s.getHeight();
            float sx = sl + (sl + sr) * 0.5f;
            float sy = st + (st + sb) * 0.5f;
            sl = sx + (sl - sx) * cullDelta;
            sr = sx + (sr - sx) * cullDelta;
            st = sy + (st - sy) * cullDelta;
            sb = sy + (sb - sy) * cullDelta;
            mScrollableContent.setCullingArea(sl, st, sr, sb);
        }

        getScene().invalidate();
    }

    /**
     * Updates if the uninstall pages should be enabled on all pages in the AppTrayView.
     * This will also set the current state for newly created pages.
     * @param enable True to enable the pages.
     */
    public void enableUninstallBackplate(boolean enable) {
        Iterator<PageView> it = mPages.iterator();
        while (it.hasNext()) {
            Component o = it.next();
            if (o instanceof AppTrayPageView) {
                AppTrayPageView page = (AppTrayPageView)o;
                page.enableUninstallBackplate(enable);
            }
        }
        // The state is stored so that pages created later in createPage match it.
        mUseUninstallBackplate = enable;
    }

    /**
     * Will run a wiggle animation on the item matching the unique id, if it exists.
     *
     * @param uniqueId The unique Id of the item.
     */
    public void applyLocateAnimationOnItemView(long uniqueId) {
        PageItemView itemView = getPageItem(uniqueId);

        if (itemView != null) {
            getScene().addTask(new WiggleAnimation(itemView));
        }
    }

    @Override
    public void onComponentFocused(Component component) {
        if (component instanceof AppTrayDrawerView) {
            mScrollController.snapTo(mAppTrayDrawerPosition - mDrawerWidth - 0.02f);
        } else {
            super.onComponentFocused(component);
        }
    }

    @Override
    public boolean onDelegateKeyboardFocus(KeyboardFocusManager source, int direction) {
        boolean result;
        if (isDrawerOpen()) {
            // Drawer is open and should have focus
            result = source.focus(mAppTrayDrawerView, direction);
        } else {
            // Focus the first focusable component in this view
            Component first = source.findFirstFocusable(this);
            result = source.focus(first, direction);
        }
        return result;
    }

    /**
     * Called when the back button is pressed.
     * @return True if the event was consumed.
     */
    public boolean onBackButtonPressed() {
        if (isDrawerOpen()) {
            closeAppTrayDrawer(true);
            return true;
        }
        return false;
    }

    /**
     * Called when the home button is pressed.
     */
    public void onHomeButtonPressed() {
        if (isDrawerOpen()) {
            closeAppTrayDrawer(true);
        }
    }

    @Override
    protected void adjustScrollBounds() {
        float left = mScrollController.getBoundsMin();
        float right = getRightmostPage();
        float current = getScrollPosition();
        if (current > right) {
            if (mAppTrayDrawerHandlePulled) {
                // The drawer is pulled out, so shift the scroll position and the drawer
                // together by whole pages.
                float width = mScrollableContent.getWidth();
                // The overshoot is rounded up to whole pages. For example, current 5.3 with right
                // 4 gives diff 2. This keeps the anchor a whole number as the bounds, the scroll
                // position and the anchor shift together.
                int diff = (int)Math.ceil(current - right);
                float total = diff * width;
                mScrollController.setBounds(left - diff, right);
                mScrollController.move(-diff);
                mAppTrayDrawerPosition -= diff;
                // The drawer is moved by the same shift in pixels, so it stays put on screen while
                // the page indices change under it.
                mAppTrayDrawerView.move(-total, 0.0f);
            } else {
                mScrollController.setBounds(left, right);
                mScrollController.moveTo(right);
            }
        } else {
            mScrollController.setBounds(left, right);
        }
    }

    /**
     * Class for handling scrolling behaviour.
     */
    private class ScrollListener extends ListTouchHelper.Adapter {
        /**
         * The sentinel page index is replaced in onMoveStarted before onStop compares against it.
         */
        int mCurrentPage = Integer.MIN_VALUE;

        @Override
        public void onMoveStarted(float position, float speed) {
            mAppTrayDrawerView.getViewWrapper().setCachedDrawingEnabled(true);
            notifyInteractionStart();
            mScene.cancelTouch(mScrollableContent);
            mScene.cancelTouch(mAppTrayDrawerView);
            mCurrentPage = getCurrentPage();
            if (mAppTrayDrawerHandlePulled) {
                // A new move that starts at or right of the drawer edge, while the handle is
                // hidden, resets the drawer state before scrolling continues.
                if (position > mAppTrayDrawerPosition - 0.02f
                        && !mAppTrayDrawerHandle.isVisible()) {
                    appTrayDrawerClosed();
                }
            }
        }

        @Override
        public void onMove(float position, float speed) {
            // A position below the anchor means the drawer is being pulled. The pages stay pinned
            // at the anchor while the excess moves the drawer instead.
            if (position < mAppTrayDrawerPosition) {
                if (mAppTrayDrawerHandle.isPressed()
                        && !mAppTrayDrawerHandle.isTouched()
                        && mScrollController.getMoveType() == 1) {
                    // No longer dragging but button is still pressed
                    mScrollController.abortSnap();
                    mGestureDetector.setVerticalDraggingEnabled(false);
                    mAppTrayDrawerHandle.abortTouchGesture();
                }
                // hide the handle once it is no longer touched
                if (!mAppTrayDrawerHandle.isTouched()) {
                    mAppTrayDrawerHandle.setVisible(false);
                }
                setScrollPosition(mAppTrayDrawerPosition);
                float diff = (position - mAppTrayDrawerPosition);
                // The factor is clamped at -1, so the pages zoom back by at most 0.7. For example,
                // with a drawer width of 0.8 and a position 0.4 below the anchor, diff is -0.4,
                // the factor is -0.5 and the zoom is 0.35.
                float factor = Math.max(-1.0f, diff / mDrawerWidth);
                setZoomPosition(-0.7f * factor);
                // At the anchor this gives x = width * -1.02, which is fully off screen to the
                // left. At anchor - drawerWidth it gives width * (drawerWidth - 1.02), the same
                // open placement used in onSceneSizeChanged.
                mAppTrayDrawerView.setPosition(getWidth()
                        * (mAppTrayDrawerPosition - position - 1.0f - 0.02f), mDrawerOffsetY, 0.5f,
                        0.5f);
                // Visibility is the fraction of the drawer width pulled out, clamped to 0..1
                // because overscroll can pass either end.
                float visibility = (mAppTrayDrawerPosition - position) / mDrawerWidth;
                mAppTrayDrawerView.notifyVisibilityChanged(Utils.clamp(visibility, 0.0f, 1.0f));
                mAppTrayDrawerView.setOpen(true, true);
            } else {
                setScrollPosition(position);
                // The scroll has returned right of the anchor while the drawer is still marked
                // open. A hidden handle means the drawer is no longer being dragged, so it is
                // reset to closed.
                if (mAppTrayDrawerView.isOpen() && !mAppTrayDrawerHandle.isVisible()) {
                    // not dragging drawer and the drawer is still open,
                    // so close it
                    appTrayDrawerClosed();
                }
            }
            updateFromTouch();
        }

        @Override
        public void onStop(float position) {
            notifyInteractionEnd();
            // Cached drawing is switched off only when the scroll stops on the drawer side. A move
            // that starts again switches it back on.
            if (position < mAppTrayDrawerPosition) {
                mAppTrayDrawerView.getViewWrapper().setCachedDrawingEnabled(false);
            }
            Accessibility a = mScene.getAccessibility();
            int currentPage = getCurrentPage();
            if (currentPage != mCurrentPage) {
                if (a.isEnabled()) {
                    a.sendEvent(16384,
                            String.format(mScene.getContext().getString(
                                    R.string.home_accessibility_apptray_pane_switched),
                                    currentPage + 1, getPageCount()));
                }
                // Runs on every page change, whether or not accessibility is enabled.
                TrackingUtil.sendEvent("Apptray", "SwipeToPage", "", 0L);
            }
            mCurrentPage = currentPage;
        }
    }

    /**
     * Snaps to the open drawer position if the position is lower than
     * {@link AppTrayView#mAppTrayDrawerPosition}.
     */
    private class AppTraySnappingStrategy extends ListTouchHelper.RegularSnappingStrategy {
        public AppTraySnappingStrategy(float snapInterval) {
            super(snapInterval);
        }

        @Override
        public void getSnap(float position, ListTouchHelper.SnappingStrategy.Snap snap) {
            super.getSnap(position, snap);
            if (position < mAppTrayDrawerPosition) {
                // Any snap below the anchor has its lower target replaced with the fully open
                // drawer position, so a release there ends either fully open or at the anchor.
                snap.setBelow(-1, mAppTrayDrawerPosition - mDrawerWidth);
            }
        }
    }

}
