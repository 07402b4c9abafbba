// Stand-in for net.minecraft.world.BossEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

/**
 * Lacks the darken-screen, boss-music and world-fog flags that Minecraft's BossEvent also keeps.
 */
public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public UUID m_18860_() {
        return id;
    }

    public Component m_18861_() {
        return name;
    }

    public void m_6456_(Component name) {
        this.name = name;
    }

    public float m_142717_() {
        return progress;
    }

    public void m_142711_(float progress) {
        this.progress = progress;
    }

    public BossBarColor m_18862_() {
        return color;
    }

    public void m_6451_(BossBarColor color) {
        this.color = color;
    }

    public BossBarOverlay m_18863_() {
        return overlay;
    }

    public static enum BossBarColor {
        PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
    }

    public static enum BossBarOverlay {
        PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20
    }
}
