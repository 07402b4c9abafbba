// Stand-in for net.minecraft.world.entity.monster.piglin.Piglin (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Piglin extends AbstractPiglin {
    private boolean baby;

    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_6162_() {
        return baby;
    }

    @Override
    public void m_6863_(boolean baby) {
        // Unlike Minecraft, not synced and leaves speed unchanged.
        this.baby = baby;
    }
}
