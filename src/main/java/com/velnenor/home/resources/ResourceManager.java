package com.velnenor.home.resources;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.sahaab.home.R;
import com.velnenor.flix.components.NinePatchImage;

import org.xmlpull.v1.XmlPullParser;

/**
 * Resource manager.
 * <p>
 * Wrapper class for resource access.
 */
public class ResourceManager {
    /**
     * Lazily created maps: generic id to replacement id, and per-id bitmap load options. Both stay
     * null until the first mapping or option is set.
     */
    private SparseIntArray mResMap;
    private SparseArray<BitmapOptions> mBitmapOptions;
    private Context mContext;
    private Resources mResources;
    /**
     * Name of the last configuration passed to loadConfiguration, after a null argument is
     * replaced by the default name.
     */
    private String mConfig;

    /**
     * Creates a resource manger.
     *
     * @param context The context to use
     */
    public ResourceManager(Context context) {
        mContext = context;
        mResources = mContext.getResources();
    }

    /**
     * Drops every mapping and bitmap option so that ids resolve to themselves again; the maps are
     * kept for reuse.
     */
    public void clear() {
        if (mResMap != null) {
            mResMap.clear();
        }

        if (mBitmapOptions != null) {
            mBitmapOptions.clear();
        }
    }

    public Resources getResources() {
        return mResources;
    }

    /**
     * @see android.content.res.Resources#getDimension(int)
     */
    public float getDimension(int id) {
        return mResources.getDimension(getResId(id));
    }

    /**
     * @see android.content.res.Resources#getDimensionPixelSize(int)
     */
    public int getDimensionPixelSize(int id) throws Resources.NotFoundException {
        return mResources.getDimensionPixelSize(getResId(id));
    }

    /**
     * @see android.content.res.Resources#getInteger(int)
     */
    public int getInteger(int id) {
        return mResources.getInteger(getResId(id));
    }

    /**
     * @see android.content.res.Resources#getBoolean(int)
     */
    public boolean getBoolean(int id) {
        return mResources.getBoolean(getResId(id));
    }

    /**
     * @see android.content.res.Resources#getValue(int, TypedValue, boolean)
     */
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) {
        mResources.getValue(getResId(id), outValue, resolveRefs);
    }

    /**
     * @see android.content.res.Resources#getXml(int)
     */
    public XmlPullParser getXml(int id) {
        return mResources.getXml(getResId(id));
    }

    /**
     * @see android.content.res.Resources#getDrawable(int)
     */
    public Drawable getDrawable(int id) throws Resources.NotFoundException {
        return mResources.getDrawable(getResId(id));
    }

    /**
     * @see ResourceManager#getBitmap(int, float, int)
     */
    public Bitmap getBitmap(int id) throws Resources.NotFoundException {
        // Options are looked up by the id as given, before mapping, so they follow the generic id.
        Bitmap bitmap = null;

        BitmapOptions options = null;
        if (mBitmapOptions != null) {
            options = mBitmapOptions.get(id);
        }

        if (options != null) {
            bitmap = getBitmap(id, options.scaling, options.densityDpi);
        } else {
            // decodeResource returns null instead of throwing when decoding fails, so the null
            // check turns that into the same exception as a missing resource.
            bitmap = BitmapFactory.decodeResource(mResources, getResId(id));
            if (bitmap == null) {
                throw new Resources.NotFoundException();
            }
        }

        return bitmap;
    }

    /**
     * Gets a bitmap from a resource id.
     *
     * @param id The resource id
     * @param scaling The scaling of the bitmap
     * @param densityDpi The densityDpi of the bitmap
     * @return The bitmap.
     * @throws Resources.NotFoundException The bitmap didn't exist.
     */
    public Bitmap getBitmap(int id, float scaling, int densityDpi) throws Resources.NotFoundException {
        // Only BitmapDrawable results are supported; any other drawable type leads to
        // NotFoundException.
        Drawable drawable = mResources.getDrawableForDensity(getResId(id), densityDpi);

        // FIXME The bitmap cannot always be retrieved like this, it can also
        // be a ColorDrawable for example...
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // A scaling of exactly 1.0 returns the decoded bitmap with no copy; otherwise the size
            // is rounded, e.g. 0.85 on a 144x144 bitmap gives 122x122.
            if (scaling != 1.0f) {
                int width = Math.round(bitmap.getWidth() * scaling);
                int height = Math.round(bitmap.getHeight() * scaling);
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            return bitmap;
        }

        throw new Resources.NotFoundException();
    }

    public Bitmap getNinePatchBitmap(int id, Rect ninePatchRect) {
        return NinePatchImage.decodeNinePatch(mResources, getResId(id), ninePatchRect);
    }

    /**
     * @see android.content.res.Resources#getColor(int)
     */
    public int getColor(int id) {
        return mResources.getColor(getResId(id));
    }

    /**
     * Sets a map from one resource id to another.
     *
     * @param fromId The source resource id
     * @param toId The target resource id
     */
    public void mapResource(int fromId, int toId) {
        // The map is created before the argument check, so a rejected call still leaves an empty
        // map behind.
        if (mResMap == null) {
            mResMap = new SparseIntArray();
        }

        // Mapping an id to itself is rejected with an exception. A later call with the same fromId
        // replaces the earlier target.
        if (fromId == toId) {
            throw new IllegalArgumentException();
        }

        mResMap.put(fromId, toId);
    }

    /*
     * Gets a resource id from the resource map. If no id is mapped the
     * original is returned
     */
    private int getResId(int fromId) {
        // Only one lookup is done; chained mappings are not followed, so A->B and B->C still
        // resolve A to B.
        int toId = fromId;
        if (mResMap != null) {
            toId = mResMap.get(fromId, fromId);
        }
        return toId;
    }

    /**
     * Sets scaling and target density dpi for one bitmap resource. The options
     * are used when loading bitmap resources.
     *
     * @param id The id of the bitmap to set options for
     * @param scaling The target scaling of the bitmap
     * @param densityDpi The target density dpi of the bitmap
     */
    public void setBitmapOptions(int id, float scaling, int densityDpi) {
        // An existing options object for the id is updated in place; otherwise a new one is
        // stored.
        BitmapOptions bitmapOptions = null;

        if (mBitmapOptions == null) {
            mBitmapOptions = new SparseArray<BitmapOptions>();
        } else {
            bitmapOptions = mBitmapOptions.get(id);
        }

        if (bitmapOptions == null) {
            bitmapOptions = new BitmapOptions();
        }

        bitmapOptions.scaling = scaling;
        bitmapOptions.densityDpi = densityDpi;

        mBitmapOptions.put(id, bitmapOptions);
    }

    /**
     * Loads a resource configuration by name.
     *
     * @param conf Name of the resource configuration to load. Supported values:
     *            null for default and 5x5
     */
    public void loadConfiguration(String conf) {
        // Clearing first means earlier mappings never leak into the new configuration. Any name
        // other than "5x5" leaves no mappings, so the default resources apply.
        clear();

        if (conf == null) {
            conf = mResources.getString(R.string.default_resource_configuration);
        }
        if ("5x5".equals(conf)) {
            ResourceConfiguration resConfig = new ResourceConfiguration5x5();
            resConfig.applyConfiguration(this);
        }
        // The name is recorded even when no configuration class matched it.
        mConfig = conf;
    }

    /**
     * @return Name of the last resource configuration that was applied.
     */
    public String getLoadedConfiguration() {
        return mConfig;
    }

    private static class BitmapOptions {
        public float scaling;
        public int densityDpi;
    }
}
