// Stand-in for net.minecraft.world.entity.ai.gossip.GossipContainer (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.gossip;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GossipContainer {
    private final Map<UUID, Map<GossipType, Integer>> gossips = new HashMap<>();

    public void m_26191_(UUID target, GossipType type, int value) {
        // Sums without the per-type cap Minecraft applies.
        gossips.computeIfAbsent(target, k -> new EnumMap<>(GossipType.class)).merge(type, value, Integer::sum);
    }
}
