// Stand-in for net.minecraft.world.entity.ai.gossip.GossipType (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.gossip;

public enum GossipType {
    MAJOR_NEGATIVE, MINOR_NEGATIVE, MINOR_POSITIVE, MAJOR_POSITIVE, TRADING;
}
