// Stand-in for net.minecraft.world.entity.animal.TropicalFish (Minecraft 1.20.1): the class EntityType makes for minecraft:tropical_fish.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class TropicalFish extends AbstractFish {
    public TropicalFish(EntityType<? extends TropicalFish> type, Level level) {
        super(type, level);
    }
}
