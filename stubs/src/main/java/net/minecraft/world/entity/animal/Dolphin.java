// Stand-in for net.minecraft.world.entity.animal.Dolphin (Minecraft 1.20.1): the class EntityType makes for minecraft:dolphin.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Dolphin extends WaterAnimal {
    public Dolphin(EntityType<? extends Dolphin> type, Level level) {
        super(type, level);
    }
}
