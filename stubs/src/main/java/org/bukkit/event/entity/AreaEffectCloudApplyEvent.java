// Stand-in for Bukkit's org.bukkit.event.entity.AreaEffectCloudApplyEvent: only the members W calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/** getAffectedEntities() is the live list; listeners may remove from it. */
public class AreaEffectCloudApplyEvent extends Event {
    private final AreaEffectCloud entity;
    private final List<LivingEntity> affectedEntities;

    public AreaEffectCloudApplyEvent(AreaEffectCloud entity, List<LivingEntity> affectedEntities) {
        this.entity = entity;
        this.affectedEntities = affectedEntities;
    }

    public AreaEffectCloud getEntity() { return entity; }
    public List<LivingEntity> getAffectedEntities() { return affectedEntities; }
}
