// Stand-in for net.minecraft.world.level.block.JukeboxBlock (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Right clicks pass here; the game's jukebox inserts or ejects records.
 */
public class JukeboxBlock extends Block implements EntityBlock {
    public JukeboxBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new JukeboxBlockEntity(pos, state);
    }
}
