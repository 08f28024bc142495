/*
 * Gives feedback when a drag transfer starts: a short vibration every time, plus a spoken
 * announcement of the dragged item when accessibility is enabled and the dragged component is a
 * page item. Nothing happens when a transfer ends.
 */
package com.velnenor.home.mainview;

import android.content.Context;
import android.os.Vibrator;
import android.view.accessibility.AccessibilityEvent;

import com.sahaab.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * Simple listener class for the {@link TransferView}, responsible for vibrating and notifying
 * the {@link com.velnenor.flix.components.accessibility.Accessibility} about the transfer activity.
 */
public class AccessibleTransferHandlerListener implements TransferView.TransferViewListener {

    private Vibrator mVibrator;
    private Scene mScene;

    /**
     * The vibrator comes from the scene's context when the listener is built, so the scene must
     * already have a context at that point.
     */
    public AccessibleTransferHandlerListener(Scene scene) {
        mScene = scene;
        mVibrator = (Vibrator)scene.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onTransferStart(Transferable transferable) {
        // The 50 ms vibration runs on every transfer start, before and regardless of the
        // accessibility check.
        mVibrator.vibrate(50);
        Accessibility accessibility = mScene.getAccessibility();
        if (accessibility.isEnabled()) {
            // A null transferable, or a component that is not a PageItemView, gets the vibration
            // but no announcement.
            if (transferable != null && transferable.getComponent() instanceof PageItemView) {
                PageItemView itemView = (PageItemView)transferable.getComponent();
                // The localized format string is filled with the button description of the dragged
                // item.
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        String.format(mScene.getContext().getString(R.string.home_accessibility_item_dragged), itemView.getButton().getDescription()));
            }
        }
    }

    @Override
    public void onTransferEnd() {
    }
}
