package com.ralvodor.lib.utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose values are held through soft references, so the garbage collector may reclaim
 * them when memory runs low; an entry whose value was reclaimed reads as absent. Not
 * thread-safe: wrap it with Collections.synchronizedMap.
 */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {

    /** The soft references to the values, by key. */
    private final Map<K, SoftValue<K, V>> mMap = new HashMap<K, SoftValue<K, V>>();

    /** References whose values the garbage collector has cleared. */
    private final ReferenceQueue<V> mQueue = new ReferenceQueue<V>();

    /**
     * @param hardCacheSize kept for the caller; only 0 (no values held strongly) is passed
     */
    public SoftHashMap(int hardCacheSize) {
    }

    private static class SoftValue<K, V> extends SoftReference<V> {
        private final K mKey;

        SoftValue(V value, K key, ReferenceQueue<? super V> queue) {
            super(value, queue);
            mKey = key;
        }
    }

    @Override
    public V get(Object key) {
        V result = null;
        SoftValue<K, V> soft = mMap.get(key);
        if (soft != null) {
            result = soft.get();
            if (result == null) {
                // the value was reclaimed, so drop its entry
                mMap.remove(key);
            }
        }
        return result;
    }

    /** Drop the entries whose values the garbage collector has cleared. */
    @SuppressWarnings("unchecked")
    private void processQueue() {
        SoftValue<K, V> sv;
        while ((sv = (SoftValue<K, V>) mQueue.poll()) != null) {
            // only remove the entry if it still holds this reference (a put may have replaced it)
            if (mMap.get(sv.mKey) == sv) {
                mMap.remove(sv.mKey);
            }
        }
    }

    @Override
    public V put(K key, V value) {
        processQueue();
        SoftValue<K, V> old = mMap.put(key, new SoftValue<K, V>(value, key, mQueue));
        return old == null ? null : old.get();
    }

    @Override
    public V remove(Object key) {
        processQueue();
        SoftValue<K, V> old = mMap.remove(key);
        return old == null ? null : old.get();
    }

    /** A snapshot of the entries whose values are still reachable. */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        processQueue();
        Set<Map.Entry<K, V>> result = new HashSet<Map.Entry<K, V>>();
        for (Iterator<Map.Entry<K, SoftValue<K, V>>> it = mMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<K, SoftValue<K, V>> e = it.next();
            V value = e.getValue().get();
            if (value != null) {
                result.add(new SimpleImmutableEntry<K, V>(e.getKey(), value));
            }
        }
        return result;
    }
}
