// Stand-in for net.minecraft.world.entity.animal.horse.ZombieHorse (Minecraft 1.20.1): the class EntityType makes for minecraft:zombie_horse.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ZombieHorse extends AbstractHorse {
    public ZombieHorse(EntityType<? extends ZombieHorse> type, Level level) {
        super(type, level);
    }
}
