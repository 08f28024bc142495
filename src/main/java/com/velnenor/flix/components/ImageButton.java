package com.velnenor.flix.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ImageButton component.
 */
public class ImageButton extends Component implements ButtonListener {

    protected Image mReleasedImage;
    protected Image mPressedImage;
    protected Button mButton;


    /**
     * Constructs an ImageButton with Bitmaps for released and pressed state.
     *
     * @param scene
     * @param released Bitmap for released state.
     * @param pressed Bitmap for pressed state.
     * @param internalButton The Button component to use internally in this ImageButton.
     * If null, a plain Button will be created internally.
     */
    protected ImageButton(Scene scene, Bitmap released, Bitmap pressed, Button internalButton) {
        super(scene);
        init(scene, released, pressed, internalButton);
    }

    /**
     * Constructs an ImageButton with drawable resources.
     *
     * @param scene
     * @param released A drawable resource identifier (PNG, JPG, etc.) for the released state.
     * @param pressed A drawable resource identifier (PNG, JPG, etc.) for the pressed state.
     * @param options Options used to decode the resources.
     * @param internalButton The Button component to use internally in this ImageButton.
     * If null, a plain Button will be created internally.
     */
    protected ImageButton(Scene scene, int released, int pressed, BitmapFactory.Options options, Button internalButton) {
        super(scene);
        Resources res = scene.getContext().getResources();
        // decodeResource is called here before init, so a subclass override runs before this
        // ImageButton has its button or images.
        init(scene, decodeResource(res, released, options), decodeResource(res, pressed, options), internalButton);
    }

    private void init(Scene scene, Bitmap released, Bitmap pressed, Button internalButton) {
        if (internalButton != null) {
            // The button must exist before setBitmaps, because setSize and updateImage below use
            // mButton.
            setButton(internalButton);
        } else {
            setButton(new Button(scene));
        }
        mReleasedImage = new Image(scene);
        mPressedImage = new Image(scene);
        // The released image is added before the pressed one, so the pressed image is drawn on top
        // when both are visible.
        addChild(mReleasedImage);
        addChild(mPressedImage);
        setBitmaps(released, pressed);
        // keep the transform matrix updated even while children are invisible
        setKeepUpdatedTransformMatrix(true);
    }

    /**
     * Sets the image to have the same Bitmap used for both released and pressed states.
     *
     * @param bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        setBitmaps(bitmap, bitmap);
    }

    /**
     * Specifies the Bitmaps for released and pressed states.
     *
     * @param released
     * @param pressed
     */
    public void setBitmaps(Bitmap released, Bitmap pressed) {
        mReleasedImage.setBitmap(released);
        mPressedImage.setBitmap(pressed);
        // The whole button takes the released bitmap's size, which also resizes the inner button
        // through setSize.
        setSizeTo(mReleasedImage, true);
        updateImage();
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // Keeps the touch area of the inner button equal to the visible size.
        mButton.setSize(width, height); // keep inner button size up to date
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mReleasedImage.setAlpha(alpha);
        mPressedImage.setAlpha(alpha);
    }

    /**
     * @return The Image rendered when pressed.
     */
    public Image getPressedImage() {
        return mPressedImage;
    }

    /**
     * @return The Image rendered when released.
     */
    public Image getReleasedImage() {
        return mReleasedImage;
    }

    protected void setButton(Button button) {
        // Detaches the old button so it no longer reports presses to this ImageButton and is no
        // longer drawn.
        if (mButton != null) {
            mButton.removeButtonListener(this);
            removeChild(mButton);
        }
        mButton = button;
        mButton.addButtonListener(this);
        addChild(mButton);
    }

    /**
     * @return The Button used by this ImageButton.
     */
    public Button getButton() {
        return mButton;
    }

    protected void updateImage() {
        // Only one of the two images is visible at a time, chosen by the inner button's pressed
        // state.
        boolean pressed = isPressed();
        mPressedImage.setVisible(pressed);
        mReleasedImage.setVisible(!pressed);
        // The null check lets this run even when no scene is set.
        if (mScene != null) {
            mScene.invalidateComponent(this);
        }
    }

    @Override
    public void setHighQuality(boolean highQuality) {
        super.setHighQuality(highQuality);
        mPressedImage.setHighQuality(highQuality);
        mReleasedImage.setHighQuality(highQuality);
    }

    /**
     * Override this method if you want to cache the Bitmaps.
     * @see Image#decodeResource(Resources, int, android.graphics.BitmapFactory.Options)
     */
    protected Bitmap decodeResource(Resources res, int resId, BitmapFactory.Options options) {
        return BitmapFactory.decodeResource(res, resId, options);
    }


    @Override
    public void onPress(Button button, float x, float y) {
        updateImage();
    }

    @Override
    public void onRelease(Button button, float x, float y) {
        updateImage();
    }

    @Override
    public void onClick(Button button, float x, float y) {}

    @Override
    public void onLongPress(Button button, float x, float y) {}

    @Override
    public void onHoverEnter(Button button) {}

    @Override
    public void onHoverExit(Button button) {}

    // Methods forwarded to the internal button
    public void setEnabled(boolean enabled) {
        // These forward to mButton, so listeners added here are called by the inner button, not by
        // this component.
        mButton.setEnabled(enabled);
    }

    public void setTouchPadding(float touchPadding) {
        mButton.setTouchPadding(touchPadding);
    }

    public boolean isPressed() {
        return mButton.isPressed();
    }

    public void addButtonListener(ButtonListener listener) {
        mButton.addButtonListener(listener);
    }

    public void removeButtonListener(ButtonListener listener) {
        mButton.removeButtonListener(listener);
    }


}
