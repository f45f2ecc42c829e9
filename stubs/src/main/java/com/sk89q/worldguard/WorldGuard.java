// Stand-in for WorldGuard's com.sk89q.worldguard.WorldGuard: only the members W calls.
package com.sk89q.worldguard;

import dev.torrivan.w.standin.plugins.WorldGuardStandin;

public final class WorldGuard {

    private static final WorldGuard INSTANCE = new WorldGuard();

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    /** The platform is the running WorldGuard stand-in plug-in, which holds the sessions and regions. */
    public WorldGuardStandin getPlatform() {
        return WorldGuardStandin.running();
    }
}
