/*
 * VaultEconomy adapts the float-based, name-or-player Vault 1.x economy API onto an EconomyService
 * that keeps integer minor units in one configured currency. Incoming doubles are rounded half-up
 * to the currency's decimals by minor(), and results are turned back into doubles by major(). A
 * deposit is a transfer from Account.WORLD to the player, and a withdrawal is the reverse. Each
 * transfer is journaled with the calling plugin as actor, found by walking the stack. Player names
 * resolve only through Bukkit's offline-player cache, world arguments are ignored, and bank calls
 * answer NOT_IMPLEMENTED.
 */
package dev.torrivan.w.economy;

import dev.torrivan.w.api.EconomyService;
import dev.torrivan.w.api.JournalEvent;

import io.papermc.paper.plugin.provider.classloader.ConfiguredPluginClassLoader;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/**
 * The legacy {@link Economy} service. Vault 1.x is a float API; the integer-
 * minor core is reached by rounding to the currency's precision, and a concrete
 * balance is answerable only where one is local to Bukkit (cached offline names,
 * online players). Everything respects the currency and the journal's actor is
 * the calling plugin, which the class loader identifies.
 */
final class VaultEconomy implements Economy {

    /**
     * RETAIN_CLASS_REFERENCE is required for caller() to use getDeclaringClass on each frame;
     * without it StackWalker throws UnsupportedOperationException there.
     */
    private static final StackWalker STACK =
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final EconomyService economy;
    /**
     * Name of the plugin that registered this adapter, set by register(); caller() skips frames
     * belonging to it so the adapter's own plugin is never recorded as the actor.
     */
    private final String self;

    VaultEconomy(EconomyService economy, String self) {
        this.economy = economy;
        this.self = self;
    }

    /** The configured currency's exponent is the precision of Vault's float API. */
    private EconomyService.Currency currency() {
        return economy.currency();
    }

    /** A float amount reified at the configured precision, or {@code -1} when it cannot be. */
    long minor(double amount) {
        // NaN, infinities and negatives are turned away before BigDecimal.valueOf, which would
        // throw on a non-finite double; every caller reads -1 as an invalid amount.
        if (!Double.isFinite(amount) || amount < 0) {
            return -1;
        }
        try {
            // valueOf goes through the double's shortest decimal string, so with 2 decimals 1.005
            // becomes 1.01 and then 101 minor, and 0.004 rounds to 0, which move() treats as a
            // no-op; longValueExact throws once the unscaled value leaves the long range.
            return BigDecimal.valueOf(amount).setScale(currency().decimals(), RoundingMode.HALF_UP)
                    .unscaledValue().longValueExact();
        } catch (ArithmeticException e) {
            return -1; // beyond what any balance can hold
        }
    }

    /** Registers this adapter with the server's services manager. */
    static void register(Plugin plugin, EconomyService economy) {
        // The plugin's own name becomes the self value that caller() filters out.
        plugin.getServer().getServicesManager().register(Economy.class,
                new VaultEconomy(economy, plugin.getName()), plugin, ServicePriority.Normal);
    }

    /** An integer-minor amount as Vault's float. */
    double major(long minor) {
        // Example: 12345 minor at 2 decimals is 123.45; very large balances may not be exact as a
        // double.
        return BigDecimal.valueOf(minor, currency().decimals()).doubleValue();
    }

    /** The calling plugin, found on the stack; it owns the journal rows it causes. */
    private JournalEvent.Actor caller() {
        // Frames are walked from this method outward, and the first class loaded by a plugin class
        // loader that belongs neither to this plugin nor to Vault names the actor; calls with no
        // such frame, such as ones from server code, fall back to "Vault".
        Optional<String> name = STACK.walk(frames -> frames
                .map(f -> f.getDeclaringClass().getClassLoader())
                .filter(l -> l instanceof ConfiguredPluginClassLoader)
                .map(l -> ((ConfiguredPluginClassLoader) l).getConfiguration().getName())
                .filter(n -> !n.equals(self) && !n.equals("Vault"))
                .findFirst());
        return JournalEvent.Actor.system(name.orElse("Vault"));
    }

    /** The UUID-keyed core's name-keyed offline lookup, where a name has been seen. */
    private static OfflinePlayer cached(String name) {
        // A null name short-circuits, and an uncached name also yields null, so every name-based
        // overload treats both as an unknown player.
        return name == null ? null : Bukkit.getOfflinePlayerIfCached(name);
    }

    /**
     * Validation runs in order: unknown player, then an unrepresentable amount, then a zero
     * amount; only after that does the ledger transfer between the player and WORLD.
     */
    private EconomyResponse move(OfflinePlayer player, double amount, boolean deposit) {
        if (player == null) {
            return new EconomyResponse(0, 0, ResponseType.FAILURE, "Unknown player");
        }
        EconomyService.Account account = EconomyService.Account.player(player.getUniqueId());
        long minor = minor(amount);
        if (minor < 0) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE,
                    "Amount must be a positive number within the balance limit");
        }
        // An amount that rounds to zero succeeds without calling the ledger, so no journal row is
        // written.
        if (minor == 0) {
            return new EconomyResponse(0, getBalance(player), ResponseType.SUCCESS, null);
        }
        EconomyService.Result r = deposit
                ? economy.transfer(EconomyService.Account.WORLD, account, currency(), minor,
                        caller(), "Vault deposit")
                : economy.transfer(account, EconomyService.Account.WORLD, currency(), minor,
                        caller(), "Vault withdraw");
        return switch (r.status()) {
            // The reported amount is the rounded minor value converted back, not the double that
            // was passed in; the balance is the player's side, toBalance for a deposit and
            // fromBalance for a withdrawal.
            case OK -> new EconomyResponse(major(minor),
                    major(deposit ? r.toBalance() : r.fromBalance()), ResponseType.SUCCESS, null);
            // Reports the sending account's balance; in a withdrawal that is the player.
            case INSUFFICIENT_FUNDS -> new EconomyResponse(0, major(r.fromBalance()),
                    ResponseType.FAILURE, "Insufficient funds");
            // The balance is read again here because the result is not used for this status.
            case TOO_LARGE -> new EconomyResponse(0, getBalance(player), ResponseType.FAILURE,
                    "Balance limit reached");
        };
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "W Economy";
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        return currency().decimals();
    }

    @Override
    public String format(double amount) {
        return currency().format(BigDecimal.valueOf(amount));
    }

    @Override
    public String currencyNamePlural() {
        return currency().plural();
    }

    @Override
    public String currencyNameSingular() {
        return currency().singular();
    }

    // ---- accounts ----
    // Any known player, or a name Bukkit has cached, counts as having an account.

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        // Any non-null player counts, with no ledger lookup.
        return player != null;
    }

    @Override
    public boolean hasAccount(String player) {
        return cached(player) != null;
    }

    @Override
    public boolean hasAccount(String player, String world) {
        return hasAccount(player);
    }

    @Override
    public boolean hasAccount(OfflinePlayer player, String world) {
        return hasAccount(player);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        // Nothing is created; the result only says whether the player can be addressed, matching
        // hasAccount.
        return player != null;
    }

    @Override
    public boolean createPlayerAccount(String player) {
        return hasAccount(player);
    }

    @Override
    public boolean createPlayerAccount(String player, String world) {
        return hasAccount(player);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player, String world) {
        return hasAccount(player);
    }

    // ---- balances ----

    @Override
    public double getBalance(OfflinePlayer player) {
        // A null player, including an uncached name passed in by the String overloads, reads as 0.
        return player == null ? 0
                : major(economy.balance(EconomyService.Account.player(player.getUniqueId()),
                        currency()));
    }

    @Override
    public double getBalance(String player) {
        return getBalance(cached(player));
    }

    @Override
    public double getBalance(String player, String world) {
        return getBalance(cached(player));
    }

    @Override
    public double getBalance(OfflinePlayer player, String world) {
        return getBalance(player);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        // Rounding is applied before comparing, so at 2 decimals with a 500-minor balance,
        // has(4.995) rounds to 500 and returns true; a null player or an invalid amount returns
        // false.
        long minor = minor(amount);
        return player != null && minor >= 0 && economy
                .balance(EconomyService.Account.player(player.getUniqueId()), currency())
                >= minor;
    }

    @Override
    public boolean has(String player, double amount) {
        return has(cached(player), amount);
    }

    @Override
    public boolean has(String player, String world, double amount) {
        return has(cached(player), amount);
    }

    @Override
    public boolean has(OfflinePlayer player, String world, double amount) {
        return has(player, amount);
    }

    // ---- movement ----

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        // World arguments are dropped by every movement overload.
        return move(player, amount, false);
    }

    @Override
    public EconomyResponse withdrawPlayer(String player, double amount) {
        return move(cached(player), amount, false);
    }

    @Override
    public EconomyResponse withdrawPlayer(String player, String world, double amount) {
        return move(cached(player), amount, false);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, String world, double amount) {
        return move(player, amount, false);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return move(player, amount, true);
    }

    @Override
    public EconomyResponse depositPlayer(String player, double amount) {
        return move(cached(player), amount, true);
    }

    @Override
    public EconomyResponse depositPlayer(String player, String world, double amount) {
        return move(cached(player), amount, true);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, String world, double amount) {
        return move(player, amount, true);
    }

    // ---- banks: not supported, and said so rather than no-oped ----

    private static EconomyResponse noBanks() {
        // Carries a zero amount and a zero balance, since no bank is ever looked up.
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED,
                "W Economy has no banks");
    }

    @Override
    public EconomyResponse createBank(String bank, String player) {
        return noBanks();
    }

    @Override
    public EconomyResponse createBank(String bank, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public EconomyResponse deleteBank(String bank) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankBalance(String bank) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankHas(String bank, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankWithdraw(String bank, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankDeposit(String bank, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankOwner(String bank, String player) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankOwner(String bank, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankMember(String bank, String player) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankMember(String bank, OfflinePlayer player) {
        return noBanks();
    }

    @Override
    public List<String> getBanks() {
        // Returns an empty list because a list return type cannot carry the NOT_IMPLEMENTED status
        // the other bank calls use.
        return List.of();
    }
}
