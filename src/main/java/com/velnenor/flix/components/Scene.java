package com.velnenor.flix.components;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.Scheduler.Task;

import java.util.Deque;

/**
 * This is the entrance to a FLIX Component tree. When using a {@link SceneView}, the Scene is
 * simply added as a child of it. It keeps track of all the global information about the tree
 * such as the current surface draw Scene looping.
 */
public class Scene extends Component {

    public static interface Touchable {
        /**
         * For implementing classes, called when a touch event occurs.
         *
         * @param ev The motion event.
         * @return True if the event was handled.
         */
        public boolean onTouchEvent(MotionEvent ev);

        /**
         * For implementing classes, called when a hover event occurs.
         *
         * @param ev The motion event.
         * @return True if the event was handled.
         */
        public boolean onHoverEvent(MotionEvent ev);

        /**
         * For implementing classes, to replace the regular behavior of dispatching touch events to
         * each child.
         * Note that an instance of this must still implement {@link #onTouchEvent(MotionEvent)},
         * since itself is counted as one of the descendants. Return true from
         * {@link #onTouchEvent(MotionEvent)} if you want this dispatcher to be targeted.
         */
        public interface Dispatcher {

            /**
             * Called from {@link com.velnenor.flix.components.Scene#dispatchTouchEventTo(MotionEvent, Component)}, replaces the regular
             * behavior of dispatching touch events to each child.
             * <p>
             * Note that an instance of this must still implement {@link #onTouchEvent(MotionEvent)},
             * since itself is counted as one of the descendants. As such, return true from
             * {@link #onTouchEvent(MotionEvent)} if this component should be targeted and actually
             * handle the event!
             *
             * @param ev The motion event.
             * @return True if the event was handled.
             */
            public boolean onDispatchTouchEvent(MotionEvent ev);

            /**
             * Called from {@link com.velnenor.flix.components.Scene#dispatchHoverEventTo(MotionEvent, Component)}, replaces the regular
             * behavior of dispatching hover events to each child.
             * <p>
             * Note that an instance of this must still implement {@link #onHoverEvent(MotionEvent)},
             * since itself is counted as one of the descendants. As such, return true from
             * {@link #onHoverEvent(MotionEvent)} if this component should be targeted and actually
             * handle the event!
             *
             * @param ev The motion event.
             * @return True if the event was handled.
             */
            public boolean onDispatchHoverEvent(MotionEvent ev);
        }

        /**
         * For implementing classes, called when a touch event occurs. The event will be dispatched
         * to this object before it is dispatched to any descendants.
         */
        public interface BeforeDescendants {
            /**
             * For implementing classes, called when a touch event occurs. The event will be dispatched
             * to this object before it is dispatched to any descendants.
             *
             * @param ev The motion event.
             * @return True if the event was handled.
             */
            boolean onTouchEventBeforeDescendants(MotionEvent ev);
            /**
             * For implementing classes, called when a hover event occurs. The event will be dispatched
             * to this object before it is dispatched to any descendants.
             *
             * @param ev The motion event.
             * @return True if the event was handled.
             */
            boolean onHoverEventBeforeDescendants(MotionEvent ev);
        }
    }

    /**
     * Simple interface for catching some life cycle events of the Scene.
     */
    public static interface LifeCycleListener {

        /**
         * Called on all Components in the Scene when it is created.
         *
         * @param width Width of the canvas
         * @param height Height of the canvas
         * @see com.velnenor.flix.components.Scene#dispatchSceneCreated(int, int)
         */
        void onSceneCreated(int width, int height);

        /**
         * Called when the size of the Scene changes.
         *
         * @param prevWidth The previous Scene width.
         * @param prevHeight The previous Scene height.
         * @param width Width of the canvas
         * @param height Height of the canvas
         */
        void onSceneSizeChanged(int prevWidth, int prevHeight, int width, int height);

        /**
         * @param newConfig The new device configuration.
         */
        void onConfigurationChanged(Configuration newConfig);
    }

    /**
     * One DrawingState per thread, created on first access from that thread.
     */
    protected static class DrawingStateStack extends ThreadLocal<DrawingState> {
        @Override
        protected DrawingState initialValue() {
            return new DrawingState();
        }
    }

    protected class UpdateRunnable implements Runnable {
        @Override
        public void run() {
            // The flag is cleared before update runs, so tasks added during the update can post a
            // new run.
            mNewUpdateScheduled = false;
            update();
            // Regular tasks keep the update loop going by reposting after each run.
            if (mScheduler.hasRegularTasks()) {
                // There are new regular tasks to run, it seems.
                scheduleUpdate();
            }
        }
    }

    protected Context mContext;

    protected View mSceneView;

    protected Handler mHandler;
    protected Scheduler mScheduler;
    protected boolean mNewFrameScheduled;
    protected boolean mNewUpdateScheduled;
    protected UpdateRunnable mUpdateRunnable;
    protected ViewWrappersRoot mViewWrappersRoot;

    /**
     * Scheduled tasks that should be added to the scheduler directly after the draw has finished.
     */
    protected Deque<Task> mTasksAfterDraw;

    protected Matrix mRootMatrix;

    protected boolean mTouchEnabled;
    protected boolean mTouchToggleAfterGesture;
    protected int[] mViewLocation;
    protected boolean mViewLocationDirty;
    protected RectF mTempBoundingRect;
    protected boolean mTouching;
    protected boolean mConsumeTouchEvents;

    protected Accessibility mAccessibility;

    protected boolean mQualityChanged;
    protected PaintFlagsDrawFilter mHighQualityPaintFlags;
    protected PaintFlagsDrawFilter mNormalQualityPaintFlags;

    protected long mDebugTouchReleaseTime = Long.MIN_VALUE;

    protected ThreadLocal<DrawingState> mDrawingStateStack;

    public Scene() {
        super(null);
        mScene = this;
        mScheduler = new Scheduler();
        mUpdateRunnable = new UpdateRunnable();
        mRootMatrix = new Matrix();
        mTouchEnabled = true;
        mViewLocation = new int[2];
        mTempBoundingRect = new RectF();
        // Draw filters that force bitmap filtering and anti-aliasing on, or off, for the whole
        // tree. They are applied on the next draw after the quality changes.
        mHighQualityPaintFlags = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        mNormalQualityPaintFlags = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG, 0);
        // High quality is switched on by default only from API level 11.
        if (Build.VERSION.SDK_INT >= 11) {
            setHighQuality(true);
        }
        setConsumeTouchEvents(true);
        mDrawingStateStack = new DrawingStateStack();
    }

    /**
     * @param context The Android Context for this Scene. Can be <code>null</code>.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * @return The Android Context for this Scene. Can return <code>null</code>.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Sets the view that is using this as the scene. Usually called by {@link SceneView}.
     *
     * @param view The new view.
     */
    public void setView(View view) {
        mSceneView = view;
        if (view != null) {
            // The view's handler may be null while the view is not attached to a window. In that
            // case getHandler creates one instead.
            mHandler = view.getHandler();
        } else {
            mHandler = null;
        }
    }

    /**
     * Gets the view that is using this as the scene. Usually called by {@link SceneView}.
     *
     * @return The current view.
     */
    public View getView() {
        return mSceneView;
    }

    /**
     * @return The current {@link Handler}.
     */
    public Handler getHandler() {
        // Without a view handler, a Handler is created lazily. It is bound to the looper of the
        // thread that first calls this.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        return mHandler;
    }

    /**
     * Allows to schedule tasks to be run at specified time in the update phase.
     *
     * @return The scheduler of this Scene.
     */
    public Scheduler getScheduler() {
        return mScheduler;
    }

    /**
     * Schedules a call to update().
     */
    public void scheduleUpdate() {
        // The flag collapses repeated requests into a single pending post until the runnable runs
        // or draw takes it over.
        if (!mNewUpdateScheduled) {
            mNewUpdateScheduled = true;
            getHandler().post(mUpdateRunnable);
        }
    }

    /**
     * Sets the {@link ViewWrappersRoot} holding all the view wrappers in the Scene.
     *
     * @param viewWrappersRoot The view wrappers root.
     */
    public void setViewWrappersRoot(ViewWrappersRoot viewWrappersRoot) {
        mViewWrappersRoot = viewWrappersRoot;
    }

    /**
     * @return The {@link ViewWrappersRoot} holding all the view wrappers in the Scene.
     */
    public ViewWrappersRoot getViewWrappersRoot() {
        return mViewWrappersRoot;
    }

    public void setAccessibility(Accessibility accessibility) {
        mAccessibility = accessibility;
    }

    public Accessibility getAccessibility() {
        return mAccessibility;
    }

    /**
     * Makes the whole scene invalidated.
     * Use {@link #invalidateComponent(Component)} if possible, for better performance.
     */
    public void invalidate() {
        mNewFrameScheduled = true;
        mSceneView.invalidate();
    }

    public void invalidate(RectF rect) {
        mNewFrameScheduled = true;
        mSceneView.invalidate(
                (int) rect.left,
                (int) rect.top,
                (int) (rect.right + 0.9999999),
                (int) (rect.bottom + 0.9999999));
    }

    public void invalidate(float left, float top, float right, float bottom) {
        mNewFrameScheduled = true;
        mSceneView.invalidate(
                (int) left,
                (int) top,
                (int) (right + 0.9999999),
                (int) (bottom + 0.9999999));
    }

    /**
     * Invalidates the given Component. This is only necessary if the Component itself changes.
     * That is, when it changes via animations etc, no need to call this!
     */
    public void invalidateComponent(Component component) {
        if (component.isAddedToScene()) {
            mNewFrameScheduled = true;
            // The shared temporary rect is guarded so that concurrent invalidations do not
            // overwrite each other's bounds.
            synchronized (mTempBoundingRect) {
                ComponentTransform.calculateBoundingRect(component, mTempBoundingRect);
                mSceneView.invalidate(
                        (int) mTempBoundingRect.left,
                        (int) mTempBoundingRect.top,
                        (int) (mTempBoundingRect.right + 0.9999999),
                        (int) (mTempBoundingRect.bottom + 0.9999999));
            }
        }
    }

    /**
     * Adds a task to be run in the update phase at least once. See
     * {@link Scheduler#addTask(Task)}.
     * When using {@link SceneView}, this will automatically schedule an update call.
     *
     * @param task The task.
     * @return True if the task was added.
     */
    public boolean addTask(Task task) {
        if (mScheduler.addTask(task)) {
            scheduleUpdate();
            return true;
        }
        return false;
    }

    /**
     * Adds a delayed task to be run after the given relative time has passed.
     *
     * @param task The task to be run.
     * @param relDelay The time from now on, in milliseconds, that is needed to pass before the
     *                 task is run the first time.
     * @param period If non-zero, the time in milliseconds between consecutive runs.
     * @return True if the task was added.
     */
    public boolean addDelayedTask(Task task, long relDelay, long period) {
        // A delayed task does not schedule an update here. It runs only when an update or draw
        // steps the scheduler.
        final boolean sched = mScheduler.addDelayedTask(task, relDelay, period);
        return sched;
    }

    /**
     * Removes the given task.
     *
     * @param task the task to remove.
     * @return true if the task was removed.
     */
    public boolean removeTask(Task task) {
        return mScheduler.removeTask(task);
    }

    /**
     * Tells whether the given task is currently scheduled and has not been removed.
     *
     * @param task The task to query.
     * @return true if the given task is in the scheduler.
     */
    public boolean hasTask(Task task) {
        return mScheduler.hasTask(task);
    }

    /**
     * @return true if there are any tasks in the scheduler.
     */
    public boolean hasTasks() {
        return mScheduler.hasTasks();
    }

    /**
     * A quite useless method, returns the square root of the area of the Scene. Could be handy
     * sometimes though.
     * @return The average size.
     */
    public float getAverageSize() {
        // Example: a 400 by 900 scene gives sqrt(360000) = 600.
        return (float)Math.sqrt(mWidth * mHeight);
    }

    /**
     * Sets whether to consume touch events, even if they were not handled.
     *
     * @param consume True if touch events should still be consumed even if not handled.
     */
    public void setConsumeTouchEvents(boolean consume) {
        mConsumeTouchEvents = consume;
    }

    @Override
    public void setHighQuality(boolean highQuality) {
        super.setHighQuality(highQuality);
        mQualityChanged = true;
    }

    /**
     * @return True if the height is smaller than the width.
     */
    public boolean isLandscape() {
        return getWidth() > getHeight();
    }

    /**
     * Disables touching of this Scene. Same as <code>disableTouch(false)</code>.
     */
    public void disableTouch() {
        disableTouch(false);
    }

    /**
     * Disables touching of the Scene. Will clear any ongoing touch actions, unless the current
     * gesture is allowed to be continued (param set to True). This means that when the current
     * touch gesture is finished, touch focus will be lost. Also, no new handling of touch events
     * will be initiated during this mode (a new gesture requires touching to be enabled again).
     *
     * @param allowCurrentGesture If to let the current gesture initiated before this call run to its
     *                      end.
     */
    public void disableTouch(boolean allowCurrentGesture) {
        mTouchEnabled = false;
        // Deferring only makes sense during an active gesture. With no touch ongoing, the toggle
        // flag stays false and the change applies at once.
        mTouchToggleAfterGesture = allowCurrentGesture && mTouching;
        if (!allowCurrentGesture) {
            cancelTouch();
        }
    }

    /**
     * Re-enables touching of this Scene. Same as <code>enableTouch(false)</code>.
     */
    public void enableTouch() {
        enableTouch(false);
    }

    /**
     * Re-enables touching of this Scene. If called with true as param while a gesture is ongoing,
     * touch events are handled only after the current gesture has ended.
     *
     * @param afterCurrentGesture If to wait for the current gesture to end before handling touch
     *                events.
     */
    public void enableTouch(boolean afterCurrentGesture) {
        mTouchEnabled = true;
        // With true during a gesture, checkTouchDisabled keeps ignoring events until that gesture
        // ends.
        mTouchToggleAfterGesture = afterCurrentGesture && mTouching;
    }

    /**
     * @return true unless {@link #disableTouch()} has been called.
     */
    public boolean isTouchEnabled() {
        return mTouchEnabled;
    }

    /**
     * Cancels any ongoing touches, on this component and all components in the tree.
     */
    public void cancelTouch() {
        cancelTouch(this);
    }

    /**
     * Cancels any ongoing touches, on the specified component and its hierarchy of children,
     * but not on any other components within the tree.
     *
     * @param root The root of the tree on which touch is to be cancelled.
     */
    public void cancelTouch(Component root) {
        long now = SystemClock.uptimeMillis();
        // A synthetic CANCEL at coordinates 0,0 goes through the normal dispatch path, so every
        // handler in the subtree clears its own touch state. The event is recycled after dispatch,
        // so receivers must not keep it.
        final MotionEvent cancelEvent = MotionEvent.obtain(now, now,
                MotionEvent.ACTION_CANCEL, 0, 0, 0);
        getScene().dispatchTouchEventTo(cancelEvent, root);
        cancelEvent.recycle();
    }

    /**
     * Dispatches a touch event to all {@link Touchable}s in the Scene.
     *
     * @param ev The motion event.
     * @return True if the event was handled.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        final int action = ev.getAction();

        // While touch is disabled, the event is still reported as handled when touch events are
        // set to be consumed, so it does not fall through to the host view.
        if (checkTouchDisabled(action)) {
            handled = mConsumeTouchEvents;
        } else {
            // Tracks whether a gesture is in progress. That state lets enableTouch and
            // disableTouch defer their change until the gesture's UP or CANCEL.
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN) {
                mTouching = true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouching = false;
            }

            if (dispatchTouchEventTo(ev, this) || mConsumeTouchEvents) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Returns true when the event must be ignored. A pending toggle lets the current gesture
     * finish under the old state. While enabled with a toggle pending, events stay ignored until
     * the gesture's UP or CANCEL. While disabled with a toggle pending, events pass until that UP
     * or CANCEL clears the toggle.
     */
    private boolean checkTouchDisabled(final int action) {
        boolean touchIsDisabled = true;
        if (mTouchEnabled) {
            if (mTouchToggleAfterGesture) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mTouchToggleAfterGesture = false;
                }
            } else {
                touchIsDisabled = false;
            }
        } else if (mTouchToggleAfterGesture) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mTouchToggleAfterGesture = false;
            }
            touchIsDisabled = false;
        }
        return touchIsDisabled;
    }

    /**
     * Dispatches a touch event to a {@link Touchable}, its children and its sub-hierarchy.
     *
     * @param ev The motion event.
     * @param root The root of the tree on which the event will be dispatched.
     * @return True if the event was handled.
     */
    public boolean dispatchTouchEventTo(MotionEvent ev, Component root) {
        boolean handled;
        // Dispatch order: a BeforeDescendants root may claim the event first. Otherwise visible,
        // unculled children are tried from the last index down, so children drawn later get the
        // event first. A Dispatcher replaces that child loop. The root's own onTouchEvent runs
        // last, only when nothing above returned true.
        if (root instanceof Touchable.BeforeDescendants &&
                ((Touchable.BeforeDescendants) root).onTouchEventBeforeDescendants(ev)) {
            return true;
        } else if (!(root instanceof Touchable.Dispatcher)) {
            int nbrChildren = root.getNbrChildren();
            // The loop stops at the first child that handles the event, so at most one subtree
            // claims it.
            for (int i = nbrChildren - 1; i >= 0; i--) {
                Component v = root.getChild(i);
                if (v.mSetToVisible && !v.mCulled) {
                    if (dispatchTouchEventTo(ev, v)) {
                        return true;
                    }
                }
            }
            handled = false;
        } else {
            if (((Touchable.Dispatcher) root).onDispatchTouchEvent(ev)) {
                return true;
            }
            handled = false;
        }
        if (root instanceof Touchable) {
            handled |= ((Touchable) root).onTouchEvent(ev);
        }
        return handled;
    }

    /**
     * Dispatches a touch event to the direct children of the given component.
     *
     * @param ev The motion event.
     * @param root The root of the tree where the event will be dispatched to.
     *
     * @return True if the event was handled.
     */
    public boolean dispatchTouchEventToChildren(MotionEvent ev, Component root) {
        for (int i = root.getNbrChildren() - 1; i >= 0; i--) {
            Component child = root.getChild(i);
            if (child.mSetToVisible && !child.mCulled) {
                if (dispatchTouchEventTo(ev, child)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Hover ignores touch enable state. It is handled if a component handled it or if touch events
     * are consumed.
     */
    public boolean dispatchHoverEvent(MotionEvent ev) {
        return dispatchHoverEventTo(ev, this) || mConsumeTouchEvents;
    }

    /**
     * Dispatches a hover event to a {@link Touchable}, its children and its sub-hierarchy.
     *
     * @param ev The motion event.
     * @param root The root of the tree on which the event will be dispatched.
     * @return True if the event was handled.
     */
    public boolean dispatchHoverEventTo(MotionEvent ev, Component root) {
        boolean handled;
        if (root instanceof Touchable.BeforeDescendants
                && ((Touchable.BeforeDescendants) root).onHoverEventBeforeDescendants(ev)) {
            return true;
        } else if (!(root instanceof Touchable.Dispatcher)) {
            // Same order as touch dispatch: topmost child first, and the first one that handles
            // the event ends the walk.
            int nbrChildren = root.getNbrChildren();
            for (int i = nbrChildren - 1; i >= 0; i--) {
                Component v = root.getChild(i);
                if (v.mSetToVisible && !v.mCulled) {
                    if (dispatchHoverEventTo(ev, v)) {
                        return true;
                    }
                }
            }
            handled = false;
        } else if (((Touchable.Dispatcher) root).onDispatchHoverEvent(ev)) {
            return true;
        } else {
            handled = false;
        }
        if (root instanceof Touchable) {
            handled |= ((Touchable) root).onHoverEvent(ev);
        }
        return handled;
    }

    /**
     * Dispatches a hover event to the direct children of the given component.
     *
     * @param ev The motion event.
     * @param root The root of the tree where the event will be dispatched to.
     *
     * @return True if the event was handled.
     */
    public boolean dispatchHoverEventToChildren(MotionEvent ev, Component root) {
        for (int i = root.getNbrChildren() - 1; i >= 0; i--) {
            Component child = root.getChild(i);
            if (child.mSetToVisible && !child.mCulled) {
                if (dispatchHoverEventTo(ev, child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calls {@link LifeCycleListener#onSceneCreated(int, int)} on all Components in the Scene.
     * Made automatically when a Scene is added to a view by {@link SceneView}.
     *
     * @param width The width of the Scene.
     * @param height The height of the Scene.
     */
    public void dispatchSceneCreated(int width, int height) {
        dispatchSceneCreated(width, height, this);
    }

    /**
     * Removes all pending callbacks and messages from the handler.
     *
     * Should be called when the <code>Scene</code> shouldn't be used anymore. After being closed
     * calls to <code>Scene</code> methods for tasks and data may not have any effects.
     * When using {@link SceneView} this will be called when the surface is destroyed.
     */
    public void close() {
        // getHandler never returns null here, so this clears all posted work, including pending
        // updates and long-press callbacks.
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Parents are notified before their children, in child index order. The same holds for the
     * size and configuration dispatchers below.
     */
    protected void dispatchSceneCreated(int width, int height, Component root) {
        if (root instanceof LifeCycleListener) {
            ((LifeCycleListener)root).onSceneCreated(width, height);
        }
        int nbrChildren = root.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            dispatchSceneCreated(width, height, root.getChild(i));
        }
    }

    /**
     * Calls {@link LifeCycleListener#onSceneSizeChanged(int, int, int, int)} on all components in
     * the scene.
     * When using {@link SceneView} this will automatically be made on a change of screen size.
     *
     * @param prevWidth The previous scene width.
     * @param prevHeight The previous scene height.
     * @param width The new scene width.
     * @param height The new scene height.
     */
    public void dispatchSceneSizeChanged(int prevWidth, int prevHeight, int width, int height) {
        dispatchSceneSizeChanged(prevWidth, prevHeight, width, height, this);
        // A new size can mean a new canvas, so the draw filter is reapplied on the next draw.
        mQualityChanged = true;
    }

    protected void dispatchSceneSizeChanged(
            int prevWidth, int prevHeight, int width, int height, Component root) {
        if (root instanceof LifeCycleListener) {
            ((LifeCycleListener)root).onSceneSizeChanged(prevWidth, prevHeight, width, height);
        }
        int nbrChildren = root.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            dispatchSceneSizeChanged(prevWidth, prevHeight, width, height, root.getChild(i));
        }
    }

    /**
     * Calls {@link LifeCycleListener#onConfigurationChanged(android.content.res.Configuration)} on
     * all components in the Scene.
     * When using {@link SceneView} this will automatically be made on a change of device
     * configuration.
     *
     * @param newConfig The new device configuration.
     */
    public void dispatchConfigurationChanged(Configuration newConfig) {
        dispatchConfigurationChanged(newConfig, this);
    }

    protected void dispatchConfigurationChanged(Configuration newConfig, Component root) {
        if (root instanceof LifeCycleListener) {
            ((LifeCycleListener)root).onConfigurationChanged(newConfig);
        }
        int nbrChildren = root.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            dispatchConfigurationChanged(newConfig, root.getChild(i));
        }
    }

    protected DrawingState getDrawingStateStack() {
        return mDrawingStateStack.get();
    }

    protected void update() {
        mScheduler.update();
    }

    @Override
    public void draw(Canvas canvas, float containerWidth, float containerHeight, DrawingState dstate) {
        mNewFrameScheduled = false;
        // The cached on-screen location is marked stale every frame, because the view may have
        // moved.
        mViewLocationDirty = true;

        // An update posted to the handler but not yet run is done now, before drawing, so this
        // frame shows its results. Its handler callback is removed so the scheduler is not stepped
        // a second time.
        if (mNewUpdateScheduled) {
            mNewUpdateScheduled = false;
            mHandler.removeCallbacks(mUpdateRunnable);
            update();
        }

        // The draw filter is set only when quality or size has changed, not on every frame.
        if (mQualityChanged) {
            mQualityChanged = false;
            if (mHighQuality) {
                canvas.setDrawFilter(mHighQualityPaintFlags);
            } else {
                canvas.setDrawFilter(mNormalQualityPaintFlags);
            }
        }

        super.draw(canvas, containerWidth, containerHeight, dstate);
        // Tasks that draw calls registered are picked up by a fresh update post, so they run even
        // though the update for this frame has already happened.
        if (mScheduler.hasRegularTasks()) {
            // There are new regular tasks to run, it seems.
            scheduleUpdate();
        }
        // Add any late-scheduled tasks to the scheduler...
        if (mTasksAfterDraw != null) {
            // Tasks deferred during drawing go into the scheduler only now, after the tree is
            // drawn, so none of them runs in the middle of this frame.
            while (!mTasksAfterDraw.isEmpty()) {
                addTask(mTasksAfterDraw.pollFirst());
            }
        }
    }
}
