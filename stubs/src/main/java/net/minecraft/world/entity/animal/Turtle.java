// Stand-in for net.minecraft.world.entity.animal.Turtle (Minecraft 1.20.1): the class EntityType makes for minecraft:turtle.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Turtle extends Animal {
    public Turtle(EntityType<? extends Turtle> type, Level level) {
        super(type, level);
    }
}
