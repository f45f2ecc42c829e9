package dev.torrivan.w.economy;

import static dev.torrivan.w.kernel.HostLines.BUNDLE;
import static dev.torrivan.w.kernel.HostLines.notSaw;
import static dev.torrivan.w.kernel.HostLines.saw;
import static dev.torrivan.w.kernel.HostLines.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.torrivan.w.api.WKernel;
import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;
import dev.torrivan.w.kernel.placeholder.Placeholders;
import dev.torrivan.w.standin.plugins.Standins;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The economy's jobs through the bundle in the stand-in server, with Vault loaded and 25 coins to start. */
class EconomyJobsTest extends SharedHost {

    @BeforeAll
    static void start() throws IOException {
        // The config sets the starting balance to "25", which every new player gets on first join.
        host = HostLines.bundle(dir, List.of(Standins.path("Vault"), BUNDLE),
                "plugins/w-kernel/economy/config.yml", "starting-balance: \"25\"\n");
    }

    @Test
    void balanceForOneselfAndWithPermissionForOthers() {
        saw(host.run("Bea: /balance"), "[Bea] Economy » Your balance is 25.00 coins.");
        saw(host.run("Bea: /bal"), "[Bea] Economy » Your balance is 25.00 coins.");
        saw(host.run("/balance Bea"), "[CONSOLE] Economy » Bea has 25.00 coins.");
        // Cal has no permission to look up another player's balance, so nothing about Bea comes
        // back.
        notSaw(host.run("Cal: /balance Bea"), "Bea has");
        // A name that never joined gets the same not-played reply that /pay gives.
        saw(host.run("/balance Nobody"), "No player named Nobody has played here.");
    }

    @Test
    void payMovesMoney() {
        host.run("join Rex");
        // Pam starts with 25.00 and pays 12.50, leaving 12.50. Rex goes from 25.00 to 37.50.
        saw(host.run("Pam: /pay Rex 12.50"),
                "[Pam] Economy » You paid 12.50 coins to Rex. Your balance is 12.50 coins.");
        saw(host.run("Rex: /balance"), "[Rex] Economy » Your balance is 37.50 coins.");
    }

    @Test
    void payRefusesSelfUnknownPlayersBadAmountsAndMissingFunds() {
        host.run("join Sid");
        // The lower-case "ola" still counts as Ola, so names match here without regard to case.
        saw(host.run("Ola: /pay ola 1"), "[Ola] Economy » You can't pay yourself.");
        saw(host.run("Ola: /pay Ghost 1"), "[Ola] Economy » No player named Ghost has played here.");
        // Each of these amounts is refused: zero, a negative, text, more than two decimals, and a
        // leading plus sign.
        for (String amount : List.of("0", "-5", "abc", "1.234", "+5")) {
            saw(host.run("Ola: /pay Sid " + amount), "[Ola] Economy » " + amount + " is not an amount.");
        }
        // 25.01 is one cent more than Ola's 25.00.
        saw(host.run("Ola: /pay Sid 25.01"), "[Ola] Economy » You don't have enough money: your balance is 25.00 coins.");
        saw(host.run("/pay Sid 1"), "[CONSOLE] Economy » Only players can pay.");
        // None of the refused payments moved money: both players still hold their starting 25.00.
        saw(host.run("Sid: /balance"), "[Sid] Economy » Your balance is 25.00 coins.");
        saw(host.run("Ola: /balance"), "[Ola] Economy » Your balance is 25.00 coins.");
    }

    @Test
    void insufficientFundsMoveNothing() {
        host.run("join Ivy");
        // Taking 30 from 25.00 is refused rather than leaving a negative balance.
        saw(host.run("/eco take Ivy 30"), "[CONSOLE] Economy » Ivy only has 25.00 coins.");
        var vault = Bukkit.getServer().getServicesManager().load(net.milkbowl.vault.economy.Economy.class);
        var withdraw = vault.withdrawPlayer(Bukkit.getOfflinePlayerIfCached("Ivy"), 25.01);
        // Through Vault, the same shortfall is a FAILURE response, and that response reports the
        // untouched balance of 25.0.
        assertEquals(net.milkbowl.vault.economy.EconomyResponse.ResponseType.FAILURE, withdraw.type);
        assertEquals(25.0, withdraw.balance);
        saw(host.run("Ivy: /balance"), "Your balance is 25.00 coins.");
    }

    @Test
    void baltopRanksAndPages() {
        host.run("join Topper");
        // 25 + 9,000,000 = 9,000,025.00.
        host.run("/eco give Topper 9000000");
        List<String> out = host.run("Topper: /baltop");
        saw(out, "[Topper] Economy » Richest players, page 1 of ");
        // Pia of the placeholder test may rank above.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[Topper]  [12]\\. Topper 9,000,025.00 coins")),
                String.join("\n", out));
        // Page 99 is past the end, and the reply gives a page number equal to the page count, so
        // an out-of-range page shows the last one.
        out = host.run("Topper: /balancetop 99");
        assertTrue(out.stream().anyMatch(l -> l.matches(".*page (\\d+) of \\1:")), String.join("\n", out));
    }

    @Test
    void ecoGivesTakesAndSets() {
        host.run("join Gil");
        // 25 + 10 = 35.00, then 35 − 5.5 = 29.50, and set puts it at exactly 0.00.
        saw(host.run("/eco give Gil 10"), "[CONSOLE] Economy » Gil now has 35.00 coins.");
        saw(host.run("/eco take Gil 5.5"), "Gil now has 29.50 coins.");
        saw(host.run("/eco set Gil 0"), "Gil now has 0.00 coins.");
        saw(host.run("/eco give Gil 0"), "0 is not an amount.");
        // Gil has no permission for /eco, so the command changes nothing.
        notSaw(host.run("Gil: /eco give Gil 5"), "now has");
    }

    @Test
    void ecoExportWritesTheDatedSnapshot() throws IOException {
        host.run("join Exa");
        // The export is reported in the server log. The file name has 8 digits, a dash and 6
        // digits after "economy-", and the file carries the format tag "w-economy/1".
        saw(host.run("/eco export"), "[LOG INFO w-kernel] CONSOLE: Economy » Exported ");
        Path exports = dir.resolve("plugins/w-kernel/economy/exports");
        Path file;
        try (var files = Files.list(exports)) {
            file = files.filter(f -> f.getFileName().toString().matches("economy-\\d{8}-\\d{6}\\.json"))
                    .findFirst().orElseThrow();
        }
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("w-economy/1", root.get("format").getAsString());
        // Balances are written as strings with the currency's two decimals, so Exa's 25 appears as
        // "25.00".
        assertTrue(root.getAsJsonArray("balances").asList().stream().map(e -> e.getAsJsonObject())
                .anyMatch(e -> e.get("name").getAsString().equals("Exa")
                        && e.get("balance").getAsString().equals("25.00")), root::toString);
    }

    @Test
    void ecoImportEssentialsDryRunThenForReal() throws IOException {
        host.run("join Ed");
        Path userdata = Files.createDirectories(dir.resolve("plugins/Essentials/userdata"));
        // The file is named by Ed's UUID, which is what ties an EssentialsX user file to a player;
        // not-a-player.yml fails that check and is reported.
        Files.writeString(userdata.resolve(uuid("Ed") + ".yml"), "lastAccountName: Ed\nmoney: '310.5'\n");
        Files.writeString(userdata.resolve("not-a-player.yml"), "money: '1'\n");
        List<String> out = host.run("/eco import essentials --dry-run");
        // The dry run counts the one valid file but writes nothing, so Ed still has 25.00
        // afterwards.
        saw(out, "Dry run: 1 balances totalling 310.50 coins from EssentialsX would change 1 and replace 1.");
        saw(out, "[CONSOLE] not-a-player.yml: the file name is not a player UUID");
        saw(host.run("/balance Ed"), "Ed has 25.00 coins.");
        saw(host.run("/eco import essentials"), "Imported 1 balances totalling 310.50 coins from EssentialsX");
        // The import replaces the balance: Ed ends at 310.50, not 25 + 310.50.
        saw(host.run("/balance Ed"), "Ed has 310.50 coins.");
    }

    @Test
    void ecoImportJsonDryRunThenForReal() throws IOException {
        host.run("join Jo");
        // The seed goes into the exports folder, and the import names it by file name within that
        // folder.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/w-kernel/economy/exports")).resolve("seed.json"),
                """
                {"format": "w-economy/1", "currency": "coins", "decimals": 2,
                 "balances": [{"player": "%s", "balance": "70.25"}]}
                """.formatted(uuid("Jo")));
        saw(host.run("/eco import json seed.json --dry-run"),
                "Dry run: 1 balances totalling 70.25 coins from seed.json would change 1 and replace 1.");
        // As with EssentialsX, the dry run leaves Jo at 25.00, and the real import replaces the
        // balance with 70.25.
        saw(host.run("/balance Jo"), "Jo has 25.00 coins.");
        saw(host.run("/eco import json seed.json"), "Imported 1 balances totalling 70.25 coins from seed.json");
        saw(host.run("/balance Jo"), "Jo has 70.25 coins.");
        saw(host.run("/eco import json missing.json"), "No export named missing.json");
    }

    @Test
    void startingBalanceOnFirstJoinOnly() {
        // Only the first join prints the welcome and grants the 25.00.
        saw(host.run("join Nia"), "[Nia] Economy » Welcome! You start with 25.00 coins.");
        host.run("join Rae");
        host.run("Nia: /pay Rae 5");
        host.run("quit Nia");
        notSaw(host.run("join Nia"), "Welcome");
        // 25 − 5 = 20.00 survives the quit and rejoin, and no second grant is added.
        saw(host.run("Nia: /balance"), "Your balance is 20.00 coins.");
    }

    @Test
    void vaultAndVaultUnlockedCallsReachTheLedger() {
        host.run("join Vera");
        var services = Bukkit.getServer().getServicesManager();
        var vault = services.load(net.milkbowl.vault.economy.Economy.class);
        // A deposit through the Vault Economy service updates the same ledger /balance reads: 25 +
        // 12.5 = 37.50.
        var deposit = vault.depositPlayer(Bukkit.getOfflinePlayerIfCached("Vera"), 12.5);
        assertEquals(net.milkbowl.vault.economy.EconomyResponse.ResponseType.SUCCESS, deposit.type);
        saw(host.run("Vera: /balance"), "Your balance is 37.50 coins.");
        var unlocked = services.load(net.milkbowl.vault2.economy.Economy.class);
        // The VaultUnlocked service takes a name as its first argument and uses BigDecimal. 37.50
        // − 7.5 leaves 30.00, compared with scale 2.
        assertTrue(unlocked.withdraw("Shop", uuid("Vera"), new BigDecimal("7.5")).transactionSuccess());
        assertEquals(new BigDecimal("30.00"), unlocked.getBalance("Shop", uuid("Vera")));
        saw(host.run("Vera: /balance"), "Your balance is 30.00 coins.");
    }

    @Test
    void placeholdersThroughTheKernel() {
        host.run("join Pia");
        host.run("/eco give Pia 1234.5");
        var placeholders = (Placeholders) Bukkit.getServer().getServicesManager().load(WKernel.class).placeholders();
        var pia = Bukkit.getOfflinePlayer(uuid("Pia"));
        // 25 + 1,234.5 = 1,259.50. The plain placeholder adds grouping and the currency name,
        // while _raw gives only the number.
        assertEquals("1,259.50 coins", placeholders.resolve(pia, "economy_balance"));
        assertEquals("1259.50", placeholders.resolve(pia, "economy_balance_raw"));
        host.run("/eco give Pia 90000000");
        // After another 90,000,000, Pia holds 90,001,259.50 and is ranked first.
        assertEquals("Pia", placeholders.resolve(null, "economy_top_name_1"));
        assertEquals("90,001,259.50 coins", placeholders.resolve(null, "economy_top_balance_1"));
        // A rank past the end of the list resolves to an empty string. Rank 0 resolves to null
        // instead.
        assertEquals("", placeholders.resolve(null, "economy_top_name_999"));
        assertEquals(null, placeholders.resolve(null, "economy_top_name_0"));
    }
}
