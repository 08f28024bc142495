/*
 * Serves as the base view for one item on a page. It covers its bounds with a touch-blocking area
 * and an accessible button, sends clicks and long presses to a listener, and can shrink and regrow
 * itself on press and release. It also keeps a ladder-like lifecycle: never started, created,
 * started, resumed, focused. Each step-up method first climbs through any lower steps, and each
 * step-down method first descends through any higher ones, running the matching onXxx hook once
 * per step. Subclasses supply onLayout and onRelease, and layout keeps both children sized to the
 * view.
 */
package com.velnenor.home.ui.pageview;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchableArea;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.home.data.Item;

public abstract class PageItemView extends Component implements KeyboardFocusManager.Focusable {

    /**
     * The press animation decelerates into the shrink and the release animation accelerates back
     * to full size.
     */
    private static final Interpolator DECELERATE = new DecelerateInterpolator();
    private static final Interpolator ACCELERATE = new AccelerateInterpolator();

    /**
     * These are ordered lifecycle levels: the transition methods compare them with < and >=, so
     * the ladder rests on their numeric order.
     */
    private static final int STATE_NEVER_STARTED = 0;
    private static final int STATE_CREATED = 1;
    private static final int STATE_STARTED = 2;
    private static final int STATE_RESUMED = 3;
    protected static final int STATE_FOCUSED = 4;

    /**
     * This is the scale reached on press. With 0.90, an item 100 px wide shrinks to 90 px over 80
     * ms and grows back on release. The field is not final, so a subclass can change it.
     */
    protected float CLICK_ANIM_SCALING = 0.90f;

    private int mLifeCycleState = STATE_NEVER_STARTED;

    private PageItemViewListener mPageItemViewListener;
    private TouchableArea mBlockingArea;
    private AccessibleButton mButton;
    private boolean mAnimateClick;
    private Item mItem;

    private boolean mClickSoundAllowed = true;

    /**
     * This scale is set at once, without animation, when a long press fires. At the default 1.0
     * the view returns to full size rather than staying shrunk from the press.
     */
    protected float buttonLongpressScaling = 1.0f;

    public PageItemView(Scene scene, final Item item, PageItemViewListener pageItemViewListener) {

        super(scene);

        mItem = item;

        mPageItemViewListener = pageItemViewListener;

        mAnimateClick = true;

        setCullingEnabled(true);

        // The area reports a touch or hover as handled exactly when it lands inside, so events on
        // the item do not reach components behind it.
        mBlockingArea = new TouchableArea(scene) {
            @Override
            public boolean onTouch(int touchAction, boolean touchHit, float x, float y, MotionEvent sourceEvent) {
                return touchHit;
            }

            @Override
            public boolean onHover(int hoverAction, boolean inside, float x, float y,
                    MotionEvent sourceEvent) {
                return inside;
            }
        };
        addChild(mBlockingArea);

        mBlockingArea.setName("PageItemView blocking area");

        mButton = new AccessibleButton(scene) {
            @Override
            public void onPress(float x, float y) {
                // The animation runs as a scene task on the whole PageItemView, not just the
                // button, scaling from 1.0 to CLICK_ANIM_SCALING over 80 ms.
                if (mAnimateClick) {
                    getScene().addTask(new ComponentAnimation(PageItemView.this, 80).setScaling(1.0f, CLICK_ANIM_SCALING)
                            .setInterpolator(DECELERATE));
                }
            }

            @Override
            public void onRelease(float x, float y) {
                if (mAnimateClick) {
                    getScene().addTask(new ComponentAnimation(PageItemView.this, 80).setScaling(CLICK_ANIM_SCALING, 1.0f)
                            .setInterpolator(ACCELERATE));
                }
            }

            @Override
            public void onClick(float x, float y) {
                // Clicks go through doClick so a subclass can override it before the listener is
                // reached.
                PageItemView.this.doClick();
            }

            @Override
            public void onLongPress(float x, float y) {
                // The scaling is applied before the listener runs, so the listener sees the view
                // at its long-press scale.
                PageItemView.this.setScaling(buttonLongpressScaling);
                PageItemView.this.doLongPress();
            }

            @Override
            protected void makeClickSound() {
                // The click sound is played only while setClickSound has left it allowed.
                if (mClickSoundAllowed) {
                    super.makeClickSound();
                }
            }
        };
        mButton.setName("PageItemViewButton");
        mButton.setLongPressEnabled(true);
        mButton.setReleaseOnLongPress(true);
        // By default the button leaves touch events unconsumed; setTouchable is the only other
        // place that writes this flag.
        mButton.setConsumeTouchEvents(false);

        // Both children are kept out of keyboard focus, so focus lands on this view, and
        // onKeyboardFocusEvent hands the event to the button.
        mBlockingArea.setProperty("KeyboardFocusManager.NotFocusable");
        mButton.setProperty("KeyboardFocusManager.NotFocusable");

        addChild(mButton);
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager keyboardFocusManager, int event, Component child,
            int direction) {
        // Focus handling is delegated to the button. If the button is null, the event counts as
        // handled.
        return mButton != null ? mButton.onKeyboardFocusEvent(keyboardFocusManager, event, child, direction) : true;
    }

    public void setAnimateClick(boolean animateOnClick) {
        mAnimateClick = animateOnClick;
    }

    public void setClickSound(boolean allowClickSound) {
        mClickSoundAllowed = allowClickSound;
    }

    public void setTouchable(boolean touchable) {
        // The flag is inverted: touchable true makes the button leave touches unconsumed, and
        // false makes it consume them.
        mButton.setConsumeTouchEvents(!touchable);
    }

    public Item getItem() {
        return mItem;
    }

    public AccessibleButton getButton() {
        return mButton;
    }

    public TouchableArea getBlockingArea() {
        return mBlockingArea;
    }

    public boolean isDraggable() {
        return true;
    }

    public boolean isResizable() {
        return false;
    }

    public abstract void onRelease();

    public boolean supportResizing() {
        return false;
    }

    /**
     * Returns null, matching supportResizing returning false; resizable subclasses override both.
     */
    public ResizeInfo getResizeInfo() {
        return null;
    }

    public Rect getDefaultPadding() {
        return new Rect();
    }

    /**
     * Sets the size of this view and then calls {@link #onLayout(int, int)}.
     * @param width the width
     * @param height the height
     */
    public final void layout(int width, int height) {
        // The size is set before onLayout, so the subclass lays out with the blocking area and
        // button already resized.
        setSize(width, height);
        onLayout(width, height);
    }

    @Override
    public void setSize(float width, float height) {
        // The blocking area and button always track the view's full size, so presses anywhere on
        // the item are caught.
        super.setSize(width, height);
        mBlockingArea.setSize(width, height);
        mButton.setSize(width, height);
    }

    /**
     * This callback is run to layout this object
     * @param width width
     * @param height height
     */
    public abstract void onLayout(int width, int height);

    public void addDeleteBadge() {
        // Do nothing
    }

    public void removeDeleteBadge() {
        // Do nothing
    }

    public void addColorFilters() {
        // Do nothing
    }

    public void removeColorFilters() {
        // Do nothing
    }

    public void onResizeLayout(int colSpan, int rowSpan) {
        // Do nothing
    }

    protected void doClick() {
        // The listener is not null-checked, so the constructor must be given a non-null listener
        // before any click arrives.
        mPageItemViewListener.onClicked(this);
    }

    protected void doLongPress() {
        mPageItemViewListener.onLongPress(this);
    }

    /**
     * This is the fixed entry point; item-specific behaviour belongs in doHandleClick.
     */
    public final boolean handleClick(Context context) {
        return doHandleClick(context);
    }

    /**
     * Implement for item specific click handling.
     * @param context The context of the calling activity.
     * @return True if the click was handled, false otherwise.
     */
    protected boolean doHandleClick(Context context) {
        return false;
    }

    /**
     * Current lifecycle state of this view.
     *
     * @return lifecycle state
     */
    public int getLifeCycleState() {
        return mLifeCycleState;
    }

    /**
     * Update the lifecycle state and make callbacks if necessary.
     */
    public final boolean create() {
        // Returns true only on the first step from never started; repeated calls return false and
        // skip onCreate.
        if (mLifeCycleState < STATE_CREATED) {
            onCreate();
            mLifeCycleState = STATE_CREATED;
            return true;
        }
        return false;
    }

    /**
     * From never started, this runs onCreate then onStart, ends at started and returns true. From
     * resumed or focused it does nothing and returns false, and never steps down.
     */
    public final boolean start() {
        boolean changed = false;
        if (mLifeCycleState < STATE_CREATED) {
            create();
        }
        if (mLifeCycleState < STATE_STARTED) {
            onStart();
            mLifeCycleState = STATE_STARTED;
            changed = true;
        }
        return changed;
    }

    public final boolean resume() {
        boolean changed = false;
        if (mLifeCycleState < STATE_STARTED) {
            start();
        }
        if (mLifeCycleState < STATE_RESUMED) {
            onResume();
            mLifeCycleState = STATE_RESUMED;
            changed = true;
        }
        return changed;
    }

    /**
     * From never started, this runs onCreate, onStart, onResume and onFocus in order. The returned
     * value reflects only the focus step.
     */
    public final boolean focus() {
        boolean changed = false;
        if (mLifeCycleState < STATE_RESUMED) {
            resume();
        }
        if (mLifeCycleState < STATE_FOCUSED) {
            onFocus();
            mLifeCycleState = STATE_FOCUSED;
            changed = true;
        }
        return changed;
    }

    public final boolean defocus() {
        boolean changed = false;
        // Only a focused view is defocused; it drops exactly one level, to resumed.
        if (mLifeCycleState == STATE_FOCUSED) {
            onDefocus();
            mLifeCycleState = STATE_RESUMED;
            changed = true;
        }
        return changed;
    }

    /**
     * From focused, this runs onDefocus then onPause and ends at started. From started or below it
     * returns false.
     */
    public final boolean pause() {
        boolean changed = false;
        if (mLifeCycleState >= STATE_FOCUSED) {
            defocus();
        }
        if (mLifeCycleState >= STATE_RESUMED) {
            onPause();
            mLifeCycleState = STATE_STARTED;
            changed = true;
        }
        return changed;
    }

    public final boolean stop() {
        boolean changed = false;
        if (mLifeCycleState >= STATE_RESUMED) {
            pause();
        }
        if (mLifeCycleState >= STATE_STARTED) {
            onStop();
            mLifeCycleState = STATE_CREATED;
            changed = true;
        }
        return changed;
    }

    /**
     * From focused, this runs onDefocus, onPause, onStop and onDestroy in that order, ending at
     * never started.
     */
    public final boolean destroy() {
        boolean changed = false;
        if (mLifeCycleState >= STATE_STARTED) {
            stop();
        }
        if (mLifeCycleState >= STATE_CREATED) {
            onDestroy();
            mLifeCycleState = STATE_NEVER_STARTED;
            changed = true;
        }
        return changed;
    }

    /**
     * onRelease runs after the whole teardown, even if the view was never started and no other
     * hook ran.
     */
    public final void release() {
        destroy();
        onRelease();
        mLifeCycleState = STATE_NEVER_STARTED;
    }

    /**
     * This works like release but ends with the onRemove hook instead.
     */
    public final void remove() {
        destroy();
        onRemove();
        mLifeCycleState = STATE_NEVER_STARTED;
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onFocus() {
    }

    public void onDefocus() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onRemove() {
    }

    /**
     * Call this to update state to match the current lifecycle state.
     * The appropriate onXxx method, if any, will be called.
     */
    protected void updateLifecycleState() {
        // Only the hook for the current level runs, not the lower ones; for example, in resumed
        // state only onResume is called. Values outside the five levels throw.
        switch (mLifeCycleState) {
        case STATE_NEVER_STARTED:
            break;
        case STATE_CREATED:
            onCreate();
            break;
        case STATE_STARTED:
            onStart();
            break;
        case STATE_RESUMED:
            onResume();
            break;
        case STATE_FOCUSED:
            onFocus();
            break;
        default:
            throw new IllegalArgumentException("Unknown lifecycle state " + mLifeCycleState);
        }
    }

    /**
     * Minimum spans default to one cell in each direction.
     */
    public static class ResizeInfo {
        public int mode;
        public int minSpanX = 1;
        public int minSpanY = 1;
    }
}
