// Stand-in for net.minecraft.world.entity.animal.Salmon (Minecraft 1.20.1): the class EntityType makes for minecraft:salmon.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Salmon extends AbstractFish {
    public Salmon(EntityType<? extends Salmon> type, Level level) {
        super(type, level);
    }
}
