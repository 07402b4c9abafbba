// Stand-in for net.minecraft.world.entity.boss.wither.WitherBoss (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    /** Entity ids the three heads aim at (0: none). */
    private final int[] headTargets = new int[3];
    private int invulnerableTicks;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    public int m_31512_(int head) {
        return headTargets[head];
    }

    public void m_31454_(int head, int entityId) {
        headTargets[head] = entityId;
    }

    public void m_31510_(int ticks) {
        this.invulnerableTicks = ticks;
    }
}
