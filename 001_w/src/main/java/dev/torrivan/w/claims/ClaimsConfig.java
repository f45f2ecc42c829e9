/*
 * Holds the claims settings as an immutable record whose compact constructor rejects a bad tool or
 * price before any instance exists, so the helper methods below can rely on both fields being well
 * formed. The nested Flags and Rule records give each claim flag a default value and say whether
 * owners may change it. The package-level helpers turn the stored strings into the forms callers
 * test: a material, a per-world on/off answer, and whether buying is off.
 */
package dev.torrivan.w.claims;

import dev.torrivan.w.api.config.Doc;
import dev.torrivan.w.api.config.Range;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * The bundled config: where the claim tool is, how much land a player may own and how it grows with play time, the
 * smallest claim allowed, and the worlds claims never work in.
 */
public record ClaimsConfig(
    @Doc("The item players right-click corners with, such as golden_shovel or stick.") String tool,
    @Doc("Claim blocks every player starts with. A claim costs its width times its length.")
    @Range(min = 0, max = 100_000_000) int startingBlocks,
    @Doc("Claim blocks earned for each hour of play, counted from the player's vanilla play time.")
    @Range(min = 0, max = 1_000_000) int blocksPerHour,
    @Doc("The most claim blocks play time can earn. Bought and granted blocks come on top.")
    @Range(min = 0, max = 100_000_000) int maxPlaytimeBlocks,
    @Doc("What one claim block costs with /claim buy, such as 1 or 0.5, in the server's currency."
        + " 0 turns buying off. Buying needs an economy plugin such as W Economy.")
    String pricePerBlock,
    @Doc("The narrowest a claim may be, in blocks.") @Range(min = 1, max = 10_000) int minWidth,
    @Doc("The smallest area a claim may have, in blocks.") @Range(min = 1, max = 100_000_000) int minArea,
    @Doc("Worlds where players can't claim, by key, such as minecraft:the_end. "
        + "A world folder called resources has the key minecraft:resources.") List<String> disabledWorlds,
    @Doc("Remove a player's claims once they haven't been online for this many days, as GriefPrevention does. 0 keeps"
        + " claims forever. A claim is also kept until it has been in W this long, so imported claims get the same"
        + " time. /claim inactive shows what the next check removes, and /claim restore brings a player's claims back"
        + " for as long as the W journal keeps them (journal.keep-days in the W Kernel config).")
    @Range(min = 0, max = 36_500) int inactiveDays,
    @Doc("What each claim flag is where the owner has not set it, and whether owners may set it with /claim flag.")
    Flags flags,
    @Doc("Show a title naming the owner when a player walks into a claim.") boolean entryTitles
) {

  // The fallback config: golden_shovel tool, 100 starting blocks, 100 per hour up to 80,000, price
  // 1, width 5, area 100, no disabled worlds, 60 inactive days, only mobs on by default, every
  // flag owner-changeable, and no entry titles.
  public static final ClaimsConfig DEFAULTS = new ClaimsConfig(
      "golden_shovel", 100, 100, 80_000, "1", 5, 100, List.of(), 60,
      new Flags(new Rule(false, true), new Rule(true, true), new Rule(false, true), new Rule(false, true)), false);

  /** The server's rule for each claim flag, in the order of Claims.Flag. */
  public record Flags(
      @Doc("Whether players can hurt each other in claims.") Rule pvp,
      @Doc("Whether monsters spawn by themselves in claims.") Rule mobs,
      @Doc("Whether explosions break blocks and hurt animals in claims.") Rule explosions,
      @Doc("Whether fire burns and spreads in claims.") Rule fire) {}

  /** One flag: its value where the owner has not set it, and whether owners may set it. */
  public record Rule(
      @Doc("The flag's value in claims whose owner has not set it.") boolean enabled,
      @Doc("Whether owners may turn the flag on or off in their own claims.") boolean ownersCanChange) {}

  public ClaimsConfig {
    // A null tool becomes a null material, so the check below reports it with its message instead
    // of failing in matchMaterial.
    var item = tool == null ? null : Material.matchMaterial(tool);
    if (item == null || !item.isItem() || item.isAir()) {
      throw new IllegalArgumentException("tool must be an item, such as golden_shovel, got \"" + tool + '"');
    }
    // Accepts 1 to 9 whole digits with an optional 1 to 4 digit fraction: "1" and "0.5" pass,
    // while ".5", "1.", "-1" and "1.23456" throw.
    if (pricePerBlock == null || !pricePerBlock.matches("\\d{1,9}(\\.\\d{1,4})?")) {
      throw new IllegalArgumentException(
          "price-per-block must be an amount like 1 or 0.5, got \"" + pricePerBlock + '"');
    }
    // List.copyOf gives an unmodifiable copy and throws if the list or any entry is null.
    disabledWorlds = List.copyOf(disabledWorlds);
  }

  /** The tool as a material. Validated in the constructor. */
  Material toolItem() {
    // Never returns null, since the constructor already rejected any tool that matchMaterial could
    // not resolve.
    return Material.matchMaterial(tool);
  }

  boolean claimsOff(World world) {
    // An exact string match on the namespaced key, so an entry must be written like
    // minecraft:the_end to disable that world.
    return disabledWorlds.contains(world.getKey().toString());
  }

  boolean buyingOff() {
    // True only for an all-zero amount such as "0", "00" or "0.000"; "0.5" keeps buying on.
    return pricePerBlock.matches("0+(\\.0+)?");
  }
}
