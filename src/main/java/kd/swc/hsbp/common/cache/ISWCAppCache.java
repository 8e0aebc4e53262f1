/*
 * A named cache of the salary apps, shared by the work of one process.
 */
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {

    /** Stores the value; a null value removes the key. */
    void put(String key, Object value);

    /** The value stored under key, or null. */
    <T> T get(String key, Class<T> type);

    void remove(String key);

    void clear();
}
