// Stand-in for net.minecraft.world.entity.animal.IronGolem (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem {
    /** attackAnimationTick */
    private int f_28827_;
    /** offerFlowerTick */
    private int f_28828_;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }
}
