// Stand-in for net.minecraft.world.entity.AreaEffectCloud (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity implements TraceableEntity {
    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    @Override
    public LivingEntity m_19749_() {
        return null;
    }
}
