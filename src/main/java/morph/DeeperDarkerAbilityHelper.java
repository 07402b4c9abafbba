package morph;

import static morph.AlexsMobsAbilityHelper.around;
import static morph.AlexsMobsAbilityHelper.lookTarget;
import static morph.AlexsMobsAbilityHelper.hurt;
import static morph.AlexsMobsAbilityHelper.push;
import static morph.AlexsMobsAbilityHelper.effect;
import static morph.AlexsMobsAbilityHelper.sound;
import static morph.AlexsMobsAbilityHelper.fx;


import morph.handler.VanillaAbilityHandler;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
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
}
