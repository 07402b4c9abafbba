// Stand-in for net.minecraft.world.item.BlockItem (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        f_41373_.put(block, this);
    }

    /** useOn: places the block against the clicked face (into the clicked spot when that is air). */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = level.m_8055_(context.m_8083_()).m_60795_() ? context.m_8083_()
                : context.m_8083_().m_121945_(context.m_43719_());
        if (!level.m_8055_(pos).m_60795_() || !level.m_7731_(pos, block.m_49966_(), 3)) return InteractionResult.FAIL;
        context.m_43722_().m_41774_(1);
        return level.f_46443_ ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    /** getBlock */
    public Block m_40614_() {
        return block;
    }
}
