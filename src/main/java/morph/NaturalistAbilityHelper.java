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
 * Server-side effects of the Naturalist signature abilities ({@link NaturalistPolicy}). Plain
 * vanilla effects only. The caller checks the namespace and sets the cooldown from the policy.
 */
public final class NaturalistAbilityHelper {

    private NaturalistAbilityHelper() {}

    /**
     * Runs the signature of the path and returns its message key
     * ({@code morph.ability.naturalist.<signature>}); null when the path has none. On the client
     * only the key is returned.
     */
    public static String apply(Player player, String path) {
        NaturalistPolicy.Signature sig = NaturalistPolicy.signature(path);
        if (player == null || sig == NaturalistPolicy.Signature.NONE) {
            return null;
        }
        String key = "morph.ability.naturalist." + sig.name().toLowerCase(Locale.ROOT);
        if (player.m_9236_().m_5776_()) {
            return key;
        }
        switch (sig) {
            case MAUL -> maul(player);
            case ROAR -> roar(player);
            case DEATH_ROLL -> deathRoll(player);
            case CHARGE -> charge(player);
            case KICK -> kick(player);
            case VENOM -> venom(player);
            case SCAVENGE -> scavenge(player);
            default -> { }
        }
        return key;
    }

    /** Bear: heavy swipe in a cone, Weakness and knockback. */
    private static void maul(Player p) {
        Vec3 look = p.m_20154_();
        for (LivingEntity t : around(p, 3.5)) {
            if (!inCone(p, t, look, 0.3)) continue;
            hurt(p, t, 7.0f);
            effect(t, MobEffects.f_19613_, 80, 0);
            push(p, t, 0.8);
        }
        fx(p, ParticleTypes.f_123766_, 4, p.m_20182_().m_82549_(look.m_82490_(2.0)), 0.4, 0.0);
        sound(p, SoundEvents.f_12285_, 1.0f, 0.8f);
    }

    /** Lion: roar, Weakness and Slowness on everything near, Strength for the caster. */
    private static void roar(Player p) {
        for (LivingEntity t : around(p, 8.0)) {
            effect(t, MobEffects.f_19613_, 160, 0);
            effect(t, MobEffects.f_19597_, 100, 0);
        }
        effect(p, MobEffects.f_19600_, 160, 0);
        fx(p, ParticleTypes.f_123796_, 20, p.m_20182_().m_82520_(0, 1.2, 0), 1.5, 0.02);
        sound(p, SoundEvents.f_12363_, 1.2f, 0.7f);
    }

    /** Alligator: close bite around, Mining Fatigue. */
    private static void deathRoll(Player p) {
        for (LivingEntity t : around(p, 2.5)) {
            hurt(p, t, 6.0f);
            effect(t, MobEffects.f_19599_, 80, 1);
        }
        fx(p, ParticleTypes.f_123797_, 20, p.m_20182_(), 0.6, 0.08);
        sound(p, SoundEvents.f_12317_, 1.0f, 0.7f);
    }

    /** Elephant, rhino, hippo, moose, boar: dash forward, damage and knockback ahead. */
    static void charge(Player p) {
        Vec3 look = p.m_20154_();
        p.m_20334_(look.f_82479_ * 1.6, 0.2, look.f_82481_ * 1.6);
        p.f_19864_ = true;
        p.m_183634_();
        for (LivingEntity t : around(p, 3.5)) {
            if (!inCone(p, t, look, 0.2)) continue;
            hurt(p, t, 6.0f);
            push(p, t, 1.2);
        }
        fx(p, ParticleTypes.f_123796_, 12, p.m_20182_(), 0.6, 0.02);
        sound(p, SoundEvents.f_12057_, 0.8f, 0.9f);
    }

    /** Giraffe: strong kick on the aimed mob. */
    private static void kick(Player p) {
        LivingEntity t = lookTarget(p, 4.0);
        if (t != null) {
            hurt(p, t, 7.0f);
            push(p, t, 1.5);
            fx(p, ParticleTypes.f_123797_, 12, t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0), 0.3, 0.05);
        }
        sound(p, SoundEvents.f_12314_, 1.0f, 0.9f);
    }

    /** Snakes: poisonous bite on the aimed mob. */
    static void venom(Player p) {
        LivingEntity t = lookTarget(p, 3.5);
        if (t != null) {
            hurt(p, t, 3.0f);
            effect(t, MobEffects.f_19614_, 160, 1);
            fx(p, ParticleTypes.f_123753_, 12, t.m_20182_().m_82520_(0, 0.6, 0), 0.3, 0.02);
        }
        sound(p, SoundEvents.f_12432_, 1.0f, 0.8f);
    }

    /**
     * Vulture: dives on the aimed mob; a mob at half health or less takes double damage and the
     * caster eats from it (2 health).
     */
    private static void scavenge(Player p) {
        LivingEntity t = lookTarget(p, 8.0);
        if (t != null) {
            boolean weak = t.m_21223_() <= t.m_21233_() * 0.5f;
            Vec3 to = t.m_20182_().m_82546_(p.m_20182_());
            double len = Math.max(to.m_82553_(), 0.01);
            p.m_20334_(to.f_82479_ / len * 1.2, to.f_82480_ / len * 1.2, to.f_82481_ / len * 1.2);
            p.f_19864_ = true;
            p.m_183634_();
            hurt(p, t, weak ? 8.0f : 4.0f);
            if (weak) p.m_5634_(2.0f);
            fx(p, ParticleTypes.f_123797_, 12, t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0), 0.3, 0.05);
        }
        sound(p, SoundEvents.f_12191_, 0.8f, 0.8f);
    }
}
