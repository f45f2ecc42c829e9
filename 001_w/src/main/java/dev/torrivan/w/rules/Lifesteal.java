package dev.torrivan.w.rules;

import dev.torrivan.w.api.JournalEvent;
import dev.torrivan.w.api.JournalService;
import dev.torrivan.w.api.WStorage;

import io.papermc.paper.ban.BanListType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Lifesteal: every player gains a max-health bonus per heart owned.
 * Killing another player steals hearts (config-driven amount); fully
 * drained hearts eliminate (ban or spectator, per config). Hearts can be
 * withdrawn as craft-prohibited, display-named items.
 *
 * <p>The max-health attribute is always DERIVED from the heart count on
 * state changes (min 1 heart = 2 max health) — never stored separately,
 * so external attribute changers just get reset on the next heart event.
 */
final class Lifesteal implements Listener {

    /**
     * One statement creating the table. The upsert in save() relies on player_uuid being the
     * primary key for its ON CONFLICT clause.
     */
    static final List<String> MIGRATIONS = List.of("""
            CREATE TABLE w_rules_lifesteal (
              player_uuid TEXT PRIMARY KEY,
              hearts INTEGER NOT NULL,
              eliminated INTEGER NOT NULL DEFAULT 0) WITHOUT ROWID;
            """);

    private final Plugin host;
    private final Supplier<RulesConfig> config;
    private final WStorage storage;
    private final JournalService journal;
    private final NamespacedKey heartItemKey;
    /** Combat tagging's last attacker for a victim, or null when untagged. */
    private final java.util.function.Function<UUID, UUID> combatKiller;

    /**
     * Hearts per player. An entry appears on join, revive or change and is never removed, so a
     * player who quit keeps their last value here.
     */
    private final Map<UUID, Integer> heartsCache = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> eliminatedCache = new ConcurrentHashMap<>();
    /**
     * Players whose stored row has been read, or whose state was set by revive. Withdrawing, heart
     * items and deaths wait for anyone not in here, so none saves a value derived from the default
     * starting hearts over a stored row.
     */
    private final java.util.Set<UUID> loadedFromDb = ConcurrentHashMap.newKeySet();
    /** Players revived while offline as spectators; their next join puts them back in survival. */
    private final java.util.Set<UUID> revivedOffline = ConcurrentHashMap.newKeySet();

    Lifesteal(Plugin host, Supplier<RulesConfig> config, WStorage storage,
              JournalService journal, NamespacedKey heartItemKey,
              java.util.function.Function<UUID, UUID> combatKiller) {
        this.host = host;
        this.config = config;
        this.storage = storage;
        this.journal = journal;
        this.heartItemKey = heartItemKey;
        // Replaced with a function that always returns null, so onDeath can call it without a null
        // check.
        this.combatKiller = combatKiller == null ? id -> null : combatKiller;
        // Without storage there is no table, save() does nothing and all state lives only in the
        // caches.
        if (storage != null) storage.migrate("w-rules", MIGRATIONS);
    }

    /** Current max hearts (cache, falling back to the configured start). */
    int hearts(UUID id) {
        // Returns the configured start for players whose row has not loaded yet, not their stored
        // value.
        return heartsCache.getOrDefault(id, config.get().lifesteal().startingHearts());
    }

    boolean isEliminated(UUID id) {
        // A missing entry counts as not eliminated.
        return Boolean.TRUE.equals(eliminatedCache.get(id));
    }

    // ---------------------------------------------------------------
    // Heart items
    // ---------------------------------------------------------------

    /** Builds a tagged, craft-prohibited heart item stack of {@code amount}. */
    ItemStack createHeartItem(int amount) {
        ItemStack item = new ItemStack(Material.NETHER_STAR, amount);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("Heart", NamedTextColor.RED)
                    .decoration(TextDecoration.ITALIC, false));
            meta.lore(List.of(Component.text(
                    "Right-click to gain +1 max heart.", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false)));
            // This marker is the only thing isHeartItem checks. The name and lore do not identify
            // a heart, so a renamed nether star does not count.
            meta.getPersistentDataContainer().set(heartItemKey, PersistentDataType.BYTE,
                    (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Whether {@code item} is a W heart item. */
    boolean isHeartItem(ItemStack item) {
        // Null, empty and meta-less stacks return early, before getItemMeta is reached.
        if (item == null || item.isEmpty() || !item.hasItemMeta()) return false;
        Byte marker = item.getItemMeta().getPersistentDataContainer()
                .get(heartItemKey, PersistentDataType.BYTE);
        return marker != null && marker == 1;
    }

    /**
     * Withdraws {@code amount} hearts into the player's inventory as heart
     * items, dropping whatever does not fit.
     *
     * @return {@code null} on success, or an error message key
     */
    String withdraw(Player player, int amount) {
        RulesConfig.Lifesteal cfg = config.get().lifesteal();
        if (!cfg.enabled() || !cfg.allowWithdraw()) return "w-rules.lifesteal.disabled";
        // Online since before Lifesteal was turned on: the row is read now, for the next try.
        if (!loaded(player)) return "w-rules.lifesteal.loading";
        if (amount <= 0) return "w-rules.lifesteal.withdraw.invalid";
        int current = hearts(player.getUniqueId());
        // The floor is at least 1 even when minHearts is 0, so withdrawing can never eliminate.
        // With 5 hearts and minHearts 0, amount 5 is refused and amount 4 leaves 1.
        int floor = Math.max(1, cfg.minHearts());
        if (current - amount < floor) return "w-rules.lifesteal.withdraw.too-few";

        int next = current - amount;
        setHearts(player, next, false);
        // Hearts become items, they do not vanish.
        Map<Integer, ItemStack> overflow =
                player.getInventory().addItem(createHeartItem(amount));
        // Items that do not fit drop at the player's feet.
        overflow.values().forEach(drop -> player.getWorld()
                .dropItemNaturally(player.getLocation(), drop));
        recordJournal("rules.lifesteal.withdraw", JournalEvent.Actor.player(player),
                null, "/withdraw " + amount, current, next);
        return null;
    }

    // ---------------------------------------------------------------
    // Admin revive
    // ---------------------------------------------------------------

    /**
     * Revives a player at the configured starting hearts: clears
     * elimination and any profile ban.
     */
    CompletableFuture<Void> revive(UUID targetId, String targetName, JournalEvent.Actor actor) {
        int start = config.get().lifesteal().startingHearts();
        int before = hearts(targetId);
        // The caches are written directly and the player is marked loaded, so withdraw works
        // without a rejoin. before is captured first so the journal shows the old count.
        heartsCache.put(targetId, start);
        eliminatedCache.put(targetId, false);
        loadedFromDb.add(targetId);

        // Lift an elimination ban so they can log in again.
        try {
            // Runtime exceptions here are swallowed so the online update, journal entry and save
            // still happen.
            OfflinePlayer offline = Bukkit.getOfflinePlayer(targetId);
            Bukkit.getBanList(BanListType.PROFILE).pardon(offline.getPlayerProfile());
        } catch (RuntimeException ignored) {
        }
        Player online = Bukkit.getPlayer(targetId);
        if (online != null) {
            applyMaxHealth(online, start);
            // Only spectators are switched back. Any other game mode is left as it is.
            if (online.getGameMode() == GameMode.SPECTATOR) {
                online.setGameMode(GameMode.SURVIVAL);
            }
            online.sendMessage(Component.translatable("w-rules.lifesteal.revived",
                    Argument.numeric("hearts", start)));
        } else {
            revivedOffline.add(targetId);
        }
        recordJournal("rules.lifesteal.revive", actor,
                new JournalEvent.Actor(targetId, targetName), "/revive", before, start);
        // The future completes once the row is written, or at once without storage.
        return save(targetId, start, false);
    }

    // ---------------------------------------------------------------
    // Hearts state
    // ---------------------------------------------------------------

    /** Sets hearts, derives max health, and persists. */
    void setHearts(Player player, int newHearts, boolean eliminated) {
        UUID id = player.getUniqueId();
        heartsCache.put(id, newHearts);
        eliminatedCache.put(id, eliminated);
        // An eliminated player's max health is left untouched. Otherwise 0 or fewer hearts are
        // clamped to 1, which is 2 HP.
        if (!eliminated) applyMaxHealth(player, Math.max(1, newHearts));
        // The save result is not awaited here.
        save(id, newHearts, eliminated);
    }

    /** Derives max health from hearts (2 HP per heart, min 1 heart). */
    static void applyMaxHealth(Player player, int hearts) {
        AttributeInstance attr = player.getAttribute(Attribute.MAX_HEALTH);
        if (attr == null) return;
        // 10 hearts gives 20.0 and 0 hearts gives 2.0. The base value is replaced, not added to.
        double maxHp = Math.max(2.0, hearts * 2.0);
        attr.setBaseValue(maxHp);
        // Current health is lowered so it never exceeds the new maximum.
        if (player.getHealth() > maxHp) player.setHealth(maxHp);
    }

    // ---------------------------------------------------------------
    // Listeners
    // ---------------------------------------------------------------

    @EventHandler
    void onJoin(PlayerJoinEvent event) {
        load(event.getPlayer());
    }

    /** Reads the player's row and applies it; on join, and from withdraw for a player not read yet. */
    private void load(Player player) {
        RulesConfig.Lifesteal cfg = config.get().lifesteal();
        if (!cfg.enabled()) return;
        UUID id = player.getUniqueId();
        if (storage != null) {
            // The row is read asynchronously, so anything that changes the player is handed to the
            // player's own scheduler below.
            storage.read(c -> {
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT hearts, eliminated FROM w_rules_lifesteal WHERE player_uuid = ?")) {
                    ps.setString(1, id.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) return new int[]{rs.getInt(1), rs.getInt(2)};
                        return null;
                    }
                }
            }).thenAccept(row -> {
                // With no row the player gets starting hearts and is not eliminated. Nothing is
                // written until the first change.
                int h = row != null ? row[0] : cfg.startingHearts();
                boolean elim = row != null && row[1] != 0;
                heartsCache.put(id, h);
                eliminatedCache.put(id, elim);
                loadedFromDb.add(id);
                if (player.isOnline()) {
                    try {
                        player.getScheduler().run(host, task -> {
                            // Eliminated players in SPECTATOR mode are put back into spectator on
                            // every join. Everyone else just has max health derived.
                            if (elim && cfg.eliminationMode()
                                    == RulesConfig.EliminationMode.SPECTATOR) {
                                player.setGameMode(GameMode.SPECTATOR);
                            } else {
                                if (revivedOffline.remove(id) && player.getGameMode() == GameMode.SPECTATOR) {
                                    player.setGameMode(GameMode.SURVIVAL);
                                }
                                applyMaxHealth(player, Math.max(1, h));
                            }
                        }, null);
                    } catch (RuntimeException ignored) {
                        // If scheduling throws, max health is applied directly on the current
                        // thread.
                        applyMaxHealth(player, Math.max(1, h));
                    }
                }
            });
        } else {
            // Without storage the first join gets starting hearts, and later joins reuse the
            // cached count.
            int h = heartsCache.computeIfAbsent(id, k -> cfg.startingHearts());
            loadedFromDb.add(id);
            applyMaxHealth(player, Math.max(1, h));
        }
    }

    @EventHandler
    void onQuit(PlayerQuitEvent event) {
        // On quit only the loaded mark is dropped, so after a rejoin withdraw waits for a fresh
        // read.
        loadedFromDb.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGH)
    void onPrepareCraft(PrepareItemCraftEvent event) {
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (isHeartItem(item)) {
                // Clearing the result hides the recipe output. onCraft also cancels the craft
                // itself.
                event.getInventory().setResult(null);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onCraft(CraftItemEvent event) {
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (isHeartItem(item)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onDeath(PlayerDeathEvent event) {
        RulesConfig.Lifesteal cfg = config.get().lifesteal();
        Player victim = event.getPlayer();
        // Spectators, such as eliminated players, lose nothing more.
        if (!cfg.enabled() || victim.getGameMode() == GameMode.SPECTATOR) return;

        Player killer = victim.getKiller();
        if (killer == null) {
            // No direct killer: credit the last player who tagged the
            // victim in combat, if still online.
            UUID taggedBy = combatKiller.apply(victim.getUniqueId());
            // getPlayer returns null for an offline tagger. That death then goes to the
            // natural-death branch.
            if (taggedBy != null) killer = Bukkit.getPlayer(taggedBy);
        }
        // A count not read yet would be derived from the starting hearts and saved over the
        // stored row, so the death changes no hearts until both players are read.
        if (!loaded(victim) || killer != null && !loaded(killer)) return;
        if (killer != null && !killer.equals(victim)) {
            // PvP kill: steal hearts.
            int victimBefore = hearts(victim.getUniqueId());
            // For example, with heartsPerKill 2, victim 3 and minHearts 2, the result is min(2, 1)
            // = 1. The victim never drops below minHearts.
            int delta = Math.min(cfg.heartsPerKill(),
                    Math.max(0, victimBefore - cfg.minHearts()));
            // Returning also skips the natural-death loss, so a victim at the floor loses nothing.
            if (delta <= 0) return; // clean death at the floor: no further tax.
            int victimAfter = victimBefore - delta;
            // Elimination is possible only when minHearts is 0, because delta otherwise stops at
            // the floor.
            boolean eliminated = victimAfter <= 0 && cfg.minHearts() == 0;
            setHearts(victim, victimAfter, eliminated);

            int killerBefore = hearts(killer.getUniqueId());
            // For example, with maxHearts 20, a killer at 19 and delta 2, the killer ends at 20,
            // gains 1, and the overflow of 1 becomes an item.
            int killerAfter = Math.min(cfg.maxHearts(), killerBefore + delta);
            int gained = killerAfter - killerBefore;
            if (gained > 0) {
                setHearts(killer, killerAfter, false);
                killer.sendMessage(Component.translatable("w-rules.lifesteal.stole",
                        Argument.numeric("hearts", gained),
                        Argument.string("victim", victim.getName()),
                        Argument.numeric("total", killerAfter)));
            }
            int overflow = delta - gained;
            if (overflow > 0) {
                // Hearts over the killer's cap become a heart item rather
                // than vanishing.
                Map<Integer, ItemStack> left =
                        killer.getInventory().addItem(createHeartItem(overflow));
                for (ItemStack drop : left.values()) {
                    killer.getWorld().dropItemNaturally(killer.getLocation(), drop);
                }
            }
            if (eliminated) {
                eliminate(victim, cfg);
            } else {
                victim.sendMessage(Component.translatable("w-rules.lifesteal.lost",
                        Argument.numeric("hearts", delta),
                        Argument.numeric("total", victimAfter)));
            }
            recordJournal("rules.lifesteal.steal", JournalEvent.Actor.player(killer),
                    JournalEvent.Actor.player(victim), "pvp-kill", victimBefore, victimAfter);
        } else if (cfg.loseHeartOnNaturalDeath()) {
            int before = hearts(victim.getUniqueId());
            // A natural death takes exactly one heart, and only from players above minHearts.
            if (before > cfg.minHearts()) {
                int after = before - 1;
                boolean eliminated = after <= 0 && cfg.minHearts() == 0;
                setHearts(victim, after, eliminated);
                if (eliminated) {
                    eliminate(victim, cfg);
                } else {
                    victim.sendMessage(Component.translatable("w-rules.lifesteal.lost",
                            Argument.numeric("hearts", 1), Argument.numeric("total", after)));
                }
            }
        }
    }

    @EventHandler
    void onInteract(PlayerInteractEvent event) {
        // getHand() is null for physical actions, so those are rejected here along with
        // non-right-clicks.
        if (event.getHand() != EquipmentSlot.HAND
                && event.getHand() != EquipmentSlot.OFF_HAND) return;
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        RulesConfig.Lifesteal cfg = config.get().lifesteal();
        if (!cfg.enabled()) return;
        ItemStack item = event.getItem();
        if (!isHeartItem(item)) return;
        // The event is cancelled even at the cap, so the nether star's vanilla use never runs.
        event.setCancelled(true);

        Player player = event.getPlayer();
        // As in withdraw: the item is kept until the stored count is read.
        if (!loaded(player)) {
            player.sendMessage(Component.translatable("w-rules.lifesteal.loading"));
            return;
        }
        int before = hearts(player.getUniqueId());
        if (before >= cfg.maxHearts()) {
            player.sendMessage(Component.translatable("w-rules.lifesteal.max",
                    Argument.numeric("max", cfg.maxHearts())));
            return;
        }
        // Exactly one item is consumed per click. At 0 the stack in that hand empties.
        item.setAmount(item.getAmount() - 1);
        int after = before + 1;
        setHearts(player, after, false);
        player.sendMessage(Component.translatable("w-rules.lifesteal.used",
                Argument.numeric("total", after)));
        recordJournal("rules.lifesteal.consume", JournalEvent.Actor.player(player),
                null, "used-heart-item", before, after);
    }

    // ---------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------

    private void eliminate(Player victim, RulesConfig.Lifesteal cfg) {
        Bukkit.broadcast(Component.translatable("w-rules.lifesteal.eliminated",
                Argument.string("player", victim.getName())));
        if (cfg.eliminationMode() == RulesConfig.EliminationMode.BAN) {
            // A null expiry makes the profile ban permanent, and the player is kicked. revive()
            // lifts it through the profile ban list.
            victim.ban("You ran out of hearts on this Lifesteal server.", (java.time.Instant) null,
                    "W Rules", true);
        } else {
            victim.setGameMode(GameMode.SPECTATOR);
        }
    }

    /** Whether the player's row has been read (always, without storage); if not, it is read now. */
    private boolean loaded(Player player) {
        if (storage == null || loadedFromDb.contains(player.getUniqueId())) return true;
        load(player);
        return false;
    }

    private CompletableFuture<Void> save(UUID id, int hearts, boolean eliminated) {
        if (storage == null) return CompletableFuture.completedFuture(null);
        // Upsert: inserts a row on first save and overwrites hearts and eliminated afterwards.
        return storage.write(c -> {
            try (PreparedStatement ps = c.prepareStatement("""
                    INSERT INTO w_rules_lifesteal (player_uuid, hearts, eliminated) VALUES (?, ?, ?)
                    ON CONFLICT (player_uuid) DO UPDATE SET hearts = excluded.hearts, eliminated = excluded.eliminated
                    """)) {
                ps.setString(1, id.toString());
                ps.setInt(2, hearts);
                ps.setInt(3, eliminated ? 1 : 0);
                ps.executeUpdate();
                return null;
            }
        });
    }

    private void recordJournal(String type, JournalEvent.Actor actor, JournalEvent.Actor subject,
                               String cause, int before, int after) {
        if (journal != null) {
            // Before and after are written as small JSON objects built from the integer heart
            // counts.
            journal.record("w-rules", new JournalEvent(type, actor, subject, cause,
                    "{\"hearts\":" + before + "}", "{\"hearts\":" + after + "}"));
        }
    }
}
