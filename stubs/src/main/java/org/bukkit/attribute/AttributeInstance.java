// Stand-in for Bukkit's org.bukkit.attribute.AttributeInstance: only the members W calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    void setBaseValue(double value);
    double getValue();
}
