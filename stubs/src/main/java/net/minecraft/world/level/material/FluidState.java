// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    /** is(TagKey) */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.m_205067_(tag);
    }
}
