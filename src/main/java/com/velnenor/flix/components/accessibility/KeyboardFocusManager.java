package com.velnenor.flix.components.accessibility;

import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Manager of keyboard focus. Handle keyboard navigation of all objects that implement
 * {@link KeyboardFocusManager.Focusable}.
 */
public class KeyboardFocusManager {

    /**
     * Manager is notifying that a component gained focus through keyboard navigation.
     */
    public static final int EVENT_FOCUS_GAINED = 1;

    /**
     * Manager is notifying that a component lost focus through keyboard navigation.
     */
    public static final int EVENT_FOCUS_LOST = 0;

    /**
     * Manager is notifying that a component has been pre-selected.
     */
    public static final int EVENT_SELECTED = 2;

    /**
     * Manager is notifying that a component has been activated.
     */
    public static final int EVENT_ACTIVATED = 3;

    /**
     * A component that can get focus on keyboard/quick key navigation.
     */
    public interface Focusable {
        /**
         * Called when an event occurs that should notify the user that it gained or lost keyboard
         * focus.
         * 
         * @param manager This manager
         * @param event One of:<br>
         *            {@link KeyboardFocusManager#EVENT_FOCUS_GAINED}<br>
         *            {@link KeyboardFocusManager#EVENT_FOCUS_LOST}<br>
         *            {@link KeyboardFocusManager#EVENT_SELECTED}<br>
         *            {@link KeyboardFocusManager#EVENT_ACTIVATED}
         * @param target Component that gained/lost focus (same as the "this" object).
         * @param direction Navigation direction if the method navigation was caused by directional
         *            keys, or 0 if set explicitly.
         * @return Return false if the default behavior should be applied, otherwise true.
         */
        public boolean onKeyboardFocusEvent(KeyboardFocusManager manager, int event,
                Component target, int direction);
    }

    /**
     * Property excluding a {@link KeyboardFocusManager.Focusable Focusable} component from being
     * added by {@link KeyboardFocusManager#addFocusables(Component)}. Its children are still
     * searched.
     */
    public static final String PROPERTY_NOT_FOCUSABLE = "KeyboardFocusManager.NotFocusable";

    /**
     * Implemented by non-focusable components that want to handle being focused themselves.
     */
    public interface FocusDelegate {
        /**
         * The focus handling has been delegated to this component. The returned value is
         * returned from {@link KeyboardFocusManager#focus(Component, int)}.
         * 
         * @param manager The component running the focus handling
         * @param direction Direction to move
         * @return True if the focus was changed.
         */
        public boolean onDelegateKeyboardFocus(KeyboardFocusManager manager, int direction);
    }

    /**
     * Listener for keyboard focus events.
     * 
     * @see KeyboardFocusManager#setDefaultFocusHandler(KeyboardFocusManager.FocusHandler)
     *      setDefaultFocusHandler
     * @see KeyboardFocusManager#addFocusListener(KeyboardFocusManager.FocusHandler) addFocusListener
     */
    public interface FocusHandler {
        /**
         * Called when an event occurs that should notify the user that it lost or gained keyboard
         * focus.
         * 
         * @param manager This manager
         * @param event One of:<br>
         *            {@link KeyboardFocusManager#EVENT_FOCUS_GAINED}<br>
         *            {@link KeyboardFocusManager#EVENT_FOCUS_LOST}<br>
         *            {@link KeyboardFocusManager#EVENT_SELECTED}<br>
         *            {@link KeyboardFocusManager#EVENT_ACTIVATED}
         * @param target Component that gained/lost focus.
         * @param direction Navigation direction if the method navigation was caused by directional
         *            keys, or 0 if set explicitly.
         */
        public void onKeyboardFocusEvent(KeyboardFocusManager manager, int event, Component target,
                int direction);
    }

    /**
     * Create a new focus manager. Add components manually through
     * {@link #addFocusables(Component)} or using {@link #enableAutoAddFocusables(Component)}.
     */
    public KeyboardFocusManager() {
        // The defaults are full focus permission, a 120 degree cone and a penalty of 0.5, which
        // becomes an internal factor of 1/(1-0.25)-1 = 0.333.
        setAllowFocus(true);
        setAllowedAngle(120);
        setAnglePenalty(.5f);
        // The default handler passes through to handleEventDefault, which gives a simple
        // background highlight.
        setDefaultFocusHandler(new FocusHandler() {
            @Override
            public void onKeyboardFocusEvent(KeyboardFocusManager manager, int event,
                    Component target, int direction) {
                handleEventDefault(event, target, direction);
            }
        });
    }

    /**
     * Set the default focus handler. The handler will be called when {@link #handleEvent(int,
     * Component, int)} is called, which happens after the component's
     * {@link Focusable#onKeyboardFocusEvent(KeyboardFocusManager, int, Component, int)} returned
     * false.
     * 
     * @param focusHandler Handler, or null to use default: {@link #handleEventDefault(int,
     *            Component, int)}
     */
    public void setDefaultFocusHandler(FocusHandler focusHandler) {
        mDefaultFocusEventHandler = focusHandler;
    }

    /**
     * Add a listener for focus events.
     * 
     * @param listener Listener to add
     */
    public void addFocusListener(FocusHandler listener) {
        if (mFocusListeners == null) {
            mFocusListeners = new ArrayList<FocusHandler>();
        }
        mFocusListeners.add(listener);
    }

    /**
     * Add an object that should be navigable with keyboard or remote keys. The object must be
     * {@link Focusable}, but needs no further initialization.
     * 
     * @param component Component to add. Must be an instance of {@link KeyboardFocusManager.Focusable}.
     * @throws IllegalArgumentException if the component is not Focusable.
     */
    public void add(Component component) {
        if (!(component instanceof Focusable)) {
            throw new IllegalArgumentException("Component must be Focusable.");
        }
        // Adding stores no navigation links, so getNext falls back to the geometric search for
        // this component.
        mFocusables.put(component, null);
    }

    /**
     * Traverse a hierarchy and look for any components implementing {@link KeyboardFocusManager.Focusable}.
     * Any components found this way, unless they have {@link #PROPERTY_NOT_FOCUSABLE}, are added
     * to the list of components managed by this keyboard manager.
     * <p>
     * To also handle future additions and removals in the hierarchy, use
     * {@link #enableAutoAddFocusables(Component)}.
     * </p>
     * 
     * @param root Root to process, this component and all subcomponents will be searched.
     */
    public void addFocusables(Component root) {
        // The property excludes only this node; its children are still searched.
        if (root instanceof Focusable && !root.hasProperty(PROPERTY_NOT_FOCUSABLE)) {
            add(root);
        }
        int n = root.getNbrChildren();
        for (int i = 0; i < n; i++) {
            addFocusables(root.getChild(i));
        }
    }

    /**
     * Remove any components implementing {@link KeyboardFocusManager.Focusable} in the hierarchy
     * below the given component.
     * 
     * @param root Root to process, this component and all subcomponents will be searched.
     */
    public void removeFocusables(Component root) {
        // Removal ignores PROPERTY_NOT_FOCUSABLE; removing something that was never added does
        // nothing.
        if (root instanceof Focusable) {
            remove(root);
        }

        int n = root.getNbrChildren();
        for (int i = 0; i < n; i++) {
            removeFocusables(root.getChild(i));
        }
    }

    /**
     * Automatically add and remove focusable components in the hierarchy below the given
     * component when components are added to or removed from it.
     * 
     * @param root Root whose hierarchy changes are listened to.
     */
    public void enableAutoAddFocusables(Component root) {
        ComponentListeners.HierarchyChangeListener l = new ComponentListeners.HierarchyChangeListener() {
            @Override
            public void onComponentAdded(Component component, Component parent) {
                addFocusables(component);
            }

            @Override
            public void onComponentRemoved(Component component, Component parent) {
                removeFocusables(component);
            }
        };

        root.getListeners().addHierarchyChangeListener(l);
        // The listener is kept keyed weakly by its root; nothing shown here removes it again.
        mAutoAddChangeListeners.put(root, l);
    }

    /**
     * Remove a component.
     * 
     * @param component The component to be removed
     */
    public void remove(Component component) {
        mFocusables.remove(component);
    }

    /**
     * Allow focus for navigating with keyboard keys. If this is false, focus can not be gained
     * unless some component already has focus. Clearing the focus is always possible.
     * 
     * @param allow A false value disallows focusing unless there was already focus. True allows
     *            selecting the component or switching with next/prev methods.
     */
    public void setAllowFocus(boolean allow) {
        mFocusAllowed = allow;
    }

    /**
     * Allowed angle of the search cone when searching for the next best navigation target.
     * 
     * @param degrees Degrees, 0..180. Default is 120.
     */
    public void setAllowedAngle(float degrees) {
        mAllowedAngle = degrees;
    }

    /**
     * Set the angle penalty for pixel distances. Candidates away from the straight line in the
     * navigation direction get their distance increased by this penalty.
     * 
     * @param penalty Value clamped to 0..1. Set to zero to just use pixel distance.
     */
    public void setAnglePenalty(float penalty) {
        penalty = Utils.clamp(penalty, 0, 1f);
        // This maps 0..1 onto a factor from 0 toward infinity. For example, 0.5 gives 0.333 and
        // 0.9 gives about 4.26, while 1 divides by zero and gives infinity, so every off-axis
        // candidate costs infinitely much.
        mAnglePenalty = (1f / (1 - penalty * penalty)) - 1f;
    }

    /**
     * Change the focus to the next component in given direction.
     * <p>
     * May be reimplemented in subclass to change navigation. Possibly also
     * {@link #getNext(int, Component)} to alter transition within a pair of nodes.
     * </p>
     * 
     * @param direction Direction to move: 17, 33, 66, 130
     * @return True if the focus was changed.
     */
    public boolean focusNext(int direction) {
        boolean changed = false;
        // Moving from an existing focus is always allowed, even when new focus is not.
        if (mFocusAllowed || mFocused != null) {
            Component next = getNext(direction);
            if (next != null) {
                changed = focus(next, direction);
            }
        }
        return changed;
    }

    /**
     * Focus a component. Focus can only be set if focusing is allowed (see
     * {@link #setAllowFocus(boolean)}) or some component already has focus. Clearing the focus
     * with null is always possible.
     * 
     * @param component The component to be focused
     * @return True if the focus was changed.
     */
    public boolean focus(Component component) {
        // This early check matches the one in focus(Component, int).
        if (mFocusAllowed || mFocused != null || component == null) {
            return focus(component, 0);
        }
        return false;
    }

    /**
     * Focus a component.
     * 
     * @param component The component to be focused, or null to clear focus.
     * @param direction Direction in which the focus was requested, or 0 if not applicable and
     *            unknown.
     * @return True if the focus was changed.
     */
    public boolean focus(Component component, int direction) {
        // Clearing with null is allowed even when focus is disallowed.
        if (!mFocusAllowed && mFocused == null && component != null) {
            return false;
        }

        boolean changed = false;

        // Only a Focusable or null is stored. Any other component is resolved through a delegate
        // or its first focusable descendant.
        if (component == null || component instanceof Focusable) {
            Component previous = getFocused();
            if (component != previous) {
                if (previous != null) {
                    // Only a live previous focus overwrites the last focus, so a cleared focus
                    // keeps the earlier history.
                    mLastFocused = mFocused;
                }

                if (component != null) {
                    mFocused = new WeakReference<Component>(component);
                } else {
                    mFocused = null;
                }

                // The new focus is stored before any listener runs, so listeners see the updated
                // getFocused(). The lost event comes before the gained event.
                if (previous != null) {
                    notifyEventListeners(EVENT_FOCUS_LOST, previous, direction);
                }
                if (component != null) {
                    notifyEventListeners(EVENT_FOCUS_GAINED, component, direction);
                }

                // Clear selection
                mSelected = null;

                changed = true;
            }
        } else {
            // Not focusable itself: let the delegate handle it, or focus the first focusable child
            if (component instanceof FocusDelegate) {
                changed = ((FocusDelegate)component).onDelegateKeyboardFocus(this, direction);
            } else {
                // If no focusable descendant exists this becomes focus(null, direction), which
                // clears the current focus.
                changed = focus(findFirstFocusable(component), direction);
            }
        }

        return changed;
    }

    /**
     * Clear focus, see {@link #focus(Component)} for details.
     */
    public void clearFocus() {
        focus(null);
    }

    /**
     * Get the component having focus.
     * 
     * @return Component that has focus, or null if no component has focus currently.
     */
    public Component getFocused() {
        return mFocused != null ? mFocused.get() : null;
    }

    /**
     * Get the last focused component.
     * 
     * @return The last focused component, or null. This is useful if you need to handle a switching
     *         between two states or similar.
     */
    public Component getLastFocused() {
        return mLastFocused != null ? mLastFocused.get() : null;
    }

    /**
     * Set the last focused component.
     * <p>
     * This method will not change the actual focus.
     * </p>
     */
    public void setLastFocused(Component component) {
        mLastFocused = component != null ? new WeakReference<Component>(component) : null;
    }

    /**
     * Get the next node to navigate to from the current focus if pushed left, right, up or down.
     * 
     * @param direction Direction, one of: <br>
     *            {@link View#FOCUS_DOWN}<br>
     *            {@link View#FOCUS_UP}<br>
     *            {@link View#FOCUS_LEFT}<br>
     *            {@link View#FOCUS_RIGHT}<br>
     * @return Component to move to, or null if there's nowhere to navigate in the new direction.
     */
    public Component getNext(int direction) {
        // With no current focus, the search starts from the origin (0,0).
        return getNext(direction, getFocused());
    }

    /**
     * Get the next node to navigate to from the specified component.
     * 
     * @param direction Direction, one of: <br>
     *            {@link View#FOCUS_DOWN}<br>
     *            {@link View#FOCUS_UP}<br>
     *            {@link View#FOCUS_LEFT}<br>
     *            {@link View#FOCUS_RIGHT}<br>
     * @param component Component to start from
     * @return Component to move to, or null if there's nowhere to navigate in the new direction.
     */
    public Component getNext(int direction, Component component) {
        Component s = null;
        if (component != null) {
            FocusProperties p = mFocusables.get(component);
            // Only components registered with links have non-null properties; add() always stores
            // null.
            if (p != null) { // Check for user specific view to navigate to
                switch (direction) {
                case View.FOCUS_LEFT:
                    if (p.mNextLeft != null) {
                        s = p.mNextLeft.get();
                    }
                    break;
                case View.FOCUS_RIGHT:
                    if (p.mNextRight != null) {
                        s = p.mNextRight.get();
                    }
                    break;
                case View.FOCUS_UP:
                    if (p.mNextUp != null) {
                        s = p.mNextUp.get();
                    }
                    break;
                case View.FOCUS_DOWN:
                    if (p.mNextDown != null) {
                        s = p.mNextDown.get();
                    }
                    break;
                default:
                    // The direction is checked only when the component has properties; otherwise
                    // an unknown direction makes findClosest return null.
                    throw new IllegalArgumentException("Unknown direction " + direction);
                }
                // A link to a component that has since been collected falls through to the
                // geometric search.
                if (s != null) {
                    return s;
                }
            }

            // No explicit link, search for the closest component in the direction
            s = findClosest(direction, mAllowedAngle, component.getWorldX(),
                    component.getWorldY(), component);
        } else {
            s = findClosest(direction, mAllowedAngle, 0, 0, null);
        }

        return s;
    }

    /**
     * Find the first focusable child in the given component's hierarchy. If the specified
     * component is a {@link Focusable}, this will be returned.
     * <p>
     * This method first checks if the component is focusable itself, and then traverses the
     * hierarchy depth first, looking for any sub-component that is focusable.
     * </p>
     * 
     * @param root Root of the hierarchy to search.
     * @return The first focusable component, or null if none was found.
     */
    public Component findFirstFocusable(Component root) {
        // The search is depth first and pre-order, so a focusable parent wins over its children.
        if (root instanceof Focusable) {
            return root;
        }

        int n = root.getNbrChildren();
        for (int i = 0; i < n; i++) {
            Component s = findFirstFocusable(root.getChild(i));
            if (s != null) {
                return s;
            }
        }

        return null;
    }

    /**
     * Find the closest focusable component to some pixel coordinates.
     * 
     * @param worldX X coordinate
     * @param worldY Y coordinate
     * @return Closes focusable to the coordinates, or null if there are no focusables. May return
     *         current focus.
     */
    public Component findClosest(float worldX, float worldY) {
        // Direction 0 with no origin component picks the nearest component by plain distance; it
        // may be the currently focused one.
        return findClosest(0, 0.0f, worldX, worldY, null);
    }

    /**
     * Set the focused component to be "selected".
     * <p>
     * Selected components may be "activated", which is usually the same as a user interaction such
     * as clicking a button.
     * </p>
     */
    public void select() {
        Component s = getFocused();
        if (s != null) {
            mSelected = new WeakReference<Component>(s);
            notifyEventListeners(EVENT_SELECTED, s, 0);
        }
    }

    /**
     * Get any selected component.
     * 
     * @see #select()
     * @return Component or null if no component is selected.
     */
    public Component getSelected() {
        return mSelected != null ? mSelected.get() : null;
    }

    /**
     * Activate the currently selected component
     */
    public void activate() {
        Component s = getSelected();
        if (s != null) {
            // Activation clears the selection, so a second activate() does nothing until select()
            // is called again.
            mSelected = null;
            notifyEventListeners(EVENT_ACTIVATED, s, 0);
        }
    }

    /**
     * Find the closest component in given direction based on a start position and a search cone.
     * Any component added to this manager is considered.
     * <p>
     * This is the core of the default navigation scheme. You may reimplement it to change the
     * sorting, prioritizing etc with certain types of nodes.
     * </p>
     * 
     * @param direction Direction to search in: View.FOCUS_DOWN, View.FOCUS_UP,
     *            View.FOCUS_LEFT, View.FOCUS_RIGHT, or 0 for any direction.
     * @param angle The full angle of the search cone in degrees.
     * @param fromX Search origin X
     * @param fromY Search origin Y
     * @param from Optional start node, which is excluded from the search. If specified,
     *            candidates must be at least half a pixel away in the search direction.
     */
    protected Component findClosest(int direction, float angle, float fromX, float fromY,
            Component from) {
        Component newS = null; // New selection

        angle *= 0.5f; // Half angle on each side of the direction

        // Any full angle of 180 or more becomes an almost-half-plane cone, and a negative angle
        // gives an empty cone.
        if (angle >= 90) { // Tangent is undefined at 90 degrees
            angle = 89.99999f;
        } else if (angle < 0) {
            angle = 0;
        }
        final float tanAngle = (float)Math.tan(Math.toRadians(angle));
        // A half-pixel minimum keeps components on the same row or column from counting as lying
        // in the search direction.
        final float edgeOffset = from != null ? 0.5f : 0; // Minimum offset in search direction

        float bestCost = Float.POSITIVE_INFINITY;
        double bestEqualityComparison = 0;
        for (Map.Entry<Component, FocusProperties> entry : mFocusables.entrySet()) {
            Component s = entry.getKey();
            // Skip cleared keys, the origin and (unless allowed) invisible components
            if (s == null || s == from || (!mAllowInvisible && !s.isVisible())) {
                continue;
            }

            final float distX = s.getWorldX() - fromX;
            final float distY = s.getWorldY() - fromY;

            final float absDistX = Math.abs(distX);
            final float absDistY = Math.abs(distY);

            // Euclidean distance
            float cost = (float)Math.sqrt(absDistX * absDistX + absDistY * absDistY);

            if (direction == 0) {
                cost = onChangeDistance(direction, from, s, cost);
                if (cost < bestCost) {
                    bestCost = cost;
                    newS = s;
                }
                continue;
            } else if (direction == View.FOCUS_LEFT && distX <= -edgeOffset ||
                    direction == View.FOCUS_RIGHT && distX >= edgeOffset) {
                // The candidate is inside the cone when the off-axis offset is below the
                // along-axis distance times tan(half angle). For a 120 degree cone, tan 60 is
                // 1.73, so dx=100 accepts |dy| up to 173.
                if (absDistX * tanAngle > absDistY) { // Is within cone?
                    float normAngle = absDistY / absDistX;
                    // The ratio of off-axis to along-axis offset is raised to the fourth power, so
                    // small deviations cost almost nothing. For dy/dx=0.5 and a factor of 0.333,
                    // the cost grows by 2%. An on-axis candidate keeps its plain distance.
                    if (normAngle > 0) {
                        cost *= 1 + mAnglePenalty * normAngle * normAngle * normAngle * normAngle;
                    }
                } else {
                    continue;
                }
            } else if (
                    direction == View.FOCUS_UP && distY <= -edgeOffset ||
                    direction == View.FOCUS_DOWN && distY >= edgeOffset) {
                if (absDistY * tanAngle > absDistX) { // Is within cone?
                    float normAngle = absDistX / absDistY;
                    if (normAngle > 0) {
                        cost *= 1 + mAnglePenalty * normAngle * normAngle * normAngle * normAngle;
                    }
                } else {
                    continue;
                }
            } else {
                continue;
            }

            cost = onChangeDistance(direction, from, s, cost);

            // Costs within 1 pixel of the best count as a tie and are settled by the alignment
            // weights below.
            boolean closer = cost < (bestCost - 1);
            if (!closer && cost < bestCost + 1) {
                // Roughly the same distance, break the tie using the alignment weights
                closer =
                        mHorizAlign * distX + mVertAlign * distY * (1 << 16) < bestEqualityComparison;
            }
            if (closer) {
                bestCost = cost;
                // The comparison value is stored together with the winner so later ties are
                // compared against it.
                bestEqualityComparison = (mHorizAlign * distX + mVertAlign * distY * (1 << 16));
                newS = s;
            }
        }

        return newS;
    }

    /**
     * Change distance function.
     * <p>
     * Inspect the distance from a candidate node and adjust it. By default this does nothing and
     * returns the given value.
     * </p>
     * 
     * @param direction Direction of traversal, see {@link #findClosest(int, float, float, float, Component)}
     * @param from Origin component
     * @param to Target (candidate) component
     * @param computedDistance Distance computed by {@link KeyboardFocusManager}. Modify this
     *            value and return it to influence the distance.
     * @return Return the new distance. Without modifications, the {@link KeyboardFocusManager}
     *         will just return the given value.
     */
    protected float onChangeDistance(int direction, Component from, Component to,
            float computedDistance) {
        return computedDistance;
    }

    /**
     * Handle an event and update the view and state of the object using the default focus
     * handler, or {@link #handleEventDefault(int, Component, int)} if no handler is set.
     * 
     * @param event One of:<br>
     *            {@link KeyboardFocusManager#EVENT_FOCUS_GAINED}<br>
     *            {@link KeyboardFocusManager#EVENT_FOCUS_LOST}<br>
     *            {@link KeyboardFocusManager#EVENT_SELECTED}<br>
     *            {@link KeyboardFocusManager#EVENT_ACTIVATED}
     * @param target The component to update, same as given to {@link Focusable#onKeyboardFocusEvent(KeyboardFocusManager, int, Component, int)}.
     * @param focusDirection Direction if called from keyboard/navigation event. May be 0 when set
     *            directly. This information may be used when updating animations etc.
     */
    public void handleEvent(int event, Component target, int focusDirection) {
        if (mDefaultFocusEventHandler != null) {
            mDefaultFocusEventHandler.onKeyboardFocusEvent(this, event, target, focusDirection);
        } else { // No handler set
            handleEventDefault(event, target, focusDirection);
        }
    }

    /**
     * The default event handler. It makes a simple change in background color of the component
     * to indicate its state.
     * 
     * @param event Event
     * @param target Component that was updated.
     * @param focusDirection Direction if called from keyboard/navigation event. May be 0 when set
     *            directly. This information may be used when updating animations etc.
     */
    public void handleEventDefault(int event, Component target, int focusDirection) {
        switch (event) {
        case EVENT_FOCUS_LOST:
            target.setBackgroundColor(0);
            break;
        case EVENT_FOCUS_GAINED:
            // The colors are ARGB; focus and activation share one color, and the selected state
            // uses a more opaque one.
            target.setBackgroundColor(0x7f003fff);
            break;
        case EVENT_SELECTED:
            target.setBackgroundColor(0xaf00afff);
            break;
        case EVENT_ACTIVATED:
            target.setBackgroundColor(0x7f003fff);
            break;
        default:
            throw new IllegalArgumentException("Unknown event " + event);
        }
    }

    /**
     * Notify focus listeners about an event.
     * 
     * @param event One of:<br>
     *            {@link KeyboardFocusManager#EVENT_FOCUS_GAINED}<br>
     *            {@link KeyboardFocusManager#EVENT_FOCUS_LOST}<br>
     *            {@link KeyboardFocusManager#EVENT_SELECTED}<br>
     *            {@link KeyboardFocusManager#EVENT_ACTIVATED}
     * @param component Component that changed state.
     * @param focusDirection Focus direction, or 0 if not applicable to the event (not navigation
     *            related) or not available (set explicitly).
     */
    protected void notifyEventListeners(int event, Component component, int focusDirection) {
        // The component's own handler can suppress the default handling, but the registered focus
        // listeners are always notified. The cast assumes every component that gets here is
        // Focusable, which the callers ensure.
        if (!((Focusable)component).onKeyboardFocusEvent(this, event, component, focusDirection)) {
            handleEvent(event, component, focusDirection);
        }

        int n = mFocusListeners != null ? mFocusListeners.size() : 0;
        for (int i = 0; i < n; i++) {
            mFocusListeners.get(i).onKeyboardFocusEvent(this, event, component, focusDirection);
        }
    }

    /**
     * All the focusable components, with their optional navigation properties.
     */
    protected WeakHashMap<Component, FocusProperties> mFocusables =
            new WeakHashMap<Component, FocusProperties>();

    /**
     * Weak keys mean a collected root drops its entry, though its listener stays registered on the
     * component.
     */
    protected WeakHashMap<Component, ComponentListeners.HierarchyChangeListener> mAutoAddChangeListeners =
            new WeakHashMap<Component, ComponentListeners.HierarchyChangeListener>();

    /**
     * Allow invisible components to be found when navigating. False by default.
     */
    protected boolean mAllowInvisible;

    /**
     * The focused component.
     */
    protected WeakReference<Component> mFocused;

    /**
     * Previously focused component.
     */
    protected WeakReference<Component> mLastFocused;

    /**
     * Selected component, cleared when the focus changes or the component is activated.
     */
    protected WeakReference<Component> mSelected;

    /**
     * Default event handler used by {@link #handleEvent(int, Component, int)}, see
     * {@link #setDefaultFocusHandler(FocusHandler)}.
     */
    protected FocusHandler mDefaultFocusEventHandler;
    /**
     * Created lazily on the first addFocusListener; null means no listeners.
     */
    protected ArrayList<FocusHandler> mFocusListeners;

    /**
     * Horizontal and vertical weights used to break ties between candidates at roughly the same
     * distance. The candidate with the lowest weighted offset wins.
     */
    protected int mHorizAlign;
    protected int mVertAlign;

    /**
     * The full angle of the search cone in degrees.
     */
    protected float mAllowedAngle;

    /**
     * Distance penalty factor for candidates deviating from the straight navigation direction.
     */
    protected float mAnglePenalty;

    /**
     * If false, focus can only be changed when some component already has focus.
     */
    private boolean mFocusAllowed;

    /**
     * Explicit navigation links of a component.
     */
    static class FocusProperties {
        /**
         * Weak links so a navigation target can be collected; a cleared link falls back to
         * geometric search.
         */
        WeakReference<Component> mNextLeft;
        WeakReference<Component> mNextRight;
        WeakReference<Component> mNextUp;
        WeakReference<Component> mNextDown;
    }
}
