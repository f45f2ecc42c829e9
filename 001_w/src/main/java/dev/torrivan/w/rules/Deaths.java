/*
 * Applies a keep-inventory mode to each player death and then charges a money penalty. onDeath
 * picks the mode through keepMode, rewrites the event's drops, level and experience to match, and
 * then calls charge whatever the mode. The penalty is a percentage of the balance, rounded down to
 * whole minor units and capped by a configured maximum converted into minor units. It is moved to
 * the world account.
 */
package dev.torrivan.w.rules;

import dev.torrivan.w.api.EconomyService;
import dev.torrivan.w.api.JournalEvent;

import java.math.RoundingMode;
import java.util.List;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.translation.Argument;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Keep-inventory modes and the money penalty on death. */
final class Deaths implements Listener {

    static final String KEEP_PERMISSION = "w.rules.keep-inventory";

    /** First slot after the hotbar (slots 0..8). */
    private static final int HOTBAR = 9;

    private final Supplier<RulesConfig> config;
    /**
     * Looked up only when a penalty percent is set; a null result skips the charge.
     */
    private final Supplier<EconomyService> economy;

    Deaths(Supplier<RulesConfig> config, Supplier<EconomyService> economy) {
        this.config = config;
        this.economy = economy;
    }

    /**
     * The mode that applies to this player: everything is kept with the keep permission,
     * otherwise the configured mode.
     */
    RulesConfig.KeepMode keepMode(Player player) {
        // The permission outranks the configured mode.
        if (player.hasPermission(KEEP_PERMISSION)) return RulesConfig.KeepMode.EVERYTHING;
        return config.get().keepInventory().mode();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    void onDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();
        RulesConfig.KeepMode mode = keepMode(player);

        // Experience dropped under the loss modes: seven per level, capped at 100. Example: level
        // 10 drops 70, level 20 drops 100.
        int vanillaExp = Math.min(player.getLevel() * 7, 100);

        switch (mode) {
            case EVERYTHING -> {
                event.setKeepInventory(true);
                // Drops are cleared too, so kept items are not also spilled on the ground.
                event.getDrops().clear();
                event.setKeepLevel(true);
                // Level and experience stay with the player and none is dropped.
                event.setDroppedExp(0);
            }
            case ITEMS -> {
                event.setKeepInventory(true);
                event.getDrops().clear();
                // Items are kept, but experience is lost and dropped.
                dropExperience(event, vanillaExp);
            }
            case EQUIPMENT -> {
                event.setKeepInventory(true);
                List<ItemStack> drops = event.getDrops();
                drops.clear();
                PlayerInventory inv = player.getInventory();
                // Hotbar and armor stay; the main inventory is emptied and dropped, except
                // items with curse of vanishing, which are removed without dropping.
                for (int slot = HOTBAR; slot < 36; slot++) {
                    ItemStack it = inv.getItem(slot);
                    if (it == null || it.isEmpty()) continue;
                    if (!it.containsEnchantment(Enchantment.VANISHING_CURSE)) drops.add(it);
                    // The slot is cleared for vanishing items too, so they are neither kept nor
                    // dropped; the stacks added to drops are the ones taken out of the inventory.
                    inv.setItem(slot, null);
                }
                dropExperience(event, vanillaExp);
            }
            // Any other mode leaves the event as the game set it; the penalty below still applies.
            default -> { }
        }

        // Charged after the inventory handling, for every mode.
        charge(player);
    }

    /** Drops the given experience and resets the player's level and bar. */
    private static void dropExperience(PlayerDeathEvent event, int exp) {
        // Every level and experience field is zeroed, so the player respawns with none.
        event.setKeepLevel(false);
        event.setShouldDropExperience(true);
        event.setDroppedExp(exp);
        event.setNewExp(0);
        event.setNewLevel(0);
        event.setNewTotalExp(0);
    }

    // --- the tax --------------------------------------------------------------

    private void charge(Player player) {
        RulesConfig.DeathPenalty penalty = config.get().deathPenalty();
        // With a zero percent the economy supplier is never called.
        EconomyService eco = penalty.moneyPercent() == 0 ? null : economy.get();
        if (eco == null) return;

        EconomyService.Currency currency = eco.currency();
        EconomyService.Account account = EconomyService.Account.player(player.getUniqueId());
        // Example: balance 12345, 10 percent and no maximum gives 1234.
        long amount = cost(eco.balance(account, currency), penalty, currency);
        if (amount <= 0) return;

        EconomyService.Result result = eco.transfer(account, EconomyService.Account.WORLD, currency,
                amount, JournalEvent.Actor.system("w-rules"), "died");
        // The confirmation is sent only when the transfer reports OK; other statuses are silent.
        if (result.status() == EconomyService.Status.OK) {
            player.sendMessage(Component.translatable("w-rules.death.charged",
                    Argument.string("amount", currency.format(amount)),
                    Argument.string("balance", currency.format(result.fromBalance()))));
        }
    }

    /**
     * The cost, whole minor units: a percentage of the balance, capped at the configured
     * maximum when that is positive.
     */
    static long cost(long balance, RulesConfig.DeathPenalty penalty, EconomyService.Currency currency) {
        // Zero or negative balances cost nothing.
        if (balance <= 0) return 0L;
        // Rounds down, so 1234.5 becomes 1234; longValueExact throws ArithmeticException if the
        // result does not fit in a long.
        long amount = java.math.BigDecimal.valueOf(balance)
                .multiply(java.math.BigDecimal.valueOf(penalty.moneyPercent()))
                .divide(java.math.BigDecimal.valueOf(100), 0, RoundingMode.DOWN)
                .longValueExact();
        long max = max(penalty, currency);
        // A maximum of zero or less means uncapped.
        return max > 0 ? Math.min(amount, max) : amount;
    }

    static long max(RulesConfig.DeathPenalty penalty, EconomyService.Currency currency) {
        // Converts the configured maximum into minor units. Example: 2.5 with a two-decimal
        // currency gives 250, rounding half up past the last minor digit.
        return new java.math.BigDecimal(penalty.moneyMax())
                .movePointRight(currency.decimals()).setScale(0, RoundingMode.HALF_UP)
                .longValueExact();
    }
}
