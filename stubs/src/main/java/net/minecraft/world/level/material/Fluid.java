// Stand-in for net.minecraft.world.level.material.Fluid (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultFluidState = new FluidState(this);

    /** defaultFluidState */
    public final FluidState m_76145_() {
        return defaultFluidState;
    }
}
