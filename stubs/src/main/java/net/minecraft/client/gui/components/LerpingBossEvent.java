// Stand-in for net.minecraft.client.gui.components.LerpingBossEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** The client's copy of a boss bar. */
public class LerpingBossEvent extends BossEvent {
    public LerpingBossEvent(UUID id, Component name, float progress, BossEvent.BossBarColor color,
                            BossEvent.BossBarOverlay overlay) {
        super(id, name, color, overlay);
        this.progress = progress;
    }

    void setOverlay(BossEvent.BossBarOverlay overlay) {
        this.overlay = overlay;
    }
}
