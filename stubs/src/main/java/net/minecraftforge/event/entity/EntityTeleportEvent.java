// Stand-in for net.minecraftforge.event.entity.EntityTeleportEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityTeleportEvent extends EntityEvent {
    /**
     * The target is fixed at construction here, unlike Forge, whose event has setters so listeners
     * can move the destination.
     */
    private final double targetX;
    private final double targetY;
    private final double targetZ;

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    public double getTargetZ() {
        return targetZ;
    }

    /** A player teleported by a thrown ender pearl. */
    @Cancelable
    public static class EnderPearl extends EntityTeleportEvent {
        private final ServerPlayer player;

        public EnderPearl(ServerPlayer entity, double targetX, double targetY, double targetZ) {
            super(entity, targetX, targetY, targetZ);
            this.player = entity;
        }

        public ServerPlayer getPlayer() {
            return player;
        }
    }
}
