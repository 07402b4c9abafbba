// Stand-in for net.minecraft.world.level.block.SnowLayerBlock (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class SnowLayerBlock extends Block {
    public SnowLayerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** canSurvive: on a solid block other than ice, packed ice or a barrier. */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockState below = level.m_8055_(pos.m_7495_());
        if (below.m_60713_(Blocks.f_50126_) || below.m_60713_(Blocks.f_50568_) || below.m_60713_(Blocks.f_50375_)) {
            return false;
        }
        return below.m_280296_();
    }
}
