// Stand-in for net.minecraft.world.level.block.entity.JukeboxBlockEntity (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    private boolean isPlaying;

    public JukeboxBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** isRecordPlaying */
    public boolean m_272025_() {
        return isPlaying;
    }
}
