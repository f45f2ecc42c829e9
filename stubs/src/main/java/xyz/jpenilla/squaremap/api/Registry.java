// Stand-in for squaremap's layer registry: the layers of one map world, by key.
package xyz.jpenilla.squaremap.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {

    private final Map<Key, Object> entries = new ConcurrentHashMap<>();

    public boolean hasEntry(Key key) {
        return entries.containsKey(key);
    }

    public Object get(Key key) {
        return entries.get(key);
    }

    /** Fails when the key is taken, so a caller must unregister first. */
    public void register(Key key, Object layer) {
        if (entries.putIfAbsent(key, layer) != null) throw new IllegalArgumentException("Already registered: " + key);
    }

    public void unregister(Key key) {
        entries.remove(key);
    }
}
