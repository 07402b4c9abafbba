// Stand-in for net.minecraft.world.entity.animal.horse.Donkey (Minecraft 1.20.1): the class EntityType makes for minecraft:donkey.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Donkey extends AbstractChestedHorse {
    public Donkey(EntityType<? extends Donkey> type, Level level) {
        super(type, level);
    }
}
