/*
 * The salary apps' named caches, kept in process memory; values are kept as the objects put.
 */
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SWCAppCache implements ISWCAppCache {

    /**
     * Registry of caches by name; computeIfAbsent in get makes concurrent first calls with one
     * name receive the same instance.
     */
    private static final Map<String, SWCAppCache> CACHES = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static ISWCAppCache get(String name) {
        return CACHES.computeIfAbsent(name, key -> new SWCAppCache());
    }

    @Override
    public void put(String key, Object value) {
        // A null value is turned into a removal because ConcurrentHashMap rejects null values.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        // A missing key gives null; a stored object of another type throws ClassCastException.
        return type.cast(values.get(key));
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void clear() {
        values.clear();
    }
}
