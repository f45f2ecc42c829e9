/*
 * Platform entry point that looks up WKernel through the services manager and disables itself when
 * the kernel is missing or module.enable returns false. onDisable always forwards to the module,
 * even after a failed enable. The package-private accessors return the module's parts, and clock()
 * swaps the module's clock field directly.
 */
package dev.torrivan.w.essentials;

import dev.torrivan.w.api.ConfigService;
import dev.torrivan.w.api.WKernel;

import java.util.function.LongSupplier;

import org.bukkit.plugin.java.JavaPlugin;

/** Thin platform shell around {@link EssentialsModule}: resolve the kernel, fail fast if it is absent, and
 *  forward enable/disable. Every capability lives in the module. */
public class WEssentialsPlugin extends JavaPlugin {

  /**
   * Created together with the plugin, so the accessors never see a null module.
   */
  private final EssentialsModule module = new EssentialsModule();

  @Override
  public void onEnable() {
    // Resolve the Kernel; without it this plugin disables itself.
    WKernel kernel = getServer().getServicesManager().load(WKernel.class);
    if (kernel == null) {
      getLogger().severe("W Kernel is not loaded; disabling w-essentials.");
      getServer().getPluginManager().disablePlugin(this);
      return;
    }
    // Disabling the plugin here also leads Bukkit to call onDisable, so module.disable runs after
    // a failed enable.
    if (!module.enable(this, kernel)) getServer().getPluginManager().disablePlugin(this);
  }

  @Override
  public void onDisable() { module.disable(); }

  /** The module's configuration. */
  public ConfigService.Config<EssentialsConfig> config() { return module.config(); }

  /** The kernel-wired store. */
  EssentialsStore store() { return module.store(); }

  /** The kernel-wired teleport mechanics. */
  Teleporter teleporter() { return module.teleporter(); }

  /** The kernel-wired TPA pair registry. */
  TpaManager tpa() { return module.tpa(); }

  /** Per-player durable profile state. */
  Profiles profiles() { return module.profiles(); }

  /** AFK tracking and {@code /seen}. */
  Presence presence() { return module.presence(); }

  /** The kit catalog. */
  Kits kits() { return module.kits(); }

  /** Swaps the milliseconds clock. */
  void clock(LongSupplier clock) { module.clock = clock; }

  /** Moderation tools. */
  Staff staff() { return module.staff(); }
}
