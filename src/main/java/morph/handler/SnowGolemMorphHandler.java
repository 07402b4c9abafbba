package morph.handler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Snow golem morphs: the vanilla and the mutant snow golem leave a trail of snow where they walk,
 * and the mutant one throws chunks of ice.
 */
public final class SnowGolemMorphHandler {

    private SnowGolemMorphHandler() {}

    /** Range within which the ice is aimed at the looked-at entity, in blocks. */
    private static final double ICE_AIM_RANGE = 16.0;

    /**
     * Per-tick: a snow golem morph on the ground lays snow on the four corners under its feet,
     * where a snow layer can lie, as the mob does; only with mob griefing on.
     */
    public static void tick(ServerPlayer player, String morphPath) {
        if (player == null || !isSnowGolem(morphPath)) return;
        if (player.m_5833_() || !player.m_20096_()) return;
        ServerLevel level = player.m_284548_();
        if (!level.m_46469_().m_46207_(GameRules.f_46132_)) return;
        BlockState snow = Blocks.f_50125_.m_49966_();
        for (int i = 0; i < 4; i++) {
            int x = Mth.m_14107_(player.m_20185_() + (i % 2 * 2 - 1) * 0.25F);
            int y = Mth.m_14107_(player.m_20186_());
            int z = Mth.m_14107_(player.m_20189_() + (i / 2 % 2 * 2 - 1) * 0.25F);
            BlockPos pos = new BlockPos(x, y, z);
            if (level.m_46859_(pos) && snow.m_60710_(level, pos)) {
                level.m_46597_(pos, snow);
            }
        }
    }

    /**
     * Throws a chunk of ice at the looked-at entity, or along the view. False when the thrown
     * block cannot be made (Mutant Monsters' throwable block is missing).
     */
    public static boolean throwIce(ServerPlayer player) {
        if (player == null) return false;
        LivingEntity target = MutantMorphHandler.findLookTarget(player, ICE_AIM_RANGE);
        if (!MutantMorphHandler.launchBlock(player, Blocks.f_50126_.m_49966_(), target)) return false;
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12473_, SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }

    private static boolean isSnowGolem(String path) {
        return "snow_golem".equals(path) || "mutant_snow_golem".equals(path);
    }
}
