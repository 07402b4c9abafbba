// Stand-in for net.minecraft.world.entity.animal.Fox (Minecraft 1.20.1): the class EntityType makes for minecraft:fox.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Fox extends Animal {
    public Fox(EntityType<? extends Fox> type, Level level) {
        super(type, level);
    }
}
