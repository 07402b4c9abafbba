// Stand-in for net.minecraft.world.entity.monster.Creeper (Minecraft 1.20.1): the class EntityType makes for minecraft:creeper.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }
}
