// Stand-in for net.minecraft.world.entity.monster.Pillager (Minecraft 1.20.1): the class EntityType makes for minecraft:pillager.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pillager extends Monster {
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }
}
