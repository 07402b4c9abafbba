// Stand-in for net.minecraft.world.entity.animal.horse.Mule (Minecraft 1.20.1): the class EntityType makes for minecraft:mule.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Mule extends AbstractChestedHorse {
    public Mule(EntityType<? extends Mule> type, Level level) {
        super(type, level);
    }
}
