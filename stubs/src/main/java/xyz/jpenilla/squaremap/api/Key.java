// Stand-in for squaremap's xyz.jpenilla.squaremap.api.Key: only the members W calls.
package xyz.jpenilla.squaremap.api;

public record Key(String getKey) {

    public static Key of(String key) {
        return new Key(key);
    }
}
