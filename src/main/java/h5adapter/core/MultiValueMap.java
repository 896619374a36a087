/*
 * A HashMap that keeps a list of values per key, appending to that list instead of replacing it.
 * Copies give each key its own new list.
 */
package h5adapter.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiValueMap<K, V> extends HashMap<K, List<V>> {

    @Override
    public Object clone() {
        // Overridden so a clone gets new lists too, rather than HashMap's copy, which would share
        // each list with the original.
        return copy();
    }

    public MultiValueMap() {
        super();
    }

    public MultiValueMap(int capacity) {
        super(capacity);
    }

    /**
     * @return the number of values stored under the key
     */
    public int add(K key, V value) {
        // Example: add("a", 1) creates a one-element list and returns 1, then add("a", 2) appends
        // to that list and returns 2.
        List<V> values = get(key);
        if (values == null) {
            values = new ArrayList<>();
            values.add(value);
            this.put(key, values);
        } else {
            values.add(value);
        }

        return values.size();
    }


    /**
     * Copy this map to anoher one.
     *
     * In this copy each {@link List} is replaced by its copy.
     */
    public MultiValueMap<K, V> copy() {
        MultiValueMap<K, V> copy = new MultiValueMap<K, V>(size());

        for (Entry<K, List<V>> entry : entrySet()) {
            // Only the lists are copied. The keys and values themselves are shared with the
            // original.
            copy.put(entry.getKey(), new ArrayList<V>(entry.getValue()));
        }

        return copy;
    }

}
