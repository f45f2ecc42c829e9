package dev.torrivan.w.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;

import dev.torrivan.w.api.EconomyService;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

/**
 * This economy's own balance file: every balance the ledger ranks, exported as JSON and
 * read back as an import report.
 *
 * <p>Amounts are plain decimal strings, so the file can be read by hand.
 */
final class JsonBalances {

    /**
     * read refuses any file whose format field differs from this. Changing it makes earlier
     * exports unreadable.
     */
    static final String FORMAT = "w-economy/1";

    /** The field an entry's amount is written under. */
    static final String BALANCE = "balance";

    /** Pretty output for exports, and a strict parser for reading them back. */
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    /**
     * Refuses lenient JSON such as comments, unquoted names or single quotes.
     */
    private static final Gson STRICT = new GsonBuilder().setStrictness(Strictness.STRICT).create();

    /** Compact and lexicographically ordered, so exports sort by time. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    /** Where it went, and what was in it. */
    record Exported(Path file, int count, long total) {
    }

    private JsonBalances() {
    }

    /**
     * Writes every balance the ledger ranks to {@code folder} and returns what it wrote.
     * The file is written under a {@code .partial} name first and moved into place
     * atomically, so a failed write cannot leave a truncated file under the final name.
     */
    static Exported export(Ledger ledger, Path folder, Instant now, Function<UUID, String> names)
            throws IOException {
        EconomyService.Currency currency = ledger.currency();
        JsonArray balances = new JsonArray();
        long total = 0;
        for (Map.Entry<UUID, Long> e : ledger.top(currency)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("player", e.getKey().toString());
            String name = names.apply(e.getKey());
            if (name != null) entry.addProperty("name", name);
            // The amount is written as plain decimal text: 12345 minor with 2 decimals is written
            // "123.45".
            entry.addProperty(BALANCE, BigDecimal.valueOf(e.getValue(), currency.decimals())
                    .toPlainString());
            balances.add(entry);
            total += e.getValue();
        }

        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("exported", now.toString());
        root.addProperty("currency", currency.id());
        root.addProperty("decimals", currency.decimals());
        root.add("balances", balances);

        Files.createDirectories(folder);
        Path file = folder.resolve("economy-" + STAMP.format(now) + ".json");
        // Named in the same folder as the final file, so the move stays within one file system.
        Path partial = file.resolveSibling(file.getFileName() + ".partial");
        Files.writeString(partial, PRETTY.toJson(root) + "\n");
        Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return new Exported(file, balances.size(), total);
    }

    /**
     * Reads an export back, without moving anything. Strict about the document being an
     * export of this server's currency: anything else is refused.
     */
    static EssentialsImport.Report read(Path file, EconomyService.Currency currency) throws IOException {
        JsonObject root;
        try {
            root = STRICT.fromJson(Files.readString(file), JsonObject.class);
        } catch (JsonParseException e) {
            throw new IOException("not valid JSON (" + e.getMessage() + ")");
        }
        // An empty file parses to null, which is refused here along with any other format.
        if (root == null || !FORMAT.equals(string(root.get("format")))) {
            throw new IOException("not a W Economy export: its format isn't \"" + FORMAT + "\"");
        }
        if (!currency.id().equals(string(root.get("currency")))) {
            throw new IOException("its currency is \"" + string(root.get("currency"))
                    + "\", but this server's is \"" + currency.id() + "\"");
        }
        if (!(root.get("balances") instanceof JsonArray balances)) {
            throw new IOException("it has no balances list");
        }
        String fileName = file.getFileName().toString();
        List<EssentialsImport.Row> rows = new ArrayList<>();
        SortedMap<String, Integer> fields = new TreeMap<>();
        List<EssentialsImport.Problem> problems = new ArrayList<>();
        for (int i = 0; i < balances.size(); i++) {
            String where = fileName + " entry " + (i + 1);
            // A non-object entry is read as empty, so it is reported as bad-player with "null".
            JsonObject entry = balances.get(i) instanceof JsonObject o ? o : new JsonObject();
            // "player" is left out of the count, so mapped() reports how many entries carried a
            // balance.
            entry.keySet().stream()
                    .filter(key -> !key.equals("player"))
                    .forEach(key -> fields.merge(key, 1, Integer::sum));
            String player = string(entry.get("player"));
            UUID uuid;
            try {
                // String.valueOf turns a missing player into "null", which fails the parse.
                uuid = UUID.fromString(String.valueOf(player));
            } catch (IllegalArgumentException e) {
                problems.add(new EssentialsImport.Problem(where, "bad-player", String.valueOf(player), ""));
                continue;
            }
            EssentialsImport.Row row = EssentialsImport.row(where, uuid, string(entry.get(BALANCE)),
                    currency, problems);
            if (row != null) rows.add(row);
        }
        // Uses "balance" as the read field, so mapped() and unmapped() work as they do for
        // Essentials.
        return new EssentialsImport.Report(BALANCE, rows, fields, problems);
    }

    /** A primitive's text, or {@code null} for a missing value, an object, an array or a boolean. */
    private static String string(JsonElement e) {
        // Numbers and strings both give their text, so 12.5 and "12.5" read alike. A boolean
        // balance becomes null and is reported as no-money.
        return e != null && e.isJsonPrimitive() && !e.getAsJsonPrimitive().isBoolean()
                ? e.getAsString() : null;
    }
}
