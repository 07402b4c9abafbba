// Stand-in for net.minecraft.world.level.block.BedBlock (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;

public class BedBlock extends Block {
    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** use: on the server the player tries to sleep; Forge's PlayerSleepInBedEvent may refuse it first. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.CONSUME;
        PlayerSleepInBedEvent event = new PlayerSleepInBedEvent(player);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResultStatus() == null) player.m_21250_(pos);
        return InteractionResult.SUCCESS;
    }
}
