// Stand-in for net.minecraft.world.entity.animal.PolarBear (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Standing is a plain field in this stub, not synced entity data as in Minecraft.
 */
public class PolarBear extends Animal {
    private boolean standing;

    public PolarBear(EntityType<? extends PolarBear> type, Level level) {
        super(type, level);
    }

    public boolean m_29562_() {
        return standing;
    }

    public void m_29567_(boolean standing) {
        this.standing = standing;
    }
}
