package com.sonyericsson.advancedwidget.framework;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The receiving end of the map transport used by {@link Proxy}: the other side
 * sends every message as {@code map.put(func, arg)}, and the answer is the
 * result of {@link #call(String, Object)}.
 */
public abstract class Stub extends AbstractMap<String, Object> {

    /**
     * Handles one message from the other side of the proxy.
     * @param func The function called.
     * @param context The data passed with the call.
     * @return The result of the call, null for functions without result.
     */
    protected abstract Object call(String func, Object context);

    @Override
    public Object put(String func, Object context) {
        // put() hands each message to call() and returns its result, where a normal map would
        // return the previous value.
        return call(func, context);
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        // Nothing is stored, so the map always looks empty: get() finds nothing and size() is 0.
        // Only put() carries messages.
        return Collections.emptySet();
    }
}
