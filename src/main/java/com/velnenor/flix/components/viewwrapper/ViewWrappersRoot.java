/*
 * Keeps one RootView in the Android hierarchy that holds every ViewWrapper's container, plus a map
 * from each wrapped View to its wrapper. Descendant focus is blocked by default; focus() unblocks
 * it and requests focus, and the RootView's focus-search overrides decide whether focus may move,
 * reporting event codes to the owning wrapper and an optional listener: 1 gained, 0 lost, 2 moved
 * within the same wrapped view, 3 forcibly lost. A global focus listener treats a null new focus
 * as forced loss. The RootView's measure and layout passes only re-measure and re-lay-out wrapped
 * views that requested layout.
 */
package com.velnenor.flix.components.viewwrapper;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a root view on which ViewWrapper's are added as children.
 * <p>
 * Also manages focus between the wrapped views and notifies focus events to the
 * ViewWrappers and to an optional listener.
 */
public class ViewWrappersRoot {

    private static final String TAG = ViewWrappersRoot.class.getSimpleName();

    /**
     * A listener for View focus events.
     */
    public interface ViewWrapperFocusListener {

        /**
         * element is null when the view is not under any registered wrapper.
         */
        public void onViewWrapperFocusEvent(ViewWrappersRoot root,
                int event, ViewWrapper element, View view, int direction);
    }

    /**
     * Keyed by the wrapped View, not the container; findViewWrapper and the measure and layout
     * passes read it.
     */
    protected HashMap<View, ViewWrapper> mViewWrapperMap = new HashMap<>();

    /** Root view on which ViewWrapper's are added as children. */
    protected RootView mRootView;
    protected ViewWrapperFocusListener mFocusListener;

    public ViewWrappersRoot(Context context) {
        mRootView = new RootView(context);
        mRootView.getViewTreeObserver().addOnGlobalFocusChangeListener(
                new ViewTreeObserver.OnGlobalFocusChangeListener() {
                    @Override
                    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                        // Reported as event 3 for the last recorded wrapped view, which clearFocus
                        // passes to focusLost.
                        if (newFocus == null) {
                            // Focus lost
                            clearFocus();
                        }
                    }
                });

    }

    public void attachTo(ViewGroup view) {
        view.addView(mRootView);
    }

    public void detach() {
        // Only detaches when the parent is a ViewGroup; otherwise the root view is left as is.
        if (mRootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
    }

    public boolean addComponent(ViewWrapper component) {
        View view = component.getView();
        // Registered even when the method later returns false because the container already has a
        // parent.
        mViewWrapperMap.put(view, component);
        // App widget views get setIsRootNamespace(false) by reflection; on any failure only a
        // warning is logged and adding continues.
        if (view instanceof AppWidgetHostView) {
            try {
                Method m = View.class.getDeclaredMethod("setIsRootNamespace", boolean.class);
                m.invoke(view,false);
            } catch (NoSuchMethodException e) {
                Log.w(TAG, "Unable to listen to app widget focus events");
            } catch (IllegalAccessException e) {
                Log.w(TAG, "Unable to listen to app widget focus events");
            } catch (InvocationTargetException e) {
                Log.w(TAG, "Unable to listen to app widget focus events");
            }
        }
        ViewGroup container = component.getContainer();
        // Returns true only when this call attached the container to the root view.
        if (container.getParent() == null) {
            mRootView.addView(container);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reverses addComponent: view out of its container, container out of the root view, then the
     * map entry.
     */
    public void removeComponent(ViewWrapper component) {
        View view = component.getView();
        ViewGroup container = component.getContainer();
        container.removeView(view);
        mRootView.removeView(container);
        mViewWrapperMap.remove(view);
    }

    public boolean focus(ViewWrapper component, int direction) {
        return mRootView.setFocus(component.getView(), direction);
    }

    public void clearFocus() {
        mRootView.focusLost();
    }

    /**
     * Sets a flag that the next focus search ending with no target or a move to another wrapped
     * view reads and clears; while set, focus is not blocked then.
     */
    public void returnFocus() {
        mRootView.returnFocus();
    }

    public void setFocusListener(ViewWrapperFocusListener focusListener) {
        mFocusListener = focusListener;
    }

    /**
     * Maps any descendant to the container's direct child before lookup, so nested views resolve
     * to their wrapper; views outside any container give null.
     */
    public ViewWrapper findViewWrapper(View view) {
        return mViewWrapperMap.get(mRootView.findWrappedView(view));
    }

    /**
     * A null view notifies nothing; otherwise the wrapper's hook runs first, then the listener,
     * which may receive a null wrapper.
     */
    protected void notifyViewWrapperFocusEvent(int event, View view, int direction) {
        if (view != null) {
            ViewWrapper ve = findViewWrapper(view);
            if (ve != null) {
                ve.onViewWrapperFocusEvent(event, ve, view, direction);
            }
            if (mFocusListener != null) {
                mFocusListener.onViewWrapperFocusEvent(this, event, ve, view, direction);
            }
        }
    }

    /**
     * Root view to which we add all object views.
     */
    public class RootView extends ViewGroup {

        /**
         * Direct child of a container that holds focus; null whenever focus is blocked.
         */
        protected View mFocusedBaseView;
        protected boolean mReturnFocus;

        public RootView(Context context) {
            super(context);
            init();
        }

        protected void init() {
            setWillNotDraw(true);
            setWillNotCacheDrawing(true);
            // Blocked at start so nothing inside wrapped views can take focus until setFocus
            // unblocks it.
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        protected boolean setFocus(View view, int direction) {
            boolean result;
            if (view != null) {
                // Must be unblocked before requestFocus, which would otherwise be refused; on
                // failure descendants stay unblocked.
                setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                result = view.requestFocus(direction);
                if (result) {
                    // The focused view may be a descendant deeper than the requested one, so its
                    // wrapped ancestor is recorded and the actual focused view is reported.
                    View focusedView = findFocus();
                    mFocusedBaseView = findWrappedView(focusedView);
                    // focus gained
                    notifyViewWrapperFocusEvent(1, focusedView, direction);
                }
            } else {
                // Captured before clearing, since findFocus returns null afterwards.
                View loseView = findFocus();
                clearAndBlockFocus();
                // focus lost
                notifyViewWrapperFocusEvent(0, loseView, direction);
                result = true;
            }
            return result;
        }

        protected void focusLost() {
            // Focus is already gone, so the stored wrapped view is reported with a fixed
            // FOCUS_DOWN direction.
            View tmp = mFocusedBaseView;
            clearAndBlockFocus();
            // focus forcibly lost
            notifyViewWrapperFocusEvent(3, tmp, View.FOCUS_DOWN);
        }

        protected void returnFocus() {
            mReturnFocus = true;
        }

        private void clearAndBlockFocus() {
            blockFocus();
            super.clearFocus();
        }

        private void blockFocus() {
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mFocusedBaseView = null;
        }

        /**
         * Walks up until the parent is a container, e.g. a button in a layout inside a container
         * returns that layout; a null or non-View parent on the way gives null, and a null input
         * returns null.
         */
        protected View findWrappedView(View view) {
            if (view != null) {
                ViewParent parent = view.getParent();
                while (!(parent instanceof ViewWrapper.ViewWrapperContainer)) {
                    if (parent != null && parent instanceof View) {
                        view = (View) parent;
                        parent = parent.getParent();
                    } else {
                        return null;
                    }
                }
            }
            return view;
        }

        @Override
        public View focusSearch(int direction) {
            View nextView = super.focusSearch(direction);
            // Passes null as the current view because this overload has no focused view argument.
            return handleFocusSearch(null, nextView, direction);
        }

        @Override
        public View focusSearch(View focused, int direction) {
            View nextView = super.focusSearch(focused, direction);
            return handleFocusSearch(focused, nextView, direction);
        }

        /**
         * Returning null stops the move: staying on the same view, having no target, or crossing
         * into another wrapped view, which is reported as lost; only first focus (reported as
         * gained) or moves within the focused wrapped view (reported as moved) return a target.
         */
        protected View handleFocusSearch(View currentView, View nextView, int direction) {
            View selectedFocusView = null;
            if (currentView == nextView) {
                selectedFocusView = null;
            } else if (nextView == null) {
                // No next view, notify focus lost
                notifyViewWrapperFocusEvent(0, currentView, direction);
                // Focus is blocked only when no return was requested and nothing inside still
                // holds focus.
                if (!mReturnFocus && findFocus() == null) {
                    blockFocus();
                }
                mReturnFocus = false;
            } else {
                View nextBaseView = findWrappedView(nextView);

                if (mFocusedBaseView == null) {
                    // We got focus from nothing earlier (notify gained)
                    mFocusedBaseView = nextBaseView;
                    selectedFocusView = nextView;
                    notifyViewWrapperFocusEvent(1, nextView, direction);
                } else if (nextBaseView != mFocusedBaseView) {
                    // Focus to other top view (notify lost)
                    notifyViewWrapperFocusEvent(0, currentView, direction);
                    if (!mReturnFocus && findFocus() == null) {
                        blockFocus();
                    }
                    mReturnFocus = false;
                } else {
                    // We move within the currently focused item (notify moved)
                    selectedFocusView = nextView;
                    notifyViewWrapperFocusEvent(2, nextView, direction);
                }

            }
            return selectedFocusView;
        }

        @Override
        public boolean isLayoutRequested() {
            // Prevent requestLayout from root view
            return false;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only wrapped views with a pending layout request are re-measured at their current
            // size before the default measure of the root.
            for (Map.Entry<View, ViewWrapper> v : mViewWrapperMap.entrySet()) {
                if (v.getKey().isLayoutRequested()) {
                    v.getValue().handleOnMeasure();
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Containers are not positioned here; only wrapped views with a pending layout request
            // are laid out at the origin.
            for (Map.Entry<View, ViewWrapper> v : mViewWrapperMap.entrySet()) {
                if (v.getKey().isLayoutRequested()) {
                    v.getValue().handleOnLayout();
                }
            }
        }
    }
}
