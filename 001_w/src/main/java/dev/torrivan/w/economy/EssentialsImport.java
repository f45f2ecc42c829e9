package dev.torrivan.w.economy;

import dev.torrivan.w.api.EconomyService;
import dev.torrivan.w.api.JournalEvent;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads another economy plugin's storage, so this one can take over an established
 * server with its balances.
 *
 * <p>Essentials keeps one small YAML file per player under
 * {@code plugins/Essentials/userdata/<uuid>.yml}, which this reads directly.
 *
 * <p>A balance is only ever moved through the ledger, so it is journalled like any
 * other change.
 */
final class EssentialsImport {

    /** The field that holds a balance in the file. */
    static final String MONEY = "money";

    /**
     * minor is the balance in the currency's smallest unit: 123.45 with 2 decimals is 12345.
     */
    record Row(String file, UUID player, long minor) {
    }

    /**
     * A record that was not imported, or was changed on the way, with why.
     */
    record Problem(String file, String key, String money, String detail) {
    }

    /** What a read of the userdata directory found. */
    record Report(String field, List<Row> rows, SortedMap<String, Integer> fields, List<Problem> problems) {
        long total() {
            return rows.stream().mapToLong(Row::minor).sum();
        }

        /** The balance field actually read, with how many records had it. */
        String mapped() {
            return fields.containsKey(field) ? field + " (" + fields.get(field) + ")" : "none";
        }

        /** The fields found that were not read. */
        String unmapped() {
            // Lists every counted field except the one read as the balance.
            String rest = fields.entrySet().stream()
                    .filter(e -> !e.getKey().equals(field))
                    .map(e -> e.getKey() + " (" + e.getValue() + ")")
                    .collect(Collectors.joining(", "));
            return rest.isEmpty() ? "none" : rest;
        }
    }

    private EssentialsImport() {
    }

    /**
     * Reads every balance file in a userdata directory, without changing anything.
     */
    static Report read(Path userdata, EconomyService.Currency currency) throws IOException {
        List<Path> files;
        try (Stream<Path> list = Files.list(userdata)) {
            files = list.filter(f -> f.getFileName().toString().endsWith(".yml"))
                    .sorted()
                    .toList();
        }
        List<Row> rows = new ArrayList<>();
        SortedMap<String, Integer> fields = new TreeMap<>();
        List<Problem> problems = new ArrayList<>();

        for (Path path : files) {
            String file = path.getFileName().toString();
            // Essentials names each file by the player's uuid.
            UUID player;
            try {
                player = UUID.fromString(file.substring(0, file.length() - ".yml".length()));
            } catch (IllegalArgumentException e) {
                problems.add(new Problem(file, "not-uuid", "", ""));
                continue;
            }
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                // An IOException here is not caught and ends the whole read. Only bad YAML is
                // recorded per file.
                yaml.load(path.toFile());
            } catch (InvalidConfigurationException e) {
                problems.add(new Problem(file, "bad-yaml", "", ""));
                continue;
            }
            // Count every field present, not only the balance, so the caller is told
            // what was left behind.
            for (String key : yaml.getKeys(false)) {
                fields.merge(key, 1, Integer::sum);
            }
            // This runs after the field count, so an npc file's fields are still counted. A
            // missing npc field reads as false.
            if (yaml.getBoolean("npc")) {
                problems.add(new Problem(file, "npc", "", ""));
                continue;
            }
            Row row = row(file, player, yaml.getString(MONEY), currency, problems);
            if (row != null) rows.add(row);
        }
        return new Report(MONEY, rows, fields, problems);
    }

    /** A balance that can be imported, or why it cannot. */
    static Row row(String file, UUID player, String money, EconomyService.Currency currency,
                   List<Problem> problems) {
        if (money == null) {
            problems.add(new Problem(file, "no-money", "", ""));
            return null;
        }
        BigDecimal value;
        try {
            // Surrounding whitespace is allowed, and BigDecimal also accepts exponent forms such
            // as "1E3".
            value = new BigDecimal(money.trim());
        } catch (NumberFormatException e) {
            problems.add(new Problem(file, "not-a-number", money, ""));
            return null;
        }
        // A negative balance is refused, not clamped. Zero passes.
        if (value.signum() < 0) {
            problems.add(new Problem(file, "negative", money, ""));
            return null;
        }
        // HALF_UP with 2 decimals turns "10.005" into 10.01.
        BigDecimal rounded = value.setScale(currency.decimals(), RoundingMode.HALF_UP);
        long minor;
        try {
            // This runs after rounding, so the range check applies to the value actually stored.
            // Anything beyond a long is refused.
            minor = rounded.movePointRight(currency.decimals()).longValueExact();
        } catch (ArithmeticException e) {
            problems.add(new Problem(file, "too-large", money, ""));
            return null;
        }
        // An amount with more decimals than the currency has is rounded, and reported.
        if (rounded.compareTo(value) != 0) {
            problems.add(new Problem(file, "rounded", money, rounded.toPlainString()));
        }
        return new Row(file, player, minor);
    }

    /**
     * How many balances an import will change, and how many of those were not zero before.
     */
    static Map.Entry<Integer, Integer> changes(Ledger ledger, Report report) {
        int changes = 0;
        int replaced = 0;
        for (Row row : report.rows()) {
            long now = ledger.balance(EconomyService.Account.player(row.player()), ledger.currency());
            // For 0 -> 500 changes is counted and replaced is not. For 200 -> 500 both are
            // counted. For 500 -> 500 neither is.
            if (now != row.minor()) {
                changes++;
                if (now != 0) replaced++;
            }
        }
        return Map.entry(changes, replaced);
    }

    /**
     * Moves the balances into the ledger. Every row is a ledger {@code set}, so every one
     * is journalled under the given cause. Zero is set like any other amount.
     */
    static void apply(Ledger ledger, Report report, JournalEvent.Actor actor, String cause) {
        for (Row row : report.rows()) {
            EconomyService.Result result = ledger.set(EconomyService.Account.player(row.player()), ledger.currency(),
                    row.minor(), actor, cause);
            // apply adds to report.problems(), so that list must be mutable. Both readers build it
            // as an ArrayList.
            if (result.status() != EconomyService.Status.OK) {
                // A row that did not land is reported rather than silently dropped.
                String money = BigDecimal.valueOf(row.minor(), ledger.currency().decimals()).toPlainString();
                // Every non-OK status is recorded under "too-large", with the amount in plain
                // form.
                report.problems().add(new Problem(row.file(), "too-large", money, ""));
            }
        }
    }
}
