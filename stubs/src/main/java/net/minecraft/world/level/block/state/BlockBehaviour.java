// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block.state;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final boolean hasCollision;
    protected final float destroyTime;
    protected final boolean isAir;
    protected final SoundType soundType;

    protected BlockBehaviour(BlockBehaviour.Properties properties) {
        this.hasCollision = properties.hasCollision;
        this.destroyTime = properties.destroyTime;
        this.isAir = properties.isAir;
        this.soundType = properties.soundType;
    }

    /** getFluidState: blocks hold no fluid unless they are liquids. */
    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76191_.m_76145_();
    }

    /** canSurvive */
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** use: a right click on the block; most blocks do nothing with it. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** getMenuProvider: only container blocks have one. */
    @Nullable
    public MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) {
        return null;
    }

    public static class Properties {
        boolean hasCollision = true;
        float destroyTime;
        boolean isAir;
        SoundType soundType = SoundType.f_56742_;

        /** noCollission */
        public Properties m_60910_() {
            this.hasCollision = false;
            return this;
        }

        /** strength: the time to break; -1 is unbreakable. */
        public Properties m_60978_(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        /** air */
        public Properties m_60996_() {
            this.isAir = true;
            return this;
        }
    }
}
