package com.sonyericsson.advancedwidget.framework;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * The Proxy class is used to decouple the messaging interface from the
 * actual implementation of the framework. This class is used by the
 * AdvWidgetProxy.
 */
public class Proxy {

    /**
     * Exactly one of these two fields is set, chosen by the constructor's weak flag.
     */
    private WeakReference<Map<String, Object>> mWeakMap;

    private Map<String, Object> mMap;

    /**
     * Constructs a Proxy instance.
     * @param map The Map that is used as transport layer.
     * @param weak set to true if a WeakReference should be used, use with
     * care.
     */
    protected Proxy(Map<String, Object> map, boolean weak) {
        if (weak) {
            mWeakMap = new WeakReference<Map<String, Object>>(map);
        } else {
            mMap = map;
        }
    }

    /**
     * Executes a function call passing data to the other side of the proxy and
     * returns any value.
     * @param func The function to call.
     * @param object The data to be passed.
     *
     * @return The data returned from the other side as a response to the
     * call. The return value is undefined on functions having void
     * result.
     */
    protected Object call(String func, Object object) {
        Map<String, Object> map;
        if (mMap != null) {
            map = mMap;
        } else {
            // With a weak reference the map may have been collected, leaving null here.
            map = mWeakMap.get();
        }
        if (map != null) {
            // Map.put returns the previous value; the widget-side map is expected to return the
            // call's result through this.
            return map.put(func, object);
        } else {
            // Thrown only when the weakly held map has been collected.
            throw new RuntimeException("No proxy connection exists.");
        }
    }
}
