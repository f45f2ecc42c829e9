/*
 * Describes one journal entry: a dotted type, who acted, a subject, a cause, and before and after
 * text. The compact constructor rejects an event with a malformed type, no actor, or a blank
 * cause. It does not check subject, before or after. Actor requires a non-blank name and has
 * factories for command senders, offline players and scheduled system work.
 */
package dev.torrivan.w.api;

import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

public record JournalEvent(String type, Actor actor, Actor subject, String cause, String before, String after) {
    /**
     * Needs at least two dot-separated segments, so economy.transfer passes but economy alone
     * fails.
     */
    private static final Pattern TYPE = Pattern.compile("[a-z0-9_]+(\\.[a-z0-9_]+)+");

    public JournalEvent {
        if (type == null || !TYPE.matcher(type).matches()) {
            throw new IllegalArgumentException(
                "journal event type \"" + type + "\" must be lowercase dotted words, like economy.transfer");
        }
        if (actor == null) {
            throw new IllegalArgumentException(type
                + " needs an actor; use Actor.system(\"<module>\") for scheduled work");
        }
        if (cause == null || cause.isBlank()) {
            throw new IllegalArgumentException(type + " needs a cause, such as the command line");
        }
    }

    public record Actor(UUID uuid, String name) {
        public Actor {
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("a journal actor needs a name");
            }
        }

        /**
         * Entities keep their UUID. Other senders, such as the console, get a null UUID and only
         * their name.
         */
        public static Actor sender(CommandSender sender) {
            return sender instanceof Entity entity
                ? new Actor(entity.getUniqueId(), entity.getName())
                : new Actor(null, sender.getName());
        }

        public static Actor player(OfflinePlayer player) {
            var name = player.getName();
            // Falls back to the UUID text when the player has no known name, since Actor rejects a
            // null name.
            return new Actor(player.getUniqueId(), name == null ? player.getUniqueId().toString() : name);
        }

        /**
         * A blank name still fails in the Actor constructor.
         */
        public static Actor system(String name) {
            return new Actor(null, name);
        }
    }
}
