// Stand-in for net.minecraft.world.entity.monster.MagmaCube (Minecraft 1.20.1): the class EntityType makes for minecraft:magma_cube.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MagmaCube extends Slime {
    public MagmaCube(EntityType<? extends MagmaCube> type, Level level) {
        super(type, level);
    }
}
