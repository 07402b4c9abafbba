// Stand-in for net.minecraft.world.entity.monster.Witch (Minecraft 1.20.1): the class EntityType makes for minecraft:witch.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Witch extends Monster {
    public Witch(EntityType<? extends Witch> type, Level level) {
        super(type, level);
    }
}
