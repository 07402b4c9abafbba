// Stand-in for net.minecraft.world.entity.animal.AbstractFish (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractFish extends WaterAnimal {
    protected AbstractFish(EntityType<? extends AbstractFish> type, Level level) {
        super(type, level);
    }
}
