// Stand-in for Bukkit's org.bukkit.event.entity.PotionSplashEvent: only the members W calls.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Event;

/** intensities maps each entity hit to how strongly it is hit, from 0 to 1. */
public class PotionSplashEvent extends Event {
    private final ThrownPotion potion;
    private final Map<LivingEntity, Double> intensities;

    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> intensities) {
        this.potion = potion;
        this.intensities = intensities;
    }

    public ThrownPotion getPotion() { return potion; }

    public Collection<LivingEntity> getAffectedEntities() { return new ArrayList<>(intensities.keySet()); }
    public double getIntensity(LivingEntity entity) { return intensities.getOrDefault(entity, 0.0); }
    public void setIntensity(LivingEntity entity, double intensity) { intensities.put(entity, intensity); }
}
