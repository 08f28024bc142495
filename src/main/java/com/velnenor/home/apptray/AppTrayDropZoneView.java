package com.velnenor.home.apptray;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.sahaab.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;

/**
 * The full-width bar that slides in over the top of the app tray while an item is dragged from
 * it. Dragging onto its drop area closes the app tray so the item can be placed on the desktop.
 * When the desktop has no room, the bar says so and its drop area is hidden, so the app tray
 * stays open.
 */
public class AppTrayDropZoneView extends Component {

    /**
     * Tells whether the desktop has room for a dragged item.
     */
    public interface AppTrayDropZoneSpaceCallback {
        /**
         * @return True if the desktop has room for one more item.
         */
        boolean isSpaceAvailable();
    }

    /**
     * This child receives the drops. It covers the bar.
     */
    private final Component mDropArea;

    private final Image mBackground;
    private final Component mContent;
    private final Image mIcon;
    private final TextView mTextView;
    private final ViewWrapper mTextViewWrapper;

    /**
     * While this is null the desktop is taken to have room, so the drop area stays usable.
     */
    private AppTrayDropZoneSpaceCallback mSpaceCallback;

    /**
     * The look currently shown. It is re-read from the callback each time the bar becomes
     * visible.
     */
    private boolean mIsSpaceAvailable = true;

    /**
     * Creates the drop zone view.
     *
     * @param scene The flix scene.
     * @param id The id of this view.
     * @param dropAreaId The id of the drop area child that the transfer view hit-tests.
     */
    public AppTrayDropZoneView(Scene scene, int id, int dropAreaId) {
        super(scene);
        setId(id);

        mDropArea = new Component(scene);
        mDropArea.setId(dropAreaId);
        mBackground = new Image(scene);
        mContent = new Component(scene);
        mIcon = new Image(scene);
        mTextView = new TextView(scene.getContext());
        mTextViewWrapper = new ViewWrapper(scene, mTextView);

        addChild(mBackground);
        addChild(mDropArea);
        mBackground.addChild(mContent);
        mContent.addChild(mIcon);
        mContent.addChild(mTextViewWrapper);
    }

    public void setAppTrayDropZoneSpaceCallback(AppTrayDropZoneSpaceCallback callback) {
        mSpaceCallback = callback;
    }

    public Component getDropArea() {
        return mDropArea;
    }

    @Override
    public void onAddedTo(Component parent) {
        // The size was set by the owner, so only the content is built here.
        updateContent();
    }

    /**
     * Called when content/display change occurred. The bar spans the full scene width.
     */
    public void updateConfiguration() {
        Resources res = getScene().getContext().getResources();
        // The height comes from a pixel dimension and the width from the scene, so this must run
        // again whenever the scene size changes.
        setSize(getScene().getWidth(), res.getDimension(R.dimen.dropzone_height));
        updateContent();
    }

    @Override
    protected void visibilityChanged(boolean visible) {
        if (visible) {
            boolean available = mSpaceCallback == null || mSpaceCallback.isSpaceAvailable();
            // Set before the children are visited, so a full desktop hides the drop area at once.
            mDropArea.setVisible(available);
            // The content is rebuilt only when the look flips, because updateContent decodes and
            // scales bitmaps.
            if (available != mIsSpaceAvailable) {
                mIsSpaceAvailable = available;
                updateContent();
            }
        }
        super.visibilityChanged(visible);
    }

    /**
     * Drops the callback and the bitmaps.
     */
    public void onDestroy() {
        mSpaceCallback = null;
        // The scaled background was made here and is owned by this view, so it is let go on
        // destroy.
        mBackground.setBitmap(null);
        mIcon.setBitmap(null);
    }

    /**
     * Rebuilds the background, icon and text for the current size and look, and lays them out.
     */
    private void updateContent() {
        Resources res = getScene().getContext().getResources();
        // Truncated to whole pixels. Before the owner sets a size both are 0, and the background
        // is then left unscaled.
        int width = (int) getWidth();
        int height = (int) getHeight();

        // The background image is drawn unscaled, so it is scaled to the bar size here.
        Bitmap background = BitmapFactory.decodeResource(res, R.drawable.home_apptray_dropzone);
        if (background != null && width > 0 && height > 0) {
            Bitmap scaled = Bitmap.createScaledBitmap(background, width, height, true);
            // createScaledBitmap can return its source when the size already matches. Recycling it
            // then would free the bitmap about to be shown.
            if (scaled != background) {
                background.recycle();
            }
            mBackground.setBitmap(scaled);
        } else {
            mBackground.setBitmap(background);
        }

        // The icon is set before the padding and the text width, since both read its width.
        mIcon.setBitmap(mIsSpaceAvailable ? R.drawable.home_apptray_dropzone_home
                : R.drawable.home_apptray_dropzone_full);
        // The right padding of a quarter icon width separates the icon from the text.
        mIcon.setOuterPadding(0, 0, mIcon.getWidth() * 0.25f, 0);

        mTextView.setSingleLine(true);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setText(mIsSpaceAvailable ? R.string.home_app_tray_shortcut_dropzone
                : R.string.home_error_desktop_full_txt);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimension(R.dimen.dropzone_text_size));
        // The text may take at most the bar width minus the icon width.
        mTextView.setMaxWidth(Math.max(0, (int) (width - mIcon.getWidth())));
        mTextView.setMaxHeight(height);

        mTextViewWrapper.setSize(-1f, -1f);
        mTextViewWrapper.setPivotPoint(0f, 0.5f);
        Layouter.place(mTextViewWrapper, 0f, 0.5f, mIcon, 1f, 0.5f);

        // The content is fitted around the icon and text before it is centred, so these steps must
        // stay in this order.
        Layouter.envelopDescendants(mContent);
        Layouter.place(mBackground, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.place(mContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        // The drop area is resized on every rebuild, so it keeps covering the bar after
        // updateConfiguration.
        mDropArea.setSize(getWidth(), getHeight());
        Layouter.place(mDropArea, 0.5f, 0.5f, this, 0.5f, 0.5f);
    }
}
