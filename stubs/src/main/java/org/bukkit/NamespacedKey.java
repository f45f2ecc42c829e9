// Stand-in for Bukkit's org.bukkit.NamespacedKey: only the members W calls.
package org.bukkit;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /** {@code ns:key} or a bare key in the minecraft namespace; null if malformed. */
    public static NamespacedKey fromString(String text) {
        if (text == null || !text.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) return null;
        int colon = text.indexOf(':');
        return colon < 0 ? new NamespacedKey("minecraft", text)
                : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    public String getKey() { return key; }
    public String asString() { return namespace + ":" + key; }

    @Override public String toString() { return asString(); }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.asString().equals(asString()); }
    @Override public int hashCode() { return asString().hashCode(); }
}
