// Stand-in for net.minecraft.world.level.block.CakeBlock (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CakeBlock extends Block {
    public CakeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
