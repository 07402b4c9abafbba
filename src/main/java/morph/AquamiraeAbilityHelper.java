package morph;

import static morph.AlexsMobsAbilityHelper.around;
import static morph.AlexsMobsAbilityHelper.inCone;
import static morph.AlexsMobsAbilityHelper.lookTarget;
import static morph.AlexsMobsAbilityHelper.hurt;
import static morph.AlexsMobsAbilityHelper.push;
import static morph.AlexsMobsAbilityHelper.effect;
import static morph.AlexsMobsAbilityHelper.sound;
import static morph.AlexsMobsAbilityHelper.fx;

import java.util.Locale;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side effects of the Aquamirae signature abilities ({@link AquamiraePolicy}). Plain
 * vanilla effects only. The caller checks the namespace and sets the cooldown from the policy.
 */
public final class AquamiraeAbilityHelper {

    private AquamiraeAbilityHelper() {}

    /**
     * Runs the signature of the path and returns its message key
     * ({@code morph.ability.aquamirae.<signature>}); null when the path has none. On the client
     * only the key is returned.
     */
    public static String apply(Player player, String path) {
        AquamiraePolicy.Signature sig = AquamiraePolicy.signature(path);
        if (player == null || sig == AquamiraePolicy.Signature.NONE) {
            return null;
        }
        String key = "morph.ability.aquamirae." + sig.name().toLowerCase(Locale.ROOT);
        if (player.m_9236_().m_5776_()) {
            return key;
        }
        switch (sig) {
            case STING -> sting(player);
            case LURE -> lure(player);
            case CANNON -> cannon(player);
            case SHOCK -> shock(player);
            case GLOW -> glow(player);
            case DEVOUR -> devour(player);
            case BROOD -> brood(player);
            case SPINES -> spines(player);
            case HAUNT -> haunt(player);
            default -> { }
        }
        return key;
    }

    /** Abyssal scyphoid: tentacles sting everything around, Poison. */
    private static void sting(Player p) {
        for (LivingEntity t : around(p, 3.0)) {
            hurt(p, t, 3.0f);
            effect(t, MobEffects.f_19614_, 100, 0);
        }
        fx(p, ParticleTypes.f_123753_, 20, p.m_20182_().m_82520_(0, 0.8, 0), 1.2, 0.02);
        sound(p, SoundEvents.f_12432_, 1.0f, 1.1f);
    }

    /** Anglerfish: the lure pulls mobs in range toward the caster and makes them glow. */
    private static void lure(Player p) {
        for (LivingEntity t : around(p, 8.0)) {
            pull(p, t, 0.6);
            effect(t, MobEffects.f_19619_, 100, 0);
        }
        fx(p, ParticleTypes.f_175827_, 20, p.m_20182_().m_82520_(0, 1.5, 0), 0.4, 0.01);
        sound(p, SoundEvents.f_12537_, 0.8f, 1.2f);
    }

    /** Captain Cornelia: broadside blast ahead, damage and knockback in a cone; no block damage. */
    private static void cannon(Player p) {
        Vec3 look = p.m_20154_();
        for (LivingEntity t : around(p, 6.0)) {
            if (!inCone(p, t, look, 0.5)) continue;
            hurt(p, t, 8.0f);
            push(p, t, 1.4);
        }
        fx(p, ParticleTypes.f_123813_, 3, p.m_20299_(1.0f).m_82549_(look.m_82490_(3.0)), 0.5, 0.0);
        sound(p, SoundEvents.f_11805_, 1.0f, 0.9f);
    }

    /** Eel: shock around; twice the damage while the caster is in water. Slowness. */
    private static void shock(Player p) {
        float damage = p.m_20069_() ? 6.0f : 3.0f;
        for (LivingEntity t : around(p, 4.0)) {
            hurt(p, t, damage);
            effect(t, MobEffects.f_19597_, 60, 1);
        }
        fx(p, ParticleTypes.f_175830_, 30, p.m_20182_().m_82520_(0, 0.8, 0), 1.5, 0.1);
        sound(p, SoundEvents.f_12314_, 1.0f, 1.4f);
    }

    /** Golden moth: mobs nearby glow; the caster gets Night Vision. */
    private static void glow(Player p) {
        for (LivingEntity t : around(p, 12.0)) {
            effect(t, MobEffects.f_19619_, 300, 0);
        }
        effect(p, MobEffects.f_19611_, 400, 0);
        fx(p, ParticleTypes.f_175827_, 30, p.m_20182_().m_82520_(0, 1.0, 0), 2.0, 0.01);
        sound(p, SoundEvents.f_12191_, 0.7f, 1.5f);
    }

    /** Maw: pulls the aimed mob in and bites it. */
    private static void devour(Player p) {
        LivingEntity t = lookTarget(p, 6.0);
        if (t != null) {
            pull(p, t, 0.9);
            hurt(p, t, 7.0f);
            fx(p, ParticleTypes.f_123797_, 12, t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0), 0.3, 0.05);
        }
        sound(p, SoundEvents.f_11912_, 0.8f, 0.7f);
    }

    /**
     * Maze mother: her brood swarms the mobs around (Slowness and Weakness) while she hardens
     * (Resistance and Regeneration).
     */
    private static void brood(Player p) {
        for (LivingEntity t : around(p, 6.0)) {
            effect(t, MobEffects.f_19597_, 120, 1);
            effect(t, MobEffects.f_19613_, 120, 0);
        }
        effect(p, MobEffects.f_19606_, 160, 0);
        effect(p, MobEffects.f_19605_, 100, 0);
        fx(p, ParticleTypes.f_123765_, 30, p.m_20182_().m_82520_(0, 0.5, 0), 2.0, 0.02);
        sound(p, SoundEvents.f_12441_, 1.0f, 0.6f);
    }

    /** Spinefish: spines hit everything close, Poison. */
    private static void spines(Player p) {
        for (LivingEntity t : around(p, 2.5)) {
            hurt(p, t, 4.0f);
            effect(t, MobEffects.f_19614_, 60, 0);
        }
        fx(p, ParticleTypes.f_123797_, 20, p.m_20182_().m_82520_(0, 0.6, 0), 0.8, 0.1);
        sound(p, SoundEvents.f_11680_, 1.0f, 1.3f);
    }

    /** Tortured soul: mobs around are frightened away, weakened and slowed. */
    private static void haunt(Player p) {
        for (LivingEntity t : around(p, 6.0)) {
            effect(t, MobEffects.f_19613_, 160, 0);
            effect(t, MobEffects.f_19597_, 100, 1);
            push(p, t, 0.8);
        }
        fx(p, ParticleTypes.f_123746_, 30, p.m_20182_().m_82520_(0, 1.0, 0), 1.5, 0.02);
        sound(p, SoundEvents.f_215772_, 0.8f, 0.8f);
    }

    /** Toward the caster, horizontally scaled to {@code v}, with a small lift. */
    private static void pull(Player p, LivingEntity t, double v) {
        Vec3 dir = p.m_20182_().m_82546_(t.m_20182_());
        double len = Math.max(Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_), 0.01);
        t.m_20334_(dir.f_82479_ / len * v, 0.15, dir.f_82481_ / len * v);
        t.f_19864_ = true;
    }
}
