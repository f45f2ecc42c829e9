// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * The host's world verbs, run on the main thread; each prints {@code [verb] outcome} or
 * {@code [NAME/verb] outcome}: explode x y z [radius] (TNT in the overworld: the blocks within the
 * radius, default 2, that the event leaves break, and the entities nearby take damage), ignite NAME
 * x y z (NAME lights a fire there), burn x y z (the fire above burns the block), flow x y z FACE (the
 * block's liquid runs to its neighbour on that face) and rightclick NAME TYPE (the nearest entity of
 * that type, such as VILLAGER).
 */
final class StandinWorldEvents {

    private StandinWorldEvents() {
    }

    static void run(StandinServer server, String[] words) {
        if (words[0].equals("rightclick") || words[0].equals("ignite")) {
            StandinPlayer player = server.player(words[1]);
            String outcome = words[0].equals("ignite") ? ignite(server, player, block(player.getWorld(), words, 2))
                    : rightclick(server, player, EntityType.valueOf(words[2]));
            server.print("[" + player.getName() + "/" + words[0] + "] " + outcome);
            return;
        }
        StandinBlock block = block(server.world("world"), words, 1);
        String outcome = switch (words[0]) {
            case "explode" -> explode(server, block, words.length > 4 ? Integer.parseInt(words[4]) : 2);
            case "burn" -> {
                BlockBurnEvent event = new BlockBurnEvent(block, block.getRelative(BlockFace.UP));
                server.callEvent(event);
                if (!event.isCancelled()) block.setType(Material.AIR);
                yield block.getType().name();
            }
            default -> {
                StandinBlock to = (StandinBlock) block.getRelative(BlockFace.valueOf(words[4]));
                BlockFromToEvent event = new BlockFromToEvent(block, to);
                server.callEvent(event);
                if (!event.isCancelled()) to.setType(block.getType());
                yield to.getType().name();
            }
        };
        server.print("[" + words[0] + "] " + outcome);
    }

    private static StandinBlock block(org.bukkit.World world, String[] words, int from) {
        return (StandinBlock) world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    private static String explode(StandinServer server, StandinBlock centre, int radius) {
        List<Block> blocks = new ArrayList<>();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block b = centre.world().getBlockAt(centre.x() + x, centre.y() + y, centre.z() + z);
                    if (!b.getType().isAir()) blocks.add(b);
                }
            }
        }
        Location at = new Location(centre.world(), centre.x() + 0.5, centre.y(), centre.z() + 0.5);
        EntityExplodeEvent event = new EntityExplodeEvent(at, blocks);
        server.callEvent(event);
        event.blockList().forEach(b -> ((StandinBlock) b).setType(Material.AIR));
        List<String> hurt = new ArrayList<>();
        for (Entity entity : centre.world().getEntities()) {
            if (distance(entity.getLocation(), at) <= radius + 1) {
                EntityDamageEvent damage = new EntityDamageEvent(entity, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, () -> null);
                server.callEvent(damage);
                if (!damage.isCancelled()) hurt.add(entity.getName());
            }
        }
        return event.blockList().size() + " blocks broken, hurt " + hurt;
    }

    private static String ignite(StandinServer server, Player player, StandinBlock block) {
        BlockIgniteEvent event = new BlockIgniteEvent(block, player, null);
        server.callEvent(event);
        if (!event.isCancelled()) block.setType(Material.FIRE);
        return block.getType().name();
    }

    private static String rightclick(StandinServer server, Player player, EntityType type) {
        Entity target = nearest(player, type);
        if (target == null) return "no " + type + " here";
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, target);
        server.callEvent(event);
        return target.getName() + (event.isCancelled() ? " blocked" : " used");
    }

    /** A player by name, or for an entity type such as VILLAGER the one of that type nearest to {@code near}. */
    static Entity target(StandinServer server, Player near, String word) {
        for (EntityType type : EntityType.values()) {
            if (type != EntityType.PLAYER && type.name().equals(word)) return nearest(near, type);
        }
        return server.player(word);
    }

    private static Entity nearest(Player near, EntityType type) {
        return ((StandinWorld) near.getWorld()).getEntities().stream().filter(e -> e.getType() == type)
                .min(Comparator.comparingDouble(e -> distance(e.getLocation(), near.getLocation()))).orElse(null);
    }

    private static double distance(Location a, Location b) {
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2) + Math.pow(a.getZ() - b.getZ(), 2));
    }
}
