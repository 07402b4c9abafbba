// Stand-in for net.minecraftforge.event.entity.EntityJoinLevelEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

/** Fired when an entity is added to a level; cancelling keeps it out. */
@Cancelable
public class EntityJoinLevelEvent extends EntityEvent {
    private final Level level;

    public EntityJoinLevelEvent(Entity entity, Level level) {
        super(entity);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }
}
