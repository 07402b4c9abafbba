package morph;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Effetti "signature" delle specie di Alex's Mobs, applicati lato server al
 * cast di un'abilità quando il morph appartiene al namespace {@code alexsmobs}.
 *
 * <p>Se la chiave non è Alex's Mobs o la signature è NONE, {@link #dispatch}
 * ritorna {@code false} senza alcun effetto.
 */
public final class AlexsMobsAbilityHelper {

    private AlexsMobsAbilityHelper() {}

    /**
     * Applies the Alex's Mobs signature of the morph species to the cast, if
     * the species has one. Returns {@code true} if it applied.
     * <p>
     * On success the ability cooldown of {@code abilityId} is set via
     * {@link MorphManager#setAbilityCooldown} to {@link AlexsMobsPolicy#cooldownSeconds}.
     */
    public static boolean dispatch(Player player, ResourceLocation morphEntityId,
                                   String abilityPath, String abilityId) {
        // Null inputs return false before any lookup, so no effect runs and no cooldown is set.
        if (player == null || morphEntityId == null) {
            return false;
        }
        // Se la chiave non è Alex's Mobs o non è nella signature map, ritorna false.
        if (!AlexsMobsPolicy.isAlexsMobs(morphEntityId.m_135827_())) {
            return false;
        }
        // The signature is keyed by abilityPath; morphEntityId only supplies the namespace checked
        // above.
        AlexsMobsPolicy.Signature sig = AlexsMobsPolicy.signature(abilityPath);
        if (sig == AlexsMobsPolicy.Signature.NONE) {
            return false;
        }
        // Guard: solo sul lato server
        if (player.m_9236_().m_5776_()) {
            return false;
        }

        // The effect runs before the cooldown is set, so if it throws, no cooldown is recorded.
        // The cooldown is still set when the effect found no target.
        apply(player, sig);
        MorphManager.setAbilityCooldown(player.m_20148_(), abilityId,
                AlexsMobsPolicy.cooldownSeconds(sig));
        return true;
    }

    /**
     * Any constant without a case here, including NONE, falls to default and does nothing.
     */
    private static void apply(Player p, AlexsMobsPolicy.Signature sig) {
        switch (sig) {
            case MAUL -> maul(p);
            case SPRINT -> sprint(p);
            case LEAP -> leap(p);
            case KICK -> kick(p);
            case GLIDE -> glide(p);
            case CAMO -> camo(p);
            case INK -> ink(p);
            case DEATH_ROLL -> deathRoll(p);
            case CONSTRICT -> constrict(p);
            case VENOM -> venom(p);
            case CHARGE -> charge(p);
            case PUNCH -> punch(p);
            case FRENZY -> frenzy(p);
            case BREACH -> breach(p);
            case SONAR -> sonar(p);
            case FIRE_BREATH -> fireBreath(p);
            case FROST -> frost(p);
            case SCREECH -> screech(p);
            case DEVOUR -> devour(p);
            case WARP -> warp(p);
            case BLOOD_DRAIN -> bloodDrain(p);
            case CHEST_BEAT -> chestBeat(p);
            case TONGUE -> tongue(p);
            case SPORE -> spore(p);
            case SHELL -> shell(p);
            case BURROW -> burrow(p);
            default -> { }
        }
    }

    // --- Effetti (solo lato server)

    /** Grizzly / Sea Bear: colpo corto a cono, danno + Mining Fatigue + knockback. */
    private static void maul(Player p) {
        Vec3 look = p.m_20154_();
        // Taking the look vector as unit length, cosMin 0.3 accepts targets up to about 72.5
        // degrees off the aim line.
        for (LivingEntity t : around(p, 3.5)) {
            if (!inCone(p, t, look, 0.3)) continue;
            hurt(p, t, 6.0f);
            effect(t, MobEffects.f_19599_, 60, 1);
            push(p, t, 0.7);
        }
        // The particle burst sits 2 blocks ahead of the feet position, not at the eye.
        Vec3 front = p.m_20182_().m_82549_(look.m_82490_(2.0));
        fx(p, ParticleTypes.f_123766_, 4, front, 0.4, 0.0);
        sound(p, SoundEvents.f_12285_, 1.0f, 0.9f);
    }

    /** Roadrunner / Seal: scatto — Speed II + Jump Boost II per 200t + spinta in avanti. */
    private static void sprint(Player p) {
        effect(p, MobEffects.f_19596_, 200, 1);
        effect(p, MobEffects.f_19603_, 200, 1);
        Vec3 look = p.m_20154_();
        // Horizontal speed comes from the look direction scaled by 1.1, while vertical is fixed at
        // 0.25, so looking straight up gives almost no forward push.
        p.m_20334_(look.f_82479_ * 1.1, 0.25, look.f_82481_ * 1.1);
        p.f_19864_ = true;
        p.m_183634_();
        fx(p, ParticleTypes.f_123796_, 12, p.m_20182_(), 0.5, 0.02);
        sound(p, SoundEvents.f_11977_, 0.8f, 1.2f);
    }

    /** Gazelle / Jerboa e simili: balzo in avanti + Slow Falling per 100t. */
    private static void leap(Player p) {
        Vec3 look = p.m_20154_();
        p.m_20334_(look.f_82479_ * 1.0, 0.55, look.f_82481_ * 1.0);
        p.f_19864_ = true;
        p.m_183634_();
        effect(p, MobEffects.f_19591_, 100, 0);
        fx(p, ParticleTypes.f_123796_, 10, p.m_20182_(), 0.4, 0.02);
        sound(p, SoundEvents.f_12354_, 1.0f, 0.9f);
    }

    /** Kangaroo: calcio — danno a mischia + forte knockback in avanti. */
    private static void kick(Player p) {
        Vec3 look = p.m_20154_();
        for (LivingEntity t : around(p, 3.0)) {
            // cosMin 0.25 is about 75.5 degrees off the aim line, so the kick is slightly wider
            // than maul but shorter at 3.0.
            if (!inCone(p, t, look, 0.25)) continue;
            hurt(p, t, 5.0f);
            push(p, t, 1.3);
        }
        Vec3 front = p.m_20182_().m_82549_(look.m_82490_(1.8));
        fx(p, ParticleTypes.f_123797_, 12, front, 0.3, 0.05);
        sound(p, SoundEvents.f_12314_, 1.0f, 0.9f);
    }

    /** Sugar Glider / Flying Fish / Hummingbird: planata — Slow Falling 240t + Speed 120t + spinta in avanti. */
    private static void glide(Player p) {
        effect(p, MobEffects.f_19591_, 240, 0);
        effect(p, MobEffects.f_19596_, 120, 0);
        Vec3 look = p.m_20154_();
        p.m_20334_(look.f_82479_ * 0.9, 0.1, look.f_82481_ * 0.9);
        p.f_19864_ = true;
        p.m_183634_();
        fx(p, ParticleTypes.f_123796_, 10, p.m_20182_(), 0.4, 0.01);
        sound(p, SoundEvents.f_12191_, 0.7f, 1.3f);
    }

    /** Mimic Octopus / Mimicube / Potoo / Spectre: camuffamento — Invisibility + Speed 200t. */
    private static void camo(Player p) {
        effect(p, MobEffects.f_19609_, 200, 0);
        effect(p, MobEffects.f_19596_, 200, 0);
        fx(p, ParticleTypes.f_123796_, 20, p.m_20182_(), 0.6, 0.01);
        sound(p, SoundEvents.f_12537_, 0.6f, 1.4f);
    }

    /** Giant Squid: nube inchiostro — Blindness + Mining Fatigue nel raggio. */
    private static void ink(Player p) {
        // This has no cone: every entity returned by around is hit. Amplifier 2 is level III.
        for (LivingEntity t : around(p, 5.0)) {
            effect(t, MobEffects.f_19610_, 160, 0);
            effect(t, MobEffects.f_19599_, 160, 2);
        }
        fx(p, ParticleTypes.f_123765_, 40, p.m_20182_().m_82520_(0, 1.0, 0), 2.0, 0.05);
        sound(p, SoundEvents.f_12441_, 1.0f, 0.8f);
    }

    /** Crocodile / Caiman / Alligator: death roll — danno + Mining Fatigue breve nel raggio. */
    private static void deathRoll(Player p) {
        for (LivingEntity t : around(p, 2.5)) {
            hurt(p, t, 5.0f);
            effect(t, MobEffects.f_19599_, 80, 1);
        }
        fx(p, ParticleTypes.f_123797_, 20, p.m_20182_(), 0.6, 0.08);
        sound(p, SoundEvents.f_12317_, 1.0f, 0.7f);
    }

    /** Anaconda: strozza — Mining Fatigue + Weakness + tira i nemici verso di te. */
    private static void constrict(Player p) {
        for (LivingEntity t : around(p, 3.5)) {
            hurt(p, t, 2.0f);
            effect(t, MobEffects.f_19599_, 100, 3);
            effect(t, MobEffects.f_19613_, 100, 0);
            // The pull is divided by the full 3D distance but only x and z are used. An offset of
            // (3, 4, 0) gives a horizontal pull of 3/5 * 0.55 = 0.33, not 0.55. The 0.01 floor
            // avoids dividing by zero when positions coincide.
            Vec3 pull = p.m_20182_().m_82546_(t.m_20182_());
            double len = Math.max(pull.m_82553_(), 0.01);
            t.m_20334_(pull.f_82479_ / len * 0.55, 0.15, pull.f_82481_ / len * 0.55);
            t.f_19864_ = true;
        }
        fx(p, ParticleTypes.f_123797_, 16, p.m_20182_(), 0.5, 0.04);
        sound(p, SoundEvents.f_12313_, 1.0f, 0.7f);
    }

    /** Rattlesnake / Komodo / Tarantula Hawk / Scorpion / Centipede / Jellyfish / Comb Jelly / Skunk: veleno — Poison + Nausea al bersaglio mirato. */
    private static void venom(Player p) {
        // When no target is found, only the sound plays, but dispatch still sets the cooldown.
        LivingEntity target = lookTarget(p, 3.5);
        if (target != null) {
            hurt(p, target, 4.0f);
            effect(target, MobEffects.f_19614_, 200, 1);
            effect(target, MobEffects.f_19604_, 120, 0);
            fx(p, ParticleTypes.f_123753_, 12, target.m_20182_().m_82520_(0, 0.6, 0), 0.3, 0.02);
        }
        sound(p, SoundEvents.f_12432_, 1.0f, 0.8f);
    }

    /** Elephant / Rhino / Bison / Moose / Tusklin / Rocky Roller / Straddler: carica — avanza + danno + knockback. */
    private static void charge(Player p) {
        Vec3 look = p.m_20154_();
        p.m_20334_(look.f_82479_ * 1.7, 0.25, look.f_82481_ * 1.7);
        p.f_19864_ = true;
        p.m_183634_();
        for (LivingEntity t : around(p, 3.5)) {
            // cosMin 0.2 is about 78.5 degrees, the widest cone here. Hits are gathered right
            // after the caster's velocity is set.
            if (!inCone(p, t, look, 0.2)) continue;
            hurt(p, t, 6.0f);
            push(p, t, 1.0);
        }
        fx(p, ParticleTypes.f_123796_, 12, p.m_20182_(), 0.6, 0.02);
        sound(p, SoundEvents.f_12057_, 0.8f, 0.9f);
    }

    /** Mantis Shrimp: pugno — danno singolo molto alto + impatto. */
    private static void punch(Player p) {
        LivingEntity target = lookTarget(p, 3.5);
        // front is computed on both paths but used only when nothing is targeted.
        Vec3 front = p.m_20182_().m_82549_(p.m_20154_().m_82490_(1.8));
        if (target != null) {
            hurt(p, target, 9.0f);
            push(p, target, 1.8);
            fx(p, ParticleTypes.f_175830_, 25, target.m_20182_().m_82520_(0, 0.8, 0), 0.4, 0.15);
        } else {
            fx(p, ParticleTypes.f_175830_, 12, front, 0.3, 0.1);
        }
        sound(p, SoundEvents.f_12314_, 1.0f, 0.8f);
    }

    /** Tasmanian Devil / Maned Wolf / shark / Riverwolf: frenesia predatoria — Strength + Speed per 200t. */
    private static void frenzy(Player p) {
        effect(p, MobEffects.f_19600_, 200, 0);
        effect(p, MobEffects.f_19596_, 200, 0);
        fx(p, ParticleTypes.f_123798_, 10, p.m_20182_().m_82520_(0, 1.0, 0), 0.5, 0.02);
        sound(p, SoundEvents.f_12280_, 0.8f, 0.9f);
    }

    /** Orca: salto in avanti (breach) — avanzamento + AoE danno + knockback. */
    private static void breach(Player p) {
        Vec3 look = p.m_20154_();
        p.m_20334_(look.f_82479_ * 0.9, 0.7, look.f_82481_ * 0.9);
        p.f_19864_ = true;
        p.m_183634_();
        for (LivingEntity t : around(p, 3.0)) {
            hurt(p, t, 5.0f);
            push(p, t, 0.7);
        }
        fx(p, ParticleTypes.f_123769_, 30, p.m_20182_(), 1.2, 0.1);
        sound(p, SoundEvents.f_11805_, 1.0f, 0.8f);
    }

    /** Cachalot Whale: sonar — evidenzia le creature nel raggio (Glowing 200t). */
    private static void sonar(Player p) {
        // With radius 16, the box can reach further than 16 blocks along diagonals, since around
        // does not trim to a sphere.
        for (LivingEntity t : around(p, 16.0)) {
            effect(t, MobEffects.f_19619_, 200, 0);
        }
        fx(p, ParticleTypes.f_175827_, 60, p.m_20182_().m_82520_(0, 1.0, 0), 6.0, 0.02);
        sound(p, SoundEvents.f_11806_, 1.0f, 0.7f);
    }

    /** Laviathan: soffio di fuoco — fiammata direzionale a cono, danno + incendia i bersagli. */
    private static void fireBreath(Player p) {
        Vec3 look = p.m_20154_();
        for (LivingEntity t : around(p, 5.0)) {
            // cosMin 0.6 is about 53 degrees, the narrowest cone, but with the longest reach, 5.0.
            if (!inCone(p, t, look, 0.6)) continue;
            hurt(p, t, 5.0f);
            t.m_20254_(5);
        }
        Vec3 eye = p.m_20299_(1.0f);
        // The twelve steps place particles from 0.4 to 4.8 blocks from the eye, close to the 5.0
        // hit radius.
        for (int i = 1; i <= 12; i++) {
            Vec3 p2 = eye.m_82549_(look.m_82490_(i * 0.4));
            fx(p, ParticleTypes.f_123744_, 4, p2, 0.2, 0.02);
        }
        sound(p, SoundEvents.f_11705_, 1.0f, 0.7f);
    }

    /** Froststalker: gelo — AoE danno + Mining Fatigue + congelamento parziale (freeze). */
    private static void frost(Player p) {
        for (LivingEntity t : around(p, 4.0)) {
            hurt(p, t, 3.0f);
            effect(t, MobEffects.f_19599_, 100, 3);
            // This adds 100 to the target's current value instead of setting it, so repeated casts
            // stack.
            t.m_146917_(t.m_146888_() + 100);
        }
        fx(p, ParticleTypes.f_175821_, 30, p.m_20182_().m_82520_(0, 1.0, 0), 1.8, 0.02);
        sound(p, SoundEvents.f_144205_, 0.9f, 1.2f);
    }

    /** Murmur / Skreecher / Mapinguari: stridio — danno + Darkness + Nausea nel raggio. */
    private static void screech(Player p) {
        for (LivingEntity t : around(p, 8.0)) {
            hurt(p, t, 4.0f);
            effect(t, MobEffects.f_216964_, 120, 0);
            effect(t, MobEffects.f_19604_, 120, 0);
        }
        fx(p, ParticleTypes.f_235898_, 30, p.m_20182_().m_82520_(0, 1.0, 0), 2.2, 0.02);
        sound(p, SoundEvents.f_215772_, 0.8f, 1.2f);
    }

    /** Cosmaw: inghiottire — AoE danno + pull verso il caster. */
    private static void devour(Player p) {
        for (LivingEntity t : around(p, 6.0)) {
            hurt(p, t, 3.0f);
            Vec3 pull = p.m_20182_().m_82546_(t.m_20182_());
            double len = Math.max(pull.m_82553_(), 0.01);
            t.m_20334_(pull.f_82479_ / len * 0.9, 0.2, pull.f_82481_ / len * 0.9);
            t.f_19864_ = true;
        }
        Vec3 look = p.m_20154_();
        fx(p, ParticleTypes.f_123789_, 30,
                p.m_20182_().m_82549_(look.m_82490_(2.0)).m_82520_(0, 1.0, 0), 1.2, 0.05);
        sound(p, SoundEvents.f_11912_, 0.8f, 0.7f);
    }

    /** Endergrade / Void Worm / Warped Mosco / Enderiophage: teletrasporto in avanti, da 9 a 3 blocchi nel primo punto libero. */
    private static void warp(Player p) {
        Level level = p.m_9236_();
        Vec3 look = p.m_20154_();
        // The candidate distances are 9, 7.5, 6, 4.5 and 3, farthest first. The first free spot
        // wins.
        for (double d = 9.0; d >= 3.0; d -= 1.5) {
            Vec3 target = p.m_20182_().m_82549_(look.m_82490_(d));
            // The caster's own bounding box is shifted by the offset to the candidate, so the test
            // checks the space the caster would occupy there.
            if (!level.m_45756_(p, p.m_20191_().m_82386_(target.f_82479_ - p.m_20185_(), target.f_82480_ - p.m_20186_(), target.f_82481_ - p.m_20189_()))) {
                continue;
            }
            fx(p, ParticleTypes.f_123760_, 32, p.m_20182_().m_82520_(0, 1.0, 0), 0.5, 0.1);
            p.m_6021_(target.f_82479_, target.f_82480_, target.f_82481_);
            p.m_183634_();
            fx(p, ParticleTypes.f_123789_, 32, p.m_20182_().m_82520_(0, 1.0, 0), 0.5, 0.1);
            break;
        }
        // The sound plays even when no candidate was free and no teleport happened. The cooldown
        // still applies.
        sound(p, SoundEvents.f_11852_, 1.0f, 1.1f);
    }

    /** Crimson Mosquito: succhio di sangue — danno + cura il caster della stessa quantità. */
    private static void bloodDrain(Player p) {
        LivingEntity target = lookTarget(p, 4.0);
        if (target != null) {
            hurt(p, target, 2.0f);
            // The heal is a fixed 2 and does not depend on whether the hurt call above landed.
            p.m_5634_(2.0f);
            fx(p, ParticleTypes.f_123798_, 8, target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), 0.2, 0.0);
        }
        sound(p, SoundEvents.f_11911_, 0.8f, 1.4f);
    }

    /** Gorilla / Capuchin / Gelada / Marmoset: battito sul petto — Weakness + Mining Fatigue nel raggio. */
    private static void chestBeat(Player p) {
        for (LivingEntity t : around(p, 6.0)) {
            effect(t, MobEffects.f_19613_, 100, 0);
            effect(t, MobEffects.f_19599_, 100, 0);
        }
        fx(p, ParticleTypes.f_123796_, 15, p.m_20182_().m_82520_(0, 1.0, 0), 0.8, 0.02);
        sound(p, SoundEvents.f_12363_, 0.7f, 0.8f);
    }

    /** Warped Toad: lingua — danno + trascina il bersaglio verso di te. */
    private static void tongue(Player p) {
        LivingEntity target = lookTarget(p, 4.0);
        if (target != null) {
            hurt(p, target, 4.0f);
            Vec3 pull = p.m_20182_().m_82546_(target.m_20182_());
            double len = Math.max(pull.m_82553_(), 0.01);
            target.m_20334_(pull.f_82479_ / len * 1.0, 0.3, pull.f_82481_ / len * 1.0);
            target.f_19864_ = true;
            fx(p, ParticleTypes.f_123753_, 10, target.m_20182_().m_82520_(0, 0.5, 0), 0.2, 0.02);
        }
        sound(p, SoundEvents.f_215697_, 1.0f, 0.9f);
    }

    /** Bunfungus / Mungus: rilascio spore — Poison + Nausea nel raggio. */
    private static void spore(Player p) {
        for (LivingEntity t : around(p, 4.0)) {
            effect(t, MobEffects.f_19614_, 120, 0);
            effect(t, MobEffects.f_19604_, 120, 0);
        }
        fx(p, ParticleTypes.f_175833_, 25, p.m_20182_().m_82520_(0, 1.0, 0), 2.0, 0.01);
        sound(p, SoundEvents.f_12132_, 1.0f, 0.8f);
    }

    /** Terrapin: guscio — Resistance II per 120t + Mining Fatigue per 60t. */
    private static void shell(Player p) {
        effect(p, MobEffects.f_19606_, 120, 1);
        effect(p, MobEffects.f_19599_, 60, 0);
        fx(p, ParticleTypes.f_123809_, 15, p.m_20182_().m_82520_(0, 1.0, 0), 0.6, 0.1);
        sound(p, SoundEvents.f_11680_, 1.0f, 1.0f);
    }

    /** Mole / Underminer: scavo — Invisibility + Speed II per 100t. */
    private static void burrow(Player p) {
        effect(p, MobEffects.f_19609_, 100, 0);
        effect(p, MobEffects.f_19596_, 100, 1);
        fx(p, ParticleTypes.f_123759_, 20, p.m_20182_(), 0.6, 0.03);
        sound(p, SoundEvents.f_11993_, 1.0f, 0.7f);
    }

    // --- Helper (escludono il caster, i player e le entità morte o spettatrici)

    static List<LivingEntity> around(Player p, double radius) {
        // The box is the caster's bounding box grown by radius on every side, so reach is a cube,
        // not a sphere. The caster, every player, and entities failing the two checks are
        // excluded.
        return p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(radius),
                e -> e != p && e.m_6084_() && !e.m_5833_() && !(e instanceof Player));
    }

    /**
     * Returns true when the angle between the look vector and the direction from the eye to the
     * target's box centre has a cosine of at least cosMin. A target within 0.2 of the eye is never
     * in the cone; this also avoids dividing by a near-zero length.
     */
    static boolean inCone(Player p, LivingEntity t, Vec3 look, double cosMin) {
        Vec3 to = t.m_20191_().m_82399_().m_82546_(p.m_20299_(1.0f));
        double dist = to.m_82553_();
        if (dist < 0.2) return false;
        return to.m_82490_(1.0 / dist).m_82526_(look) >= cosMin;
    }

    /**
     * Returns the nearest entity within range of the eye whose direction cosine is at least 0.75
     * (about 41 degrees), or null. The dist > range check trims the cube from around to a sphere.
     * On equal distances the first one found is kept.
     */
    static LivingEntity lookTarget(Player p, double range) {
        Vec3 eye = p.m_20299_(1.0f);
        Vec3 look = p.m_20154_();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : around(p, range)) {
            Vec3 to = e.m_20191_().m_82399_().m_82546_(eye);
            double dist = to.m_82553_();
            if (dist < 0.2 || dist > range) continue;
            if (to.m_82490_(1.0 / dist).m_82526_(look) < 0.75) continue;
            if (dist < bestDist) {
                bestDist = dist;
                best = e;
            }
        }
        return best;
    }

    static void hurt(Player p, LivingEntity t, float amount) {
        t.m_6469_(p.m_269291_().m_269333_(p), amount);
    }

    /**
     * The direction is horizontal only, and the 0.01 floor avoids dividing by zero when x and z
     * coincide. The upward component is always 0.35, whatever v is.
     */
    static void push(Player p, LivingEntity t, double v) {
        Vec3 dir = t.m_20182_().m_82546_(p.m_20182_());
        double len = Math.max(Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_), 0.01);
        t.m_20334_(dir.f_82479_ / len * v, 0.35, dir.f_82481_ / len * v);
        t.f_19864_ = true;
    }

    /**
     * Duration is in ticks, so 200 is 10 seconds at 20 ticks per second. Amplifier 0 is level I.
     * The booleans are ambient false and particles visible true.
     */
    static void effect(LivingEntity t, MobEffect effect, int duration, int amplifier) {
        t.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, true));
    }

    static void sound(Player p, SoundEvent se, float volume, float pitch) {
        p.m_5496_(se, volume, pitch);
    }

    /**
     * Only a ServerLevel can spawn these, so the call does nothing elsewhere. spread is used on
     * all three axes.
     */
    static void fx(Player p, ParticleOptions options, int count, Vec3 center, double spread, double speed) {
        if (p.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(options, center.f_82479_, center.f_82480_, center.f_82481_,
                    count, spread, spread, spread, speed);
        }
    }

}
