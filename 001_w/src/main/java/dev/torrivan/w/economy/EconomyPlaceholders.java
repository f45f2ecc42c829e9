package dev.torrivan.w.economy;

import dev.torrivan.w.api.EconomyService;
import dev.torrivan.w.api.PlaceholderService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * The Economy's placeholder keys, published through the kernel's
 * {@link PlaceholderService}:
 *
 * <ul>
 *   <li>{@code balance} - a player's balance, currency-formatted</li>
 *   <li>{@code balance_raw} - a player's balance as a plain number</li>
 *   <li>{@code top_name} - the name at a rank</li>
 *   <li>{@code top_balance} - the balance at a rank, currency-formatted</li>
 * </ul>
 *
 * The ranking is computed once and reused for {@link #TOP_REFRESH_MILLIS}, so every
 * lookup in that time reads the same snapshot.
 *
 * <p>A key that does not resolve returns {@code null}. A valid rank this server has no
 * balance for resolves to the empty string instead.
 */
final class EconomyPlaceholders {

    /** How many players a ranking holds. */
    static final int TOP = 100;

    /** How long a ranking is reused before it is computed again. */
    static final long TOP_REFRESH_MILLIS = 5_000;

    /**
     * Ranks 1 to 999,999,999: at most nine digits and no leading zero. So "0" and "01" are
     * refused, and Integer.parseInt cannot overflow.
     */
    private static final Pattern RANK = Pattern.compile("[1-9][0-9]{0,8}");
    private final Ledger ledger;
    private final Function<UUID, String> names;
    private final LongSupplier millis;

    /** One row of a ranking: who, and what. */
    private record Row(String name, long balance) {
    }

    /** A ranking as of a moment. */
    private record Snapshot(long at, List<Row> rows) {
    }

    private volatile Snapshot top;

    EconomyPlaceholders(Ledger ledger, Function<UUID, String> names, LongSupplier millis) {
        this.ledger = ledger;
        this.names = names;
        this.millis = millis;
    }

    /**
     * Registers the balance and leaderboard keys under the plugin's own name.
     *
     * @param module the plugin that owns the keys
     */
    void register(PlaceholderService service, Plugin module) {
        register(service, module, module.getName());
    }

    /**
     * Registers the keys under the given module name, owned by {@code owner}.
     */
    void register(PlaceholderService service, Plugin owner, String moduleName) {
        // One player's own balance. A null player or a trailing argument leaves the key
        // unresolved.
        service.register(owner, moduleName, "balance", (player, arg) -> player == null || !arg.isEmpty()
                ? null : currency().format(balance(player)));
        // The currency's plain number, for a condition to compare rather than a line to read.
        service.register(owner, moduleName, "balance_raw", (player, arg) -> player == null || !arg.isEmpty()
                ? null : BigDecimal.valueOf(balance(player), currency().decimals()).toPlainString());
        service.register(owner, moduleName, "top_name", (player, arg) -> {
            Row row = rank(arg);
            // An invalid argument such as "abc" gives null. A valid rank past the ranking, such as
            // "150" with TOP at 100, gives "".
            return row == null ? valid(arg) ? "" : null : row.name();
        });
        service.register(owner, moduleName, "top_balance", (player, arg) -> {
            Row row = rank(arg);
            return row == null ? valid(arg) ? "" : null : currency().format(row.balance());
        });
    }

    private EconomyService.Currency currency() {
        return ledger.currency();
    }

    /** The player's balance in the ledger's currency. */
    private long balance(OfflinePlayer player) {
        return ledger.balance(EconomyService.Account.player(player.getUniqueId()), currency());
    }

    private static boolean valid(String rank) {
        return RANK.matcher(rank).matches();
    }

    /** The row at a 1-based rank, {@code null} if the rank is invalid or has no one. */
    private Row rank(String arg) {
        if (!valid(arg)) return null;
        int rank = Integer.parseInt(arg);
        List<Row> rows = top();
        // Ranks are 1-based, so "1" reads rows.get(0).
        return rank <= rows.size() ? rows.get(rank - 1) : null;
    }

    private List<Row> top() {
        long now = millis.getAsLong();
        Snapshot snapshot = top;
        // A snapshot taken at 10,000 ms serves until 14,999. The next lookup recomputes it. Two
        // threads may both recompute, but each publishes a complete snapshot and the last write
        // wins.
        if (snapshot == null || now - snapshot.at() >= TOP_REFRESH_MILLIS) {
            // Only the first TOP entries are named, which caps the name lookups per refresh at
            // 100.
            List<Row> rows = ledger.top(currency()).stream().limit(TOP).map(this::row).toList();
            snapshot = new Snapshot(now, rows);
            top = snapshot;
        }
        return snapshot.rows();
    }

    private Row row(Map.Entry<UUID, Long> entry) {
        String name = names.apply(entry.getKey());
        // A player with no known name is shown by uuid.
        return new Row(name == null ? entry.getKey().toString() : name, entry.getValue());
    }
}
