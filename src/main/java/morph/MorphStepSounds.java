package morph;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Footsteps of a morphed player follow the mob's body: flying mobs make none, big mobs tread
 * heavily (the block's step sound, deeper and louder) and small mobs patter (higher and softer).
 * Mobs of about the player's size keep the vanilla step. Read from the type's cached stats
 * ({@link MorphDataCache}); {@code EntityMixin} plays the profile and throttles it.
 */
public final class MorphStepSounds {

    private MorphStepSounds() {}

    /** Loudest a step may play. */
    private static final float MAX_VOLUME = 1.0F;
    /** From this width or height on, a mob treads heavily. */
    private static final float HEAVY_WIDTH = 1.4F;
    private static final float HEAVY_HEIGHT = 2.5F;
    /** Below this width and height, a mob patters. */
    private static final float SMALL_WIDTH = 0.6F;
    private static final float SMALL_HEIGHT = 0.9F;

    /** How one step of a morph sounds. */
    public static final class Profile {
        /** No step sound at all. */
        public final boolean silent;
        /** Sound to play; null lets the vanilla step play. */
        public final SoundEvent sound;
        public final float volume;
        public final float pitch;

        Profile(boolean silent, SoundEvent sound, float volume, float pitch) {
            this.silent = silent;
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
        }
    }

    /** Cap on the step volume. */
    public static float maxVolume() {
        return MAX_VOLUME;
    }

    /**
     * The step profile of the player's morph on this block; null (vanilla, no throttle) for no
     * morph, a player morph or a mob whose stats cannot be read.
     */
    public static Profile resolve(Player player, BlockPos pos, BlockState block) {
        if (player == null) return null;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve().orElse(null);
            if (cap == null || cap.getCurrentPlayerMorph() != null) return null;
            EntityType<?> morph = cap.getCurrentMorph();
            if (morph == null) return null;
            MorphDataCache.MorphData data = MorphDataCache.getData(morph, player.m_9236_());
            if (data == null) return null;
            if (data.canFly()) return new Profile(true, null, 0F, 1F);
            SoundEvent step = stepSound(block);
            if (data.width >= HEAVY_WIDTH || data.height >= HEAVY_HEIGHT) {
                return new Profile(false, step, 1.0F, 0.6F);
            }
            if (data.width < SMALL_WIDTH && data.height < SMALL_HEIGHT) {
                return new Profile(false, step, 0.3F, 1.5F);
            }
            return new Profile(false, null, 1.0F, 1.0F);
        } catch (Throwable t) {
            return null;
        }
    }

    private static SoundEvent stepSound(BlockState block) {
        if (block == null) return null;
        SoundType type = block.m_60827_();
        return type == null ? null : type.m_56776_();
    }
}
