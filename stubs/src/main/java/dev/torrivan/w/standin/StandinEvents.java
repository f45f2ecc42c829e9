// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * The host's fight and life verbs, run on the main thread; each prints {@code [NAME/verb] outcome}:
 * attack NAME TARGET [arrow|pet] (a hit by hand, an arrow NAME shot or NAME's tamed wolf, on a player
 * or on the nearest entity of a type such as VILLAGER),
 * potion NAME TARGET [lingering] (a harmful splash or cloud NAME threw), pearl NAME (throws an ender
 * pearl), glide NAME (opens elytra), eat NAME (the item in hand), die NAME [KILLER] (the inventory is
 * kept or dropped as the death event leaves it), spawn NAME TYPE [n] (mobs at NAME's feet, spawning
 * naturally), craft NAME RESULT (a crafting grid offers RESULT), smith NAME BASE RESULT (a smithing
 * table upgrades or trims BASE into RESULT); these two print what is offered, or nothing.
 */
final class StandinEvents {

    private StandinEvents() {
    }

    static void run(StandinServer server, String[] words) {
        StandinPlayer player = server.player(words[1]);
        String outcome = switch (words[0]) {
            case "attack" -> attack(server, player, StandinWorldEvents.target(server, player, words[2]), words.length > 3 ? words[3] : "");
            case "potion" -> potion(player, server.player(words[2]), words.length > 3 && words[3].equals("lingering"));
            case "pearl" -> blocked(server, new ProjectileLaunchEvent(new Pearl(server, player))) ? "blocked" : "thrown";
            case "glide" -> blocked(server, new EntityToggleGlideEvent(player, true)) ? "blocked" : "gliding";
            case "eat" -> eat(server, player);
            case "die" -> die(server, player, words.length > 2 ? server.player(words[2]) : null);
            case "craft" -> {
                Bench grid = new Bench(null, new ItemStack(Material.valueOf(words[2])));
                server.callEvent(new PrepareItemCraftEvent(grid, new StandinInventoryView(player, grid, "")));
                yield offered(grid.getResult());
            }
            case "smith" -> {
                PrepareSmithingEvent event = new PrepareSmithingEvent(
                        new Bench(new ItemStack(Material.valueOf(words[2])), null), new ItemStack(Material.valueOf(words[3])));
                server.callEvent(event);
                yield offered(event.getResult());
            }
            default -> spawn(server, player, EntityType.valueOf(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1);
        };
        server.print("[" + player.getName() + "/" + words[0] + "] " + outcome);
    }

    private static String attack(StandinServer server, Player attacker, Entity target, String how) {
        Entity damager = switch (how) {
            // The arrow is a Shot, which is a ThrownPotion and not an Arrow as in Paper, so a
            // listener that checks for AbstractArrow will not match it.
            case "arrow" -> new Shot(server, EntityType.ARROW, attacker, List.of());
            case "pet" -> new Pet(server, attacker.getUniqueId(), attacker.getLocation());
            default -> attacker;
        };
        // A pet answers for its own bite; an arrow's cause is its shooter.
        Entity causing = damager instanceof Shot ? attacker : damager;
        return target.getName() + (blocked(server, new EntityDamageByEntityEvent(target,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, () -> causing, damager)) ? " blocked" : " hit");
    }

    private static String potion(StandinPlayer thrower, Player target, boolean lingering) {
        if (lingering) {
            List<LivingEntity> affected = new ArrayList<>(List.of(target));
            thrower.server.callEvent(new AreaEffectCloudApplyEvent(new Cloud(thrower.server, thrower), affected));
            return target.getName() + (affected.contains(target) ? " poisoned" : " spared");
        }
        Map<LivingEntity, Double> hit = new LinkedHashMap<>(Map.of(target, 1.0));
        PotionSplashEvent event = new PotionSplashEvent(new Shot(thrower.server, EntityType.SPLASH_POTION, thrower,
                List.of(new PotionEffect(PotionEffectType.POISON, 900, 0))), hit);
        thrower.server.callEvent(event);
        return target.getName() + (event.getIntensity(target) > 0 ? " poisoned" : " spared");
    }

    private static String eat(StandinServer server, Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(player, item);
        server.callEvent(event);
        if (event.isCancelled()) return item.getType() + " blocked";
        item.setAmount(item.getAmount() - 1);
        return item.getType() + " eaten";
    }

    /** Fires PlayerDeathEvent with the inventory as drops, then keeps or clears as the event leaves it. */
    private static String die(StandinServer server, StandinPlayer player, Player killer) {
        player.setKiller(killer);
        player.setHealth(0);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && !item.isEmpty()) drops.add(item);
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, Math.min(player.getLevel() * 7, 100));
        server.callEvent(event);
        if (!event.getKeepInventory()) {
            for (int slot = 0; slot < player.getInventory().getSize(); slot++) player.getInventory().setItem(slot, null);
        }
        if (!event.getKeepLevel()) player.setLevel(event.getNewLevel());
        List<String> kept = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && !item.isEmpty()) kept.add(item.getType() + " x" + item.getAmount());
        }
        return "dropped " + event.getDrops().stream().map(i -> i.getType() + " x" + i.getAmount()).toList()
                + " and " + (event.shouldDropExperience() ? event.getDroppedExp() : 0) + " exp, kept " + kept
                + " and level " + player.getLevel();
    }

    private static String spawn(StandinServer server, Player player, EntityType type, int count) {
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            String name = type.name().charAt(0) + type.name().substring(1).toLowerCase(java.util.Locale.ROOT);
            // Every type other than VILLAGER is built as a Monster, so even a passive type such as
            // COW counts as an Enemy, unlike in Paper.
            LivingEntity mob = type == EntityType.VILLAGER ? new StandinEntity.Villager(server, name, type, player.getLocation())
                    : new StandinEntity.Monster(server, name, type, player.getLocation());
            CreatureSpawnEvent event = new CreatureSpawnEvent(mob, CreatureSpawnEvent.SpawnReason.NATURAL);
            server.callEvent(event);
            if (!event.isCancelled()) {
                ((StandinWorld) player.getWorld()).addEntity(mob);
                spawned++;
            }
        }
        return spawned + " of " + count + " " + type;
    }

    private static String offered(ItemStack result) {
        return result == null ? "nothing" : result.getType().name();
    }

    /** A crafting grid (empty, offering its result) or a smithing table (its base item in slot 0). */
    static final class Bench extends StandinInventory implements CraftingInventory, SmithingInventory {
        private ItemStack result;

        Bench(ItemStack base, ItemStack result) {
            super(9);
            setItem(0, base);
            this.result = result;
        }

        @Override public ItemStack getResult() { return result; }
        @Override public void setResult(ItemStack result) { this.result = result; }
        @Override public ItemStack[] getMatrix() { return getContents(); }
        /**
         * Reads slot 0, whereas in Paper's SmithingInventory slot 0 holds the template and the
         * equipment sits in slot 1.
         */
        @Override public ItemStack getInputEquipment() { return getItem(0); }
    }

    private static <E extends org.bukkit.event.Event & org.bukkit.event.Cancellable> boolean blocked(StandinServer server, E event) {
        server.callEvent(event);
        return event.isCancelled();
    }

    /** An arrow or a thrown potion. */
    static final class Shot extends StandinEntity implements ThrownPotion {
        private final ProjectileSource shooter;
        private final List<PotionEffect> effects;

        Shot(StandinServer server, EntityType type, Player shooter, List<PotionEffect> effects) {
            super(server, UUID.randomUUID(), type.name(), type, shooter.getLocation());
            this.shooter = shooter;
            this.effects = effects;
        }

        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public java.util.Collection<PotionEffect> getEffects() { return effects; }
    }

    static final class Pearl extends StandinEntity implements EnderPearl {
        private final Player shooter;

        Pearl(StandinServer server, Player shooter) {
            super(server, UUID.randomUUID(), "Ender Pearl", EntityType.ENDER_PEARL, shooter.getLocation());
            this.shooter = shooter;
        }

        @Override public ProjectileSource getShooter() { return shooter; }
    }

    /** A lingering poison cloud. */
    static final class Cloud extends StandinEntity implements AreaEffectCloud {
        private final Player source;

        Cloud(StandinServer server, Player source) {
            super(server, UUID.randomUUID(), "Area Effect Cloud", EntityType.AREA_EFFECT_CLOUD, source.getLocation());
            this.source = source;
        }

        @Override public ProjectileSource getSource() { return source; }
        @Override public PotionType getBasePotionType() { return PotionType.POISON; }
        @Override public List<PotionEffect> getCustomEffects() { return List.of(); }
    }

    /** A tamed wolf. */
    static final class Pet extends StandinEntity implements Tameable {
        private final UUID owner;

        Pet(StandinServer server, UUID owner, Location at) {
            // Only Tameable, not the Wolf interface a Paper wolf implements, even though its type
            // is WOLF.
            super(server, UUID.randomUUID(), "Wolf", EntityType.WOLF, at);
            this.owner = owner;
        }

        @Override public UUID getOwnerUniqueId() { return owner; }
    }
}
