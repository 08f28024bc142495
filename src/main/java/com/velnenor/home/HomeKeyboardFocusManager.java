/*
 * Drives D-pad and keyboard focus across a component scene, placing one nine-patch highlight on
 * the focused component or handing focus to an embedded Android view when the component wraps one.
 * Keys reach onKey, which turns arrows into focusNextComponent calls and center/enter into select
 * on press and activate on release, while onChangeDistance biases which candidate wins by
 * comparing group properties. onFocusChange ties component focus to the host view's focus and
 * enables it only outside touch mode. The mIsFocusingViewWrapper flag is raised around wrapper
 * focus calls, so a focus-loss callback arriving during them does not clear component focus.
 */
package com.velnenor.home;

import android.view.KeyEvent;
import android.view.View;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.home.presenter.view.HasViewWrapper;
import com.velnenor.home.statistics.TrackingUtil;

public class HomeKeyboardFocusManager extends KeyboardFocusManager implements View.OnFocusChangeListener,
        View.OnKeyListener {

    private final Scene mScene;
    private final ViewInteractionConnector mViewInteractionConnector;

    private NinePatchImage mFocusHighlight;
    protected boolean mIsFocusingViewWrapper;

    private boolean mLandscape;
    private Component mPrevFrom;
    private String mPrevGroup = "";

    public HomeKeyboardFocusManager(Scene scene, ViewInteractionConnector viewInteractionConnector) {
        mScene = scene;
        mViewInteractionConnector = viewInteractionConnector;

        // A single highlight is created once and moved to whichever component gains focus.
        mFocusHighlight = new NinePatchImage(scene, R.drawable.focus_highlight);

        // Component focus stays disabled until onFocusChange sees the host view gain focus outside
        // touch mode.
        setAllowFocus(false);
        setDefaultFocusHandler(new FocusHandler() {
            @Override
            public void onKeyboardFocusEvent(KeyboardFocusManager source, int event,
                    Component component, int direction) {
                // event 1: focus gained, event 0: focus lost
                if (event == 1) {
                    // Walks ancestors starting at the parent to find the nearest
                    // ComponentFocusListener; if the walk reaches the root, c ends as null and
                    // nobody is notified.
                    Component c = component.getParent();
                    while (c != null) {
                        if (c instanceof ComponentFocusListener) {
                            break;
                        }
                        c = c.getParent();
                    }
                    if (c != null) {
                        ((ComponentFocusListener)c).onComponentFocused(component);
                    }
                }

                if (event == 1) {
                    // Added on gain and removed on loss, so only the focused component resizes the
                    // highlight. The hierarchy listener is added only for wrapper-capable
                    // components, so a wrapper added to them later can take focus.
                    component.getListeners().addBoundsChangeListener(mBoundsChangeListener);
                    if (component instanceof HasViewWrapper) {
                        component.getListeners().addHierarchyChangeListener(mHierarchyChangeListener);
                    }
                } else if (event == 0) {
                    component.getListeners().removeBoundsChangeListener(mBoundsChangeListener);
                    if (component instanceof HasViewWrapper) {
                        component.getListeners()
                                .removeHierarchyChangeListener(mHierarchyChangeListener);
                    }
                }
                if (component instanceof HasViewWrapper) {
                    if (((HasViewWrapper) component).getViewWrapper() != null) {
                        switch (event) {
                            case 1:
                                mIsFocusingViewWrapper = true;
                                // While this call runs, the flag makes onFocusChange ignore the
                                // host view losing focus to the wrapped view.
                                mScene.getViewWrappersRoot().focus(
                                        ((HasViewWrapper)component).getViewWrapper(), direction);
                                mIsFocusingViewWrapper = false;
                                break;
                            case 0:
                                ((HasViewWrapper)component).getViewWrapper().getView()
                                        .clearFocus();
                                break;
                        }
                    }
                } else {
                    switch (event) {
                        case 1:
                            mFocusHighlight.removeFromParent(); // remove if it has another parent
                            component.addChild(mFocusHighlight);
                            mFocusHighlight.setSizeToParent();

                            // Centers the parent-sized highlight on the component at fractions
                            // 0.5, 0.5.
                            Layouter.place(mFocusHighlight, component, 0.5f, 0.5f);
                            break;
                        case 0:
                            component.removeChild(mFocusHighlight);
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected float onChangeDistance(int dir, Component from, Component to, float distance) {
        if (from != null) {
            String fromGroup;
            // A focus search queries the same source for each candidate, so the source's group is
            // looked up once and cached by reference.
            if (from == mPrevFrom) {
                fromGroup = mPrevGroup;
            } else {
                fromGroup = (String)from.getProperty("KeyboardFocusGroup", "");
                mPrevFrom = from;
                mPrevGroup = fromGroup;
            }

            String toGroup = (String)to.getProperty("KeyboardFocusGroup", "");

            if (!fromGroup.equals(toGroup)) {
                // from is open folder
                if (fromGroup.equals("OpenFolderViewGroup")) {
                    // Leaving an open folder for any other group gets an infinite distance, so any
                    // candidate at a finite distance wins.
                    distance = Float.POSITIVE_INFINITY;
                } else {
                    // Example: in landscape, moving from a CuiGridViewGroup component to an
                    // ungrouped one with FOCUS_UP returns infinity at once, while FOCUS_LEFT falls
                    // through to the drawer check.
                    if (fromGroup.equals("CuiGridViewGroup") ||
                            toGroup.equals("CuiGridViewGroup")) {
                        // from or to CUI View
                        // Check if direction is a no no.
                        // Up, Down in landscape and left right in portrait modes

                        if (mLandscape) {
                            if (dir == View.FOCUS_UP || dir == View.FOCUS_DOWN) {
                                distance = Float.POSITIVE_INFINITY;
                                return distance;
                            }
                        } else {
                            if (dir == View.FOCUS_LEFT || dir == View.FOCUS_RIGHT) {
                                distance = Float.POSITIVE_INFINITY;
                                return distance;
                            }
                        }
                    }
                    // Example: moving from the drawer to another group with FOCUS_DOWN becomes
                    // infinite, and left or right keep the computed distance.
                    if (fromGroup.equals("AppTrayDrawerViewGroup") ||
                            toGroup.equals("AppTrayDrawerViewGroup")) {
                        // Up and down are blocked between the drawer and other groups.
                        if (dir == View.FOCUS_UP  || dir == View.FOCUS_DOWN) {
                            distance = Float.POSITIVE_INFINITY;
                        }
                    }
                }
            }
        }

        return distance;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean focusMove = false;
        // Movement happens on ACTION_DOWN. Center and enter select on press and activate on
        // release.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    focusMove = focusNextComponent(View.FOCUS_DOWN);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    focusMove = focusNextComponent(View.FOCUS_LEFT);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    focusMove = focusNextComponent(View.FOCUS_RIGHT);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    focusMove = focusNextComponent(View.FOCUS_UP);
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    select();
                    // Center and enter count as handled even though focus does not move, so they
                    // also redraw and are tracked.
                    focusMove = true;
                    break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                activate();
            }
        }
        if (focusMove) {
            // Make the view redraw.
            mScene.invalidate();
            sKeyboardEventCount++;
            // Example: counts 1, 21 and 41 send values 1, 20 and 20, so after the first move one
            // event stands for each further 20.
            if (sKeyboardEventCount % 20 == 1) {
                TrackingUtil.sendEvent("General", "HighlightNavigation",
                        "", sKeyboardEventCount > 1 ? 20L : 1L);
            }
        }
        return focusMove;
    }

    public boolean focusNextComponent(int direction) {
        // With nothing focused, the connector picks the initial view. If the normal search fails,
        // the connector may supply a fallback component, and null means the key is not handled.
        if (getFocused() != null) {
            boolean handled = focusNext(direction);
            if (!handled) {
                Component focusable = mViewInteractionConnector.getSpecialCaseFocusComponent(direction);
                return focusable != null && focus(focusable, direction);
            }
            return true;
        } else {
            return mViewInteractionConnector.focusView();
        }
    }

    /**
     * Static, so the count is shared by every instance.
     */
    private static int sKeyboardEventCount = 0;

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && !mViewInteractionConnector.isInTouchMode()) {
            setAllowFocus(true);
            // Restores the last focused component when there is one, otherwise lets the connector
            // choose.
            if (getFocused() == null) {
                Component last = getLastFocused();
                if (last != null) {
                    focus(last);
                } else {
                    mViewInteractionConnector.focusView();
                }
            }
        } else if (!mIsFocusingViewWrapper) {
            clearFocus();
            setAllowFocus(false);
        }
        mScene.invalidate();
    }

    /**
     * Read by onChangeDistance: landscape blocks up and down, portrait blocks left and right, for
     * moves into or out of the CUI group.
     */
    public void setLandscape(boolean isLandscape) {
        mLandscape = isLandscape;
    }

    private ComponentListeners.BoundsChangeListener mBoundsChangeListener =
            new ComponentListeners.BoundsChangeListener() {
        @Override
        public void onSizeChanged(Component component, float w, float h) {
            // Keeps the highlight the size of the focused component. The listener is registered
            // only while a component is focused.
            mFocusHighlight.setSize(w, h);
        }
    };

    private ComponentListeners.HierarchyChangeListener mHierarchyChangeListener =
            new ComponentListeners.HierarchyChangeListener.Recursive() {

        @Override
        public void onComponentAdded(Component addedComponent, Component root) {
            // When a wrapper appears under the focused component, the highlight is dropped and
            // focus passes to the wrapper with direction 0.
            if (addedComponent instanceof ViewWrapper) {
                mFocusHighlight.removeFromParent();
                mIsFocusingViewWrapper = true;
                ViewWrappersRoot viewWrappersRoot = mScene.getViewWrappersRoot();
                if (viewWrappersRoot != null) {
                    viewWrappersRoot.focus((ViewWrapper)addedComponent, 0);
                }
                mIsFocusingViewWrapper = false;
            }
        }
        @Override
        public void onComponentRemoved(Component removedComponent, Component root) {
        }
    };

    /**
     * Supplied by the host. getSpecialCaseFocusComponent may return null, and focusView reports
     * whether it placed focus.
     */
    public interface ViewInteractionConnector {
        Component getSpecialCaseFocusComponent(int focusDirection);
        boolean isInTouchMode();
        boolean focusView();
    }
}
