// Stand-in for net.minecraft.world.entity.animal.Pig (Minecraft 1.20.1): the class EntityType makes for minecraft:pig.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }
}
