// Stand-in for net.minecraft.world.entity.monster.ElderGuardian (Minecraft 1.20.1): the class EntityType makes for minecraft:elder_guardian.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ElderGuardian extends Guardian {
    public ElderGuardian(EntityType<? extends ElderGuardian> type, Level level) {
        super(type, level);
    }
}
