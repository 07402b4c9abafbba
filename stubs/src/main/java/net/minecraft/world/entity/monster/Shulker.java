// Stand-in for net.minecraft.world.entity.monster.Shulker (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.level.Level;

public class Shulker extends AbstractGolem implements Enemy {
    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }
}
