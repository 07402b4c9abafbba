// Stand-in for net.minecraft.world.level.block.ComparatorBlock (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ComparatorBlock extends Block {
    public ComparatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
