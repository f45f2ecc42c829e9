/*
 * Plays a named sound cue to an audience. NONE ignores every call.
 */
package dev.torrivan.w.api;

import net.kyori.adventure.audience.Audience;

public interface SoundService {
    void play(Audience who, String cue);

    SoundService NONE = (who, cue) -> {};

}
