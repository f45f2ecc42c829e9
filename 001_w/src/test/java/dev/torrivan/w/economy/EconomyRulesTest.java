/*
 * Tests the economy's rules without a server: how the currency parses and formats amounts, how
 * EssentialsImport reads user files into rows and problems, and how JsonBalances reads an export.
 * Amounts are held in minor units, so with two decimals 12.50 is 1250.
 */
package dev.torrivan.w.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.EconomyService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EconomyRulesTest {

    /**
     * The default currency. The tests read it as having two decimals and the name "coins".
     */
    static final EconomyService.Currency COINS = EconomyConfig.DEFAULTS.coins();
    /**
     * A random UUID serves as a valid player for the import files.
     */
    static final UUID ALICE = UUID.randomUUID();

    @Test
    void amountsParseToMinorUnitsWithinTheCurrencyDecimals() {
        // 12.5 and 12.50 both give 1250 minor units.
        assertEquals(OptionalLong.of(1250), COINS.parse("12.5"));
        assertEquals(OptionalLong.of(1250), COINS.parse("12.50"));
        // Refused: too many decimals, a sign, grouping, an exponent, a leading space, an empty
        // string, and a number too large to fit.
        for (String bad : List.of("1.234", "-5", "+5", "1,000", "1e3", " 5", "", "99999999999999999999")) {
            assertTrue(COINS.parse(bad).isEmpty(), bad);
        }
        // A currency with 0 decimals, the "," separator and the "{amount} {name}" template. "12"
        // parses to 12, "12.0" is refused, and 1250 formats as "1,250 coins".
        var whole = new EconomyConfig("0", new EconomyConfig.CurrencySettings("coin", "coins", "{amount} {name}", ",", 0));
        assertEquals(OptionalLong.of(12), whole.coins().parse("12"));
        assertTrue(whole.coins().parse("12.0").isEmpty());
        assertEquals("1,250 coins", whole.coins().format(1250));
        // A starting balance finer than the currency is refused when the config loads.
        assertThrows(IllegalArgumentException.class, () -> new EconomyConfig("12.50", whole.currency()));
    }

    @Test
    void essentialsImportReportsEveryProblem(@TempDir Path userdata) throws IOException {
        // Alice's file is the one valid entry. The other seven each hold a different fault: a name
        // that is not a UUID, broken YAML, an NPC, no money key, text for money, a negative, and a
        // value too large.
        String[][] files = {
            {ALICE + ".yml", "money: '10.005'\nlastAccountName: Alice\n"},
            {"steve.yml", "money: '1'\n"},
            {UUID.randomUUID() + ".yml", "money: [unclosed\n"},
            {UUID.randomUUID() + ".yml", "npc: true\nmoney: '5'\n"},
            {UUID.randomUUID() + ".yml", "lastAccountName: Nomoney\n"},
            {UUID.randomUUID() + ".yml", "money: lots\n"},
            {UUID.randomUUID() + ".yml", "money: '-3'\n"},
            {UUID.randomUUID() + ".yml", "money: '1e30'\n"},
        };
        for (String[] f : files) {
            Files.writeString(userdata.resolve(f[0]), f[1]);
        }
        var report = EssentialsImport.read(userdata, COINS);
        // Rounded HALF_UP, reported, and still imported.
        assertEquals(List.of(new EssentialsImport.Row(ALICE + ".yml", ALICE, 1001)), report.rows());
        // Each key appears once, so every file's fault is reported and none hides another.
        assertEquals(List.of("bad-yaml", "negative", "no-money", "not-a-number", "not-uuid", "npc", "rounded", "too-large"),
                report.problems().stream().map(EssentialsImport.Problem::key).sorted().toList());
        assertEquals("money (5)", report.mapped());
    }

    @Test
    void jsonImportRefusesWhatIsNotAnExportOfThisCurrency(@TempDir Path dir) throws IOException {
        // Each of these is refused with an IOException: text that is not JSON, another format,
        // another currency, and a missing balances array.
        for (String bad : List.of("{not json", "{\"format\":\"other/1\",\"currency\":\"coins\",\"balances\":[]}",
                "{\"format\":\"w-economy/1\",\"currency\":\"gems\",\"balances\":[]}",
                "{\"format\":\"w-economy/1\",\"currency\":\"coins\"}")) {
            Files.writeString(dir.resolve("bad.json"), bad);
            assertThrows(IOException.class, () -> JsonBalances.read(dir.resolve("bad.json"), COINS), bad);
        }
        Files.writeString(dir.resolve("ok.json"), """
                {"format":"w-economy/1","currency":"coins","balances":[
                  {"player":"%s","balance":12.5},{"player":"Bob","balance":"1"}]}""".formatted(ALICE));
        var report = JsonBalances.read(dir.resolve("ok.json"), COINS);
        // A numeric 12.5 is taken like a string and gives 1250. The row source is named by file
        // and entry number.
        assertEquals(List.of(new EssentialsImport.Row("ok.json entry 1", ALICE, 1250)), report.rows());
        // "Bob" is not a UUID, so entry 2 becomes a bad-player problem instead of a row.
        assertEquals(List.of(new EssentialsImport.Problem("ok.json entry 2", "bad-player", "Bob", "")), report.problems());
    }
}
