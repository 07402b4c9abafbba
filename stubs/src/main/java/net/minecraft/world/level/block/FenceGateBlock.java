// Stand-in for net.minecraft.world.level.block.FenceGateBlock (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FenceGateBlock extends Block {
    public FenceGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
