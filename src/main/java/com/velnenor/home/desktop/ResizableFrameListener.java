package com.velnenor.home.desktop;

import com.velnenor.grid.GridRect;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * Listener interface for {@link ResizableFrame}.
 */
public interface ResizableFrameListener {

    /**
     * The size of the frame is about to change, and new {@link GridRect} where the item will be
     * placed if animation is finished.
     *
     * @param resizableFrame The resizable frame triggering the event.
     * @param pageItemView The {@link PageItemView} currently edited.
     * @param gridRect The new grid bounds.
     */
    void onResizableFrameCellBoundsChanged(ResizableFrame resizableFrame,
            PageItemView pageItemView, GridRect gridRect);

    /**
     * The resizable frame has been exited.
     *
     * @param resizableFrame The frame triggering the exit.
     * @param pageItemView The {@link PageItemView} being edited.
     */
    void onResizableFrameExited(ResizableFrame resizableFrame, PageItemView pageItemView);

    /**
     * The resizable frame has been pressed.
     *
     * @param resizableFrame The resizable frame triggering the event.
     * @param pageItemView The {@link PageItemView} being edited.
     */
    void onResizableFramePressed(ResizableFrame resizableFrame,  PageItemView pageItemView);

    /**
     * The resizable frame has been released.
     * Note: This can occur only after a previous call to {@link #onResizableFramePressed}
     *
     * @param resizableFrame The resizable frame triggering the event.
     * @param pageItemView The {@link PageItemView} being edited.
     */
    void onResizableFrameReleased(ResizableFrame resizableFrame, PageItemView pageItemView);
}
