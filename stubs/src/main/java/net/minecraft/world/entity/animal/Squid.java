// Stand-in for net.minecraft.world.entity.animal.Squid (Minecraft 1.20.1): the class EntityType makes for minecraft:squid.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Squid extends WaterAnimal {
    public Squid(EntityType<? extends Squid> type, Level level) {
        super(type, level);
    }
}
