// Stand-in for net.minecraftforge.network.NetworkDirection (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

public enum NetworkDirection {
    PLAY_TO_SERVER(LogicalSide.SERVER),
    PLAY_TO_CLIENT(LogicalSide.CLIENT);

    private final LogicalSide receptionSide;

    NetworkDirection(LogicalSide receptionSide) {
        this.receptionSide = receptionSide;
    }

    /** The side that handles a packet going this way. */
    public LogicalSide getReceptionSide() {
        return receptionSide;
    }
}
