// Stand-in for net.minecraft.world.entity.monster.Skeleton (Minecraft 1.20.1): the class EntityType makes for minecraft:skeleton.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Skeleton extends Monster {
    public Skeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
    }
}
