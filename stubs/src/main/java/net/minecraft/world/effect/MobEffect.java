// Stand-in for net.minecraft.world.effect.MobEffect (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.effect;

import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private final MobEffectCategory category;

    /**
     * Drops the color, which Minecraft keeps for getColor.
     */
    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    public boolean m_19486_() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    @Override
    public String toString() {
        return String.valueOf(ForgeRegistries.MOB_EFFECTS.getKey(this));
    }
}
