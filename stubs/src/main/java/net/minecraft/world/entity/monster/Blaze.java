// Stand-in for net.minecraft.world.entity.monster.Blaze (Minecraft 1.20.1): the class EntityType makes for minecraft:blaze.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Blaze extends Monster {
    public Blaze(EntityType<? extends Blaze> type, Level level) {
        super(type, level);
    }
}
