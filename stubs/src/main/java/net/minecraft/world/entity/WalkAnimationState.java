// Stand-in for net.minecraft.world.entity.WalkAnimationState (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void m_267771_(float speed) {
        this.speed = speed;
    }

    /** Moves the speed toward the target by the factor and advances the position by it. */
    public void m_267566_(float targetSpeed, float factor) {
        this.speedOld = speed;
        this.speed += (targetSpeed - speed) * factor;
        this.position += speed;
    }
}
