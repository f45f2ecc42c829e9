// Stand-in for Bukkit's org.bukkit.event.player.AsyncPlayerPreLoginEvent: only the members W calls.
package org.bukkit.event.player;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

/** A login the server lets through unless a listener disallows it with a result and the kick screen. */
public class AsyncPlayerPreLoginEvent extends Event {
    private final UUID uniqueId;
    private final PlayerProfile playerProfile;
    private Result loginResult = Result.ALLOWED;
    private Component kickMessage;

    public AsyncPlayerPreLoginEvent(UUID uniqueId, PlayerProfile playerProfile) {
        this.uniqueId = uniqueId;
        this.playerProfile = playerProfile;
    }

    public UUID getUniqueId() { return uniqueId; }
    public PlayerProfile getPlayerProfile() { return playerProfile; }
    public Result getLoginResult() { return loginResult; }
    public Component kickMessage() { return kickMessage; }

    public void disallow(Result result, Component message) {
        loginResult = result;
        kickMessage = message;
    }

    public enum Result {
        ALLOWED, KICK_BANNED
    }
}
