// Stand-in for net.minecraft.world.entity.animal.Pufferfish (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Puff state is a plain field in this stub, not synced entity data as in Minecraft.
 */
public class Pufferfish extends AbstractFish {
    private int puffState;

    public Pufferfish(EntityType<? extends Pufferfish> type, Level level) {
        super(type, level);
    }

    public int m_29631_() {
        return puffState;
    }

    public void m_29618_(int state) {
        this.puffState = state;
    }
}
