// Stand-in for net.minecraft.client.player.Input (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.player;

/** The movement the player is asking for this tick. */
public class Input {
    /** leftImpulse */
    public float f_108566_;
    /** forwardImpulse */
    public float f_108567_;
    /** jumping */
    public boolean f_108572_;
    /** shiftKeyDown */
    public boolean f_108573_;
}
