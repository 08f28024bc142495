package com.velnenor.home.ga;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.sahaab.home.R;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.home.statistics.TrackingUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the tag manager container used for analytics and prepares tracking.
 */
public class HomeGtmContainerLoadHelper {

    private static final String TAG = HomeGtmContainerLoadHelper.class.getSimpleName();

    private HomeGtmContainerLoadHelper() {
    }

    /**
     * Loads the default container from {@code R.raw.gtm_default_container}, hands it to the
     * analytics helper and prepares {@link TrackingUtil}. The default container has never been
     * refreshed, so the first tracked event asks for a refresh. If the resource cannot be read no
     * container is set, but tracking is prepared anyway.
     *
     * @param context The application context.
     */
    public static void loadContainer(Context context) {
        // A null result means the raw resource could not be read; the container is then skipped
        // and the helper never receives one.
        byte[] data = readRawResource(context.getResources(), R.raw.gtm_default_container);
        if (data != null) {
            GaGtmUtils.setContainerHolder(new ContainerHolder(new Container(data, 0)));
        }
        TrackingUtil.prepare(context);
    }

    /**
     * @return The content of the raw resource, or null if it cannot be read.
     */
    private static byte[] readRawResource(Resources res, int id) {
        InputStream in = null;
        try {
            in = res.openRawResource(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 only at the end of the stream and may fill less than the buffer, so
            // only count bytes are copied each time.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (Resources.NotFoundException | IOException e) {
            Log.w(TAG, "Default container could not be read", e);
            return null;
        } finally {
            // in stays null when openRawResource threw, so there is nothing to close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing to do, the data was already read or the read failed.
                }
            }
        }
    }
}
