/*
 * Holds teleport requests between players and a per-player opt-out flag. A request runs through
 * send, popRequest, then accept or deny. send checks the config, self-requests, the target's flag
 * and the sender's cooldown. It then stores the request under the target and sender and messages
 * both players, with clickable accept and deny commands. accept and deny each take one request
 * through popRequest, which throws away expired requests only at that moment. accept passes the
 * move to the Teleporter warmup.
 */
package dev.torrivan.w.essentials;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Teleport-request tracking: per-target requests with an expiry, a per-player
 * tpa-toggle flag, and sender resolution by UUID.
 */
final class TpaManager {

    /** A pending request from {@code from} to {@code to}. */
    record Request(UUID from, UUID to, boolean here, long expiresAtNanos) {}

    private final Supplier<EssentialsConfig> config;
    private final Teleporter teleporter;
    /**
     * The clock behind request deadlines, read in nanoseconds when a request is sent and again
     * when requests are popped.
     */
    private final LongSupplier nanos;
    private final Feedback say;

    /** Incoming requests per target, keyed by the sender so re-sending replaces. */
    private final Map<UUID, Map<UUID, Request>> incoming = new ConcurrentHashMap<>();

    /** Players who turned requests off. */
    private final Set<UUID> disabled = ConcurrentHashMap.newKeySet();

    TpaManager(Supplier<EssentialsConfig> config, Teleporter teleporter, LongSupplier nanos, Feedback say) {
        this.config = config;
        this.teleporter = teleporter;
        this.nanos = nanos;
        this.say = say;
    }

    boolean accepting(UUID player) {
        return !disabled.contains(player);
    }

    /** Flips the accept flag, returning the new state. */
    boolean toggle(UUID player) {
        // remove returns true only if the player had opted out, so they now accept again and true
        // is returned. Otherwise they are added and false, meaning off, is returned.
        if (disabled.remove(player)) {
            return true;
        }
        disabled.add(player);
        return false;
    }

    /** Sends a request ({@code here} asks the target to come to the sender). */
    void send(Player from, Player to, boolean here) {
        EssentialsConfig.Tpa cfg = config.get().tpa();
        if (!cfg.enabled()) {
            say.no(from, Component.translatable("w-essentials.disabled"));
            return;
        }
        if (from.equals(to)) {
            say.no(from, Component.translatable("w-essentials.tpa.self"));
            return;
        }
        if (!accepting(to.getUniqueId())) {
            say.no(from, Component.translatable("w-essentials.tpa.toggled-other",
                    Argument.string("player", to.getName())));
            return;
        }
        // This check also starts the cooldown when it is ready, and it runs only after the self
        // and toggle checks pass. A request refused by those checks therefore starts no cooldown.
        long wait = teleporter.checkCooldown(from, "tpa", cfg.cooldownSeconds());
        if (wait > 0) {
            say.no(from, Component.translatable("w-essentials.cooldown", Argument.numeric("seconds", wait)));
            return;
        }
        // The deadline is absolute. With expireSeconds 60 and the clock at N, the request expires
        // at N + 60,000,000,000.
        long expires = nanos.getAsLong() + TimeUnit.SECONDS.toNanos(cfg.expireSeconds());
        // Keying the inner map by sender means a second request to the same target replaces the
        // first one, with a new deadline and a new here flag.
        incoming.computeIfAbsent(to.getUniqueId(), k -> new ConcurrentHashMap<>())
                .put(from.getUniqueId(), new Request(from.getUniqueId(), to.getUniqueId(), here, expires));
        say.ok(from, Component.translatable("w-essentials.tpa.sent",
                Argument.string("player", to.getName()), Argument.numeric("seconds", cfg.expireSeconds())));
        String name = from.getName();
        // The click actions run the accept and deny commands with this sender's name, so the reply
        // returns to popRequest through the named-sender path.
        say.send(to, Component.translatable(here ? "w-essentials.tpa.received-here" : "w-essentials.tpa.received",
                Argument.string("player", name),
                Argument.tag("accept", Tag.styling(ClickEvent.runCommand("/tpaccept " + name))),
                Argument.tag("deny", Tag.styling(ClickEvent.runCommand("/tpdeny " + name)))), "request");
    }

    /**
     * Resolves which request a command refers to, removing it: the request
     * from {@code senderName} when given, otherwise the one expiring last.
     * Expired requests are purged as a side effect.
     */
    Optional<Request> popRequest(Player receiver, String senderName) {
        Map<UUID, Request> map = incoming.get(receiver.getUniqueId());
        if (map == null || map.isEmpty()) {
            return Optional.empty();
        }
        long now = nanos.getAsLong();
        // The check uses <=, so a request whose deadline equals now counts as expired.
        map.entrySet().removeIf(e -> e.getValue().expiresAtNanos() <= now);
        if (map.isEmpty()) {
            return Optional.empty();
        }
        if (senderName != null && !senderName.isBlank()) {
            // Resolve the online player by name, then remove by their UUID.
            Player sender = Bukkit.getPlayerExact(senderName);
            // The lookup needs an exact, online name. If that player is offline, nothing is
            // removed and the result is empty, the same as having no request.
            return sender == null ? Optional.empty() : Optional.ofNullable(map.remove(sender.getUniqueId()));
        }
        // With no name given, the request with the latest deadline is chosen. While expireSeconds
        // stays unchanged, that is the most recently sent request.
        Request latest = map.values().stream()
                .max(Comparator.comparingLong(Request::expiresAtNanos))
                .orElse(null);
        if (latest == null) {
            return Optional.empty();
        }
        map.remove(latest.from());
        return Optional.of(latest);
    }

    /** Accepts a request and performs the warmup-gated teleport. */
    void accept(Player receiver, String senderName) {
        Optional<Request> opt = popRequest(receiver, senderName);
        if (opt.isEmpty()) {
            say.no(receiver, Component.translatable("w-essentials.tpa.none"));
            return;
        }
        Request req = opt.get();
        // popRequest has already removed the request, so one whose sender has gone offline is used
        // up and only reported as none.
        Player sender = Bukkit.getPlayer(req.from());
        if (sender == null || !sender.isOnline()) {
            say.no(receiver, Component.translatable("w-essentials.tpa.none"));
            return;
        }
        say.ok(receiver, Component.translatable("w-essentials.tpa.accepted",
                Argument.string("player", sender.getName())));
        say.ok(sender, Component.translatable("w-essentials.tpa.accepted-sender",
                Argument.string("player", receiver.getName())));
        int warmup = config.get().tpa().warmupSeconds();
        // With here set, the receiver travels to the sender, and otherwise the sender travels to
        // the receiver. The destination is fixed now, so later movement by the other player during
        // the warmup is ignored.
        if (req.here()) {
            teleporter.teleportWithWarmup(receiver, sender.getLocation(), warmup, null);
        } else {
            teleporter.teleportWithWarmup(sender, receiver.getLocation(), warmup, null);
        }
    }

    /** Denies a request and tells the sender if they are online. */
    void deny(Player receiver, String senderName) {
        Optional<Request> opt = popRequest(receiver, senderName);
        if (opt.isEmpty()) {
            say.no(receiver, Component.translatable("w-essentials.tpa.none"));
            return;
        }
        Player sender = Bukkit.getPlayer(opt.get().from());
        // "player" stands in for the name when the sender can't be found.
        String name = sender != null ? sender.getName() : "player";
        say.send(receiver, Component.translatable("w-essentials.tpa.denied", Argument.string("player", name)), "cancel");
        if (sender != null && sender.isOnline()) {
            say.no(sender, Component.translatable("w-essentials.tpa.denied-sender",
                    Argument.string("player", receiver.getName())));
        }
    }
}
