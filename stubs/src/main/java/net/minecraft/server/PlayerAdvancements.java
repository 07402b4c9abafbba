// Stand-in for net.minecraft.server.PlayerAdvancements (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** One player's progress: the criteria granted per advancement. */
public class PlayerAdvancements {
    private ServerPlayer player;
    private final Map<Advancement, Set<String>> granted = new HashMap<>();

    /** setPlayer: the player entity the progress now belongs to (after a respawn or relog). */
    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    /**
     * award: true when the criterion is one of the advancement's and was not granted before. The criterion that
     * completes it makes the advancement, and every player is told when it announces to chat.
     */
    public boolean m_135988_(Advancement advancement, String criterion) {
        if (!advancement.criteria().contains(criterion)) return false;
        Set<String> done = granted.computeIfAbsent(advancement, a -> new HashSet<>());
        if (!done.add(criterion)) return false;
        if (done.containsAll(advancement.criteria()) && advancement.announceToChat()) {
            Component line = Component.m_264642_("chat.type.advancement.task", "%s has made the advancement %s",
                    player.m_5446_(), advancement.chatComponent());
            for (ServerPlayer p : player.f_8924_.m_6846_().m_11314_()) p.m_213846_(line);
        }
        return true;
    }
}
