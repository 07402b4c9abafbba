// Stand-in for net.minecraftforge.event.entity.EntityAttributeCreationEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.eventbus.api.Event;

/** Fired on the mod bus by the host; put() gives a mod's living entity type its attributes (kept by DefaultAttributes). */
public class EntityAttributeCreationEvent extends Event {
    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        DefaultAttributes.put(entity, map);
    }
}
