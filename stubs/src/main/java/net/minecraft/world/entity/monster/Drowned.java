// Stand-in for net.minecraft.world.entity.monster.Drowned (Minecraft 1.20.1): the class EntityType makes for minecraft:drowned.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Drowned extends Zombie {
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
    }
}
