package com.velnenor.flix.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/**
 * Renders Bitmap.
 */
public class Image extends Component {

    protected Bitmap mBitmap;

    /**
     * Constructs an Image without a Bitmap.
     *
     * @param scene
     */
    public Image(Scene scene) {
        this(scene, null);
    }

    /**
     * Constructs an Image with a Bitmap.
     *
     * @param scene
     * @param bitmap The bitmap to render
     */
    public Image(Scene scene, Bitmap bitmap) {
        super(scene);
        setBitmap(bitmap);
    }

    /**
     * Constructs an Image with a drawable resource.
     *
     * @param scene
     * @param resId A drawable resource identifier (PNG, JPG, etc.)
     */
    public Image(Scene scene, int resId) {
        super(scene);
        setBitmap(resId);
    }

    /**
     * Sets the Bitmap. This will change the width and height of this Image to match the Bitmap.
     *
     * @param bitmap The bitmap to render.
     */
    public void setBitmap(Bitmap bitmap) {
        // A non-null bitmap resizes this Image to the bitmap's pixel size before it is stored.
        if (bitmap != null) {
            setSize(bitmap.getWidth(), bitmap.getHeight());
        } else if (mBitmap != null) {
            setSize(0, 0);
        }
        mBitmap = bitmap;
    }

    /**
     * Sets a drawable resource as content of this Image.
     *
     * @param resId A drawable resource identifier (PNG, JPG, etc.)
     */
    public void setBitmap(int resId) {
        setBitmap(resId, null);
    }

    /**
     * Sets a drawable resource as content of this Image.
     *
     * @param resId A drawable resource identifier (PNG, JPG, etc.).
     * @param options Options to use to load the resource. If null, default options will
     * be used.
     */
    public void setBitmap(int resId, BitmapFactory.Options options) {
        Resources res = mScene.getContext().getResources();
        // A failed decode passes null, which clears the current bitmap like setBitmap(null).
        setBitmap(decodeResource(res, resId, options));
    }

    /**
     * @return The Bitmap rendered by this Image.
     * @see #setBitmap(Bitmap)
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }


    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            // Drawn at the local origin, unscaled; the component size is not applied to the
            // bitmap.
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        }
    }

    /**
     * Override this method if you want to use a cache.
     */
    protected Bitmap decodeResource(Resources res, int resId, BitmapFactory.Options options) {
        return BitmapFactory.decodeResource(res, resId, options);
    }

}
