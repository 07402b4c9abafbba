// Stand-in for net.minecraft.world.entity.player.PlayerModelPart (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    CAPE(0),
    JACKET(1),
    LEFT_SLEEVE(2),
    RIGHT_SLEEVE(3),
    LEFT_PANTS_LEG(4),
    RIGHT_PANTS_LEG(5),
    HAT(6);

    private final int bit;

    PlayerModelPart(int bit) {
        this.bit = bit;
    }

    /** The part's bit in the player's model-customisation byte. */
    public int m_36446_() {
        return 1 << bit;
    }
}
