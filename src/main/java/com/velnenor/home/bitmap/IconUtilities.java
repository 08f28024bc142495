package com.velnenor.home.bitmap;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.sahaab.home.R;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.HomeApplication;

/**
 * Utility methods for loading and adapting icon bitmaps.
 */
public class IconUtilities {

    /**
     * Wraps a bitmap image in a padded area.
     *
     * @param bm    The bitmap to pad.
     * @param pixel The number of pixels to use for padding.
     * @return An icon image as a bitmap.
     */
    public static Bitmap createPaddedBitmap(Bitmap bm, int pixel) {
        // With no padding the same instance comes back, not a copy.
        if (bm == null || pixel <= 0) {
            return bm;
        }

        // Each side grows by the padding, so 48×48 with padding 4 gives 56×56.
        Bitmap padded = Bitmap.createBitmap(bm.getWidth() + pixel * 2, bm.getHeight() + pixel * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(padded);

        canvas.drawBitmap(bm, pixel, pixel, null);
        return padded;
    }

    /**
     * Creates and returns an icon image as a {@link android.graphics.Bitmap} for the
     * specified {@link android.graphics.drawable.Drawable} and with the
     * specified width and height. If the drawable is a BitmapDrawable then it
     * will be scaled using linear filtering.
     *
     * @param context   A non-null context.
     * @param width     The width of the intended icon image, in pixels.
     * @param height    The height of the intended icon image, in pixels.
     * @param drawable  The drawable use as the source content. If the drawable
     *                  is a {@link android.graphics.drawable.BitmapDrawable} then
     *                  the drawable will be scaled using linear filtering.
     * @param padding   Padding in pixels.
     * @return          An icon image as a bitmap.
     */
    public static Bitmap createIconBitmap(Context context, int width, int height,
            Drawable drawable, int padding) {
        // Bitmap drawables go through density-aware scaling. Other drawables are drawn straight
        // into width × height.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            return createIconBitmap(bitmap, context, width, height, padding);
        }
        return createBitmapFromDrawable(drawable, width, height, padding);
    }

    /**
     * Creates and returns an icon image as a {@link android.graphics.Bitmap} for the
     * specified {@link android.graphics.drawable.Drawable} and with the
     * specified width and height.
     *
     * @param context   A non-null context.
     * @param width     The width of the intended icon image, in pixels.
     * @param height    The height of the intended icon image, in pixels.
     * @param drawable  The drawable use as the source content. If the drawable
     *                  is a {@link android.graphics.drawable.BitmapDrawable} then
     *                  the drawable will be scaled using linear filtering.
     * @return          An icon image as a bitmap.
     */
    public static Bitmap createIconBitmap(Context context, int width, int height,
            Drawable drawable) {
        return createIconBitmap(context, width, height, drawable, 0);
    }

    /**
     * Creates and returns an icon image as a {@link android.graphics.Bitmap} for the
     * specified {@link android.graphics.Bitmap} with the specified
     * width and height.
     *
     * @param bitmap    The bitmap to use as the source content.
     * @param context   A non-null context.
     * @param width     The max width of the intended icon image, in pixels.
     * @param height    The max height of the intended icon image, in pixels.
     * @param padding   Padding in pixels.
     * @return          An icon image as a bitmap.
     */
    public static Bitmap createIconBitmap(Bitmap bitmap, Context context, int width,
            int height, int padding) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return createIconBitmap(bitmap, metrics.densityDpi, width, height, padding);
    }

    /**
     * Creates and returns an icon image as a {@link android.graphics.Bitmap} for the
     * specified {@link android.graphics.Bitmap} with the specified
     * width and height.
     *
     * @param bitmap     The bitmap to use as the source content.
     * @param densityDpi The density used when drawing the icon.
     * @param width      The max width of the intended icon image, in pixels.
     * @param height     The max height of the intended icon image, in pixels.
     * @param padding   Padding in pixels.
     * @return           An icon image as a bitmap.
     */
    public static Bitmap createIconBitmap(Bitmap bitmap, int densityDpi,
            int width, int height, int padding) {
        if (bitmap == null) {
            return null;
        } else {
            int imageDensity = bitmap.getDensity();
            // A bitmap with no density is treated as already at the target density. setDensity
            // changes the caller's bitmap.
            if (imageDensity == Bitmap.DENSITY_NONE) {
                bitmap.setDensity(densityDpi);
                imageDensity = densityDpi;
            }

            // Converts the size from the bitmap's density to densityDpi. For example 72 px at 240
            // dpi becomes 144 px at 480 dpi.
            int scaledWidth = bitmap.getScaledWidth(densityDpi);
            int scaledHeight = bitmap.getScaledHeight(densityDpi);

            if (scaledWidth > width || scaledHeight > height) {
                // Scale down the icon to fit the max size
                float aspect = scaledWidth / (float) scaledHeight;
                // The side that goes over its limit by more pixels is pinned to the limit, and the
                // other side follows the aspect ratio. For example 200×100 into 96×96: 104 > 4, so
                // the result is 96 × round(96 / 2) = 96×48.
                if ((scaledWidth - width) > (scaledHeight - height)) {
                    scaledWidth = width;
                    scaledHeight = Math.round(scaledWidth / aspect);
                } else {
                    scaledHeight = height;
                    scaledWidth = Math.round(scaledHeight * aspect);
                }
                bitmap.setDensity(densityDpi);
                return createScaledPaddedBitmap(bitmap, scaledWidth, scaledHeight, padding);

            // We don't need to scale down
            } else if (imageDensity != densityDpi) {
                bitmap.setDensity(densityDpi);
                return createScaledPaddedBitmap(bitmap, scaledWidth, scaledHeight, padding);
            } else {
                // Same density and it fits: only padding is added. With padding 0 the input bitmap
                // itself is returned.
                return createPaddedBitmap(bitmap, padding);
            }
        }
    }

    /**
     * Create a bitmap that contains an image and its mirror image.
     * @param context Context needed to determine density.
     * @param bitmap The bitmap to create the mirror from.
     * @param reflectionGap The mirror size passed to the mirror drawable.
     * @param landscape True if the mirror should be laid out for landscape.
     * @return Bitmap containing the mirrored object.
     */
    public static Bitmap createMirrorBitmap(Context context, Bitmap bitmap, int reflectionGap,
            boolean landscape) {
        int orientation = (landscape) ? 1 : 0;
        MirrorBitmapDrawable reflectiveBitmap = new MirrorBitmapDrawable(bitmap, orientation, reflectionGap);
        // Drawn at the drawable's own intrinsic size, with no padding.
        return createIconBitmap(context,
                reflectiveBitmap.getIntrinsicWidth(),
                reflectiveBitmap.getIntrinsicHeight(),
                reflectiveBitmap);
    }

    private static Bitmap createScaledPaddedBitmap(Bitmap bitmap, int scaledWidth,
            int scaledHeight, int padding) {
        // Bitmap filtering gives smoother results when the source is stretched or shrunk.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Bitmap dstBitmap = Bitmap.createBitmap(
                scaledWidth + padding * 2,
                scaledHeight + padding * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        // A null source rect stretches the whole bitmap into this rect, which is offset by the
        // padding on every side.
        Rect toRect = new Rect(padding, padding, scaledWidth + padding, scaledHeight + padding);
        canvas.drawBitmap(bitmap, null, toRect, paint);
        return dstBitmap;
    }

    public static Bitmap createBitmapFromDrawable(Drawable drawable, int width,
            int height, int padding) {
        Bitmap dstBitmap = Bitmap.createBitmap(
                width + padding * 2,
                height + padding * 2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        // The drawable is stretched to width × height whatever its intrinsic size.
        drawable.setBounds(padding, padding, width + padding, height + padding);
        drawable.draw(canvas);
        return dstBitmap;
    }


    /**
     * Decodes a large bitmap resource. Sets decoder options such
     * that a scaled down simple image is first decoded. Then the decoded
     * bitmap will be resized to fit within the specified max width and max height.
     *
     * @param res       The resources object containing the image data.
     * @param id        The resource id of the image data.
     * @param maxWidth  The max bitmap width.
     * @param maxHeight The max bitmap height.
     *
     * @return The decoded bitmap, or null if the image data could not be
     *         decoded.
     */
    public static Bitmap decodeLargeBitmapResource(Resources res, int id,
            int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(res, id, options);

        // No usable size means the resource could not be decoded, so return before any pixels are
        // allocated.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        // Get a downsampled bitmap that will hopefully be bigger than
        // the backing bitmap, so the system has to do less resizing.
        options.inSampleSize = Utils.calculateSampleSizeToFit(
                options.outWidth, options.outHeight, maxWidth, maxHeight, true);
        // The second pass decodes the pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeResource(res, id, options);
        if (bm != null) {
            // Now get the final bitmap that matches the max size
            float scale = Utils.calculateScalingToFit(
                    bm.getWidth(), bm.getHeight(), maxWidth, maxHeight, true);

            // Truncating can give 0 for a tiny scale. That is clamped to 1 below, because a bitmap
            // of width or height 0 cannot be created.
            int width = (int) (bm.getWidth() * scale);
            int height = (int) (bm.getHeight() * scale);
            if (width <= 0) {
                width = 1;
            }
            if (height <= 0) {
                height = 1;
            }

            return  Bitmap.createScaledBitmap(bm, width, height, true);
        }
        return null;
    }

    /**
     * Returns the dpi used for app icons.
     *
     * @param context The context.
     *
     * @return The dpi.
     */
    public static int getIconDpi(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int dpi = metrics.densityDpi;

        // When the resource flag is set, icons are loaded one density step higher.
        if (HomeApplication.getResourceManager(context).getBoolean(R.bool.use_higher_dpi_icons)) {
            dpi = getLargeIconDensity(dpi);
        }
        return dpi;
    }

    /**
     * Loads an icon for an application
     *
     * @param context   The context.
     * @param info      The ResolveInfo for the application
     * @param iconDpi   The dpi to use for the icon
     *
     * @return The icon drawable
     */
    public static Drawable loadIcon(Context context, ResolveInfo info, int iconDpi) {
        Drawable drawable = null;

        try {
            int iconResource = info.getIconResource();
            // 0 means the activity has no icon resource of its own, so the default icon is used.
            if (iconResource != 0) {
                Resources resources = context.getPackageManager()
                        .getResourcesForApplication(info.activityInfo.applicationInfo);
                drawable = resources.getDrawableForDensity(iconResource, iconDpi);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore exception, fall back to default icon.
        } catch (Resources.NotFoundException e) {
            // Ignore exception, fall back to default icon.
        } catch (OutOfMemoryError e) {
            // Ignore exception, fall back to default icon.
        }

        if (drawable == null) {
            // System resources hold only framework assets, so the default app icon is available
            // without the app's own resources.
            Resources resources = Resources.getSystem();
            drawable = resources.getDrawableForDensity(
                    android.R.drawable.sym_def_app_icon, iconDpi);
        }

        return drawable;
    }

    /**
     * Loads an icon for an application
     *
     * @param context     The context.
     * @param packageName The package name for the application.
     * @param iconDpi     The dpi to use for the icon
     *
     * @return The icon drawable, or null if packageName is null
     */
    public static Drawable loadIconForApplication(Context context, String packageName, int iconDpi) {
        Drawable drawable = null;

        // A null package name returns null, not the default icon as loadIcon does.
        if (packageName != null) {
            try {
                PackageManager packageManager = context.getPackageManager();

                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                if (applicationInfo != null && applicationInfo.icon != 0) {
                    Resources resources = packageManager.getResourcesForApplication(applicationInfo);
                    if (resources != null) {
                        drawable = resources.getDrawableForDensity(applicationInfo.icon, iconDpi);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore exception, fall back to default icon.
            } catch (Resources.NotFoundException e) {
                // Ignore exception, fall back to default icon.
            }

            // Fall back to android default app icon.
            if (drawable == null) {
                Resources resources = Resources.getSystem();
                drawable = resources.getDrawableForDensity(
                        android.R.drawable.sym_def_app_icon, iconDpi);
            }
        }

        return drawable;
    }

    /**
     * The density used to get 'medium' size icons. The normal size icons
     * are at the current display dpi. The medium size icons are a bit
     * larger than the normal ones.
     *
     * @param dpi The current density.
     * @return The density to use for getting the icons.
     */
    public static int getLargeIconDensity(int dpi) {
        int largeIconsDpi;

        // Each standard density maps to the next larger one. TV counts with HIGH and 400 counts
        // with XHIGH.
        switch (dpi) {
        case DisplayMetrics.DENSITY_LOW:
            largeIconsDpi = DisplayMetrics.DENSITY_MEDIUM;
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            largeIconsDpi = DisplayMetrics.DENSITY_HIGH;
            break;
        case DisplayMetrics.DENSITY_TV:
        case DisplayMetrics.DENSITY_HIGH:
            largeIconsDpi = DisplayMetrics.DENSITY_XHIGH;
            break;
        case DisplayMetrics.DENSITY_XHIGH:
        case DisplayMetrics.DENSITY_400:
            largeIconsDpi = DisplayMetrics.DENSITY_XXHIGH;
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
            largeIconsDpi = DisplayMetrics.DENSITY_XXXHIGH;
            break;
        case DisplayMetrics.DENSITY_XXXHIGH:
            // XXXHIGH has no larger named constant here, so a fixed value is used.
            largeIconsDpi = 800;
            break;
        default:
            // Other densities are multiplied by 1.5 and rounded, for example 280 becomes 420.
            largeIconsDpi = (int) (dpi * 1.5f + 0.5f);
            break;
        }

        return largeIconsDpi;
    }
}
