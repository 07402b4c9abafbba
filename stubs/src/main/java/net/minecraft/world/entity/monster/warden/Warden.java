// Stand-in for net.minecraft.world.entity.monster.warden.Warden (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Two animation states only; Minecraft's Warden has several more.
 */
public class Warden extends Monster {
    public AnimationState f_219314_ = new AnimationState();
    public AnimationState f_219316_ = new AnimationState();

    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }
}
