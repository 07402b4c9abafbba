package morph;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * A morphed player sounds like its mob: hurt, death, fall, swim and ambient sounds, volume and
 * pitch come from the mob ({@link MobSoundResolver}). A player morph or no morph keeps the
 * player's own sounds (null answers). Used by the entity mixins on both sides and by the death
 * and ambient-sound handlers.
 */
public final class MorphSoundHandler {

    private MorphSoundHandler() {}

    /** Players whose death sound was already asked for by the game in this death. */
    private static final Set<UUID> DEATH_SOUND_SERVED = ConcurrentHashMap.newKeySet();

    /**
     * Switch for the morph hurt and death sounds. There is no config entry for it, so they are
     * always on.
     */
    public static boolean hurtSoundsEnabled() {
        return true;
    }

    /** The mob's hurt sound for a plain hit; null keeps the player's. */
    public static SoundEvent getHurtSound(Player player) {
        LivingEntity probe = morphProbe(player);
        if (probe == null) return null;
        return hurtSound(probe, player.m_269291_().m_269264_());
    }

    /**
     * The mob makes no sound for this damage (its hurt sound is null): the player's hurt sound is
     * muted. A sound that cannot be read does not mute.
     */
    public static boolean shouldSuppressHurtSound(Player player, DamageSource source) {
        LivingEntity probe = morphProbe(player);
        if (probe == null || source == null) return false;
        return MobSoundResolver.invoke(probe, "m_7975_", new Class<?>[]{DamageSource.class}, source) == null;
    }

    /** The mob's death sound; null keeps the player's. */
    public static SoundEvent getDeathSound(Player player) {
        LivingEntity probe = morphProbe(player);
        if (probe == null) return null;
        return MobSoundResolver.invoke(probe, "m_5592_", new Class<?>[0]) instanceof SoundEvent s ? s : null;
    }

    /** The mob's fall sound (the one for short falls); null keeps the player's. */
    public static SoundEvent getFallSound(Player player) {
        LivingEntity probe = morphProbe(player);
        if (probe == null) return null;
        Object sounds = MobSoundResolver.invoke(probe, "m_196493_", new Class<?>[0]);
        return sounds instanceof LivingEntity.Fallsounds f ? f.f_196631_() : null;
    }

    /** The mob's swim sound; null keeps the player's. */
    public static SoundEvent getSwimSound(Player player) {
        LivingEntity probe = morphProbe(player);
        if (probe == null) return null;
        return MobSoundResolver.invoke(probe, "m_5501_", new Class<?>[0]) instanceof SoundEvent s ? s : null;
    }

    /** The mob's ambient sound; null when it has none. */
    public static SoundEvent getAmbientSound(Player player) {
        LivingEntity probe = morphProbe(player);
        if (!(probe instanceof Mob)) return null;
        return MobSoundResolver.invoke(probe, "m_7515_", new Class<?>[0]) instanceof SoundEvent s ? s : null;
    }

    /** The mob's sound volume; null keeps the player's. */
    public static Float getSoundVolume(Player player) {
        LivingEntity probe = morphProbe(player);
        if (probe == null) return null;
        return MobSoundResolver.invoke(probe, "m_6121_", new Class<?>[0]) instanceof Float f ? f : null;
    }

    /** The mob's voice pitch (it varies a little on every call); null keeps the player's. */
    public static Float getSoundPitch(Player player) {
        LivingEntity probe = morphProbe(player);
        if (probe == null) return null;
        return MobSoundResolver.invoke(probe, "m_6100_", new Class<?>[0]) instanceof Float f ? f : null;
    }

    /** Ticks between the mob's ambient sounds; 0 (default) when it has no interval of its own. */
    public static int getAmbientInterval(Player player) {
        LivingEntity probe = morphProbe(player);
        if (!(probe instanceof Mob)) return 0;
        return MobSoundResolver.invoke(probe, "m_8100_", new Class<?>[0]) instanceof Integer i ? i : 0;
    }

    /** Records that the game asked for the player's death sound. */
    public static void markDeathSoundServed(Player player) {
        if (player != null) DEATH_SOUND_SERVED.add(player.m_20148_());
    }

    /** True once after {@link #markDeathSoundServed}: the death sound already played. */
    public static boolean consumeDeathSoundServed(Player player) {
        return player != null && DEATH_SOUND_SERVED.remove(player.m_20148_());
    }

    private static SoundEvent hurtSound(LivingEntity probe, DamageSource source) {
        Object s = MobSoundResolver.invoke(probe, "m_7975_", new Class<?>[]{DamageSource.class}, source);
        return s instanceof SoundEvent e ? e : null;
    }

    /** The probe of the player's mob morph; null for no morph or a player morph. */
    private static LivingEntity morphProbe(Player player) {
        if (player == null) return null;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve().orElse(null);
            if (cap == null || cap.getCurrentPlayerMorph() != null) return null;
            EntityType<?> morph = cap.getCurrentMorph();
            if (morph == null || morph == EntityType.f_20532_) return null;
            return MobSoundResolver.probe(morph, player.m_9236_());
        } catch (Throwable t) {
            return null;
        }
    }
}
