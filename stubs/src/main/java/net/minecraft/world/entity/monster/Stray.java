// Stand-in for net.minecraft.world.entity.monster.Stray (Minecraft 1.20.1): the class EntityType makes for minecraft:stray.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Stray extends Monster {
    public Stray(EntityType<? extends Stray> type, Level level) {
        super(type, level);
    }
}
