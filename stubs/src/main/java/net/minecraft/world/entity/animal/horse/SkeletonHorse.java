// Stand-in for net.minecraft.world.entity.animal.horse.SkeletonHorse (Minecraft 1.20.1): the class EntityType makes for minecraft:skeleton_horse.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SkeletonHorse extends AbstractHorse {
    public SkeletonHorse(EntityType<? extends SkeletonHorse> type, Level level) {
        super(type, level);
    }
}
