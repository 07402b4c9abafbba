// Stand-in for net.minecraft.world.level.block.state.BlockState (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block.state;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One state per block in the stand-in (blocks carry no properties). */
public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** is(Block) */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** is(TagKey): no block tags are loaded in the stand-in (they come from data packs). */
    public boolean m_204336_(TagKey<Block> tag) {
        return false;
    }

    /** use */
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    /** isAir */
    public boolean m_60795_() {
        return block.isAir;
    }

    /** hasBlockEntity */
    public boolean m_155947_() {
        return block instanceof EntityBlock;
    }

    /** getFluidState */
    public FluidState m_60819_() {
        return block.m_5888_(this);
    }

    /** getDestroySpeed */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.destroyTime;
    }

    /** getCollisionShape: a full cube for blocks with collision, else empty. */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.hasCollision ? Shapes.m_83144_() : Shapes.m_83040_();
    }

    /** isSolid */
    public boolean m_280296_() {
        return block.hasCollision && !block.isAir;
    }

    /** isRedstoneConductor */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return m_280296_();
    }

    /** isSuffocating */
    public boolean m_60828_(BlockGetter level, BlockPos pos) {
        return m_280296_();
    }

    /** canSurvive */
    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return block.m_7898_(this, level, pos);
    }

    /** getSoundType */
    public SoundType m_60827_() {
        return block.soundType;
    }

    /** getMenuProvider */
    @Nullable
    public MenuProvider m_60750_(Level level, BlockPos pos) {
        return block.m_7246_(this, level, pos);
    }
}
