// Stand-in for net.minecraft.client.gui.Gui (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;

/** The in-game HUD; only its boss bars are kept. */
public class Gui {
    /** bossOverlay */
    private final BossHealthOverlay f_92995_ = new BossHealthOverlay();

    /** getBossOverlay */
    public BossHealthOverlay m_93090_() {
        return f_92995_;
    }
}
