// Stand-in for net.minecraft.world.entity.animal.Bee (Minecraft 1.20.1): the class EntityType makes for minecraft:bee.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Bee extends Animal {
    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }
}
