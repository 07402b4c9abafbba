package morph;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The FNaF morph jumpscare ability: plays the morph's scream and strikes the aimed target.
 */
public final class FnafMorphAbilityHelper {

    private FnafMorphAbilityHelper() {}

    // ---------------------------------------------------------------- shared

    /** The aimed living non-player target, ignoring the caster and its allies. null if nothing is in reach. */
    private static LivingEntity lookTarget(Player player, double range) {
        Vec3 eye = player.m_20154_();
        LivingEntity best = null;
        double bestScore = -1.0;
        for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(range),
                en -> en != player && en.m_6084_() && !en.m_5833_() && !(en instanceof Player)
                        && (!(en instanceof Mob mob) || !mob.m_7307_(player)))) {
            Vec3 to = e.m_20191_().m_82399_().m_82546_(player.m_20299_(1.0f));
            double dist = to.m_82553_();
            // The box search reaches past range at its corners, so those targets are dropped here.
            // A near-zero distance is skipped to avoid dividing by zero.
            if (dist < 1.0e-4 || dist > range) continue;
            double cos = to.m_82490_(1.0 / dist).m_82526_(eye);
            if (cos < 0.64) continue;       // within ~50 degrees of the crosshair
            // Favours near, centred targets, with distance floored at 0.5. Cos 0.9 at 1 block
            // scores 0.9; cos 1.0 at 3 blocks scores only 0.33.
            double score = cos / Math.max(0.5, dist);
            if (score > bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    /** The player's current morph's melee damage, so the strikes scale with the morph. */
    private static float attackDamageOf(Player player) {
        // With this fallback, the strike deals 5.0 * 1.15 = 5.75.
        double morphDmg = 5.0;  // fallback when the morph has no attack damage
        try {
            EntityType<?> morph = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .filter(c -> c != null && c.getCurrentMorph() != null)
                    .map(IMorphCapability::getCurrentMorph)
                    .orElse(null);
            if (morph != null) {
                MorphDataCache.MorphData d = MorphDataCache.getData(morph, player.m_9236_());
                if (d != null && d.attackDamage > 0) morphDmg = d.attackDamage;
            }
        } catch (Throwable ignored) { }
        // the jumpscare hits 15% harder than the morph's base damage
        return (float) (morphDmg * FnafMorphPolicy.DAMAGE_MULT);
    }

    // ---------------------------------------------------------------- Close-up Jumpscare

    /**
     * Plays the morph's scream, strikes the aimed target and lunges forward when on the ground.
     * Server only; returns the HUD message key, or null when not run.
     */
    public static String jumpscare(Player player, String namespace, String morphPath) {
        if (player == null) return null;
        Level level = player.m_9236_();
        // Client calls return null and do nothing.
        if (level.f_46443_) return null;

        Vec3 look = player.m_20154_();
        LivingEntity target = lookTarget(player, FnafMorphPolicy.REACH);

        playScream(player, namespace, morphPath);
        if (target != null) {
            target.m_6469_(player.m_269291_().m_269333_(player), attackDamageOf(player));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, FnafMorphPolicy.SCARE_SLOW_TICKS, 1, false, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, false, true));
            Vec3 dir = target.m_20182_().m_82546_(player.m_20182_());
            // Knockback is applied only when the two positions differ, since a zero vector cannot
            // be normalised.
            if (dir.m_82556_() > 1.0e-4) {
                dir = dir.m_82541_();
                target.m_147240_(0.5, -dir.f_82479_, -dir.f_82481_);
                target.f_19864_ = true;
            }
        }

        // The lunge does not depend on a hit; it uses 0.6 of the look direction horizontally and a
        // fixed 0.20 upward.
        if (player.m_20096_() && !player.m_20069_()) {
            player.m_20334_(look.f_82479_ * 0.6, 0.20, look.f_82481_ * 0.6);
            player.f_19864_ = true;
            player.f_19789_ = 0.0f;
        }

        return target != null ? "morph.ability.fnaf.hit" : "morph.ability.fnaf.miss";
    }

    /** Plays the first registered scream candidate, falling back to a vanilla sound. */
    private static void playScream(Player player, String namespace, String morphPath) {
        // Candidates are tried in order; the first one found in the sound registry is played.
        List<String> candidates = FnafMorphPolicy.screamCandidates(namespace, morphPath);
        SoundEvent event = null;
        for (String id : candidates) {
            event = soundEvent(id);
            if (event != null) break;
        }
        if (event == null) event = SoundEvents.f_11850_;
        player.m_9236_().m_5594_(null, player.m_20183_(), event,
                SoundSource.HOSTILE,
                1.8f, FnafMorphPolicy.screamPitch(morphPath));
    }

    private static SoundEvent soundEvent(String id) {
        try {
            // A malformed id throws and returns null here, so that candidate is skipped.
            ResourceLocation key = ResourceLocation.m_135820_(id);
            if (key == null) return null;
            return ForgeRegistries.SOUND_EVENTS.getValue(key);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
