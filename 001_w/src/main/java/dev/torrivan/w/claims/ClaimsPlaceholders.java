package dev.torrivan.w.claims;

import dev.torrivan.w.api.PlaceholderService;

import java.util.UUID;
import java.util.function.Function;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The placeholders of {@link Claims}.
 *
 * <p>{@code claims} and {@code blocks_used} answer for offline players too; the rest need the player online.
 * {@code here_} is about the spot they stand in.
 */
final class ClaimsPlaceholders {

  private ClaimsPlaceholders() {}

  /**
   * Register them.
   *
   * @param names looks up a player's name by UUID, for naming owners
   */
  static void register(PlaceholderService service, Plugin module, Claims claims, Function<UUID, String> names) {
    // The plugin's own name serves as the module name.
    register(service, module, module.getName(), claims, names);
  }

  static void register(PlaceholderService service, Plugin owner, String moduleName, Claims claims, Function<UUID, String> names) {
    // Any argument gets null, the same as a missing player.
    service.register(owner, moduleName, "claims", (player, arg) -> player != null && arg.isEmpty()
        ? String.valueOf(claims.regionsOf(player.getUniqueId()).size()) : null);
    service.register(owner, moduleName, "blocks_used", (player, arg) -> player != null && arg.isEmpty()
        ? String.valueOf(claims.used(player.getUniqueId())) : null);
    service.register(owner, moduleName, "blocks_total", (player, arg) -> {
      var who = online(player, arg);
      return who == null ? null : String.valueOf(claims.allowance(who));
    });
    service.register(owner, moduleName, "blocks_free", (player, arg) -> {
      var who = online(player, arg);
      // Not clamped: below zero when a player uses more than their allowance.
      return who == null ? null : String.valueOf(claims.allowance(who) - claims.used(who.getUniqueId()));
    });

    // The claim the player stands in.
    service.register(owner, moduleName, "here_owner", (player, arg) -> {
      var who = online(player, arg);
      if (who == null) {
        return null;
      }
      var here = claims.regionAt(who.getLocation()).orElse(null);
      if (here == null) {
        // Empty, unlike the null for an offline player, so the text still renders outside claims.
        return "";
      }
      var name = names.apply(here.owner());
      // Falls back to the owner's UUID when no name is known.
      return name == null ? here.owner().toString() : name;
    });
    service.register(owner, moduleName, "here_trust", (player, arg) -> {
      var who = online(player, arg);
      if (who == null) {
        return null;
      }
      var here = claims.regionAt(who.getLocation()).orElse(null);
      if (here == null) {
        return "";
      }
      var trust = claims.trustOf(who.getUniqueId(), here);
      // "none" when the player has no trust in this claim.
      return trust == null ? "none" : Claims.name(trust);
    });
  }

  /** The player, when the request has no argument and they are online; otherwise null. */
  private static Player online(OfflinePlayer player, String arg) {
    // getPlayer is null while the player is offline.
    return player == null || !arg.isEmpty() ? null : player.getPlayer();
  }
}
