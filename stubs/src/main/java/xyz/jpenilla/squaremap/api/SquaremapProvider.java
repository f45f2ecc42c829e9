// Stand-in for squaremap's xyz.jpenilla.squaremap.api.SquaremapProvider: only the members W calls.
package xyz.jpenilla.squaremap.api;

import dev.torrivan.w.standin.plugins.SquaremapStandin;

public final class SquaremapProvider {

    private SquaremapProvider() {
    }

    /** The API is the running squaremap stand-in plug-in. */
    public static SquaremapStandin get() {
        return SquaremapStandin.running();
    }
}
