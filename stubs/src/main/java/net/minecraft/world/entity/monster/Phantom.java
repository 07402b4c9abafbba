// Stand-in for net.minecraft.world.entity.monster.Phantom (Minecraft 1.20.1): the class EntityType makes for minecraft:phantom.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Phantom extends Mob implements Enemy {
    public Phantom(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
    }
}
