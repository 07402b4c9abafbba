/*
 * Turns a Born in Chaos morph's registry path into one of eight signature effects and runs it on
 * the server. dispatch checks the namespace and path, skips the client side, runs the effect, then
 * sends the message and sets the cooldown from cooldownSeconds. The effect methods share the area,
 * cone, aimed-target, damage, effect, particle and sound helpers statically imported from
 * AlexsMobsAbilityHelper, so their reach and filtering follow that class. An unlisted path maps to
 * NONE, and dispatch returns false without setting any cooldown.
 */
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
 * Server-side signature abilities of Born in Chaos morphs, decided from the registry path. Plain
 * vanilla effects only. {@link #dispatch} sets its own cooldown, like
 * {@link AlexsMobsAbilityHelper#dispatch}; a path without a signature is left to the other
 * handlers.
 */
public final class BornInChaosAbilityHelper {

    /** Namespace of Born in Chaos. */
    public static final String NAMESPACE = "born_in_chaos_v1";

    private BornInChaosAbilityHelper() {}

    /** Signature effect, shared by one or more species. */
    private enum Signature {
        NONE,
        HOWL,    // dread hounds — frightens the pack's prey, speeds the caster
        FIRE,    // fiery spirits — burning cone ahead
        SPIRIT,  // restless spirits — vanish and blind the aimed mob
        VORTEX,  // dark vortex — pulls in and withers
        SWARM,   // flies and maggots — sickening swarm around
        SLAM,    // knights and brutes — heavy swing with knockback
        WEB,     // spiders — pins the aimed mob
        BITE     // glutton fish, thornshell crab — single bite
    }

    /**
     * Null and unlisted paths give NONE. Because a switch forbids duplicate labels, a path can
     * belong to only one signature. Adding a species means adding its path here; the constant then
     * decides both the effect and the cooldown.
     */
    private static Signature signature(String path) {
        if (path == null) return Signature.NONE;
        return switch (path) {
            case "dread_hound", "dire_hound_leader" -> Signature.HOWL;
            case "seared_spirit", "infernal_spirit", "firelight", "pumpkin_spirit", "lord_pumpkinhead" -> Signature.FIRE;
            case "restless_spirit", "spirit_guide", "nightmare_stalker" -> Signature.SPIRIT;
            case "dark_vortex" -> Signature.VORTEX;
            case "corpse_fly", "bloody_gadfly", "swarmer", "maggot" -> Signature.SWARM;
            case "door_knight", "fallen_chaos_knight", "skeleton_thrasher", "zombie_bruiser", "krampus",
                 "barrel_zombie" -> Signature.SLAM;
            case "mother_spider", "baby_spider" -> Signature.WEB;
            case "glutton_fish", "thornshell_crab" -> Signature.BITE;
            default -> Signature.NONE;
        };
    }

    /**
     * The switch names every constant, so a new Signature will not compile until it gets a value
     * here. dispatch never reaches the 0 for NONE, because it returns before this point.
     */
    private static int cooldownSeconds(Signature sig) {
        return switch (sig) {
            case NONE -> 0;
            case HOWL -> 12;
            case FIRE -> 8;
            case SPIRIT -> 15;
            case VORTEX -> 12;
            case SWARM -> 10;
            case SLAM -> 8;
            case WEB -> 8;
            case BITE -> 5;
        };
    }

    /**
     * Applies the signature of the morph's path; returns {@code true} if it applied. The effect
     * runs first, then the message ({@code morph.ability.born_in_chaos.<signature>}) and the
     * cooldown of {@code cdKey}.
     */
    public static boolean dispatch(Player player, ResourceLocation typeKey, String path, String cdKey) {
        // Returning false on these checks leaves the path to the other handlers. The client-side
        // check comes last. On the client, dispatch returns false with no effect, message or
        // cooldown, so only the server applies the ability.
        if (player == null || typeKey == null) return false;
        if (!NAMESPACE.equals(typeKey.m_135827_())) return false;
        Signature sig = signature(path);
        if (sig == Signature.NONE) return false;
        if (player.m_9236_().m_5776_()) return false;

        switch (sig) {
            case HOWL -> howl(player);
            case FIRE -> fire(player);
            case SPIRIT -> spirit(player);
            case VORTEX -> vortex(player);
            case SWARM -> swarm(player);
            case SLAM -> slam(player);
            case WEB -> web(player);
            case BITE -> bite(player);
            default -> { }
        }
        // The key comes from the constant's name, lowercased with Locale.ROOT so the default
        // locale cannot change it. For example, SLAM gives morph.ability.born_in_chaos.slam, so
        // renaming a constant changes its lang key.
        player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                "morph.ability.born_in_chaos." + sig.name().toLowerCase(Locale.ROOT)), true);
        // The cooldown is set even when the effect found nothing to hit. For example, web or bite
        // with no aimed mob still play the sound and start the cooldown.
        MorphManager.setAbilityCooldown(player.m_20148_(), cdKey, cooldownSeconds(sig));
        return true;
    }

    private static void howl(Player p) {
        // Durations are in ticks at 20 per second. Each mob within 8 gets both effects: 120 ticks
        // is 6 seconds and 80 ticks is 4.
        for (LivingEntity t : around(p, 8.0)) {
            effect(t, MobEffects.f_19613_, 120, 0);
            effect(t, MobEffects.f_19597_, 80, 0);
        }
        // An amplifier of 1 is level II, for 8 seconds.
        effect(p, MobEffects.f_19596_, 160, 1);
        fx(p, ParticleTypes.f_123746_, 16, p.m_20182_().m_82520_(0, 1.0, 0), 1.0, 0.02);
        sound(p, SoundEvents.f_12363_, 1.0f, 0.6f);
    }

    private static void fire(Player p) {
        Vec3 look = p.m_20154_();
        for (LivingEntity t : around(p, 5.0)) {
            if (!inCone(p, t, look, 0.5)) continue;
            hurt(p, t, 4.0f);
            t.m_20254_(4);
        }
        // Places particle bursts at 1, 2, 3 and 4 look-lengths ahead of the eye, tracing the
        // burning cone up to its 5-block search radius.
        for (int i = 1; i <= 4; i++) {
            fx(p, ParticleTypes.f_123744_, 4, p.m_20299_(1.0f).m_82549_(look.m_82490_(i)), 0.2, 0.02);
        }
        sound(p, SoundEvents.f_11705_, 1.0f, 0.8f);
    }

    private static void spirit(Player p) {
        effect(p, MobEffects.f_19609_, 160, 0);
        effect(p, MobEffects.f_19596_, 160, 0);
        LivingEntity t = lookTarget(p, 8.0);
        if (t != null) effect(t, MobEffects.f_19610_, 100, 0);
        fx(p, ParticleTypes.f_123746_, 24, p.m_20182_().m_82520_(0, 1.0, 0), 0.6, 0.02);
        sound(p, SoundEvents.f_12537_, 0.6f, 0.7f);
    }

    private static void vortex(Player p) {
        for (LivingEntity t : around(p, 6.0)) {
            Vec3 dir = p.m_20182_().m_82546_(t.m_20182_());
            // Only the horizontal distance counts. It is floored at 0.01 so a mob at the caster's
            // own position does not divide by zero. For example, a mob 3 east and 4 south gives
            // len 5 and a horizontal speed of 0.7 toward the caster, plus 0.2 upward.
            double len = Math.max(Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_), 0.01);
            t.m_20334_(dir.f_82479_ / len * 0.7, 0.2, dir.f_82481_ / len * 0.7);
            t.f_19864_ = true;
            effect(t, MobEffects.f_19615_, 80, 0);
        }
        fx(p, ParticleTypes.f_123810_, 40, p.m_20182_().m_82520_(0, 1.0, 0), 2.0, 0.3);
        sound(p, SoundEvents.f_11852_, 1.0f, 0.6f);
    }

    private static void swarm(Player p) {
        for (LivingEntity t : around(p, 4.0)) {
            hurt(p, t, 2.0f);
            effect(t, MobEffects.f_19614_, 100, 0);
            effect(t, MobEffects.f_19612_, 160, 0);
        }
        fx(p, ParticleTypes.f_123753_, 24, p.m_20182_().m_82520_(0, 1.0, 0), 1.5, 0.05);
        sound(p, SoundEvents.f_12132_, 1.0f, 1.2f);
    }

    private static void slam(Player p) {
        Vec3 look = p.m_20154_();
        // The cone value here is 0.3, against fire's 0.5, and the search radius is only 3.5.
        for (LivingEntity t : around(p, 3.5)) {
            if (!inCone(p, t, look, 0.3)) continue;
            hurt(p, t, 8.0f);
            push(p, t, 1.2);
        }
        fx(p, ParticleTypes.f_123766_, 4, p.m_20182_().m_82549_(look.m_82490_(2.0)), 0.4, 0.0);
        sound(p, SoundEvents.f_12285_, 1.0f, 0.7f);
    }

    private static void web(Player p) {
        // Web picks a single aimed mob within 8. The slowness amplifier of 3 is level IV, for 5
        // seconds.
        LivingEntity t = lookTarget(p, 8.0);
        if (t != null) {
            effect(t, MobEffects.f_19597_, 100, 3);
            effect(t, MobEffects.f_19614_, 60, 0);
            fx(p, ParticleTypes.f_123796_, 10, t.m_20182_().m_82520_(0, 0.5, 0), 0.4, 0.01);
        }
        sound(p, SoundEvents.f_12432_, 1.0f, 1.0f);
    }

    private static void bite(Player p) {
        LivingEntity t = lookTarget(p, 3.5);
        if (t != null) {
            hurt(p, t, 6.0f);
            // The particles are centred at half the target's height.
            fx(p, ParticleTypes.f_123797_, 12, t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0), 0.3, 0.05);
        }
        sound(p, SoundEvents.f_12317_, 1.0f, 0.9f);
    }
}
