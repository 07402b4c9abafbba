// Stand-in for net.minecraft.world.level.block.CartographyTableBlock (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CartographyTableBlock extends Block {
    public CartographyTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
