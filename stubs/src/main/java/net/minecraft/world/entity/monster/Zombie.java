// Stand-in for net.minecraft.world.entity.monster.Zombie (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_6162_() {
        return baby;
    }

    @Override
    public void m_6863_(boolean baby) {
        // No speed boost or saving here, unlike Minecraft.
        this.baby = baby;
    }
}
