// Stand-in for net.minecraft.world.entity.monster.Vindicator (Minecraft 1.20.1): the class EntityType makes for minecraft:vindicator.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vindicator extends Monster {
    public Vindicator(EntityType<? extends Vindicator> type, Level level) {
        super(type, level);
    }
}
