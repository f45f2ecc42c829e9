// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.BanEntry;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * A player kept in memory. What they are sent is printed as {@code [NAME] text}; action bars as
 * {@code [NAME/actionbar] text}, titles as {@code [NAME/title] text}, boss bars as {@code [NAME/bossbar] name}
 * (again on each rename), a kick as {@code [NAME/kick] text}. Sounds and particles print nothing; the particles
 * are kept in {@link #particles}.
 */
public final class StandinPlayer extends StandinEntity implements Player {

    private final StandinPlayerInventory inventory = new StandinPlayerInventory();
    private final StandinInventory enderChest = new StandinInventory(27);
    private final StandinDataContainer data = new StandinDataContainer();
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    /**
     * getValue returns the base value with no modifiers applied, unlike Paper, where attribute
     * modifiers change the value.
     */
    private final AttributeInstance maxHealth = new AttributeInstance() {
        private volatile double base = 20;
        @Override public void setBaseValue(double value) { base = value; }
        @Override public double getValue() { return base; }
    };
    private volatile boolean op, playedBefore, allowFlight, flying, sleepingIgnored, affectsSpawning = true;
    private volatile long lastLogin, lastSeen, playTicks;
    private volatile double health = 20;
    private volatile int food = 20, fireTicks, level;
    private volatile float saturation = 5, exhaustion;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile Component displayName, playerListName;
    private volatile Player killer;
    private volatile InventoryView openView;
    /** Each particle shown to the player, as "PARTICLE x z" and a dust's colour, for the tests to read. */
    public final List<String> particles = new CopyOnWriteArrayList<>();

    public StandinPlayer(StandinServer server, String name) {
        super(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name,
                EntityType.PLAYER, server.world("world").getSpawnLocation());
    }

    // --- what the server and the host call ---

    /** Called as the player comes online. */
    void joined() {
        lastLogin = System.currentTimeMillis();
    }

    /** Called as the player goes offline; a later join counts as having played before. */
    void left() {
        lastSeen = System.currentTimeMillis();
        playTicks += (lastSeen - lastLogin) / 50;
        playedBefore = true;
    }

    /** Grants or denies a permission for this player, over the declared defaults. */
    public void permit(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public void addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setStatistic(Statistic statistic, int ticks) {
        // The statistic argument is ignored, so setting any statistic sets the play time, unlike
        // Paper, which keeps each statistic apart.
        playTicks = ticks - (isOnline() ? (System.currentTimeMillis() - lastLogin) / 50 : 0);
    }

    public int getFoodLevel() { return food; }
    public float getSaturation() { return saturation; }
    public float getExhaustion() { return exhaustion; }
    public int getFireTicks() { return fireTicks; }
    public boolean isFlying() { return flying; }
    public boolean isSleepingIgnored() { return sleepingIgnored; }
    public boolean getAffectsSpawning() { return affectsSpawning; }

    /** The inventory this player has open, or null. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    // --- the sender and audience ---

    @Override
    public Locale locale() {
        // Always US English, unlike Paper, which gives the locale the client has chosen.
        return Locale.US;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + getName() + "] " + server.render(message, locale()));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("[" + getName() + "/actionbar] " + server.render(message, locale()));
    }

    @Override
    public void showTitle(Title title) {
        server.print("[" + getName() + "/title] " + server.render(title.title(), locale()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        server.print("[" + getName() + "/bossbar] " + server.render(bar.name(), locale()));
        // A renamed bar is printed again, so a countdown shows each step.
        bar.addListener(new BossBar.Listener() {
            @Override
            public void bossBarNameChanged(BossBar b, Component oldName, Component newName) {
                server.print("[" + getName() + "/bossbar] " + server.render(newName, locale()));
            }
        });
    }

    @Override
    public void hideBossBar(BossBar bar) {
        server.print("[" + getName() + "/bossbar] hidden");
    }

    @Override
    public void showDialog(DialogLike dialog) {
        server.dialogs().show(this, dialog);
    }

    @Override
    public void closeDialog() {
        server.dialogs().close(this);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.permitted(this, permission);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return Stream.concat(permissions.entrySet().stream().map(e -> new PermissionAttachmentInfo(e.getKey(), e.getValue())),
                server.effectivePermissions(this).stream().filter(p -> !permissions.containsKey(p.getPermission())))
                .collect(Collectors.toSet());
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean performCommand(String command) {
        return server.commands().dispatch(this, command);
    }

    @Override
    public void kick(Component message) {
        server.print("[" + getName() + "/kick] " + server.render(message, locale()));
        server.quit(getName());
    }

    // --- the offline player ---

    @Override
    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public long getLastLogin() {
        return lastLogin;
    }

    @Override
    public long getLastSeen() {
        return isOnline() ? System.currentTimeMillis() : lastSeen;
    }

    /** PLAY_ONE_MINUTE counts ticks online. */
    @Override
    public int getStatistic(Statistic statistic) {
        // Every statistic reads back the ticks online, while Paper returns each statistic's own
        // count.
        return (int) (playTicks + (isOnline() ? (System.currentTimeMillis() - lastLogin) / 50 : 0));
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return new StandinBans.Profile(getUniqueId(), getName());
    }

    @Override
    public boolean isBanned() {
        return server.bans().banned(getUniqueId());
    }

    @Override
    public BanEntry<PlayerProfile> ban(String reason, Instant expires, String source) {
        return server.bans().add(getPlayerProfile(), reason, expires, source);
    }

    @Override
    public BanEntry<PlayerProfile> ban(String reason, Instant expires, String source, boolean kick) {
        BanEntry<PlayerProfile> entry = ban(reason, expires, source);
        if (kick) kick(Component.text(reason == null ? "You are banned from this server." : reason));
        return entry;
    }

    // --- the entity ---

    /** Fires PlayerTeleportEvent (cause PLUGIN) and moves the player unless it is cancelled. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to, PlayerTeleportEvent.TeleportCause.PLUGIN);
        server.callEvent(event);
        if (event.isCancelled()) return CompletableFuture.completedFuture(false);
        location = event.getTo();
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public boolean isDead() {
        return health <= 0;
    }

    @Override
    public Component displayName() {
        return displayName == null ? Component.text(getName()) : displayName;
    }

    @Override
    public void displayName(Component name) {
        displayName = name;
    }

    @Override
    public void playerListName(Component name) {
        playerListName = name;
    }

    public Component playerListName() {
        return playerListName == null ? Component.text(getName()) : playerListName;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        // Any value is stored, unlike Paper, which throws IllegalArgumentException for health
        // below zero or above the maximum health.
        this.health = health;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute but MAX_HEALTH gives null, while Paper returns an instance for each
        // attribute a player has, such as movement speed.
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    @Override
    public void setFoodLevel(int food) {
        this.food = food;
    }

    @Override
    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public void setExhaustion(float exhaustion) {
        this.exhaustion = exhaustion;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effects.values());
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        if (!allow) flying = false;
    }

    @Override
    public void setFlying(boolean flying) {
        // Flying can be switched on without allowFlight, unlike Paper, which throws
        // IllegalArgumentException when flight is not allowed.
        this.flying = flying;
    }

    @Override
    public void setSleepingIgnored(boolean ignored) {
        sleepingIgnored = ignored;
    }

    @Override
    public void setAffectsSpawning(boolean affects) {
        affectsSpawning = affects;
    }

    @Override
    public StandinPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        openView = new StandinInventoryView(this, inventory, "");
        return openView;
    }

    @Override
    public StandinDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean canSee(Player other) {
        return !hidden.contains(other.getUniqueId());
    }

    @Override
    public void hidePlayer(Plugin plugin, Player other) {
        // The plugin is ignored, so a single showPlayer undoes hides from several plug-ins; Paper
        // keeps the other player hidden until every plug-in that hid them shows them again.
        hidden.add(other.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player other) {
        hidden.remove(other.getUniqueId());
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
            double offsetX, double offsetY, double offsetZ, double extra, T data) {
        // Only the particle, x, z and a dust's colour are recorded; y, count, offsets and extra
        // are dropped.
        particles.add(particle + " " + x + " " + z + (data instanceof Particle.DustOptions dust ? " " + dust.getColor() : ""));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinPlayer p && p.getUniqueId().equals(getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return "StandinPlayer{" + getName() + "}";
    }
}
