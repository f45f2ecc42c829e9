// Stand-in for Bukkit's org.bukkit.attribute.Attribute: only the members W calls.
package org.bukkit.attribute;

public interface Attribute {
    Attribute MAX_HEALTH = new Attribute() {
        @Override public String toString() { return "max_health"; }
    };
}
