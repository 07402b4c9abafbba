// Stand-in for net.minecraft.world.entity.monster.hoglin.Hoglin (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's Hoglin, this stub does not implement HoglinBase.
 */
public class Hoglin extends Animal implements Enemy {
    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
    }
}
