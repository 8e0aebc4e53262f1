/*
 * Holds a key and a value, both set once by the constructor and never checked for null;
 * serializing a pair works only when both values are serializable.
 */
package kd.sdk.swc.hcdm.common;

import java.io.Serializable;

/**
 * An immutable key and value.
 */
public class Pair<K, V> implements Serializable {

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
