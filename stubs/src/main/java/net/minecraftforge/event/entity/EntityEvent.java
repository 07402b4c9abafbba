// Stand-in for net.minecraftforge.event.entity.EntityEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.eventbus.api.Event;

public class EntityEvent extends Event {
    private final Entity entity;

    public EntityEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /** Fired when an entity's size is recomputed; listeners may change the new size and eye height. */
    public static class Size extends EntityEvent {
        private final Pose pose;
        private EntityDimensions newSize;
        private float newEyeHeight;

        public Size(Entity entity, Pose pose, EntityDimensions size, float defaultEyeHeight) {
            super(entity);
            this.pose = pose;
            this.newSize = size;
            this.newEyeHeight = defaultEyeHeight;
        }

        public Pose getPose() {
            return pose;
        }

        public EntityDimensions getNewSize() {
            return newSize;
        }

        /** With updateEyeHeight the eye height is recomputed by the entity for the new size. */
        public void setNewSize(EntityDimensions size, boolean updateEyeHeight) {
            this.newSize = size;
            if (updateEyeHeight) {
                this.newEyeHeight = getEntity().getEyeHeightAccess(pose, size);
            }
        }

        public float getNewEyeHeight() {
            return newEyeHeight;
        }

        public void setNewEyeHeight(float eyeHeight) {
            this.newEyeHeight = eyeHeight;
        }
    }
}
