// Stand-in for net.minecraft.world.level.block.EnchantmentTableBlock (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EnchantmentTableBlock extends Block {
    public EnchantmentTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
