// Stand-in for net.minecraft.client.gui.components.BossHealthOverlay (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.BossEvent;

/** The boss bars the client shows, in the order they were added; the example host keeps them current. */
public class BossHealthOverlay {
    /** events */
    public final Map<UUID, LerpingBossEvent> f_93699_ = new LinkedHashMap<>();

    /** Host side: add a client copy of the bar, or refresh the copy it already has. */
    public void update(BossEvent from) {
        LerpingBossEvent copy = f_93699_.get(from.m_18860_());
        if (copy == null) {
            f_93699_.put(from.m_18860_(), new LerpingBossEvent(from.m_18860_(), from.m_18861_(), from.m_142717_(),
                    from.m_18862_(), from.m_18863_()));
            return;
        }
        copy.m_6456_(from.m_18861_());
        copy.m_142711_(from.m_142717_());
        copy.m_6451_(from.m_18862_());
        copy.setOverlay(from.m_18863_());
    }

    /** Host side: the bar is gone. */
    public void remove(UUID id) {
        f_93699_.remove(id);
    }
}
