package com.velnenor.flix;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.debug.FpsCounter;
import com.velnenor.flix.test.ProxyViewRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * The SceneView extends the {@link android.widget.FrameLayout FrameLayout} class to make it possible to use
 * {@link com.velnenor.flix.components.Scene Scene} objects in activities.
 *
 * <p>
 * The Scene is created by {@link #newScene()}, which subclasses can override to supply a custom Scene.
 *
 * <p>
 * When the layout of the view changes, the onSceneSizeChanged(...) method will be called.
 */
public abstract class SceneView extends FrameLayout {

    /**
     * A listener on the scene's life cycle, kept in {@link #mLifeCycleListeners}.
     */
    public interface SceneListener {
    }

    /**
     * Created once in init and never replaced by this class.
     */
    protected Scene mScene;
    protected EventBlockingView mEventBlockingView;

    protected List<SceneListener> mLifeCycleListeners;

    protected boolean mSceneCreated;
    /**
     * 0 turns auto invalidation off, 1 invalidates after every draw, 2 invalidates only while the
     * scene has tasks.
     */
    protected int mAutoInvalidate;

    private boolean mDebugDrawInvalidatedRegion;
    private FpsCounter mDebugFpsCounter;
    protected boolean mProxyViewTestingSetup;
    protected int mDrawCount;

    public SceneView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, null);
    }

    public SceneView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public SceneView(final Context context) {
        super(context);
        init(context, null);
    }

    private void init(final Context context, final Scene scene) {
        // newScene() runs from the constructor, so subclass overrides run before subclass fields
        // are initialized.
        mScene = (scene == null) ? newScene() : scene;
        mScene.setContext(context);
        mScene.setView(this);

        mLifeCycleListeners = new ArrayList<SceneListener>();

        // FrameLayout skips onDraw by default; this is required for the scene to draw at all.
        setWillNotDraw(false);
        // The default redraws only while the scene has tasks.
        setAutoInvalidation(2);
    }

    public Scene getScene() {
        return mScene;
    }

    public void setAutoInvalidation(final int invalidate) {
        mAutoInvalidate = invalidate;
    }

    public void setDrawInvalidatedRegion(final boolean draw) {
        mDebugDrawInvalidatedRegion = draw;
    }

    public void setFpsCounter(final FpsCounter fpsCounter) {
        mDebugFpsCounter = fpsCounter;
    }

    /**
     * Returns the number of onDraw() invocations since the view was created.
     *
     * @return the draw count
     */
    public int getDrawCount() {
        return mDrawCount;
    }

    public void setupAll() {
        setupAccessibility();
        setupViewWrappers();
    }

    public Accessibility setupAccessibility() {
        Accessibility acc = new Accessibility(getContext(), getEventBlockingView());
        mScene.setAccessibility(acc);
        return acc;
    }

    public void destroyAccessibility() {
        // Null-safe on mScene so it can run during teardown.
        Accessibility accessibility = (mScene != null) ? mScene.getAccessibility() : null;
        if (accessibility != null) {
            accessibility.detach();
            mScene.setAccessibility(null);
        }
    }

    public ViewWrappersRoot setupViewWrappers() {
        // Replaces any existing root so only one set of wrappers is attached to the event-blocking
        // view.
        if (isViewWrappersSetup()) {
            destroyViewWrappers();
        }
        ViewWrappersRoot viewWrappers =
                new ViewWrappersRoot(getContext());
        viewWrappers.attachTo(getEventBlockingView());

        mScene.setViewWrappersRoot(viewWrappers);
        return viewWrappers;
    }

    public void destroyViewWrappers() {
        ViewWrappersRoot wrappersRoot = mScene.getViewWrappersRoot();
        if (wrappersRoot != null) {
            wrappersRoot.detach();
            mScene.setViewWrappersRoot(null);
        }
    }

    public boolean isViewWrappersSetup() {
        return mScene.getViewWrappersRoot() != null;
    }

    /**
     * Setup the proxy view test root view with default parameters for rendering
     */
    public void setupProxyViewTesting() {
        setupProxyViewTesting(new ProxyViewRoot(getContext(), mScene));
    }

    /**
     * Setup the proxy view test root view with the given component types
     *
     * @param componentTypes component types passed to the {@link ProxyViewRoot}
     */
    public void setupProxyViewTesting(int componentTypes) {
        setupProxyViewTesting(new ProxyViewRoot(getContext(), mScene, componentTypes));
    }

    /**
     * Setup the proxy view test root view using the provided root
     *
     * @param proxyViewroot component view root
     */
    public void setupProxyViewTesting(ProxyViewRoot proxyViewroot) {
        addView(proxyViewroot);
        // Set once and never cleared; another call adds a second root view.
        mProxyViewTestingSetup = true;
    }

    public boolean isProxyViewTestingSetup() {
        return mProxyViewTestingSetup;
    }

    /**
     * Allows subclasses to override the event blocking view. This will be the reference to the ViewGroup which
     * children ViewWrappers will be attached to, so implementations should take care of how events will be
     * handled and so forth.
     *
     * @return EventBlockingView the View which hosts ViewWrappers
     */
    protected ViewGroup getEventBlockingView() {
        // Lazily created and added as a child the first time wrappers or accessibility need it.
        if (mEventBlockingView == null) {
            // the EventBlockingView will be the one holding all the ViewWrappers created, so, we add this view as soon
            // as it is required
            mEventBlockingView = new EventBlockingView(getContext());
            addView(mEventBlockingView);
        }

        return mEventBlockingView;
    }

    protected abstract void onSceneCreated(Scene scene, int width, int height);
    protected abstract void onSceneSizeChanged(Scene scene, int prevWidth, int prevHeight, int width, int height);

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only layouts that change bounds update the scene, so the scene size is stable between
        // passes.
        if (changed) {
            int width = getWidth();
            int height = getHeight();

            // Read before setSize so the listeners receive the old size.
            int prevWidth = (int) mScene.getWidth();
            int prevHeight = (int) mScene.getHeight();

            mScene.setSize(width, height);
            // Scene position is its centre; 1080x1920 gives (540, 960).
            mScene.setPosition((int) (width * 0.5f), (int) (height * 0.5f));
            // The first changed layout reports creation; every later one reports a size change.
            if (!mSceneCreated) {
                mSceneCreated = true;
                onSceneCreated(mScene, width, height);
                mScene.dispatchSceneCreated(width, height);
            } else {
                onSceneSizeChanged(mScene, prevWidth, prevHeight, width, height);
                mScene.dispatchSceneSizeChanged(prevWidth, prevHeight, width, height);
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return mScene.dispatchTouchEvent(event);
    }

    @Override
    public boolean onHoverEvent(final MotionEvent event) {
        return mScene.dispatchHoverEvent(event);
    }

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        // super is not called, so FrameLayout's own configuration handling is bypassed.
        mScene.dispatchConfigurationChanged(newConfig);
    }

    /**
     * Implements the drawing of the scene and the
     * automatic invalidation.
     *
     * @param canvas
     *         The canvas to do the drawing on.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        // Counted before drawing, including frames drawn only to keep animations running.
        mDrawCount++;

        mScene.draw(canvas);

        // 0: no auto invalidation, 1: invalidate continuously, 2: invalidate while the scene has tasks
        if (mAutoInvalidate != 0) {
            if (mAutoInvalidate == 2) {
                // Keeps requesting frames while tasks remain, and stops once the scene is idle.
                if (mScene.hasTasks()) {
                    mScene.invalidate();
                }
            } else if (mAutoInvalidate == 1) {
                mScene.invalidate();
            }
        }
    }

    /**
     * Called in the {@link #init(Context, Scene)} method. Used
     * in subclasses to create the custom {@link Scene} object.
     * @return the scene to use
     */
    protected Scene newScene() {
        return new Scene();
    }

    protected static class EventBlockingView extends FrameLayout {

        public EventBlockingView(Context context) {
            super(context);
        }

        @Override
        public boolean isLayoutRequested() {
            // Always reporting no pending layout keeps child layout requests from reaching the
            // SceneView.
            return false;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Returning false means touches on wrapper children never consume events; the scene
            // handles them.
            return false;
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return false;
        }

        /**
         * Children draw nothing themselves; the scene renders the content.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
        }

        @Override
        public void draw(Canvas canvas) {
        }
    }
}
