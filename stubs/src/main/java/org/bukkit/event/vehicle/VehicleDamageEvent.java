// Stand-in for Bukkit's org.bukkit.event.vehicle.VehicleDamageEvent: only the members W calls.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** attacker is null for damage no entity dealt. */
public class VehicleDamageEvent extends Event implements Cancellable {
    private final Vehicle vehicle;
    private final Entity attacker;
    private boolean cancelled;

    public VehicleDamageEvent(Vehicle vehicle, Entity attacker) {
        this.vehicle = vehicle;
        this.attacker = attacker;
    }

    public Vehicle getVehicle() { return vehicle; }
    public Entity getAttacker() { return attacker; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
