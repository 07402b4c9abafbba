// Stand-in for net.minecraft.world.entity.monster.Strider (Minecraft 1.20.1): the class EntityType makes for minecraft:strider.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Strider extends Animal {
    public Strider(EntityType<? extends Strider> type, Level level) {
        super(type, level);
    }
}
