// Stand-in for net.minecraft.server.PlayerAdvancements (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.Advancement;

/** One player's progress: the criteria granted per advancement. */
public class PlayerAdvancements {
    private final Map<Advancement, Set<String>> granted = new HashMap<>();

    /** award: true when the criterion was not granted before. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        return granted.computeIfAbsent(advancement, a -> new HashSet<>()).add(criterion);
    }
}
