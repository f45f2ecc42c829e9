// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.Flags: only the flag W tests.
package com.sk89q.worldguard.protection.flags;

public enum Flags {
    BUILD
}
