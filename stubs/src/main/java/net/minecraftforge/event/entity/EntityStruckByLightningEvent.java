// Stand-in for net.minecraftforge.event.entity.EntityStruckByLightningEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Fired when lightning strikes an entity; cancelling spares it. */
@Cancelable
public class EntityStruckByLightningEvent extends EntityEvent {
    public EntityStruckByLightningEvent(Entity entity) {
        super(entity);
    }
}
