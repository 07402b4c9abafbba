// Stand-in for net.minecraft.world.entity.monster.Zoglin (Minecraft 1.20.1): the class EntityType makes for minecraft:zoglin.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zoglin extends Monster {
    public Zoglin(EntityType<? extends Zoglin> type, Level level) {
        super(type, level);
    }
}
