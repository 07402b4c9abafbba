// Stand-in for net.minecraft.world.entity.animal.frog.Frog (Minecraft 1.20.1): the class EntityType makes for minecraft:frog.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Frog extends Animal {
    public Frog(EntityType<? extends Frog> type, Level level) {
        super(type, level);
    }
}
