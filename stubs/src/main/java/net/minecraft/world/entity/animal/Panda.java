// Stand-in for net.minecraft.world.entity.animal.Panda (Minecraft 1.20.1): the class EntityType makes for minecraft:panda.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Panda extends Animal {
    public Panda(EntityType<? extends Panda> type, Level level) {
        super(type, level);
    }
}
