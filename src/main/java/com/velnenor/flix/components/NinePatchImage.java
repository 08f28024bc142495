package com.velnenor.flix.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;

/**
 * Renders scalable Bitmap.
 *
 */
public class NinePatchImage extends Component {
    protected Bitmap mBitmap;

    protected RectF mDrawingRect;
    protected Rect mNinePatchPadding;
    protected NinePatch mNinePatch;


    /**
     * Constructs a NinePatchImage without Bitmap.
     *
     * @param scene
     */
    public NinePatchImage(Scene scene) {
        // The cast picks the Bitmap constructor; a bare null could also match the int and Rect
        // forms.
        this(scene, (Bitmap)null, null);
    }

    /**
     * Constructs a NinePatchImage with a drawable resource.
     *
     * @param scene
     * @param resId A drawable resource identifier (PNG)
     */
    public NinePatchImage(Scene scene, int resId) {
        super(scene);
        Rect padding = new Rect();
        Resources res = scene.getContext().getResources();
        // The padding is filled by the decoder from the 9-patch's padding area.
        Bitmap bitmap = decodeNinePatch(res, resId, padding);
        init(bitmap, padding);
    }

    /**
     * Constructs a NinePatchImage with a Bitmap and insets for the nine-patch.
     *
     * @param scene
     * @param bitmap The bitmap to render
     * @param padding
     */
    public NinePatchImage(Scene scene, Bitmap bitmap, Rect padding) {
        super(scene);
        init(bitmap, padding);
    }

    protected void init(Bitmap bitmap, Rect padding) {
        mDrawingRect = new RectF();
        if (padding != null) {
            // This also sets the inner margin; a null padding leaves the margin alone and only
            // stores an empty Rect.
            setNinePatchPadding(padding);
        } else {
            mNinePatchPadding = new Rect();
        }
        if (bitmap != null) {
            // Size starts at the raw bitmap size, including the 9-patch content, until setSize or
            // setContentSize changes it.
            setNinePatchBitmap(bitmap);
            setSize(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * Sets the Bitmap that this NinePatchImage will render.
     * @param bitmap A 9-patch.
     * @see #getBitmap()
     * @see #decodeNinePatch(Resources, int, Rect)
     * @see #setNinePatchPadding(Rect)
     * @see #setSize(float, float)
     */
    public void setNinePatchBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (mBitmap != null) {
            byte[] chunk = mBitmap.getNinePatchChunk();
            // Throws IllegalArgumentException for a bitmap without a 9-patch chunk, such as one
            // decoded with plain BitmapFactory.decodeResource.
            if (!NinePatch.isNinePatchChunk(chunk)) {
                throw new IllegalArgumentException("Bitmap is not a nine-patch");
            }
            mNinePatch = new NinePatch(mBitmap, chunk, null);
            // The NinePatch shares mPaint, so alpha and filtering set on this component apply to
            // it.
            mNinePatch.setPaint(mPaint);
        }
    }

    /**
     * Sets a drawable resource as content of this NinePatchImage.
     * Resource will be decoded using a 9-patch decoder.
     *
     * @param resId A drawable resource identifier (PNG)
     * @see #setNinePatchBitmap(Bitmap)
     * @see #decodeNinePatch(Resources, int, Rect, android.graphics.BitmapFactory.Options)
     */
    public void setNinePatch(int resId) {
        Rect padding = new Rect();
        Resources res = mScene.getContext().getResources();
        Bitmap bitmap = decodeNinePatch(res, resId, padding);
        // On a failed decode the current bitmap and padding are kept; unlike init, the size is not
        // changed here.
        if (bitmap != null) {
            setNinePatchPadding(padding);
            setNinePatchBitmap(bitmap);
        }
    }

    /**
     * @return The raw 9-patch Bitmap rendered by this NinePatchImage
     * @see #setNinePatchBitmap(Bitmap)
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Set the inner padding for this NinePatchImage component. This will call
     * {@link #setInnerMargin(float, float, float, float)}
     *
     * @param padding the inner padding of this Nine Patch 
     */
    public void setNinePatchPadding(Rect padding) {
        setInnerMargin(padding.left, padding.top, padding.right, padding.bottom);
        // Held so that the content size can be added to or taken from the full size below.
        mNinePatchPadding = padding;
    }

    /**
     * Set width and height, taking into account the Paddings.
     *
     * @param contentWidth
     * @param contentHeight
     */
    public void setContentSize(float contentWidth, float contentHeight) {
        // With padding 10 left and 10 right, a content width of 100 gives a width of 120.
        setSize(
                mNinePatchPadding.left + contentWidth + mNinePatchPadding.right,
                mNinePatchPadding.top + contentHeight + mNinePatchPadding.bottom);
    }

    /**
     * @return The Width without the paddings
     * @see #setInnerMargin(float, float, float, float)
     */
    public float getContentWidth() {
        return mWidth - (mNinePatchPadding.left + mNinePatchPadding.right);
    }

    /**
     * @return The Height without the paddings
     * @see #setInnerMargin(float, float, float, float)
     */
    public float getContentHeight() {
        return mHeight - (mNinePatchPadding.top + mNinePatchPadding.bottom);
    }

    @Override
    public void setPaint(Paint paint) {
        super.setPaint(paint);
        if (mNinePatch != null) {
            // The NinePatch keeps its own paint, so it must be pointed at the new one.
            mNinePatch.setPaint(mPaint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            // The patch is stretched to the full current size of the component.
            mDrawingRect.set(0, 0, mWidth, mHeight);
            mNinePatch.draw(canvas, mDrawingRect);
        }
    }


    /**
     * Decodes a NinePatch from a drawable resource using default options.
     */
    public static Bitmap decodeNinePatch(Resources res, int resId, Rect padding) {
        return decodeNinePatch(res, resId, padding, null);
    }


    /**
     * Decodes a NinePatch from a drawable resource.
     */
    public static Bitmap decodeNinePatch(Resources res, int resId, Rect padding,
                                         BitmapFactory.Options opts) {
        Bitmap bm = null;
        TypedValue value = new TypedValue();
        // The TypedValue gets density data for the resource, so decodeResourceStream can scale the
        // image for the screen.
        InputStream stream = res.openRawResource(resId, value);

        // A Rect is always passed, since 9-patch padding is written into it during the decode.
        if (padding == null) {
            padding = new Rect();
        }

        if (opts == null) {
            opts = new BitmapFactory.Options();
        }

        try {
            bm = BitmapFactory.decodeResourceStream(res, value, stream, padding, opts);
            // The stream is only closed after a decode; an IOException yields null, as does a
            // failed decode.
            stream.close();
        } catch (IOException e) {
            // Catch and return null
        }

        return bm;
    }

}
