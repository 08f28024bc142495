package com.velnenor.flix.components.accessibility;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.velnenor.flix.debug.Logx;

import java.util.ArrayList;

/**
 * Helper object for interaction with the Android accessibility API.
 * <p>
 * Accessible Flix components may use this class to handle the interaction between the
 * component objects and the Android accessibility API.
 * </p>
 */
public class Accessibility {

    /**
     * Create an instance of the Android accessibility helper.
     * 
     * @param context Context
     * @param parent The parent of the accessibility view (will add to this view and remove it
     *            in {@link #detach()}.
     */
    public Accessibility(Context context, ViewGroup parent) {
        // The view is created and added to the parent right away, and isEnabled() depends on it
        // having a parent.
        mAccessibilityView = new AccessibilityDelegateView(context);
        mAccessibilityManager =
                (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        parent.addView(mAccessibilityView);

        // The empty click listener makes the view clickable, which performAccessibilityAction with
        // ACTION_CLICK needs before it can perform the click and its sound.
        mAccessibilityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });
    }

    /**
     * Remove the view used for the accessibility from the parent.
     */
    public void detach() {
        // After detach the view has no parent, so isEnabled() turns false and sendEvent and
        // announce do nothing.
        if (mAccessibilityView.getParent() instanceof ViewGroup) {
            ((ViewGroup)mAccessibilityView.getParent()).removeView(mAccessibilityView);
        }
    }

    /**
     * Send an accessibility event.
     * 
     * @param eventType Event type, see {@link AccessibilityEvent}
     * @param description Description of the view in this state
     */
    public void sendEvent(int eventType, String description) {
        // The description is set on the calling thread, but the event itself is posted.
        if (isEnabled()) {
            // Run on UI thread if possible
            mAccessibilityView.setContentDescription(description);
            AccessibilityRunnable r = AccessibilityRunnable.obtain(
                    AccessibilityRunnable.SEND_EVENT,
                    mAccessibilityView, eventType, null, null);
            // View.post returns false when it cannot queue the runnable, for example when the view
            // is not attached to a window, so the work runs at once on the calling thread.
            if (!mAccessibilityView.post(r)) {
                r.run();
            }
        }
    }

    /**
     * Announce some text using an accessibility event.
     * 
     * @param text Text to announce
     */
    public void announce(String text) {
        if (isEnabled()) {
            // Run on UI thread if possible
            mAccessibilityView.setContentDescription(text);
            AccessibilityRunnable r =
                    AccessibilityRunnable.obtain(AccessibilityRunnable.ANNOUNCE,
                    mAccessibilityView, 0, null, text);
            if (!mAccessibilityView.post(r)) {
                r.run();
            }
        }
    }

    /**
     * Perform an {@link android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction}
     * on the accessibility view.
     * 
     * @param action The action to perform
     */
    public void performAction(int action) {
        performAction(action, null);
    }

    /**
     * Perform an {@link android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction}
     * on the accessibility view.
     *
     * @param action The action to perform
     * @param args Optional arguments for the action as defined by
     *            {@link android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction}.
     */
    public void performAction(int action, Bundle args) {
        // Actions and sound effects are not gated by isEnabled(), so they still run when
        // accessibility services are off.
        AccessibilityRunnable r = AccessibilityRunnable.obtain(AccessibilityRunnable.PERFORM_ACTION,
                mAccessibilityView, action, args, null);
        if (!mAccessibilityView.post(r)) {
            r.run();
        }
    }

    /**
     * Play a sound effect by a predefined constant (see {@link SoundEffectConstants}).
     * 
     * @param soundConstant The sound to play
     */
    public void playSoundEffect(int soundConstant) {
        AccessibilityRunnable r = AccessibilityRunnable.obtain(
                AccessibilityRunnable.PLAY_SOUND_EFFECT,
                mAccessibilityView, soundConstant, null, null);
        if (!mAccessibilityView.post(r)) {
            r.run();
        }
    }

    /**
     * Check if accessibility is enabled.
     * 
     * @return True if accessibility is enabled, otherwise false.
     */
    public boolean isEnabled() {
        // Both conditions are needed: the service must be on and the delegate view must still be
        // attached.
        return mAccessibilityManager.isEnabled()
                && mAccessibilityView.getParent() != null;
    }

    private final View mAccessibilityView;
    private final AccessibilityManager mAccessibilityManager;

    /**
     * View used as the source of accessibility events. It reports itself as shown and focused
     * while it is attached to a parent.
     */
    protected static class AccessibilityDelegateView extends View {
        public AccessibilityDelegateView(Context context) {
            super(context);
        }
        @Override
        public boolean isShown() {
            // Being shown and focused depends only on having a parent, not on real visibility, so
            // the view can still send events while it is not drawn.
            return getParent() != null;
        }
        @Override
        public boolean isFocused() {
            return getParent() != null;
        }
    }

    /**
     * Pooled runnable performing a single accessibility operation on the accessibility view.
     * Recycles itself after running.
     */
    protected static class AccessibilityRunnable implements Runnable {
        public static final int SEND_EVENT = 1;
        public static final int ANNOUNCE = 2;
        public static final int PERFORM_ACTION = 3;
        public static final int PLAY_SOUND_EFFECT = 4;
        /**
         * Holds one of the type constants above; zero after recycling.
         */
        protected int mType;
        protected View mAccessibilityView;
        protected int mAction;
        protected Bundle mArguments;
        protected String mDescription;

        private AccessibilityRunnable() {
        }

        /**
         * Shared by all instances and guarded by synchronizing on itself, since obtain and recycle
         * may run on different threads.
         */
        protected static final ArrayList<AccessibilityRunnable> sPool =
                new ArrayList<AccessibilityRunnable>();

        public static AccessibilityRunnable obtain(int type, View accessibilityView, int action,
                Bundle args, String description) {
            AccessibilityRunnable runnable;
            synchronized (sPool) {
                if (sPool.isEmpty()) {
                    runnable = new AccessibilityRunnable();
                } else {
                    // Taking from the end avoids shifting the list.
                    runnable = sPool.remove(sPool.size() - 1);
                }
            }
            runnable.set(type, accessibilityView, action, args, description);
            return runnable;
        }

        public static void recycle(AccessibilityRunnable runnable) {
            if (runnable != null) {
                // Fields are cleared before pooling so the pool holds no reference to a view or
                // bundle.
                runnable.set(0, null, 0, null, null);
                synchronized (sPool) {
                    sPool.add(runnable);
                }
            }
        }

        protected void set(int type, View accessibilityView, int action, Bundle args,
                String description) {
            mType = type;
            mAccessibilityView = accessibilityView;
            mAction = action;
            mArguments = args;
            mDescription = description;
        }

        @Override
        public void run() {
            switch (mType) {
                case SEND_EVENT:
                    mAccessibilityView.sendAccessibilityEvent(mAction);
                    break;
                case ANNOUNCE:
                    mAccessibilityView.announceForAccessibility(mDescription);
                    break;
                case PERFORM_ACTION:
                    mAccessibilityView.performAccessibilityAction(mAction, mArguments);
                    break;
                case PLAY_SOUND_EFFECT:
                    mAccessibilityView.playSoundEffect(mAction);
                    break;
                default:
                    // An unknown type only logs, and the runnable is still recycled.
                    Logx.w("Unknown type: " + mType);
            }
            // After this the instance is back in the pool and may be handed out again, so it must
            // not be run or referenced a second time.
            recycle(this);
        }
    }
}
