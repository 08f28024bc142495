package com.velnenor.home.bitmap;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Utility class for handling Bitmap objects.
 */
public class BitmapUtils {

    /**
     * Convert a Bitmap to a byte[].
     *
     * @param bitmap Bitmap to convert.
     * @return The byte array representing the bitmap or null if bitmap could not be converted.
     */
    public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
        byte[] byteArray = null;
        if (bitmap == null) {
            return null;
        }

        // width × height bytes is only a starting capacity, for example 9216 for a 96×96 icon. The
        // stream grows as needed.
        int initialOutputStreamSize = bitmap.getWidth() * bitmap.getHeight();
        ByteArrayOutputStream stream = new ByteArrayOutputStream(initialOutputStreamSize);
        try {
            // PNG is lossless, so the quality value has no effect on the output.
            boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            if (success) {
                // If compression fails, null is returned.
                byteArray = stream.toByteArray();
            }

            stream.close();
        } catch (IOException ex) {
            // Flushing or closing a ByteArrayOutputStream does not fail in practice.
        }

        return byteArray;
    }
}
