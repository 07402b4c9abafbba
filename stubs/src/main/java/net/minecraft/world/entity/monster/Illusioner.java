// Stand-in for net.minecraft.world.entity.monster.Illusioner (Minecraft 1.20.1): the class EntityType makes for minecraft:illusioner.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Illusioner extends Monster {
    public Illusioner(EntityType<? extends Illusioner> type, Level level) {
        super(type, level);
    }
}
