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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side signature abilities of Untamed Wilds morphs, decided from the registry path. Plain
 * vanilla effects only. {@link #dispatch} sets its own cooldown, like
 * {@link AlexsMobsAbilityHelper#dispatch}; a path without a signature is left to the other
 * handlers.
 */
public final class UntamedWildsAbilityHelper {

    /** Namespace of Untamed Wilds. */
    public static final String NAMESPACE = "untamedwilds";

    private UntamedWildsAbilityHelper() {}

    /** Signature effect, shared by one or more species. */
    private enum Signature {
        NONE,
        POUNCE,  // big cats — leap onto the aimed mob
        MAUL,    // bears — heavy swipe
        CHARGE,  // bison, boar, hippo, rhino — charge with knockback
        CACKLE,  // hyenas — weakens the mobs around
        VENOM,   // snakes, tarantulas — poisonous bite
        BITE,    // sharks, king crabs — single heavy bite
        SHELL,   // turtles, tortoises — withdraws into the shell
        SPIT     // camels — spit that slows the aimed mob
    }

    private static Signature signature(String path) {
        if (path == null) return Signature.NONE;
        return switch (path) {
            case "big_cat" -> Signature.POUNCE;
            case "bear" -> Signature.MAUL;
            case "bison", "boar", "hippo", "rhino" -> Signature.CHARGE;
            case "hyena" -> Signature.CACKLE;
            case "snake", "tarantula" -> Signature.VENOM;
            case "shark", "king_crab" -> Signature.BITE;
            case "softshell_turtle", "tortoise" -> Signature.SHELL;
            case "camel" -> Signature.SPIT;
            default -> Signature.NONE;
        };
    }

    private static int cooldownSeconds(Signature sig) {
        return switch (sig) {
            case NONE -> 0;
            case POUNCE -> 8;
            case MAUL -> 8;
            case CHARGE -> 8;
            case CACKLE -> 15;
            case VENOM -> 6;
            case BITE -> 6;
            case SHELL -> 20;
            case SPIT -> 6;
        };
    }

    /**
     * Applies the signature of the morph's path; returns {@code true} if it applied. The effect
     * runs first, then the message ({@code morph.ability.untamedwilds.<signature>}) and the
     * cooldown of {@code cdKey}.
     */
    public static boolean dispatch(Player player, ResourceLocation typeKey, String path, String cdKey) {
        if (player == null || typeKey == null) return false;
        if (!NAMESPACE.equals(typeKey.m_135827_())) return false;
        Signature sig = signature(path);
        if (sig == Signature.NONE) return false;
        if (player.m_9236_().m_5776_()) return false;

        switch (sig) {
            case POUNCE -> pounce(player);
            case MAUL -> maul(player);
            case CHARGE -> NaturalistAbilityHelper.charge(player);
            case CACKLE -> cackle(player);
            case VENOM -> NaturalistAbilityHelper.venom(player);
            case BITE -> bite(player);
            case SHELL -> shell(player);
            case SPIT -> spit(player);
            default -> { }
        }
        player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                "morph.ability.untamedwilds." + sig.name().toLowerCase(Locale.ROOT)), true);
        MorphManager.setAbilityCooldown(player.m_20148_(), cdKey, cooldownSeconds(sig));
        return true;
    }

    private static void pounce(Player p) {
        LivingEntity t = lookTarget(p, 8.0);
        Vec3 look = p.m_20154_();
        if (t != null) {
            Vec3 to = t.m_20182_().m_82546_(p.m_20182_());
            double len = Math.max(to.m_82553_(), 0.01);
            p.m_20334_(to.f_82479_ / len * 1.3, 0.45, to.f_82481_ / len * 1.3);
            hurt(p, t, 6.0f);
            effect(t, MobEffects.f_19597_, 60, 1);
        } else {
            p.m_20334_(look.f_82479_ * 1.1, 0.5, look.f_82481_ * 1.1);
        }
        p.f_19864_ = true;
        p.m_183634_();
        fx(p, ParticleTypes.f_123796_, 10, p.m_20182_(), 0.4, 0.02);
        sound(p, SoundEvents.f_12354_, 1.0f, 0.9f);
    }

    private static void maul(Player p) {
        Vec3 look = p.m_20154_();
        for (LivingEntity t : around(p, 3.5)) {
            if (!inCone(p, t, look, 0.3)) continue;
            hurt(p, t, 7.0f);
            push(p, t, 0.8);
        }
        fx(p, ParticleTypes.f_123766_, 4, p.m_20182_().m_82549_(look.m_82490_(2.0)), 0.4, 0.0);
        sound(p, SoundEvents.f_12285_, 1.0f, 0.8f);
    }


    private static void cackle(Player p) {
        for (LivingEntity t : around(p, 8.0)) {
            effect(t, MobEffects.f_19613_, 160, 0);
        }
        effect(p, MobEffects.f_19600_, 160, 0);
        fx(p, ParticleTypes.f_123796_, 12, p.m_20182_().m_82520_(0, 1.0, 0), 1.0, 0.02);
        sound(p, SoundEvents.f_12363_, 0.8f, 1.4f);
    }


    private static void bite(Player p) {
        LivingEntity t = lookTarget(p, 4.0);
        if (t != null) {
            hurt(p, t, p.m_20069_() ? 9.0f : 6.0f);
            fx(p, ParticleTypes.f_123797_, 12, t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0), 0.3, 0.05);
        }
        sound(p, SoundEvents.f_12317_, 1.0f, 0.8f);
    }

    private static void shell(Player p) {
        effect(p, MobEffects.f_19606_, 160, 2);
        effect(p, MobEffects.f_19597_, 160, 2);
        fx(p, ParticleTypes.f_123797_, 10, p.m_20182_().m_82520_(0, 0.5, 0), 0.4, 0.02);
        sound(p, SoundEvents.f_11680_, 1.0f, 1.0f);
    }

    private static void spit(Player p) {
        LivingEntity t = lookTarget(p, 8.0);
        if (t != null) {
            hurt(p, t, 2.0f);
            effect(t, MobEffects.f_19597_, 100, 1);
            effect(t, MobEffects.f_19604_, 80, 0);
            fx(p, ParticleTypes.f_123796_, 8, t.m_20182_().m_82520_(0, t.m_20206_() * 0.8, 0), 0.2, 0.02);
        }
        sound(p, SoundEvents.f_12441_, 0.8f, 1.4f);
    }
}
