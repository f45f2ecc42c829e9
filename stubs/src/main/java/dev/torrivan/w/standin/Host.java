// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import dev.torrivan.w.standin.plugins.Standins;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.attribute.Attribute;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import me.clip.placeholderapi.PlaceholderAPI;
import java.util.Locale;
import java.util.UUID;

/**
 * The example host: starts the stand-in server, loads and enables the plug-ins, then runs input
 * lines. "/cmd args" is typed by the console, "NAME: /cmd args" by player NAME (who joins on first
 * use) and "NAME: text" is chat; the verbs are join NAME, quit NAME, op NAME, wait N (seconds),
 * click NAME N (dialog button), input NAME N text (dialog input), tab NAME /partial (completions),
 * hold NAME MATERIAL [n] (the item in hand), use NAME (right-click the air with it), timers (the
 * repeating async tasks run once now), disable PLUGIN, damage NAME n, respawn NAME (at the world
 * spawn unless a plug-in moves it), attack|potion|pearl|glide|eat|die|spawn|craft|smith NAME ... (see
 * StandinEvents), explode|ignite|burn|flow|rightclick ... (see StandinWorldEvents), and
 * move|break|place|interact NAME x y z [MATERIAL|world] (see act); join fires the pre-login first (a
 * refused login prints [NAME/kick]), permit NAME node [false] (grants or denies one permission),
 * take NAME slot (clicks a slot of the open inventory) and papi NAME text (PlaceholderAPI's replacement).
 */
public final class Host implements AutoCloseable {

    private static final Pattern SAYS = Pattern.compile("([A-Za-z0-9_]{1,16}): ?(.*)");
    /** How chat reads when no plug-in sets a renderer: {@code <NAME> text}. */
    private static final ChatRenderer PLAIN_CHAT = (source, name, message, viewer) ->
            Component.text("<").append(name).append(Component.text("> ")).append(message);

    private final StandinServer server;

    public Host(Path dataFolder, List<Path> plugins) {
        server = StandinServer.start(dataFolder);
        server.load(plugins);
        server.enableAll();
        settle();
    }

    /** {@code stubs/run [--data DIR] [--with Vault,PlaceholderAPI,...] jar...}: runs standard input line by line until it ends. */
    public static void main(String[] args) throws IOException {
        Path data = Path.of("run");
        List<Path> plugins = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--data") && i + 1 < args.length) {
                data = Path.of(args[++i]);
            } else if (args[i].equals("--with") && i + 1 < args.length) {
                for (String name : args[++i].split(",")) {
                    plugins.add(Standins.path(name));
                }
            } else {
                plugins.add(Path.of(args[i]));
            }
        }
        try (Host host = new Host(data, plugins);
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                host.run(line);
            }
        }
    }

    /** Runs one input line and returns what was printed until the work it started has settled. */
    public List<String> run(String line) {
        int from = server.output().size();
        Matcher says = SAYS.matcher(line);
        String[] words = line.trim().split(" ", 4);
        if (line.startsWith("/")) {
            server.commands().dispatch(server.getConsoleSender(), line.substring(1));
        } else if (says.matches()) {
            Player player = server.player(says.group(1));
            if (says.group(2).startsWith("/")) {
                command(player, says.group(2));
            } else {
                chat(player, says.group(2));
            }
        } else {
            switch (words[0]) {
                case "join" -> login(words[1]);
                case "quit" -> server.quit(words[1]);
                case "op" -> server.onMain(() -> {
                    server.player(words[1]).setOp(true);
                    return null;
                });
                case "wait" -> sleep((long) (Double.parseDouble(words[1]) * 1000));
                case "click" -> server.onMain(() -> {
                    server.dialogs().click(server.player(words[1]), Integer.parseInt(words[2]));
                    return null;
                });
                case "input" -> server.onMain(() -> {
                    server.dialogs().input(server.player(words[1]), Integer.parseInt(words[2]),
                            words.length > 3 ? words[3] : "");
                    return null;
                });
                case "tab" -> server.print("[" + words[1] + "] " + String.join(", ", server.commands()
                        .suggestions(server.player(words[1]), line.substring(line.indexOf('/') + 1))));
                case "hold" -> server.onMain(() -> {
                    server.player(words[1]).getInventory().setItem(0, new ItemStack(Material.valueOf(words[2]),
                            words.length > 3 ? Integer.parseInt(words[3]) : 1));
                    return null;
                });
                case "move", "break", "place", "interact" -> server.onMain(() -> {
                    act(line.trim().split(" "));
                    return null;
                });
                case "use" -> server.onMain(() -> {
                    Player player = server.player(words[1]);
                    server.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                            player.getInventory().getItemInMainHand(), null, null, EquipmentSlot.HAND));
                    return null;
                });
                case "timers" -> server.runAsyncTimers();
                case "disable" -> server.onMain(() -> {
                    var plugin = server.getPluginManager().getPlugin(words[1]);
                    if (plugin != null) server.getPluginManager().disablePlugin(plugin);
                    return null;
                });
                case "damage" -> server.onMain(() -> {
                    Player player = server.player(words[1]);
                    EntityDamageEvent event = new EntityDamageEvent(player, EntityDamageEvent.DamageCause.CUSTOM, () -> null);
                    server.callEvent(event);
                    if (!event.isCancelled()) player.setHealth(Math.max(0, player.getHealth() - Double.parseDouble(words[2])));
                    return null;
                });
                case "attack", "potion", "pearl", "glide", "eat", "die", "spawn", "craft", "smith" -> server.onMain(() -> {
                    StandinEvents.run(server, line.trim().split(" "));
                    return null;
                });
                case "explode", "ignite", "burn", "flow", "rightclick" -> server.onMain(() -> {
                    StandinWorldEvents.run(server, line.trim().split(" "));
                    return null;
                });
                case "respawn" -> server.onMain(() -> {
                    StandinPlayer player = server.player(words[1]);
                    PlayerRespawnEvent event = new PlayerRespawnEvent(player.getWorld().getSpawnLocation(), false, false);
                    server.callEvent(event);
                    player.location = event.getRespawnLocation();
                    player.setHealth(player.getAttribute(Attribute.MAX_HEALTH).getValue());
                    return null;
                });
                case "permit" -> server.player(words[1]).permit(words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
                case "take" -> server.onMain(() -> {
                    take(server.player(words[1]), Integer.parseInt(words[2]));
                    return null;
                });
                case "papi" -> server.print("[" + words[1] + "/papi] " + PlaceholderAPI.setPlaceholders(
                        server.player(words[1]), line.trim().split(" ", 3)[2]));
                case "" -> { }
                default -> server.print("Unknown input: " + line);
            }
        }
        settle();
        List<String> output = server.output();
        return output.subList(from, output.size());
    }

    /**
     * {@code move|break|place|interact NAME x y z [MATERIAL|world]}: the player walks to a block, or
     * breaks, places (MATERIAL) or right-clicks it with the item in hand; the world is the player's.
     */
    private void act(String[] words) {
        Player player = server.player(words[1]);
        World world = words.length > 5 && words[0].equals("move") ? server.world(words[5]) : player.getWorld();
        int x = Integer.parseInt(words[2]);
        int y = Integer.parseInt(words[3]);
        int z = Integer.parseInt(words[4]);
        StandinBlock block = (StandinBlock) world.getBlockAt(x, y, z);
        switch (words[0]) {
            case "move" -> {
                PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(),
                        new Location(world, x + 0.5, y, z + 0.5));
                server.callEvent(event);
                ((StandinPlayer) player).location = event.getTo();
            }
            case "break" -> {
                BlockBreakEvent event = new BlockBreakEvent(block, player);
                server.callEvent(event);
                if (!event.isCancelled()) {
                    block.setType(Material.AIR);
                }
            }
            case "place" -> {
                block.setType(Material.valueOf(words[5]));
                BlockPlaceEvent event = new BlockPlaceEvent(block, player);
                server.callEvent(event);
                if (event.isCancelled()) {
                    block.setType(Material.AIR);
                }
            }
            default -> server.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                    player.getInventory().getItemInMainHand(), block, BlockFace.UP, EquipmentSlot.HAND));
        }
        server.print("[" + player.getName() + "/" + words[0] + "] " + block.getType());
    }

    /** One who is not online logs in: AsyncPlayerPreLoginEvent, then the join unless it was refused. */
    private void login(String name) {
        if (server.getPlayerExact(name) == null) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
            AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(id, new StandinBans.Profile(id, name));
            server.callEvent(event);
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                server.print("[" + name + "/kick] " + server.render(event.kickMessage(), Locale.US));
                return;
            }
        }
        server.player(name);
    }

    /** A click on slot N of the open inventory: unless cancelled, its item moves to the clicker's own. */
    private void take(StandinPlayer player, int slot) {
        InventoryClickEvent event = new InventoryClickEvent(player);
        server.callEvent(event);
        ItemStack item = player.getOpenInventory() instanceof StandinInventoryView view
                ? view.getTopInventory().getItem(slot) : null;
        if (!event.isCancelled() && item != null) {
            ((StandinInventoryView) player.getOpenInventory()).getTopInventory().setItem(slot, null);
            player.getInventory().addItem(item);
        }
        server.print("[" + player.getName() + "/take] " + (event.isCancelled() ? "cancelled"
                : item == null ? "nothing" : item.getType() + " x" + item.getAmount()));
    }

    /** A player's command goes through PlayerCommandPreprocessEvent first, as on a server. */
    private void command(Player player, String message) {
        server.onMain(() -> {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
            server.callEvent(event);
            if (!event.isCancelled()) {
                server.commands().dispatch(player, event.getMessage().substring(1));
            }
            return null;
        });
    }

    /** Chat fires AsyncChatEvent off the main thread; each remaining viewer then gets the rendered line. */
    private void chat(Player player, String text) {
        Set<Audience> viewers = new LinkedHashSet<>(server.getOnlinePlayers());
        viewers.add(server.getConsoleSender());
        AsyncChatEvent event = new AsyncChatEvent(player, viewers, PLAIN_CHAT, Component.text(text));
        server.callEvent(event);
        if (!event.isCancelled()) {
            for (Audience viewer : event.viewers()) {
                viewer.sendMessage(event.renderer().render(player, player.displayName(), event.message(), viewer));
            }
        }
    }

    /**
     * Waits until the main thread has run what the line queued and nothing more has been printed
     * for a few ticks (at most 10 seconds), so replies from tasks the line started are in.
     */
    private void settle() {
        long end = System.currentTimeMillis() + 10_000;
        int printed = -1;
        while (System.currentTimeMillis() < end) {
            sleep(100);
            server.onMain(() -> null);
            int now = server.output().size();
            if (now == printed) {
                return;
            }
            printed = now;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Disables the plug-ins in reverse order and stops the server. */
    @Override
    public void close() {
        server.shutdown();
    }
}
