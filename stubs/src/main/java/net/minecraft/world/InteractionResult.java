// Stand-in for net.minecraft.world.InteractionResult (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    CONSUME_PARTIAL,
    PASS,
    FAIL;

    /** consumesAction */
    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL;
    }
}
