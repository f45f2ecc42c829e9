// Stand-in for Bukkit's org.bukkit.enchantments.Enchantment: only the members W calls.
package org.bukkit.enchantments;

public interface Enchantment {
    Enchantment VANISHING_CURSE = new Enchantment() {
        @Override public String toString() { return "vanishing_curse"; }
    };
}
