// Part of the stand-in Paper server used by the example host and the tests.
package dev.torrivan.w.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * A flat world: bedrock at the bottom, stone up to y 63 and air above, with any block set since
 * kept in a map. Spawn is on the ground at 0, 0.
 */
public final class StandinWorld implements World {

    static final int MIN_HEIGHT = -64;
    static final int MAX_HEIGHT = 320;
    static final int GROUND = 63;

    private final StandinServer server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<ItemStack> dropped = new CopyOnWriteArrayList<>();
    private volatile Location spawn;
    private volatile double borderSize = 59_999_968;

    public StandinWorld(StandinServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.environment = name.endsWith("_nether") ? Environment.NETHER
                : name.endsWith("_the_end") ? Environment.THE_END : Environment.NORMAL;
        this.spawn = new Location(this, 0.5, GROUND + 1, 0.5);
    }

    StandinServer server() {
        return server;
    }

    Material typeAt(int x, int y, int z) {
        Material set = blocks.get(List.of(x, y, z));
        if (set != null) return set;
        return y == MIN_HEIGHT ? Material.BEDROCK : y > MIN_HEIGHT && y <= GROUND ? Material.STONE : Material.AIR;
    }

    void setTypeAt(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    public void setSpawnLocation(Location spawn) {
        this.spawn = spawn;
    }

    public void setBorderSize(double size) {
        borderSize = size;
    }

    public <T> void setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
    }

    /** Adds an entity other than a player to the world. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Everything in the world: its entities and the online players standing in it. */
    public List<Entity> getEntities() {
        return Stream.concat(entities.stream(),
                server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Entity) p)).toList();
    }

    /** The stacks dropped in this world so far. */
    public List<ItemStack> dropped() {
        return new ArrayList<>(dropped);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.fromString(switch (environment) {
            case NORMAL -> "minecraft:overworld";
            case NETHER -> "minecraft:the_nether";
            case THE_END -> "minecraft:the_end";
        });
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Every environment here spans -64 to 320 with sea level 63, whereas in vanilla a Nether or
     * End world spans 0 to 256 and the Nether's sea level is 32.
     */
    @Override
    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    @Override
    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    @Override
    public int getSeaLevel() {
        return GROUND;
    }

    @Override
    public Location getSpawnLocation() {
        return spawn;
    }

    /**
     * Only the size is served here, following setBorderSize; in Bukkit the border also has a
     * center and warning settings and can be changed through it.
     */
    @Override
    public WorldBorder getWorldBorder() {
        return () -> borderSize;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y > MIN_HEIGHT; y--) {
            if (!typeAt(x, y, z).isAir()) return y;
        }
        return MIN_HEIGHT;
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new StandinChunk(this, x, z);
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return (T) rules.getOrDefault(rule, rule.getDefaultValue());
    }

    /**
     * Unlike Bukkit, which spawns an Item entity near the location and returns it, this stub
     * spawns nothing and ignores the location. It only records the stack for dropped().
     */
    @Override
    public void dropItemNaturally(Location location, ItemStack item) {
        dropped.add(item);
    }

    @Override
    public String toString() {
        return "StandinWorld{" + name + "}";
    }
}
