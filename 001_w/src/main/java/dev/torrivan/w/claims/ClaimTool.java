/*
 * The claim tool: right-clicking blocks with the configured item picks corners. The first click
 * starts a selection and the second finishes it. A first click on a corner of a claim the player
 * owns moves that corner; in subdivide mode the first click must lie in a claim the player owns,
 * and the two corners cut a subclaim out of it; otherwise the two corners make a new claim, owned
 * by the server in server mode. The Guard (WorldGuard, when present) is asked before a claim is
 * made or grows, and every Claims status is said back with the border of the claim concerned.
 * Selections and modes live in memory only and are dropped when the player quits.
 */
package dev.torrivan.w.claims;

import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.RegionService.Region;
import dev.torrivan.w.api.SoundService;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Corner selection with the claim tool, and the words that describe a claim or the wild. */
final class ClaimTool implements Listener {

    /** A check from outside, such as WorldGuard, that may refuse land before it is claimed. */
    interface Guard {
        /** The name of what refuses the rectangle, or null when it may be claimed. */
        String blocked(Player player, UUID world, int minX, int minZ, int maxX, int maxZ);
    }

    /**
     * A first corner, waiting for the second. resize is the id of the region whose corner moves,
     * with (x, z) its opposite corner, which stays; parent is the claim a subclaim is cut from;
     * both 0 for a new claim.
     */
    private record Selection(UUID world, int x, int z, long resize, long parent) {}

    /** The journal cause of every change made with the tool. */
    private static final String CAUSE = "claim tool";

    private final Claims claims;
    private final Border border;
    private final Supplier<ClaimsConfig> config;
    /** May return null for an unknown player; owner() then falls back to the UUID. */
    private final Function<UUID, String> names;
    private final SoundService sounds;
    /** Null until ClaimsModule sets one; then asked before land is claimed. */
    private volatile Guard guard;

    private final Map<UUID, Selection> selections = new ConcurrentHashMap<>();
    private final Set<UUID> server = ConcurrentHashMap.newKeySet();
    private final Set<UUID> subdivide = ConcurrentHashMap.newKeySet();

    ClaimTool(Claims claims, Border border, Supplier<ClaimsConfig> config, Function<UUID, String> names,
              SoundService sounds) {
        this.claims = claims;
        this.border = border;
        this.config = config;
        this.names = names;
        this.sounds = sounds;
    }

    void guard(Guard guard) {
        this.guard = guard;
    }

    /** A region's owner by name, or by UUID when no name is known. */
    String owner(Region region) {
        String name = names.apply(region.owner());
        return name == null ? region.owner().toString() : name;
    }

    /** Claim blocks the player has left to spend; below zero when they hold more than they may. */
    long free(Player player) {
        return claims.allowance(player) - claims.used(player.getUniqueId());
    }

    /** Turns server mode on or off, dropping any half-made selection; returns whether it is on. */
    boolean toggleServer(UUID player) {
        selections.remove(player);
        return server.remove(player) ? false : server.add(player);
    }

    /** Turns subdivide mode on or off, dropping any half-made selection; returns whether it is on. */
    boolean toggleSubdivide(UUID player) {
        selections.remove(player);
        return subdivide.remove(player) ? false : subdivide.add(player);
    }

    boolean subdividing(UUID player) {
        return subdivide.contains(player);
    }

    /** A description as a chat line, under the module's prefix; dialogs show it without. */
    static Component inChat(Component text) {
        // Not named text, which the theme's <text> tag would shadow.
        return Component.translatable("w-claims.tool.chat", Argument.component("about", text));
    }

    /** Tells the player about a claim in chat and shows its border with its subclaims. */
    void describe(Player player, Region region) {
        var top = region.subclaim() ? claims.byId(region.parent()).orElse(region) : region;
        border.show(player, top, top.owner().equals(player.getUniqueId()) ? Border.MINE : Border.OTHERS,
                claims.subclaimsOf(top));
        player.sendMessage(inChat(description(player, region)));
    }

    /** Who owns a claim, its size and name, and the trust the player holds there. */
    Component description(Player player, Region region) {
        var trust = claims.trustOf(player.getUniqueId(), region);
        String name = claims.claimName(region.id());
        return Component.translatable(region.subclaim() ? "w-claims.tool.subclaim" : "w-claims.tool.claim",
                Argument.string("owner", owner(region)),
                Argument.numeric("width", region.width()), Argument.numeric("length", region.length()),
                Argument.numeric("area", region.area()),
                Argument.component("name", name == null ? Component.empty()
                        : Component.translatable("w-claims.list.name", Argument.string("name", name)).append(Component.space())),
                Argument.component("trust", Component.translatable(trust == null
                        ? "w-claims.tool.no-trust" : "w-claims.level." + Claims.name(trust))));
    }

    /** What the wild where the player stands offers: how to claim it, or that claims are off here. */
    Component wild(Player player) {
        var c = config.get();
        if (c.claimsOff(player.getWorld())) return Component.translatable("w-claims.tool.wild-off");
        return Component.translatable("w-claims.tool.wild",
                Argument.component("tool", Component.translatable(c.toolItem().translationKey())),
                Argument.numeric("free", free(player)));
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null || event.getItem() == null
                || event.getItem().getType() != config.get().toolItem()) {
            return;
        }
        // The tool's own use, such as making a path with a shovel, never happens.
        event.setCancelled(true);
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        if (config.get().claimsOff(block.getWorld())) {
            selections.remove(id);
            say(player, "error", Component.translatable("w-claims.tool.disabled"));
            return;
        }
        UUID world = block.getWorld().getUID();
        int x = block.getX();
        int z = block.getZ();
        // A corner picked in another world starts over.
        var first = selections.remove(id);
        if (first != null && first.world().equals(world)) {
            finish(player, first, x, z);
        } else {
            start(player, world, x, z);
        }
    }

    /** The first click: a corner to move, a subclaim's first corner, or a new claim's. */
    private void start(Player player, UUID world, int x, int z) {
        UUID id = player.getUniqueId();
        var here = claims.regionAt(world, x, z).orElse(null);
        var top = here == null || !here.subclaim() ? here : claims.byId(here.parent()).orElse(null);
        // In subdivide mode subclaim corners move; otherwise claim corners do.
        var moving = subdividing(id) ? (here != null && here.subclaim() ? here : null) : top;
        if (moving != null && owns(player, moving)
                && (x == moving.minX() || x == moving.maxX()) && (z == moving.minZ() || z == moving.maxZ())) {
            selections.put(id, new Selection(world, x == moving.minX() ? moving.maxX() : moving.minX(),
                    z == moving.minZ() ? moving.maxZ() : moving.minZ(), moving.id(), 0));
            border.show(player, moving, Border.MINE);
            say(player, "success", Component.translatable("w-claims.tool.resize-start",
                    Argument.numeric("x", x), Argument.numeric("z", z)));
            return;
        }
        if (subdividing(id)) {
            if (top == null) {
                say(player, "error", Component.translatable("w-claims.tool.subdivide-wild"));
            } else if (!owns(player, top)) {
                border.show(player, top, Border.OTHERS);
                say(player, "error", Component.translatable("w-claims.tool.subdivide-not-yours",
                        Argument.string("owner", owner(top))));
            } else {
                selections.put(id, new Selection(world, x, z, 0, top.id()));
                border.show(player, top, Border.MINE, claims.subclaimsOf(top));
                say(player, "success", Component.translatable("w-claims.tool.subdivide-first",
                        Argument.numeric("x", x), Argument.numeric("z", z)));
            }
            return;
        }
        if (top != null) {
            // A new claim cannot start inside one; the owner is told how to change theirs.
            if (owns(player, top)) {
                border.show(player, top, Border.MINE, claims.subclaimsOf(top));
                player.sendMessage(Component.translatable("w-claims.tool.inside"));
            } else {
                border.show(player, top, Border.OTHERS, claims.subclaimsOf(top));
                say(player, "error", Component.translatable("w-claims.tool.claimed", Argument.string("owner", owner(top))));
            }
            return;
        }
        selections.put(id, new Selection(world, x, z, 0, 0));
        say(player, "success", Component.translatable("w-claims.tool.first",
                Argument.numeric("x", x), Argument.numeric("z", z)));
    }

    /** The second click: make, resize or cut the region, and say how it went. */
    private void finish(Player player, Selection first, int x, int z) {
        var actor = JournalEvent.Actor.player(player);
        Claims.Outcome outcome;
        if (first.parent() != 0) {
            outcome = claims.subdivide(first.parent(), first.x(), first.z(), x, z, actor, CAUSE);
        } else {
            var old = first.resize() == 0 ? null : claims.byId(first.resize()).orElse(null);
            if (first.resize() != 0 && old == null) {
                say(player, "error", Component.translatable("w-claims.gone"));
                return;
            }
            UUID owner = old != null ? old.owner() : server.contains(player.getUniqueId()) ? Region.SERVER : player.getUniqueId();
            // Subclaims stay inside their claim, so only claims are shown to the guard.
            var guard = this.guard;
            String blocked = guard == null || (old != null && old.subclaim()) ? null
                    : guard.blocked(player, first.world(), Math.min(first.x(), x), Math.min(first.z(), z),
                    Math.max(first.x(), x), Math.max(first.z(), z));
            if (blocked != null) {
                say(player, "error", Component.translatable("w-claims.tool.guard", Argument.string("region", blocked)));
                return;
            }
            outcome = old == null
                    ? claims.create(owner, first.world(), first.x(), first.z(), x, z, allowance(owner), actor, CAUSE)
                    : claims.resize(old.id(), first.x(), first.z(), x, z, allowance(owner), actor, CAUSE);
        }
        report(player, outcome, first.resize() != 0);
    }

    /** Says a Claims outcome, with the border of the region made or of the one in the way. */
    private void report(Player player, Claims.Outcome outcome, boolean resized) {
        var r = outcome.region();
        if (outcome.status() == Claims.Status.OK) {
            var top = r.subclaim() ? claims.byId(r.parent()).orElse(r) : r;
            border.show(player, top, Border.MINE, claims.subclaimsOf(top));
            String key = "w-claims.tool." + (r.subclaim() ? "subclaim-" : "") + (resized ? "resized" : "created")
                    + (!r.subclaim() && r.owner().equals(Region.SERVER) ? "-server" : "");
            say(player, "success", Component.translatable(key, Argument.numeric("width", r.width()),
                    Argument.numeric("length", r.length()), Argument.numeric("free", outcome.free())));
            return;
        }
        if (outcome.conflict() != null) {
            border.show(player, outcome.conflict(), Border.CONFLICT);
        }
        say(player, "error", switch (outcome.status()) {
            case TOO_NARROW -> Component.translatable("w-claims.tool.too-narrow", Argument.numeric("min", outcome.needed()));
            case TOO_SMALL -> Component.translatable("w-claims.tool.too-small", Argument.numeric("min", outcome.needed()));
            case LIMIT -> Component.translatable("w-claims.tool.limit", Argument.numeric("max", outcome.needed()));
            case OVERLAPS -> Component.translatable("w-claims.tool.overlaps",
                    Argument.string("owner", owner(outcome.conflict())));
            case NOT_ENOUGH_BLOCKS -> Component.translatable("w-claims.tool.not-enough-blocks",
                    Argument.numeric("needed", outcome.needed()), Argument.numeric("free", outcome.free()));
            case OUTSIDE -> Component.translatable("w-claims.tool.outside");
            case CUTS_SUBCLAIM -> Component.translatable("w-claims.tool.cuts-subclaim");
            default -> Component.translatable("w-claims.gone");
        });
    }

    /** The owner's allowance: unlimited for the server, else from their play time, online or not. */
    private long allowance(UUID owner) {
        if (owner.equals(Region.SERVER)) return Long.MAX_VALUE;
        var online = Bukkit.getPlayer(owner);
        return online != null ? claims.allowance(online)
                : claims.allowance(owner, Bukkit.getOfflinePlayer(owner).getStatistic(Statistic.PLAY_ONE_MINUTE));
    }

    /** The owner, a player bypassing claims, or staff on a server claim. */
    private boolean owns(Player player, Region region) {
        return region.owner().equals(player.getUniqueId())
                || claims.ignoring(player.getUniqueId())
                || claims.staff(player.getUniqueId(), region);
    }

    private void say(Player player, String cue, Component message) {
        player.sendMessage(message);
        sounds.play(player, cue);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        selections.remove(id);
        server.remove(id);
        subdivide.remove(id);
        border.hide(id);
    }
}
