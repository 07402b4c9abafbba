// Stand-in for net.minecraft.world.entity.animal.Rabbit (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Rabbit extends Animal {
    /** jumpTicks */
    private int f_29652_;
    /** jumpDuration */
    private int f_29653_;

    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
    }
}
