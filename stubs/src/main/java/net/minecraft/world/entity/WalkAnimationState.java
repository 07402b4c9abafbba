// Stand-in for net.minecraft.world.entity.WalkAnimationState (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    /** speedOld */
    private float f_267406_;
    /** speed */
    private float f_267371_;
    /** position */
    private float f_267358_;

    public void m_267771_(float speed) {
        this.f_267371_ = speed;
    }

    /** Moves the speed toward the target by the factor and advances the position by it. */
    public void m_267566_(float targetSpeed, float factor) {
        this.f_267406_ = f_267371_;
        this.f_267371_ += (targetSpeed - f_267371_) * factor;
        this.f_267358_ += f_267371_;
    }
}
