package com.velnenor.home.customization;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Class that handles String tasks.
 */
public class StringUtil {

    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Decodes a Base64 encoded string.
     * @param value the string to decode from.
     * @return the decoded string.
     */
    public static String decodeSafeString(String value) {
        // Uses Base64.DEFAULT. Malformed Base64 makes Base64.decode throw
        // IllegalArgumentException, which is not caught here. The decoded bytes are read as UTF-8.
        byte[] charsetEncodedValue = Base64.decode(value, Base64.DEFAULT);
        String string = new String(charsetEncodedValue, CHARSET);
        return string;
    }

    /**
     * Parses a string and parse an integer from it.
     * @param string The string to parse.
     * @param defaultVal The value that is returned when parsing of the string fails
     * @return The parsed value or default.
     */
    public static int parseInt(String string, int defaultVal) {
        // Null input, unparsable input and values outside the int range all return defaultVal. For
        // example, parseInt("12", -1) gives 12 and parseInt("x", -1) gives -1.
        int value = defaultVal;
        if (string != null) {
            try {
                value = Integer.parseInt(string);
            } catch (NumberFormatException e) {
                // Not a valid number use default value
            }
        }
        return value;
    }
}
