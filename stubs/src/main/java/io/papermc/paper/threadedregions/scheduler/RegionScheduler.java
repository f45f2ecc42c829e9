// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.RegionScheduler: only the members W calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {

    void execute(Plugin plugin, Location location, Runnable run);

    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
}
