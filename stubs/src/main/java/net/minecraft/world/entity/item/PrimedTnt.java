// Stand-in for net.minecraft.world.entity.item.PrimedTnt (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

/** Lit TNT: explodes (power 4) when its fuse runs out. */
public class PrimedTnt extends Entity implements TraceableEntity {
    private int fuse = 80;
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    /**
     * No random launch motion here, unlike Minecraft.
     */
    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(EntityType.f_20515_, level);
        m_6034_(x, y, z);
        this.owner = owner;
    }

    public void m_32085_(int fuse) {
        this.fuse = fuse;
    }

    @Override
    public LivingEntity m_19749_() {
        return owner;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Unlike Minecraft, no falling or moving, and the blast also fires on clients.
        if (--fuse <= 0) {
            m_146870_();
            m_9236_().m_254849_(this, m_20185_(), m_20186_(), m_20189_(), 4.0F, Level.ExplosionInteraction.TNT);
        }
    }
}
