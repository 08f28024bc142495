/*
 * Formats messages and writes them to the Android log under one shared tag, optionally adding a
 * prefix, the calling thread's name and the calling class and method. Every setting lives in a
 * static field that the static block initializes and the setters change, so each setting applies
 * to all callers. The w and d methods ask formatMessage for the long format, which may capture a
 * stack trace to find the caller. The nested Short methods ask for the short format, which adds
 * only the prefix.
 */
package com.velnenor.flix.debug;

import android.util.Log;

/**
 * Expendable logging facility
 */
public class Logx {

    static String sLogTag;
    static String sPrefix;
    static boolean sShowThreadName;
    static boolean sShowMethodName;
    static boolean sClickable;
    static boolean sFastLogging;

    static {
        setLogTag("");
        setPrefix("");
        setShowThreadName(true);
        setShowMethodName(true);
        setClickable(false);
        setFastLogging(false);
    }

    public Logx() {
    }

    public static void setLogTag(String logTag) {
        sLogTag = logTag;
    }

    public static void setPrefix(String prefix) {
        // Stores the prefix with a trailing space so it can be prepended directly, e.g. "App"
        // becomes "App "; null or empty becomes empty.
        sPrefix = (prefix == null || prefix.length() == 0) ? "" : prefix + " ";
    }

    public static void setFastLogging(boolean enabled) {
        sFastLogging = enabled;
    }

    public static void setShowThreadName(boolean show) {
        sShowThreadName = show;
    }

    public static void setShowMethodName(boolean show) {
        sShowMethodName = show;
    }

    public static void setClickable(boolean show) {
        sClickable = show;
    }

    /**
     * Fast logging returns the message untouched; otherwise the short format, or the long format
     * with thread name, method name and clickable all off, yields just prefix plus message.
     */
    static String formatMessage(String message, int stackDepth, boolean longFormat) {
        if (!sFastLogging) {
            StringBuilder buf = new StringBuilder();
            if (sPrefix.length() != 0) {
                buf.append(sPrefix);
            }
            if (longFormat) {
                StackTraceElement ste = null;
                boolean needStack = (sShowMethodName || sClickable);
                if (needStack) {
                        // Frame 0 is formatMessage and frame 1 is w or d, so a stackDepth of 2
                        // selects their caller.
                        ste = new Throwable().getStackTrace()[stackDepth];
                    }
                if (needStack || sShowThreadName) {
                    if (sShowThreadName) {
                        buf.append("[").append(Thread.currentThread().getName()).append("] ");
                    }
                    if (sShowMethodName) {
                        String className = ste.getClassName();
                        buf.append(className.substring(className.lastIndexOf('.') + 1))
                            .append(".");
                        buf.append(ste.getMethodName()).append("()");
                    }
                    // remove trailing space
                    int endIndex = buf.length() - 1;
                    // Drops the space after the thread name when no method name follows, so
                    // "[main] " becomes "[main]" before the colon.
                    if (endIndex >= 0 && buf.charAt(endIndex) == ' ') {
                        buf.setLength(endIndex);
                    }
                    buf.append(": ");
                    buf.append(message);
                    if (sClickable) {
                        final String spaces = "                                                                                                                                                              ";
                        // Add spaces to get "click" tag position in eclipse logcat. Min number of
                        // spaces is 4.
                        int numSpaces = Math.max(4, spaces.length() - buf.length());
                        buf.append(spaces, 0, numSpaces)
                            .append(" at ")
                            .append(ste.getClassName() + "."
                                + ste.getMethodName()
                                + "("
                                + ste.getFileName()
                                + ":"
                                + ste.getLineNumber())
                            .append(")");
                    }
                    return buf.toString();
                }
            }
            return buf.append(message).toString();
        }
        return message;
    }

    public static void w(String s) {
        Log.w(sLogTag, formatMessage(s, 2, true));
    }

    public static void d(String s) {
        Log.d(sLogTag, formatMessage(s, 2, true));
    }

    public static class Short {
        public static void e(String s) {
            Log.e(Logx.sLogTag, formatMessage(s, 2, false));
        }

        public static void w(String s) {
            Log.w(Logx.sLogTag, formatMessage(s, 2, false));
        }
    }

}
