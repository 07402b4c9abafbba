// Stand-in for net.minecraft.world.entity.monster.ZombifiedPiglin (Minecraft 1.20.1): the class EntityType makes for minecraft:zombified_piglin.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ZombifiedPiglin extends Zombie {
    public ZombifiedPiglin(EntityType<? extends ZombifiedPiglin> type, Level level) {
        super(type, level);
    }
}
