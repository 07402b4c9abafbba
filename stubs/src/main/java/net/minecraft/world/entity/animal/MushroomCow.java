// Stand-in for net.minecraft.world.entity.animal.MushroomCow (Minecraft 1.20.1): the class EntityType makes for minecraft:mooshroom.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MushroomCow extends Cow {
    public MushroomCow(EntityType<? extends MushroomCow> type, Level level) {
        super(type, level);
    }
}
