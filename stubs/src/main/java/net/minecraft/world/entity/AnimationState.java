// Stand-in for net.minecraft.world.entity.AnimationState (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity;

public class AnimationState {
    private long lastTime = Long.MAX_VALUE;

    /** Starts the animation at the given tick. */
    public void m_216977_(int tickCount) {
        this.lastTime = tickCount * 1000L / 20L;
    }
}
