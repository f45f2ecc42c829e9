/*
 * VaultUnlockedEconomy adapts the UUID-keyed, BigDecimal Vault Unlocked API onto a Ledger that
 * holds long minor units per currency. Each request first resolves its currency with currency(id),
 * where null means the ledger default and an unknown id yields null, which the balance-changing
 * paths turn into a failure. Amounts are rounded half-up to the currency's decimals by minor() and
 * reported back exactly through major(). Deposits and withdrawals move funds between the player
 * and Account.WORLD, setTo rewrites a balance, the three-UUID move() transfers between two
 * players, and check() answers has and canWithdraw/canDeposit without writing. Every write names
 * the pluginName argument as actor, world names are ignored, and shared-account, rename and delete
 * calls answer false.
 */
package dev.torrivan.w.economy;

import dev.torrivan.w.api.EconomyService;
import dev.torrivan.w.api.JournalEvent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.milkbowl.vault2.economy.AccountPermission;
import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;
import net.milkbowl.vault2.economy.EconomyResponse.ResponseType;
import net.milkbowl.vault2.economy.MultiEconomyResponse;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/**
 * The Vault Unlocked economy service: a request without a currency id is answered
 * at the ledger's default currency, and an id the ledger does not know is rejected.
 * Everything respects the currency, reifies an {@link BigDecimal} at the currency's
 * precision, and journals a movement with the calling plugin as the actor. Shared
 * accounts, owners and members are out of the model and answered as "no".
 */
final class VaultUnlockedEconomy implements Economy {

    /**
     * Actor name used when the caller passes a null or blank plugin name.
     */
    private static final String FALLBACK_ACTOR = "VaultUnlocked";

    private final Ledger ledger;
    /**
     * Maps an account UUID to a display name; a null result means no name is known, and each
     * caller handles that itself.
     */
    private final Function<UUID, String> names;

    VaultUnlockedEconomy(Ledger ledger, Function<UUID, String> names) {
        this.ledger = ledger;
        this.names = names;
    }

    /** Registers this adapter with the server's services manager. */
    static void register(Plugin plugin, Ledger ledger, Function<UUID, String> names) {
        // Registers at Normal priority under the Vault Unlocked Economy interface.
        plugin.getServer().getServicesManager().register(Economy.class,
                new VaultUnlockedEconomy(ledger, names), plugin, ServicePriority.Normal);
    }

    private EconomyService.Currency currency(String id) {
        // Ids are lower-cased before lookup, so "Gold" and "gold" resolve alike; an unknown id
        // returns null, which every caller must check before use.
        return id == null ? ledger.currency()
                : ledger.currency(id.toLowerCase(Locale.ROOT)).orElse(null);
    }

    /** An integer-minor balance as Vault's decimal, exact at the currency's precision. */
    private static BigDecimal major(long minor, EconomyService.Currency currency) {
        // Exact and scaled to the currency, for example 12345 minor at 2 decimals gives 123.45.
        return BigDecimal.valueOf(minor, currency.decimals());
    }

    /** A decimal reified to minor units, or {@code -1} when it cannot be represented. */
    static long minor(BigDecimal amount, EconomyService.Currency currency) {
        // Zero passes and is handled by each caller; null or negative yields -1.
        if (amount == null || amount.signum() < 0) {
            return -1;
        }
        try {
            // At 2 decimals 1.005 becomes 1.01, which is 101 minor, and 0.004 becomes 0; an
            // unscaled value beyond the long range throws and is reported as -1.
            return amount.setScale(currency.decimals(), RoundingMode.HALF_UP)
                    .unscaledValue().longValueExact();
        } catch (ArithmeticException e) {
            return -1; // beyond what any balance can hold
        }
    }

    private static JournalEvent.Actor actor(String plugin) {
        // Blank names are treated like null so that a journal row always has a readable actor.
        return JournalEvent.Actor.system(plugin == null || plugin.isBlank() ? FALLBACK_ACTOR : plugin);
    }

    private static EconomyResponse ok(BigDecimal amount, BigDecimal balance) {
        // Success carries an empty message rather than null; only failures explain themselves.
        return new EconomyResponse(amount, balance, ResponseType.SUCCESS, "");
    }

    private static EconomyResponse fail(BigDecimal balance, String why) {
        return new EconomyResponse(BigDecimal.ZERO, balance, ResponseType.FAILURE, why);
    }

    private static EconomyResponse unknown(String currency) {
        // The balance is zero because no currency is known to read it in.
        return fail(BigDecimal.ZERO, "Unknown currency " + currency);
    }

    private long balance(UUID account, EconomyService.Currency currency) {
        return ledger.balance(EconomyService.Account.player(account), currency);
    }

    /**
     * Single-account deposit or withdrawal, where the currency id may be null for the default.
     */
    private EconomyResponse move(String plugin, UUID id, String currencyId,
                                 BigDecimal amount, boolean deposit) {
        EconomyService.Currency currency = currency(currencyId);
        if (currency == null) {
            return unknown(currencyId);
        }
        EconomyService.Account account = EconomyService.Account.player(id);
        long minor = minor(amount, currency);
        // The balance is read before the amount is validated so that even a rejected request
        // reports the account's current balance.
        BigDecimal now = major(balance(id, currency), currency);
        if (minor < 0) {
            return fail(now, "Amount must be a positive number within the balance limit");
        }
        if (minor == 0) {
            // A zero amount succeeds without touching the ledger, so nothing is journaled.
            return ok(BigDecimal.ZERO, now);
        }
        EconomyService.Result r = deposit
                ? ledger.transfer(EconomyService.Account.WORLD, account, currency, minor,
                        actor(plugin), "VaultUnlocked deposit")
                : ledger.transfer(account, EconomyService.Account.WORLD, currency, minor,
                        actor(plugin), "VaultUnlocked withdraw");
        return switch (r.status()) {
            // The amount reported is the rounded one; the balance is taken from the player's side
            // of the result.
            case OK -> ok(major(minor, currency),
                    major(deposit ? r.toBalance() : r.fromBalance(), currency));
            // Reports the sending side's balance; in a withdrawal that is the player.
            case INSUFFICIENT_FUNDS -> fail(major(r.fromBalance(), currency), "Insufficient funds");
            // Reports the balance read before the attempt, since the result is not used for this
            // status.
            case TOO_LARGE -> fail(now, "Balance limit reached");
        };
    }

    /**
     * Overwrites a balance; the pre-change balance is kept to report how far it moved.
     */
    private EconomyResponse setTo(String plugin, UUID id, String currencyId, BigDecimal amount) {
        EconomyService.Currency currency = currency(currencyId);
        if (currency == null) {
            return unknown(currencyId);
        }
        long before = balance(id, currency);
        long target = minor(amount, currency);
        if (target < 0) {
            return fail(major(before, currency), "Amount must be a positive number within the balance limit");
        }
        EconomyService.Result r = ledger.set(EconomyService.Account.player(id), currency, target,
                actor(plugin), "VaultUnlocked set");
        // Example at 2 decimals: from 250 to a target of 100, the response amount is 1.50
        // (absolute difference) and the balance is 1.00; any non-OK status is reported as a
        // balance limit, with the balance read again.
        return r.status() == EconomyService.Status.OK
                ? ok(major(Math.abs(target - before), currency), major(target, currency))
                : fail(major(balance(id, currency), currency), "Balance limit reached");
    }

    /**
     * Player-to-player transfer. Checks run in order: the currency, then the amount, then the
     * same-account case; a zero amount succeeds without a ledger call.
     */
    private MultiEconomyResponse move(String plugin, UUID from, UUID to,
                                      String currencyId, BigDecimal amount) {
        EconomyService.Currency currency = currency(currencyId);
        if (currency == null) {
            return new MultiEconomyResponse(BigDecimal.ZERO, ResponseType.FAILURE,
                    "Unknown currency " + currencyId);
        }
        long minor = minor(amount, currency);
        if (minor < 0) {
            return new MultiEconomyResponse(BigDecimal.ZERO, ResponseType.FAILURE,
                    "Amount must be a positive number within the balance limit");
        }
        if (from.equals(to)) {
            return new MultiEconomyResponse(BigDecimal.ZERO, ResponseType.FAILURE,
                    "Cannot transfer to the same account");
        }
        // Preloaded with the current balances so that a zero-amount transfer still reports both
        // accounts.
        long fromAfter = balance(from, currency);
        long toAfter = balance(to, currency);
        if (minor > 0) {
            EconomyService.Result r = ledger.transfer(EconomyService.Account.player(from),
                    EconomyService.Account.player(to), currency, minor, actor(plugin),
                    "VaultUnlocked transfer");
            // Only OK replaces the preloaded balances; the other statuses return at once with no
            // balances attached.
            switch (r.status()) {
                case OK -> {
                    fromAfter = r.fromBalance();
                    toAfter = r.toBalance();
                }
                case INSUFFICIENT_FUNDS ->
                        { return new MultiEconomyResponse(BigDecimal.ZERO, ResponseType.FAILURE, "Insufficient funds"); }
                case TOO_LARGE ->
                        { return new MultiEconomyResponse(BigDecimal.ZERO, ResponseType.FAILURE, "Balance limit reached"); }
            }
        }
        // Both balances are added so that the caller sees each side after the move.
        MultiEconomyResponse response = new MultiEconomyResponse(major(minor, currency),
                ResponseType.SUCCESS, "");
        response.addBalance(from, major(fromAfter, currency));
        response.addBalance(to, major(toAfter, currency));
        return response;
    }

    /** Checks whether an amount could be withdrawn or deposited, without moving it. */
    private EconomyResponse check(UUID id, String currencyId, BigDecimal amount, boolean deposit) {
        EconomyService.Currency currency = currency(currencyId);
        if (currency == null) {
            return unknown(currencyId);
        }
        long now = balance(id, currency);
        long minor = minor(amount, currency);
        if (minor < 0) {
            return fail(major(now, currency), "Amount must be a positive number within the balance limit");
        }
        // A balance exactly equal to the amount passes.
        if (!deposit && now < minor) {
            return fail(major(now, currency), "Insufficient funds");
        }
        // Written as a subtraction so it cannot overflow: with now at Long.MAX_VALUE - 10, an
        // amount of 11 fails. This guards only the long range and does not ask the ledger for its
        // limit.
        if (deposit && Long.MAX_VALUE - now < minor) {
            return fail(major(now, currency), "Balance limit reached");
        }
        // On success the reported balance is the unchanged current one.
        return ok(major(minor, currency), major(now, currency));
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
    public boolean hasSharedAccountSupport() {
        return false;
    }

    @Override
    public boolean hasMultiCurrencySupport() {
        return true;
    }

    @Override
    public int fractionalDigits(String pluginName) {
        // The plugin name is ignored; the default currency's precision is returned.
        return ledger.currency().decimals();
    }

    @Override
    public int fractionalDigits(String pluginName, String currency) {
        EconomyService.Currency c = currency(currency);
        // An unknown currency falls back to the default's precision instead of failing, unlike the
        // balance-changing paths.
        return (c == null ? ledger.currency() : c).decimals();
    }

    @Override
    public String format(BigDecimal amount) {
        // Formats with the default currency, with no rounding applied here.
        return ledger.currency().format(amount);
    }

    @Override
    public String format(String pluginName, BigDecimal amount) {
        return format(amount);
    }

    @Override
    public String format(BigDecimal amount, String currency) {
        EconomyService.Currency c = currency(currency);
        // Unknown ids fall back to the default currency, as fractionalDigits does.
        return (c == null ? ledger.currency() : c).format(amount);
    }

    @Override
    public String format(String pluginName, BigDecimal amount, String currency) {
        return format(amount, currency);
    }

    @Override
    public boolean hasCurrency(String currencyId) {
        // The null check is needed because currency(null) returns the default, which would
        // otherwise make hasCurrency(null) true.
        return currencyId != null && currency(currencyId) != null;
    }

    @Override
    public String getDefaultCurrency(String pluginName) {
        return ledger.currency().id();
    }

    @Override
    public String defaultCurrencyNamePlural(String pluginName) {
        return ledger.currency().plural();
    }

    @Override
    public String defaultCurrencyNameSingular(String pluginName) {
        return ledger.currency().singular();
    }

    @Override
    public Collection<String> currencies() {
        // Lists the ids of all currencies the ledger reports, in its order.
        return ledger.currencies().stream().map(EconomyService.Currency::id).toList();
    }

    // ---- accounts: every non-null account id is taken to exist ----

    @Override
    public boolean createAccount(UUID accountId, String name) {
        // Accounts exist implicitly in the ledger, so these overloads create nothing and report
        // success.
        return true;
    }

    @Override
    public boolean createAccount(UUID accountId, String name, boolean player) {
        return true;
    }

    @Override
    public boolean createAccount(UUID accountId, String name, String worldName) {
        return true;
    }

    @Override
    public boolean createAccount(UUID accountId, String name, String worldName, boolean player) {
        return true;
    }

    @Override
    public Map<UUID, String> getUUIDNameMap() {
        // Built from the ledger's top listing for the default currency, so only accounts that
        // listing returns appear; LinkedHashMap keeps its order, and an account with no known name
        // is keyed to its UUID string.
        Map<UUID, String> map = new LinkedHashMap<>();
        for (Map.Entry<UUID, Long> e : ledger.top(ledger.currency())) {
            String name = names.apply(e.getKey());
            map.put(e.getKey(), name == null ? e.getKey().toString() : name);
        }
        return map;
    }

    @Override
    public Optional<String> getAccountName(UUID accountId) {
        return Optional.ofNullable(names.apply(accountId));
    }

    @Override
    public boolean hasAccount(UUID accountId) {
        // Any non-null UUID counts as an account, matching the implicit accounts in createAccount.
        return accountId != null;
    }

    @Override
    public boolean hasAccount(UUID accountId, String worldName) {
        return hasAccount(accountId);
    }

    @Override
    public boolean renameAccount(UUID accountId, String name) {
        // Names come from the names function and are not stored here, so renames are refused.
        return false;
    }

    @Override
    public boolean renameAccount(String pluginName, UUID accountId, String name) {
        return false;
    }

    @Override
    public boolean deleteAccount(String pluginName, UUID accountId) {
        return false;
    }

    @Override
    public boolean accountSupportsCurrency(String pluginName, UUID accountId, String currency) {
        // Depends only on whether the currency exists, the same for every account.
        return hasCurrency(currency);
    }

    @Override
    public boolean accountSupportsCurrency(String pluginName, UUID accountId, String currency, String world) {
        return hasCurrency(currency);
    }

    // ---- balances ----

    @Override
    public BigDecimal getBalance(String pluginName, UUID accountId) {
        // A null world and a null currency resolve to the default currency.
        return getBalance(pluginName, accountId, null, null);
    }

    @Override
    public BigDecimal getBalance(String pluginName, UUID accountId, String world) {
        return getBalance(pluginName, accountId, world, null);
    }

    @Override
    public BigDecimal getBalance(String pluginName, UUID accountId, String world, String currency) {
        EconomyService.Currency c = currency(currency);
        // An unknown currency reads as zero, indistinguishable from an empty account.
        return c == null ? BigDecimal.ZERO : major(balance(accountId, c), c);
    }

    @Override
    public boolean has(String pluginName, UUID accountId, BigDecimal amount) {
        return has(pluginName, accountId, null, null, amount);
    }

    @Override
    public boolean has(String pluginName, UUID accountId, String worldName, BigDecimal amount) {
        return has(pluginName, accountId, worldName, null, amount);
    }

    @Override
    public boolean has(String pluginName, UUID accountId, String worldName,
                       String currency, BigDecimal amount) {
        // Reuses the withdrawal check, so an unknown currency or an invalid amount returns false.
        return check(accountId, currency, amount, false).transactionSuccess();
    }

    @Override
    public EconomyResponse withdraw(String pluginName, UUID accountId, BigDecimal amount) {
        return move(pluginName, accountId, null, amount, false);
    }

    @Override
    public EconomyResponse withdraw(String pluginName, UUID accountId, String worldName, BigDecimal amount) {
        // The world is dropped and null selects the default currency, as in every overload without
        // a currency argument.
        return move(pluginName, accountId, null, amount, false);
    }

    @Override
    public EconomyResponse withdraw(String pluginName, UUID accountId, String worldName,
                                    String currency, BigDecimal amount) {
        return move(pluginName, accountId, currency, amount, false);
    }

    @Override
    public EconomyResponse deposit(String pluginName, UUID accountId, BigDecimal amount) {
        return move(pluginName, accountId, null, amount, true);
    }

    @Override
    public EconomyResponse deposit(String pluginName, UUID accountId, String worldName, BigDecimal amount) {
        return move(pluginName, accountId, null, amount, true);
    }

    @Override
    public EconomyResponse deposit(String pluginName, UUID accountId, String worldName,
                                   String currency, BigDecimal amount) {
        return move(pluginName, accountId, currency, amount, true);
    }

    @Override
    public EconomyResponse set(String pluginName, UUID accountId, BigDecimal amount) {
        // Passes a null currency id, so the default currency's balance is set.
        return setTo(pluginName, accountId, null, amount);
    }

    @Override
    public EconomyResponse set(String pluginName, UUID accountId, String worldName, BigDecimal amount) {
        return setTo(pluginName, accountId, null, amount);
    }

    @Override
    public EconomyResponse set(String pluginName, UUID accountId, String worldName,
                               String currency, BigDecimal amount) {
        return setTo(pluginName, accountId, currency, amount);
    }

    @Override
    public MultiEconomyResponse transfer(String pluginName, UUID from, UUID to, BigDecimal amount) {
        // A null currency id selects the default currency.
        return move(pluginName, from, to, null, amount);
    }

    @Override
    public MultiEconomyResponse transfer(String pluginName, UUID from, UUID to,
                                         String worldName, BigDecimal amount) {
        return move(pluginName, from, to, null, amount);
    }

    @Override
    public MultiEconomyResponse transfer(String pluginName, UUID from, UUID to, String worldName,
                                         String currency, BigDecimal amount) {
        return move(pluginName, from, to, currency, amount);
    }

    @Override
    public EconomyResponse canWithdraw(String pluginName, UUID accountId, BigDecimal amount) {
        // A null currency id selects the default currency, and the amount is checked against the
        // current balance only.
        return check(accountId, null, amount, false);
    }

    @Override
    public EconomyResponse canWithdraw(String pluginName, UUID accountId, String worldName, BigDecimal amount) {
        return check(accountId, null, amount, false);
    }

    @Override
    public EconomyResponse canWithdraw(String pluginName, UUID accountId, String worldName,
                                       String currency, BigDecimal amount) {
        return check(accountId, currency, amount, false);
    }

    @Override
    public EconomyResponse canDeposit(String pluginName, UUID accountId, BigDecimal amount) {
        // A deposit check only tests for long overflow on top of the current balance.
        return check(accountId, null, amount, true);
    }

    @Override
    public EconomyResponse canDeposit(String pluginName, UUID accountId, String worldName, BigDecimal amount) {
        return check(accountId, null, amount, true);
    }

    @Override
    public EconomyResponse canDeposit(String pluginName, UUID accountId, String worldName,
                                      String currency, BigDecimal amount) {
        return check(accountId, currency, amount, true);
    }

    // ---- shared accounts, owners and members: out of the model, answered "no" ----

    @Override
    public boolean createSharedAccount(String pluginName, UUID accountId, String name, UUID owner) {
        // Shared accounts are outside this model, so creation and every owner, member and
        // permission query answer false.
        return false;
    }

    @Override
    public boolean isAccountOwner(String pluginName, UUID accountId, UUID uuid) {
        return false;
    }

    @Override
    public boolean setOwner(String pluginName, UUID accountId, UUID uuid) {
        return false;
    }

    @Override
    public boolean isAccountMember(String pluginName, UUID accountId, UUID uuid) {
        return false;
    }

    @Override
    public boolean addAccountMember(String pluginName, UUID accountId, UUID uuid) {
        return false;
    }

    @Override
    public boolean addAccountMember(String pluginName, UUID accountId, UUID uuid,
                                    AccountPermission... initialPermissions) {
        return false;
    }

    @Override
    public boolean removeAccountMember(String pluginName, UUID accountId, UUID uuid) {
        return false;
    }

    @Override
    public boolean hasAccountPermission(String pluginName, UUID accountId,
                                        UUID uuid, AccountPermission permission) {
        return false;
    }

    @Override
    public boolean updateAccountPermission(String pluginName, UUID accountId, UUID uuid,
                                           AccountPermission permission, boolean value) {
        return false;
    }
}
