// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataType: only the members W calls.
package org.bukkit.persistence;

/** P is the stored type, C the type the caller sees; the stand-in stores C as it is. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>() { };
    PersistentDataType<Byte, Boolean> BOOLEAN = new PersistentDataType<>() { };
}
