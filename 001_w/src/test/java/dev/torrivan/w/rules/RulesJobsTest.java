package dev.torrivan.w.rules;

import static dev.torrivan.w.kernel.HostLines.notSaw;
import static dev.torrivan.w.kernel.HostLines.saw;
import static dev.torrivan.w.kernel.HostLines.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrivan.w.api.PlaceholderService;
import dev.torrivan.w.kernel.HostLines;
import dev.torrivan.w.kernel.SharedHost;
import dev.torrivan.w.kernel.placeholder.Placeholders;
import dev.torrivan.w.standin.StandinPlayer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules' jobs through the bundle in the stand-in server, 100 coins to start. Each test writes
 * the rules config it needs (what it leaves out is the default) and reloads; each uses its own
 * players.
 */
class RulesJobsTest extends SharedHost {

    @BeforeAll
    static void start() throws Exception {
        // Every new player starts with 100 coins, and the death penalty figures below are worked
        // from that balance.
        host = HostLines.bundle(dir, "plugins/w-kernel/economy/config.yml", "starting-balance: \"100\"\n");
    }

    /** Replaces the rules config and reloads. */
    static void rules(String yaml) throws Exception {
        // createDirectories returns the folder it made, so the config file can be resolved and
        // written in one chain.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/w-kernel/rules")).resolve("config.yml"), yaml);
        // Blocks for up to 10 s until a line containing "Reloaded" appears. Without this wait, the
        // test's next line could run under the previous rules.
        HostLines.run(host, "/wplugins reload", "Reloaded");
    }

    static StandinPlayer player(String name) {
        return (StandinPlayer) Bukkit.getPlayerExact(name);
    }

    @Test
    void rulesSaysWhatIsInForce() throws Exception {
        // Turns on a rule in each area so the /rules summary has a line for each of them.
        rules("""
                pvp:
                  mode: choice
                keep-inventory:
                  mode: equipment
                death-penalty:
                  money-percent: 10
                combat-tag:
                  enabled: true
                  kill-on-logout: false
                lifesteal:
                  enabled: true
                  hearts-per-kill: 2
                """);
        List<String> out = host.run("Ava: /rules");
        saw(out, "[Ava] Rules » The rules on this server:");
        // A player's PvP line also gives their own choice, which starts off because on-by-default
        // is not set.
        saw(out, "[Ava]  - PvP is each player's choice; yours is off. (/pvp)");
        saw(out, "[Ava]  - On death, you keep your armour, off-hand and hotbar and drop the rest.");
        saw(out, "[Ava]  - Dying costs 10% of your money.");
        saw(out, "[Ava]  - A hit puts you in combat for 15s.");
        saw(out, "[Ava]  - Lifesteal: a kill steals 2 heart(s), up to 20.");
        // The console has no PvP choice of its own, so its line states the server default instead.
        saw(host.run("/rules"), "[CONSOLE]  - PvP is each player's choice, off until they change it.");
    }

    @Test
    void presetPreviewsThenApplies() throws Exception {
        rules("");
        // Without "apply" the command only previews, and the config is left as it is.
        saw(host.run("/rules preset economy-smp"),
                "[CONSOLE] Rules » The economy-smp preset replaces every rule here. Click to apply");
        // Ben was never opped, and he gets no line mentioning the preset.
        notSaw(host.run("Ben: /rules preset cozy"), "preset");
        // Applying rewrites the config file, so this waits for the "Applied" line before reading
        // the file back.
        saw(HostLines.run(host, "/rules preset economy-smp apply", "Applied"),
                "[CONSOLE] Rules » Applied the economy-smp preset.");
        assertTrue(Files.readString(dir.resolve("plugins/w-kernel/rules/config.yml")).contains("mode: equipment"));
        // The preset's death penalty is 5% with a cap of 250.00 coins, and /rules shows both.
        saw(host.run("Ben: /rules"), "[Ben]  - Dying costs 5% of your money, at most 250.00 coins.");
    }

    @Test
    void pvpSwitchesWithACooldownButNotOffInCombat() throws Exception {
        rules("pvp:\n  mode: choice\ncombat-tag:\n  enabled: true\n");
        // With no argument, /pvp flips Cid's choice from its default of off to on.
        saw(host.run("Cid: /pvp"), "[Cid] Rules » Your PvP is now on.");
        saw(host.run("Cid: /pvp on"), "[Cid] Rules » Your PvP is already on.");
        // Switching again within the 30 s cooldown is refused.
        saw(host.run("Cid: /pvp off"), "[Cid] Rules » Wait 30s before switching PvP again.");
        host.run("Dee: /pvp on");
        // Dee has PvP on, so this hit tags Cid, and the 15 s shown is the default tag length.
        host.run("attack Dee Cid");
        saw(host.run("Cid: /pvp off"), "[Cid] Rules » You are in combat; wait 15s to turn PvP off.");
        saw(host.run("/pvp"), "[CONSOLE] Rules » Only players can do that.");
    }

    @Test
    void pvpHitsLandOnlyWhenBothPlayersChoseIt() throws Exception {
        rules("pvp:\n  mode: choice\n");
        host.run("Eve: /pvp on");
        // Melee, arrow and pet hits are tried in turn, and each is blocked while Fay has PvP off.
        List<String> hits = List.of("attack Eve Fay", "attack Eve Fay arrow", "attack Eve Fay pet");
        List<String> first = host.run(hits.get(0));
        saw(first, "[Eve/actionbar] Fay has PvP off.");
        saw(first, "[Eve/attack] Fay blocked");
        hits.subList(1, 3).forEach(hit -> saw(host.run(hit), "[Eve/attack] Fay blocked"));
        // Splash and lingering potions also spare a player who has PvP off.
        saw(host.run("potion Eve Fay"), "[Eve/potion] Fay spared");
        saw(host.run("potion Eve Fay lingering"), "[Eve/potion] Fay spared");

        host.run("Fay: /pvp on");
        // With both players opted in, every kind of hit and potion lands.
        hits.forEach(hit -> saw(host.run(hit), "[Eve/attack] Fay hit"));
        saw(host.run("potion Eve Fay"), "[Eve/potion] Fay poisoned");
        saw(host.run("potion Eve Fay lingering"), "[Eve/potion] Fay poisoned");
    }

    @Test
    void pvpDecisionsFollowTheModeAndBothSides() throws Exception {
        // With the mode set to off, every player hit is blocked, but a potion thrown at oneself
        // still takes effect.
        rules("pvp:\n  mode: off\n");
        List<String> off = host.run("attack Gus Hal");
        saw(off, "[Gus/actionbar] PvP is off on this server.");
        saw(off, "[Gus/attack] Hal blocked");
        saw(host.run("potion Gus Gus"), "[Gus/potion] Gus poisoned");
        saw(host.run("Gus: /pvp off"), "[Gus] Rules » PvP is always off here.");

        // With on-by-default, Ida and Jon both start with PvP on. Once Jon opts out, his own
        // attacks are refused and pet hits on him are blocked.
        rules("pvp:\n  mode: choice\n  on-by-default: true\n");
        saw(host.run("attack Ida Jon"), "[Ida/attack] Jon hit");
        host.run("Jon: /pvp off");
        saw(host.run("attack Jon Ida"), "[Jon/actionbar] Your PvP is off. Turn it on with /pvp.");
        saw(host.run("attack Ida Jon pet"), "[Ida/attack] Jon blocked");

        // In mode on, hits land even though Jon's choice is still off.
        rules("pvp:\n  mode: on\n");
        saw(host.run("attack Ida Jon"), "[Ida/attack] Jon hit");
    }

    @Test
    void combatTagBlocksEscapesCountsDownAndKillsLoggers() throws Exception {
        rules("""
                combat-tag:
                  enabled: true
                  duration-seconds: 20
                  block-ender-pearls: true
                  block-elytra: true
                  block-chorus-fruit: true
                """);
        // Copied into a mutable list so the countdown lines printed during the wait can be added
        // to it.
        List<String> out = new ArrayList<>(host.run("attack Kim Lou"));
        saw(out, "[Kim/bossbar] In combat: 20s");
        saw(out, "[Lou/bossbar] In combat: 20s");
        saw(host.run("Lou: /minecraft:spawn"), "[Lou] Rules » You can't use that command in combat; 20s left.");
        saw(host.run("pearl Lou"), "[Lou/pearl] blocked");
        saw(host.run("glide Lou"), "[Lou/glide] blocked");
        host.run("hold Lou CHORUS_FRUIT");
        saw(host.run("eat Lou"), "[Lou/eat] CHORUS_FRUIT blocked");
        // After 2.5 s, 17.5 s of the 20 s remain, and a bossbar line shows 18s.
        out.addAll(host.run("wait 2.5"));
        saw(out, "[Lou/bossbar] In combat: 18s");

        // Quitting while tagged kills the player, and the attacker is told.
        saw(host.run("quit Lou"), "[Kim] Rules » Lou logged out in combat and was killed.");
        assertEquals(0, ((Player) Bukkit.getOfflinePlayerIfCached("Lou")).getHealth());
    }

    @Test
    void deathKeepsTheEquipmentAndCostsMoney() throws Exception {
        // 10% of 100 coins is 10, and money-max "4" caps that at 4.00, which leaves 96.00.
        rules("""
                keep-inventory:
                  mode: equipment
                death-penalty:
                  money-percent: 10
                  money-max: "4"
                """);
        host.run("hold Max MACE");
        // Slot 9 is outside the hotbar (slots 0 to 8), so equipment mode drops this stone but
        // keeps the mace held in hand.
        player("Max").getInventory().setItem(9, new ItemStack(Material.STONE, 5));
        // Level 10 drops 70 exp, which is seven per level.
        player("Max").setLevel(10);
        List<String> out = host.run("die Max");
        saw(out, "[Max] Rules » Dying cost you 4.00 coins; you have 96.00 coins left.");
        saw(out, "[Max/die] dropped [STONE x5] and 70 exp, kept [MACE x1] and level 0");
    }

    @Test
    void eachKeepModeKeepsWhatItSays() throws Exception {
        // Each row gives a keep mode and the die line that mode must print for the same mace,
        // stone and level.
        for (String[] mode : new String[][] {
                {"everything", "dropped [] and 0 exp, kept [MACE x1, STONE x5] and level 10"},
                {"items", "dropped [] and 70 exp, kept [MACE x1, STONE x5] and level 0"},
                {"vanilla", "dropped [MACE x1, STONE x5] and 70 exp, kept [] and level 0"}}) {
            rules("keep-inventory:\n  mode: " + mode[0] + "\n");
            host.run("hold Ned MACE");
            player("Ned").getInventory().setItem(9, new ItemStack(Material.STONE, 5));
            player("Ned").setLevel(10);
            saw(host.run("die Ned"), "[Ned/die] " + mode[1]);
        }
        // The last mode set was vanilla, which drops everything, but this permission keeps the
        // items anyway. Only the mace is held now and the level is 0, so that is all that is kept.
        host.run("permit Ned w.rules.keep-inventory");
        host.run("hold Ned MACE");
        saw(host.run("die Ned"), "[Ned/die] dropped [] and 0 exp, kept [MACE x1] and level 0");
    }

    @Test
    void lifestealStealsWithdrawsUsesEliminatesAndRevives() throws Exception {
        // Oli joins before Lifesteal is on and Pia joins after, so only Pia's hearts are loaded
        // when she joins.
        host.run("join Oli");
        rules("lifesteal:\n  enabled: true\n  starting-hearts: 2\n  min-hearts: 0\n  max-hearts: 3\n");
        host.run("join Pia");
        // Oli was online before Lifesteal was turned on, so the first try reads his hearts.
        saw(host.run("Oli: /withdraw"), "[Oli] Rules » Your hearts are still loading; try again in a moment.");
        // Tries again up to 20 more times until Oli's hearts have loaded.
        List<String> withdrawn = host.run("Oli: /withdraw");
        for (int i = 0; i < 20 && withdrawn.stream().anyMatch(line -> line.contains("loading")); i++) {
            withdrawn = host.run("Oli: /withdraw");
        }
        // Oli starts with 2 hearts, so withdrawing 1 leaves 1, and the heart becomes the nether
        // star checked below.
        saw(withdrawn, "[Oli] Rules » Withdrew 1 heart(s); you have 1 left.");
        // Oli kills Pia: Oli goes from 1 to 2 hearts and Pia from 2 to 1.
        List<String> kill = host.run("die Pia Oli");
        saw(kill, "[Oli] Rules » You stole 1 heart(s) from Pia; you have 2.");
        saw(kill, "[Pia] Rules » You lost 1 heart(s); you have 1 left.");
        assertEquals(Material.NETHER_STAR, player("Oli").getInventory().getItem(0).getType());
        saw(host.run("use Oli"), "[Oli] Rules » You gained a heart; you have 3.");
        // 3 hearts give 6.0 max health, which is two health points per heart.
        assertEquals(6.0, player("Oli").getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue());

        // Pia's last heart takes her to min-hearts 0, and the default elimination mode makes her a
        // spectator.
        saw(host.run("die Pia Oli"), "[Oli] Rules » Pia lost their last heart and is out.");
        assertEquals(GameMode.SPECTATOR, player("Pia").getGameMode());
        // Oli is at the most hearts, so the stolen one comes as an item.
        assertEquals(Material.NETHER_STAR, player("Oli").getInventory().getItem(0).getType());
        // Pia is revived while offline, and the change applies when she rejoins. That happens
        // asynchronously, so the test waits with until().
        host.run("quit Pia");
        saw(host.run("/revive Pia"), "[CONSOLE] Rules » Revived Pia.");
        host.run("join Pia");
        until(() -> player("Pia").getGameMode() == GameMode.SURVIVAL);

        // In ban mode, running out of hearts kicks and bans the player, and /revive lifts the ban.
        rules("lifesteal:\n  enabled: true\n  starting-hearts: 1\n  min-hearts: 0\n  elimination-mode: ban\n");
        host.run("join Quin");
        saw(host.run("die Quin Oli"), "[Quin/kick] You ran out of hearts on this Lifesteal server.");
        saw(host.run("join Quin"), "[Quin/kick] You are banned");
        saw(host.run("/revive Quin"), "[CONSOLE] Rules » Revived Quin.");
        host.run("join Quin");
        assertTrue(player("Quin").isOnline());

        // Oli rejoins while Lifesteal is off, so his row is not read: a heart item waits for the
        // stored count instead of saving one made from the starting hearts.
        rules("lifesteal:\n  enabled: false\n");
        // Quit and join are run as two lines while Lifesteal is off.
        HostLines.runAll(host, "quit Oli", "join Oli");
        rules("lifesteal:\n  enabled: true\n  starting-hearts: 2\n  min-hearts: 0\n  max-hearts: 3\n");
        saw(host.run("use Oli"), "[Oli] Rules » Your hearts are still loading; try again in a moment.");
    }

    @Test
    void heartsStayBetweenTheFloorAndTheCap() throws Exception {
        rules("""
                lifesteal:
                  enabled: true
                  starting-hearts: 2
                  min-hearts: 1
                  max-hearts: 2
                  hearts-per-kill: 3
                """);
        host.run("join Ray");
        host.run("join Sam");
        // With 2 hearts and min-hearts 1, only 1 heart is spare, so withdrawing 2 is refused.
        saw(host.run("Ray: /withdraw 2"), "[Ray] Rules » You don't have that many spare hearts.");
        // hearts-per-kill is 3, but the floor of 1 limits Sam's loss to one heart. Ray is already
        // at the cap of 2, so the heart comes to him as an item rather than as a steal.
        List<String> kill = host.run("die Sam Ray");
        saw(kill, "[Sam] Rules » You lost 1 heart(s); you have 1 left.");
        notSaw(kill, "You stole");
        assertEquals(Material.NETHER_STAR, player("Ray").getInventory().getItem(0).getType());
        // Sam is already at the floor, so a second death costs him nothing.
        notSaw(host.run("die Sam Ray"), "You lost");
        saw(host.run("use Ray"), "[Ray] Rules » You already have the most hearts, 2.");
    }

    @Test
    void theMaceIsBannedAndEachChunkIsCapped() throws Exception {
        rules("bans:\n  mace: true\n  netherite-upgrade: true\ncaps:\n  max-entities-per-chunk: 4\n  max-villagers-per-chunk: 2\n");
        host.run("hold Tom MACE");
        List<String> hit = host.run("attack Tom Uma");
        saw(hit, "[Tom/actionbar] The mace is banned on this server.");
        saw(hit, "[Tom/attack] Uma blocked");
        host.run("move Tom 800 64 800");
        // The villager cap of 2 lets 2 of 3 spawn. The 2 villagers plus 2 zombies then reach the
        // entity cap of 4.
        saw(host.run("spawn Tom VILLAGER 3"), "[Tom/spawn] 2 of 3 VILLAGER");
        saw(host.run("spawn Tom ZOMBIE 3"), "[Tom/spawn] 2 of 3 ZOMBIE");
        // Only the mobs in the same chunk count.
        host.run("move Tom 816 64 800");
        saw(host.run("spawn Tom ZOMBIE"), "[Tom/spawn] 1 of 1 ZOMBIE");
        // The upgrade is banned, a trim on netherite already owned is not.
        saw(host.run("smith Tom DIAMOND_CHESTPLATE NETHERITE_CHESTPLATE"), "[Tom/smith] nothing");
        saw(host.run("smith Tom NETHERITE_CHESTPLATE NETHERITE_CHESTPLATE"), "[Tom/smith] NETHERITE_CHESTPLATE");
    }

    @Test
    void joinAndQuitMessagesAndSpawnProtection() throws Exception {
        // Spawn protection radius 8: breaking at x 3 is refused and breaking at x 9 is not.
        rules("messages:\n  custom-enabled: true\nspawn-protection:\n  radius: 8\n");
        // Xia's first join gets the welcome line, and later joins get the short "+" line.
        saw(host.run("join Xia"), "[CONSOLE] Welcome Xia to the server!");
        saw(host.run("quit Xia"), "[CONSOLE] - Xia");
        saw(host.run("join Xia"), "[CONSOLE] + Xia");
        saw(host.run("break Xia 3 64 3"), "[Xia/actionbar] Spawn is protected.");
        notSaw(host.run("break Xia 9 64 3"), "protected");
        saw(host.run("attack Xia Yan"), "[Xia/attack] Yan blocked");
    }

    @Test
    void placeholdersShowCombatAndHearts() throws Exception {
        rules("combat-tag:\n  enabled: true\nlifesteal:\n  enabled: true\n  starting-hearts: 7\n  max-hearts: 30\n");
        Placeholders placeholders = (Placeholders) Bukkit.getServer().getServicesManager().load(PlaceholderService.class);
        host.run("join Zed");
        Player zed = player("Zed");
        assertEquals("false", placeholders.resolve(zed, "rules_in_combat"));
        host.run("attack Abe Zed");
        assertEquals("true", placeholders.resolve(zed, "rules_in_combat"));
        // 15 is the default combat tag length, because this config does not set duration-seconds.
        assertEquals("15", placeholders.resolve(zed, "rules_combat_seconds"));
        // Zed joins after the reload, so he starts with 7 hearts, under the cap of 30.
        assertEquals("7", placeholders.resolve(zed, "rules_hearts"));
        assertEquals("30", placeholders.resolve(zed, "rules_hearts_max"));
    }
}
