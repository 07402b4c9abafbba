// Stand-in for net.minecraft.world.entity.monster.Giant (Minecraft 1.20.1): the class EntityType makes for minecraft:giant.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Giant extends Monster {
    public Giant(EntityType<? extends Giant> type, Level level) {
        super(type, level);
    }
}
