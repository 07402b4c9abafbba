// Stand-in for net.minecraft.world.level.block.DoorBlock (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A door: a lower and an upper half, each closed (the lower closed one is the default) or open. */
public class DoorBlock extends Block {
    private final BlockState lowerOpen;
    private final BlockState upperClosed;
    private final BlockState upperOpen;

    public DoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.lowerOpen = newState();
        this.upperClosed = newState();
        this.upperOpen = newState();
    }

    /** isOpen */
    public boolean m_52815_(BlockState state) {
        return state == lowerOpen || state == upperOpen;
    }

    /** setOpen: both halves follow. */
    public void m_153165_(@Nullable Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.m_60713_(this) || m_52815_(state) == open) return;
        boolean lower = state == m_49966_() || state == lowerOpen;
        level.m_7731_(pos, half(lower, open), 10);
        BlockPos other = lower ? pos.m_7494_() : pos.m_7495_();
        if (level.m_8055_(other).m_60713_(this)) {
            level.m_7731_(other, half(!lower, open), 10);
        }
    }

    private BlockState half(boolean lower, boolean open) {
        if (lower) return open ? lowerOpen : m_49966_();
        return open ? upperOpen : upperClosed;
    }
}
