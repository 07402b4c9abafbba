// Stand-in for net.minecraft.client.renderer.LevelRenderer (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

public class LevelRenderer {
    /** playingRecords: jukebox positions and what they play (the mod reads it by reflection). */
    private final Map<BlockPos, Object> f_109410_ = new HashMap<>();

    /** allChanged: nothing is cached to rebuild */
    public void m_109818_() {
    }
}
