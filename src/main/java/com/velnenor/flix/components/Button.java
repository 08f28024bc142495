package com.velnenor.flix.components;

import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * UI button component. It extends {@link TouchableArea}, enabling
 * it to receive touch and hover input events. The available events are:
 * <ul>
 * <li>Press</li>
 * <li>Release</li>
 * <li>Click</li>
 * <li>Long press</li>
 * <li>Hover enter</li>
 * <li>Hover exit</li>
 * </ul>
 * <p>
 * To be reactive to events one or more button listeners can be added to a
 * button using the {@link #addButtonListener(ButtonListener)} method.
 * </p>
 * <p>
 * Button also contains the settings {@link #setReleaseOnClick(boolean) releaseOnClick},
 * {@link #setReleaseOnLongPress(boolean) releaseOnLongPress} and
 * {@link #setReleaseOnDrag(int) releaseOnDrag} which control when release events
 * are dispatched.
 * </p>
 */
public class Button extends TouchableArea {

    /**
     * Created lazily by addButtonListener, so it stays null on buttons that never get a listener;
     * every dispatch loop checks for null first.
     */
    protected ArrayList<ButtonListener> mListeners;
    /**
     * Holds the raw MotionEvent only while onTouch or onHover is dispatching, and is null again
     * once they return.
     */
    protected MotionEvent mSourceEvent;
    
    protected boolean mPressed;
    
    protected boolean mReleaseOnClick;
    protected boolean mReleaseOnLongPress;
    protected int mReleaseOnDrag;
    
    protected boolean mConsumeEvents;
    
    /**
     * Creates a new Button component.
     */
    public Button(Scene scene) {
        super(scene);
        init();
    }

    /**
     * Creates a new Button component with the specified size.
     */
    public Button(Scene scene, float width, float height) {
        super(scene);
        setSize(width, height);
        init();
    }

    private void init() {
        // Passes -1 to the touch slop setter and turns on releaseOnClick, zero-mode releaseOnDrag
        // and event consumption; the setters further down document these as the defaults.
        setTouchSlop(-1);
        setReleaseOnClick(true);
        setReleaseOnDrag(0);
        setConsumeTouchEvents(true);
    }

    /**
     * Sets whether a release event should be dispatched directly after a click event.
     * The default value is {@code true}.
     */
    public void setReleaseOnClick(boolean releaseOnClick) {
        mReleaseOnClick = releaseOnClick;
    }

    /**
     * Sets whether a release event should be dispatched directly after a long press event,
     * aborting the rest of the touch gesture. The default value is {@code false}.
     */
    public void setReleaseOnLongPress(boolean releaseOnLongPress) {
        mReleaseOnLongPress = releaseOnLongPress;
    }

    /**
     * Sets when a drag should cause a release event and abort the touch gesture.
     * If {@code 0} the release happens as soon as a drag starts.
     * If {@code 1} drag tracking is enabled and the release happens when the drag
     * moves outside the touch slop.
     * The default value is {@code 0}.
     */
    public void setReleaseOnDrag(int when) {
        mReleaseOnDrag = when;
        // Only mode 1 turns drag tracking on, because that mode needs the later drag events
        // checked against the touch slop. No other value turns it off again.
        if (when == 1) {
            setTrackTouchDragging(true);
        }
    }

    /**
     * Sets whether touch and hover events inside this component should be reported
     * as consumed. The default is {@code true}.
     */
    public void setConsumeTouchEvents(boolean consume) {
        mConsumeEvents = consume;
    }

    /**
     * Adds a button listener to this button.
     */
    public void addButtonListener(ButtonListener listener) {
        // The list is created on first add. Adding the same listener twice makes it receive every
        // event twice.
        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }
        mListeners.add(listener);
    }

    /**
     * Removes a button listener from this button.
     */
    public void removeButtonListener(ButtonListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Translates touch events into press, release, click and long press events.
     * 
     * @see #setReleaseOnClick(boolean)
     * @see #setReleaseOnLongPress(boolean)
     * @see #setReleaseOnDrag(int)
     */
    @Override
    public boolean onTouch(int event, boolean inside, float localX, float localY,
            MotionEvent sourceEvent) {
        
        // Stored before dispatch so that overrides and listeners called from here can read the raw
        // event.
        mSourceEvent = sourceEvent;
        
        switch (event) {
        case 0:
            // The click is sent before the optional release, so listeners always see click and
            // then release, in that order.
            click(mLocalLatest[0], mLocalLatest[1]);
            if (mReleaseOnClick) {
                release(mLocalLatest[0], mLocalLatest[1]);
            }
            break;
        case 1:
            // A press is only dispatched when the pointer is inside the button, so a gesture that
            // starts outside never marks the button as pressed.
            if (inside) {
                press(mLocalLatest[0], mLocalLatest[1]);
            }
            break;
        case 2:
            // In mode 0 any drag releases the button and aborts the gesture. That means a drag can
            // never end in a click.
            if (mReleaseOnDrag == 0) {
                release(mLocalLatest[0], mLocalLatest[1]);
                abortTouchGesture();
            }
            break;
        case 5:
            // In mode 1 the button stays pressed while the drag stays inside the touch slop, and
            // is released only once the pointer leaves it.
            if (mReleaseOnDrag == 1 && !isWithinTouchSlop()) {
                release(mLocalLatest[0], mLocalLatest[1]);
                abortTouchGesture();
            }
            break;
        case 4:
            longPress(mLocalLatest[0], mLocalLatest[1]);
            // If release on long press is set, the gesture is aborted, so no click follows the
            // long press.
            if (mReleaseOnLongPress) {
                release(mLocalLatest[0], mLocalLatest[1]);
                abortTouchGesture();
            }
            break;
        case 15:
            // This release is dispatched whether or not a press came first; it does not check
            // mPressed.
            release(mLocalLatest[0], mLocalLatest[1]);
            break;
        } 
        
        // Cleared so the event is not kept past this dispatch.
        mSourceEvent = null;
        // Events are reported as consumed only when they fall inside the button and consuming is
        // enabled.
        return inside && mConsumeEvents;
    }
    
    /**
     * Translates hover events into hover enter and hover exit events.
     */
    @Override
    public boolean onHover(int event, boolean inside, float localX, float localY,
            MotionEvent sourceEvent) {

        mSourceEvent = sourceEvent;
        
        switch (event) {
        case 17:
            hoverEnter();
            break;
        case 16:
            hoverExit();
            break;
        }
        
        mSourceEvent = null;
        return inside && mConsumeEvents;
    }

    /**
     * Marks the button as pressed and notifies {@link #onPress(float, float)} and all listeners.
     */
    public void press(float x, float y) {
        // The flag is set before callbacks run, so isPressed() already returns true inside onPress
        // and inside listeners.
        mPressed = true;
        onPress(x, y);
        // The count is read once before the loop. Listeners added during dispatch are not called
        // for this event, and removing one during dispatch can shift the indices.
        int nbrListeners = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onPress(this, x, y);
        }
    }
    
    /**
     * Marks the button as not pressed and notifies {@link #onRelease(float, float)} and all
     * listeners.
     */
    public void release(float x, float y) {
        // The flag is cleared before callbacks run, so isPressed() returns false inside onRelease
        // handlers.
        mPressed = false;
        onRelease(x, y);
        int nbrListeners = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onRelease(this, x, y);
        }
    }
    
    /**
     * Notifies {@link #onClick(float, float)} and all listeners about a click.
     */   
    public void click(float x, float y) {
        onClick(x, y);
        ArrayList<ButtonListener> listeners = mListeners != null ? new ArrayList<>(mListeners) : null;
        int nbrListeners = listeners != null ? listeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            listeners.get(i).onClick(this, x, y);
        }
    }
    
    /**
     * Notifies {@link #onLongPress(float, float)} and all listeners about a long press.
     */   
    public void longPress(float x, float y) {
        onLongPress(x, y);
        int nbrListeners = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onLongPress(this, x, y);
        }
    }
    
    /**
     * Notifies {@link #onHoverEnter()} and all listeners about a hover enter.
     */
    public void hoverEnter() {
        onHoverEnter();
        int nbrListeners = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onHoverEnter(this);
        }
    }

    /**
     * Notifies {@link #onHoverExit()} and all listeners about a hover exit.
     */
    public void hoverExit() {
        onHoverExit();
        int nbrListeners = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onHoverExit(this);
        }
    }

    /**
     * Returns whether this button is currently pressed, i.e. a press has been
     * dispatched without a following release.
     */
    public boolean isPressed() {
        return mPressed;
    }

    /**
     * Added for convenience in subclassing.
     */
    public void onPress(float localX, float localY) {
    }

    /**
     * Added for convenience in subclassing.
     */
    public void onRelease(float localX, float localY) {
    }

    /**
     * Added for convenience in subclassing.
     */
    public void onClick(float localX, float localY) {
    }

    /**
     * Added for convenience in subclassing.
     */
    public void onLongPress(float localX, float localY) {
    }

    /**
     * Added for convenience in subclassing.
     */
    public void onHoverEnter() {
    }

    /**
     * Added for convenience in subclassing.
     */
    public void onHoverExit() {
    }
}
