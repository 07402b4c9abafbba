// Stand-in for net.minecraft.world.level.block.entity.BlockEntity (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    private final BlockState blockState;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos;
        this.blockState = state;
    }
}
