package dev.torrivan.w.economy;

import dev.torrivan.w.api.EconomyService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * The balances table and the ledger beside it. Every known balance is in memory from the
 * moment {@link #load()} completes, so a read never waits on the database. Each balance is
 * stored in its currency's smallest unit as a signed long, and the balances of each currency
 * add up to zero.
 *
 * <p>Moving money is synchronous: checking the balance, writing the new one, and queueing the
 * row all happen while one lock is held, so two transfers cannot both spend the last coin. The
 * database work happens later, in one batch, on the storage worker. If a batch fails, its
 * transfers stay in memory and are retried with the next flush.</p>
 */
public final class Ledger implements EconomyService, dev.torrivan.w.api.LedgerService {

    /**
     * The ledger's schema. Transfers are rows that are never changed or deleted, and a trigger
     * posts each one to the balances table. The second migration records each currency's
     * decimals, which never change once money has moved.
     */
    static final List<String> MIGRATIONS = List.of("""
            CREATE TABLE economy_transactions (
              id INTEGER PRIMARY KEY,
              at INTEGER NOT NULL,
              currency TEXT NOT NULL,
              from_account TEXT NOT NULL,
              to_account TEXT NOT NULL,
              amount INTEGER NOT NULL CHECK (amount > 0),
              actor TEXT NOT NULL,
              actor_uuid TEXT,
              cause TEXT NOT NULL,
              CHECK (from_account <> to_account));
            CREATE INDEX economy_transactions_from ON economy_transactions (from_account, id);
            CREATE INDEX economy_transactions_to ON economy_transactions (to_account, id);
            CREATE TABLE economy_balances (
              account TEXT NOT NULL,
              currency TEXT NOT NULL,
              balance INTEGER NOT NULL,
              PRIMARY KEY (account, currency)) WITHOUT ROWID;
            CREATE TRIGGER economy_transactions_post AFTER INSERT ON economy_transactions
            BEGIN
              INSERT INTO economy_balances VALUES (NEW.from_account, NEW.currency, -NEW.amount)
                ON CONFLICT (account, currency) DO UPDATE SET balance = balance + excluded.balance;
              INSERT INTO economy_balances VALUES (NEW.to_account, NEW.currency, NEW.amount)
                ON CONFLICT (account, currency) DO UPDATE SET balance = balance + excluded.balance;
            END;
            CREATE TRIGGER economy_transactions_no_update BEFORE UPDATE ON economy_transactions
            BEGIN
              SELECT RAISE(ABORT, 'W Economy transfers never change; make a new transfer instead');
            END;
            CREATE TRIGGER economy_transactions_no_delete BEFORE DELETE ON economy_transactions
            BEGIN
              SELECT RAISE(ABORT, 'W Economy transfers are never deleted; make a new transfer instead');
            END;
            """, """
            CREATE TABLE economy_currencies (
              id TEXT PRIMARY KEY,
              decimals INTEGER NOT NULL CHECK (decimals BETWEEN 0 AND 4)) WITHOUT ROWID;
            -- Money moved before this table existed was stored in hundredths.
            INSERT INTO economy_currencies SELECT DISTINCT currency, 2 FROM economy_transactions;
            CREATE TRIGGER economy_transactions_currency BEFORE INSERT ON economy_transactions
            WHEN NOT EXISTS (SELECT 1 FROM economy_currencies WHERE id = NEW.currency)
            BEGIN
              SELECT RAISE(ABORT, 'W Economy stores a currency''s decimals before its first transfer');
            END;
            CREATE TRIGGER economy_currencies_no_update BEFORE UPDATE ON economy_currencies
            BEGIN
              SELECT RAISE(ABORT, 'A currency''s decimals never change once money has moved: every balance is stored in them');
            END;
            CREATE TRIGGER economy_currencies_no_delete BEFORE DELETE ON economy_currencies
            BEGIN
              SELECT RAISE(ABORT, 'A currency''s decimals never change once money has moved: every balance is stored in them');
            END;
            """);

    /** The default currency, "coins", stored in hundredths. */
    static final EconomyService.Currency COINS = new EconomyService.Currency("coins", 2, "coin", "coins");

    /** The plugin name journal entries are recorded under, and the system actor of starting balances. */
    private final String moduleName;
    private final dev.torrivan.w.api.WStorage storage;
    private final dev.torrivan.w.api.JournalService journal;
    private final Clock clock;
    /** Looks up a player's name for a journal entry's subject. */
    private final Function<java.util.UUID, String> names;
    private final Logger log;
    /** The currency the configuration asks for. */
    private final Supplier<EconomyService.Currency> currency;

    /** An account and a currency, the balances table's primary key. */
    private record Key(String account, String currency) {}

    /**
     * A transfer applied in memory but not yet saved, with the balances before it, which the
     * journal entry records.
     */
    private record Pending(dev.torrivan.w.api.LedgerService.Transaction tx, long fromBefore, long toBefore) {}

    /** Every balance in w.db, by account and currency. */
    private final Map<Key, Long> balances = new ConcurrentHashMap<>();
    /**
     * Held across reading the balance, writing the new one, assigning the transaction id and
     * queueing the transfer.
     */
    private final Object lock = new Object();
    /** Transfers written and not yet saved, in id order. Accessed only under {@link #lock}. */
    private List<Pending> pending = new ArrayList<>();
    /** Whether a flush task is queued or running. Accessed only under {@link #lock}. */
    private boolean flushQueued;
    /** The next transaction id. */
    private long nextId;
    /**
     * Set once {@link #load()} has read the balances. Before that a transfer would be checked
     * against a balance seen as zero, so transfers refuse instead.
     */
    private volatile boolean loaded;
    /**
     * The decimals this database's currency is stored in: what the file already held at load,
     * or what the first transfer fixed. -1 until one of the two is known.
     */
    private volatile int decimals = -1;
    /** The decimals the last warning was raised for, so a value is said once rather than per call. */
    private volatile int warnedFor = -1;

    /** A module's ledger in the default currency. */
    public Ledger(Plugin module, dev.torrivan.w.api.WStorage storage, dev.torrivan.w.api.JournalService journal,
            Clock clock, Function<java.util.UUID, String> names, Logger log) {
        // The default ledger always uses COINS, whatever the configuration says.
        this(module.getName(), storage, journal, clock, names, log, () -> COINS);
    }

    /** A module's ledger in the currency its configuration supplies. */
    public Ledger(Plugin module, dev.torrivan.w.api.WStorage storage, dev.torrivan.w.api.JournalService journal,
            Clock clock, Function<java.util.UUID, String> names, Logger log,
            Supplier<EconomyService.Currency> currency) {
        this(module.getName(), storage, journal, clock, names, log, currency);
    }

    /** A ledger recorded under the given module name. */
    public Ledger(String moduleName, dev.torrivan.w.api.WStorage storage, dev.torrivan.w.api.JournalService journal,
            Clock clock, Function<java.util.UUID, String> names, Logger log,
            Supplier<EconomyService.Currency> currency) {
        this.currency = currency;
        this.moduleName = moduleName;
        this.storage = storage;
        this.journal = journal;
        this.clock = clock;
        this.names = names;
        this.log = log;
    }

    // ------------------------------------------------------------------ reads

    /**
     * Applies any pending ledger migration and pulls every balance into memory.
     *
     * @return completes once balances are loaded
     */
    public CompletableFuture<Void> load() {
        // The migrations run first, so the tables below exist even on a new database.
        return storage.migrate("w-economy", MIGRATIONS).thenCompose(ran ->
                storage.read(c -> {
                    // Summed per currency so each one can be checked against zero.
                    Map<String, Long> sums = new HashMap<>();
                    try (PreparedStatement ps = c.prepareStatement(
                            "SELECT account, currency, balance FROM economy_balances");
                         ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            balances.put(new Key(rs.getString(1), rs.getString(2)), rs.getLong(3));
                            // The sums cover every stored row, including accounts whose balance is
                            // 0.
                            sums.merge(rs.getString(2), rs.getLong(3), Long::sum);
                        }
                    }
                    sums.forEach((currency, sum) -> {
                        // Something outside W Economy changed a balance. Say so, and keep running
                        // with what is there.
                        if (sum != 0) {
                            log.severe("The " + currency + " balances in w.db"
                                    + " add up to " + sum + " instead of 0, so money was added or removed "
                                    + "outside W Economy. Restore the last backup from "
                                    + "plugins/w-kernel/backups/ if this is unexpected.");
                        }
                    });
                    try (PreparedStatement ps = c.prepareStatement(
                            "SELECT COALESCE(MAX(id), 0) FROM economy_transactions");
                         ResultSet rs = ps.executeQuery()) {
                        // An aggregate always returns exactly one row, even on an empty table.
                        // COALESCE then makes the first id 1.
                        rs.next();
                        synchronized (lock) {
                            // Set under the lock because transfer reads and increments it there.
                            nextId = rs.getLong(1) + 1;
                        }
                    }
                    try (PreparedStatement ps = c.prepareStatement(
                            "SELECT decimals FROM economy_currencies WHERE id = ?")) {
                        ps.setString(1, COINS.id());
                        try (ResultSet rs = ps.executeQuery()) {
                            // With no row, the decimals stay -1 until the first transfer fixes
                            // them.
                            decimals = rs.next() ? rs.getInt(1) : -1;
                        }
                    }
                    // Set last, after the balances, nextId and decimals. A transfer checks this
                    // volatile first, so once it sees true it also sees everything written before
                    // it.
                    loaded = true;
                    // A configuration that disagrees with the stored decimals is reported before
                    // the first money moves.
                    currency();
                    return null;
                }));
    }

    /** {@inheritDoc} */
    @Override
    public EconomyService.Currency currency() {
        // Re-read each call, so a reload that changed the name or the pattern shows.
        var live = currency.get();
        // The decimals belong to the data, not to the configuration. Changing them would rescale
        // every balance already stored, so the stored decimals win and the mismatch is logged.
        int stored = decimals;
        if (stored >= 0 && live.decimals() != stored) {
            // Warns once for each mismatched value, not on every call.
            if (warnedFor != live.decimals()) {
                warnedFor = live.decimals();
                log.warning("currency.decimals in plugins/w-economy/config.yml is " + live.decimals()
                        + ", but balances have been stored with " + stored + " decimals since money first moved, "
                        + "so W Economy keeps " + stored + ". Changing it would rescale every balance. "
                        + "Set it back to " + stored + " to clear this warning.");
            }
            // Keeps the configured name, pattern and separators, and replaces only the decimals.
            return new EconomyService.Currency(live.id(), stored, live.singular(),
                    live.plural(), live.pattern(), live.thousands());
        }
        // Reset once the configuration agrees again, so a later mismatch is warned about anew.
        if (warnedFor != -1) {
            warnedFor = -1;
        }
        return live;
    }

    /** {@inheritDoc} */
    @Override
    public List<EconomyService.Currency> currencies() {
        // This ledger serves exactly one currency.
        return List.of(currency());
    }

    /** {@inheritDoc} */
    @Override
    public Optional<EconomyService.Currency> currency(String id) {
        // The id is checked against the configured currency. A Currency carrying any other id is
        // refused as unknown.
        return currencies().stream().filter(c -> c.id().equals(id)).findFirst();
    }

    /** {@inheritDoc} */
    @Override
    public long balance(EconomyService.Account account,
                        EconomyService.Currency currency) {
        // Never touches the storage worker: the balance is in the map or it is 0.
        return balances.getOrDefault(new Key(account.id(), currency.id()), 0L);
    }

    /** Every player account holding money, largest balance first, ties broken by id so it is stable. */
    List<Map.Entry<java.util.UUID, Long>> top(EconomyService.Currency currency) {
        // Only player accounts in this currency: the system account is not ranked.
        return balances.entrySet().stream()
                .filter(e -> e.getKey().currency().equals(currency.id())
                        && e.getValue() > 0
                        && e.getKey().account().startsWith("player:"))
                .map(e -> Map.entry(new EconomyService.Account(e.getKey().account()).player(),
                        e.getValue()))
                .sorted(Map.Entry.<java.util.UUID, Long>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .toList();
    }

    // ------------------------------------------------------------------ writes

    /**
     * Moves money. The lock covers the balance check, both balance writes, assigning the id and
     * queueing the row, so two transfers racing for the same last coin cannot both see it. The
     * row is saved later by a queued flush.
     *
     * @throws IllegalArgumentException for a zero or negative amount, an unknown currency, the
     *                                  same account on both ends, or no actor or cause
     * @throws IllegalStateException before {@link #load()} has finished
     */
    @Override
    public EconomyService.Result transfer(
            EconomyService.Account from, EconomyService.Account to,
            EconomyService.Currency currency, long amount,
            dev.torrivan.w.api.JournalEvent.Actor actor, String cause) {
        if (amount <= 0) {
            throw new IllegalArgumentException("transfer amount must be positive, got " + amount);
        }
        if (from.equals(to)) {
            throw new IllegalArgumentException("transfer from " + from.id() + " to itself");
        }
        // All argument checks throw before the lock is taken, so a refused call changes nothing.
        if (currency(currency.id()).isEmpty()) {
            throw new IllegalArgumentException("unknown currency " + currency.id());
        }
        if (actor == null || cause == null || cause.isBlank()) {
            throw new IllegalArgumentException("a transfer needs an actor and a cause, such as the command line");
        }
        // Checked after the argument checks, so a bad argument is reported even while loading.
        if (!loaded) {
            throw new IllegalStateException("W Economy is still loading balances");
        }
        Key fromKey = new Key(from.id(), currency.id());
        Key toKey = new Key(to.id(), currency.id());
        synchronized (lock) {
            long fromBefore = balances.getOrDefault(fromKey, 0L);
            long toBefore = balances.getOrDefault(toKey, 0L);
            // A player cannot spend more than they hold; the system account may go below zero.
            if (from.player() != null && fromBefore < amount) {
                // An id of 0 means no transfer was made.
                return new EconomyService.Result(
                        EconomyService.Status.INSUFFICIENT_FUNDS, 0, fromBefore, toBefore);
            }
            long fromAfter, toAfter;
            try {
                // An overflow fails the transfer before any balance is touched.
                fromAfter = Math.subtractExact(fromBefore, amount);
                // The recipient's side is checked as well: a credit to a balance near
                // Long.MAX_VALUE returns TOO_LARGE.
                toAfter = Math.addExact(toBefore, amount);
            } catch (ArithmeticException e) {
                return new EconomyService.Result(
                        EconomyService.Status.TOO_LARGE, 0, fromBefore, toBefore);
            }
            // The first transfer fixes the decimals the currency is stored in.
            if (decimals < 0) {
                // The decimals come from the live configuration at that moment. insert records
                // them under the coins id, and from then on they override the configuration.
                decimals = this.currency.get().decimals();
            }
            // An id is used only by a transfer that passed every check. Because ids are assigned
            // under the lock, the pending list is in id order.
            long id = nextId++;
            // The in-memory balances change at once. Reads see the new amounts before the row is
            // saved, and they keep them even if the save fails.
            balances.put(fromKey, fromAfter);
            balances.put(toKey, toAfter);
            // The timestamp is taken when the transfer is made, not when it is saved.
            pending.add(new Pending(
                    new dev.torrivan.w.api.LedgerService.Transaction(id, clock.instant(),
                            from, to, currency.id(), amount, actor, cause), fromBefore, toBefore));
            // Only one flush is queued at a time. Transfers made before it runs join its batch
            // instead of each queueing a write.
            if (!flushQueued) {
                flushQueued = true;
                submitFlush();
            }
            return new EconomyService.Result(
                    EconomyService.Status.OK, id, fromAfter, toAfter);
        }
    }

    /**
     * Credits the starting balance to a player who has no coins balance yet. Skipped when the
     * amount is zero or less. The check and the transfer happen under one lock, so a player is
     * not credited twice.
     *
     * @return the transfer made, or null when nothing was given
     */
    EconomyService.Result welcome(java.util.UUID player, long amount) {
        var account = EconomyService.Account.player(player);
        // transfer takes the same lock again. Java monitors are reentrant, so the check and the
        // credit stay in one locked span.
        synchronized (lock) {
            // containsKey counts any stored coins balance, including 0, so a player who has ever
            // had an entry is not credited again.
            if (amount <= 0 || balances.containsKey(new Key(account.id(), COINS.id()))) {
                return null;
            }
            return transfer(EconomyService.Account.WORLD, account, COINS, amount,
                    dev.torrivan.w.api.JournalEvent.Actor.system(moduleName), "starting balance");
        }
    }

    /**
     * Makes a player hold exactly {@code target}, by moving the difference to or from the system
     * account.
     *
     * @return the transfer made, or an OK result without a transfer when the player already holds
     *         the target amount
     * @throws IllegalArgumentException for an account that is not a player's or a target below
     *                                  zero, and whatever {@link #transfer} throws
     */
    EconomyService.Result set(
            EconomyService.Account player,
            EconomyService.Currency currency, long target,
            dev.torrivan.w.api.JournalEvent.Actor actor, String cause) {
        if (player.player() == null || target < 0) {
            throw new IllegalArgumentException("set needs a player account and a balance of at least 0");
        }
        // The balance is read and changed under the same lock, so no transfer runs in between.
        synchronized (lock) {
            // For example, a balance of 500 with a target of 200 gives a change of -300, and the
            // player pays 300 to the system account.
            long change = target - balance(player, currency);
            if (change == 0) {
                // This mirrors a transfer from the system account: the first balance is the system
                // account's, the second is the target, and the id is 0.
                return new EconomyService.Result(EconomyService.Status.OK,
                        0, balance(EconomyService.Account.WORLD, currency), target);
            }
            // When the change is negative, the player pays balance minus target, and that is never
            // more than they hold because the target is at least 0. This path therefore cannot
            // return INSUFFICIENT_FUNDS.
            return change > 0
                    ? transfer(EconomyService.Account.WORLD, player, currency, change, actor, cause)
                    : transfer(player, EconomyService.Account.WORLD, currency, -change, actor, cause);
        }
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Void> flush() {
        // This does not check or set flushQueued, so it can queue a second write. Whichever runs
        // second finds an empty batch, and insert writes nothing.
        return submitFlush();
    }

    /**
     * Saves everything queued in a single write. The pending list is swapped out and the flag
     * cleared under the lock, so transfers written meanwhile start the next batch. If the write
     * fails, the batch goes back ahead of anything queued since.
     */
    private CompletableFuture<Void> submitFlush() {
        // The batch this write took, so a failed write can put it back.
        java.util.concurrent.atomic.AtomicReference<List<Pending>> taken =
                new java.util.concurrent.atomic.AtomicReference<>(List.of());
        CompletableFuture<Void> done = storage.write(c -> {
            List<Pending> batch;
            // Read under the lock together with the batch.
            int scale;
            synchronized (lock) {
                // The batch is taken when the write runs, not when it was queued, so transfers
                // made while it waited are saved with it.
                batch = pending;
                pending = new ArrayList<>();
                flushQueued = false;
                // A non-empty batch always reads a scale of 0 or more, because transfer fixes the
                // decimals under this lock before it queues its first row.
                scale = decimals;
            }
            // Recorded before the insert, so that a failure partway through can still hand this
            // batch back.
            taken.set(batch);
            insert(c, batch, scale);
            return null;
        });
        return done.whenComplete((v, error) -> {
            // Cleared as it is read, so a batch is put back at most once.
            List<Pending> batch = taken.getAndSet(List.of());
            if (error != null && !batch.isEmpty()) {
                // The batch goes ahead of anything queued meanwhile, so ids stay in order.
                synchronized (lock) {
                    // The batch is the ArrayList swapped out of pending, so it can be added to.
                    // Putting the newer transfers behind it keeps the list in id order for the
                    // next insert.
                    batch.addAll(pending);
                    pending = batch;
                }
                // No new flush is queued here. The batch is written by whichever flush runs next:
                // one queued by a later transfer, or an explicit flush.
                log.log(Level.SEVERE, batch.size() + " transfers are not saved yet; they stay in memory "
                        + "and are retried with the next transfer or shutdown", error);
            }
        });
    }

    /**
     * Writes the rows and the journal entries they belong to on the same connection, so a
     * ledger entry and its journal entry are saved together.
     */
    private void insert(Connection c, List<Pending> batch, int scale) throws SQLException {
        // An empty batch returns before anything is written. Besides saving a round trip, this
        // matters because the decimals may still be -1 when no transfer has happened yet, and the
        // CHECK on economy_currencies only accepts 0 to 4.
        if (batch.isEmpty()) {
            return;
        }
        // Records the currency's decimals on the first save; a row that already exists is kept.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT OR IGNORE INTO economy_currencies VALUES (?, ?)")) {
            // The decimals are always recorded under the coins id.
            ps.setString(1, COINS.id());
            // INSERT OR IGNORE leaves an existing row as it is. It never updates the row, so the
            // no-update trigger does not fire.
            ps.setInt(2, scale);
            ps.executeUpdate();
        }
        // Only the transactions table is written. The economy_transactions_post trigger posts each
        // row to economy_balances, so the stored balances change with the insert and never
        // separately.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO economy_transactions "
                + "(id, at, currency, from_account, to_account, amount, actor, actor_uuid, cause) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (Pending p : batch) {
                var t = p.tx();
                // The id is given explicitly, so the saved row carries the same id that transfer
                // already returned to its caller.
                ps.setLong(1, t.id());
                // Stored in epoch milliseconds, so history returns the time only to the
                // millisecond.
                ps.setLong(2, t.at().toEpochMilli());
                ps.setString(3, t.currency());
                ps.setString(4, t.from().id());
                ps.setString(5, t.to().id());
                ps.setLong(6, t.amount());
                ps.setString(7, t.actor().name());
                // The column is null for an actor without a UUID, such as a system actor.
                ps.setString(8, t.actor().uuid() == null ? null : t.actor().uuid().toString());
                ps.setString(9, t.cause());
                ps.addBatch();
            }
            ps.executeBatch();
        }
        for (Pending p : batch) {
            // Written through the same connection as the rows above.
            journal.record(c, moduleName, event(p));
        }
    }

    /** The journal event for one transfer, with both balances before and after it. */
    private dev.torrivan.w.api.JournalEvent event(Pending p) {
        var t = p.tx();
        // For example, 300 moved from A holding 500 to B holding 0 gives before
        // {"coins":{"A":500,"B":0}} and after {"coins":{"A":200,"B":300}}. Plain arithmetic is
        // enough here, because transfer already showed that neither side overflows.
        String before = "{\"%s\":{\"%s\":%d,\"%s\":%d}}"
                .formatted(t.currency(), t.from().id(), p.fromBefore(), t.to().id(), p.toBefore());
        String after = "{\"%s\":{\"%s\":%d,\"%s\":%d}}"
                .formatted(t.currency(), t.from().id(), p.fromBefore() - t.amount(), t.to().id(),
                        p.toBefore() + t.amount());
        return new dev.torrivan.w.api.JournalEvent("economy.transfer", t.actor(), subject(t),
                t.cause(), before, after);
    }

    /**
     * The player a transfer concerns other than the actor: the recipient first, then the payer.
     * Null when there is none.
     */
    private dev.torrivan.w.api.JournalEvent.Actor subject(dev.torrivan.w.api.LedgerService.Transaction t) {
        for (var account : List.of(t.to(), t.from())) {
            java.util.UUID player = account.player();
            // The actor is skipped. When a player pays another player, the subject is the
            // recipient. When a player's own action pays the system account, there is no subject.
            if (player != null && !player.equals(t.actor().uuid())) {
                // Falls back to the id when the name is unknown.
                String name = names.apply(player);
                return new dev.torrivan.w.api.JournalEvent.Actor(player, name == null ? player.toString() : name);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ history

    /**
     * The most recent transactions an account took part in, newest first, read through the
     * storage.
     *
     * @throws IllegalArgumentException for a limit outside 1..1000
     */
    @Override
    public CompletableFuture<List<dev.torrivan.w.api.LedgerService.Transaction>> history(
            EconomyService.Account account, int limit) {
        // Checked before reaching the storage, so a bad limit throws to the caller instead of
        // failing the future.
        if (limit < 1 || limit > 1000) {
            throw new IllegalArgumentException("limit must be between 1 and 1000, got " + limit);
        }
        // Only saved rows are read. Transfers still waiting in the pending list do not appear yet.
        return storage.read(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT id, at, currency, from_account, "
                    + "to_account, amount, actor, actor_uuid, cause FROM economy_transactions "
                    + "WHERE from_account = ? OR to_account = ? ORDER BY id DESC LIMIT ?")) {
                ps.setString(1, account.id());
                ps.setString(2, account.id());
                ps.setInt(3, limit);
                List<dev.torrivan.w.api.LedgerService.Transaction> out = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // A null actor_uuid is read back as an actor with no UUID.
                        String uuid = rs.getString("actor_uuid");
                        out.add(new dev.torrivan.w.api.LedgerService.Transaction(
                                rs.getLong("id"),
                                Instant.ofEpochMilli(rs.getLong("at")),
                                new EconomyService.Account(rs.getString("from_account")),
                                new EconomyService.Account(rs.getString("to_account")),
                                rs.getString("currency"),
                                rs.getLong("amount"),
                                new dev.torrivan.w.api.JournalEvent.Actor(
                                        uuid == null ? null : java.util.UUID.fromString(uuid),
                                        rs.getString("actor")),
                                rs.getString("cause")));
                    }
                }
                return out;
            }
        });
    }
}
