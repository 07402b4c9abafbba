// Stand-in for net.minecraft.world.entity.monster.Endermite (Minecraft 1.20.1): the class EntityType makes for minecraft:endermite.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Endermite extends Monster {
    public Endermite(EntityType<? extends Endermite> type, Level level) {
        super(type, level);
    }
}
