package morph;

import java.util.List;

import morph.handler.VanillaAbilityHandler;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side effects of the Deeper Darker signature abilities ({@link DeeperDarkerPolicy}).
 * Plain vanilla effects only. The caller checks the namespace and sets the cooldown from the
 * policy.
 */
public final class DeeperDarkerAbilityHelper {

    private DeeperDarkerAbilityHelper() {}

    /**
     * Runs the signature of the path and returns its message key
     * ({@link DeeperDarkerPolicy#messageKey}); null when the path has none. On the client only
     * the key is returned.
     */
    public static String apply(Player player, String path) {
        DeeperDarkerPolicy.Signature sig = DeeperDarkerPolicy.signature(path);
        if (player == null || sig == DeeperDarkerPolicy.Signature.NONE) {
            return null;
        }
        String key = DeeperDarkerPolicy.messageKey(sig);
        if (player.m_9236_().m_5776_()) {
            return key;
        }
        switch (sig) {
            case SLIME_SPLIT -> VanillaAbilityHandler.slimeSplit(player,
                    DeeperDarkerPolicy.splitEntityId(DeeperDarkerPolicy.NAMESPACE, path));
            case STALK -> stalk(player);
            case SHATTER -> shatter(player);
            case SHRIEK -> shriek(player);
            case LEECH -> leech(player);
            case LURE -> lure(player);
            case SNAP -> snap(player);
            default -> { }
        }
        return key;
    }

    /** Stalker: vanishes (Invisibility) and moves fast. */
    private static void stalk(Player p) {
        effect(p, MobEffects.f_19609_, 200, 0);
        effect(p, MobEffects.f_19596_, 200, 1);
        fx(p, ParticleTypes.f_123765_, 20, p.m_20182_().m_82520_(0, 1.0, 0), 0.6, 0.02);
        sound(p, SoundEvents.f_12537_, 0.6f, 0.8f);
    }

    /** Shattered: sonic burst, damage and knockback around. */
    private static void shatter(Player p) {
        for (LivingEntity t : around(p, 5.0)) {
            hurt(p, t, 6.0f);
            push(p, t, 1.0);
        }
        fx(p, ParticleTypes.f_235898_, 6, p.m_20182_().m_82520_(0, 1.0, 0), 1.5, 0.0);
        sound(p, SoundEvents.f_215772_, 1.0f, 0.8f);
    }

    /** Shriek worm: Darkness on everything near. */
    private static void shriek(Player p) {
        for (LivingEntity t : around(p, 10.0)) {
            effect(t, MobEffects.f_216964_, 200, 0);
        }
        fx(p, ParticleTypes.f_235898_, 10, p.m_20182_().m_82520_(0, 1.0, 0), 2.0, 0.0);
        sound(p, SoundEvents.f_215772_, 1.2f, 1.2f);
    }

    /** Sculk leech: drains the aimed mob and heals by half the damage. */
    private static void leech(Player p) {
        LivingEntity t = lookTarget(p, 3.5);
        if (t != null) {
            hurt(p, t, 4.0f);
            p.m_5634_(2.0f);
            fx(p, ParticleTypes.f_123798_, 8, t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0), 0.2, 0.02);
        }
        sound(p, SoundEvents.f_11911_, 0.8f, 1.2f);
    }

    /** Angler fish: the lure pulls mobs in range toward the caster. */
    private static void lure(Player p) {
        for (LivingEntity t : around(p, 8.0)) {
            Vec3 dir = p.m_20182_().m_82546_(t.m_20182_());
            double len = Math.max(Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_), 0.01);
            t.m_20334_(dir.f_82479_ / len * 0.6, 0.15, dir.f_82481_ / len * 0.6);
            t.f_19864_ = true;
        }
        fx(p, ParticleTypes.f_175827_, 20, p.m_20182_().m_82520_(0, 1.5, 0), 0.4, 0.01);
        sound(p, SoundEvents.f_12537_, 0.8f, 1.2f);
    }

    /** Sculk snapper: heavy bite on the aimed mob. */
    private static void snap(Player p) {
        LivingEntity t = lookTarget(p, 3.5);
        if (t != null) {
            hurt(p, t, 8.0f);
            push(p, t, 0.6);
            fx(p, ParticleTypes.f_123797_, 12, t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0), 0.3, 0.05);
        }
        sound(p, SoundEvents.f_12317_, 1.0f, 0.8f);
    }

    // --- Helpers (exclude the caster, players, dead and spectating entities)

    private static List<LivingEntity> around(Player p, double radius) {
        return p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(radius),
                e -> e != p && e.m_6084_() && !e.m_5833_() && !(e instanceof Player));
    }

    private static boolean inCone(Player p, LivingEntity t, Vec3 look, double cosMin) {
        Vec3 to = t.m_20191_().m_82399_().m_82546_(p.m_20299_(1.0f));
        double dist = to.m_82553_();
        if (dist < 0.2) return false;
        return to.m_82490_(1.0 / dist).m_82526_(look) >= cosMin;
    }

    /** Nearest mob within range whose direction cosine to the aim is at least 0.75. */
    private static LivingEntity lookTarget(Player p, double range) {
        Vec3 look = p.m_20154_();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : around(p, range)) {
            double dist = e.m_20191_().m_82399_().m_82546_(p.m_20299_(1.0f)).m_82553_();
            if (dist > range || !inCone(p, e, look, 0.75)) continue;
            if (dist < bestDist) {
                bestDist = dist;
                best = e;
            }
        }
        return best;
    }

    private static void hurt(Player p, LivingEntity t, float amount) {
        t.m_6469_(p.m_269291_().m_269333_(p), amount);
    }

    /** Horizontal push away from the caster with a fixed 0.35 lift. */
    private static void push(Player p, LivingEntity t, double v) {
        Vec3 dir = t.m_20182_().m_82546_(p.m_20182_());
        double len = Math.max(Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_), 0.01);
        t.m_20334_(dir.f_82479_ / len * v, 0.35, dir.f_82481_ / len * v);
        t.f_19864_ = true;
    }

    private static void effect(LivingEntity t, MobEffect effect, int duration, int amplifier) {
        t.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, true));
    }

    private static void sound(Player p, SoundEvent se, float volume, float pitch) {
        p.m_5496_(se, volume, pitch);
    }

    private static void fx(Player p, ParticleOptions options, int count, Vec3 center, double spread, double speed) {
        if (p.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(options, center.f_82479_, center.f_82480_, center.f_82481_,
                    count, spread, spread, spread, speed);
        }
    }
}
