/*
 * Maps each listed mob type to a one-shot finale attack that a TransformingVillagerEntity boss
 * performs against a living target on a server level. Each constant stores an EntityType and
 * overrides act. Every act plays a hostile sound at the boss's coordinates, then combines private
 * helpers: hit for damage with a source built from the boss, effect for timed effects, push for
 * knockback away from the boss, shoot and aim for projectiles along the eye-to-eye line, and beam
 * for a particle line. Callers pick an entry through count and byIndex. Every helper does nothing
 * on a null target, so the sound still plays when there is none.
 */
package morph.boss;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Boss finale attacks, one entry per mob type, each playing a sound and firing that
 * mob's signature attack at the target using vanilla entities and effects.
 */
public enum BossFinale {

    /**
     * The constructor argument is what type() later returns. In every act body the last two floats
     * of the sound call are volume then pitch, so later entries mostly raise volume and vary
     * pitch.
     */
    SILVERFISH(EntityType.f_20523_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12419_, SoundSource.HOSTILE, 2.6f, 1.2f);
            hit(boss, target, 2.0f);
        }
    },
    ENDERMITE(EntityType.f_20567_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_11853_, SoundSource.HOSTILE, 2.8f, 1.2f);
            hit(boss, target, 2.0f);
        }
    },
    ZOMBIE(EntityType.f_20501_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12599_, SoundSource.HOSTILE, 2.6f, 1.0f);
            hit(boss, target, 4.0f);
        }
    },
    HUSK(EntityType.f_20458_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12043_, SoundSource.HOSTILE, 3.0f, 0.9f);
            hit(boss, target, 4.0f);
            // The effect comes after the hit. 200 ticks is 10 seconds at 20 ticks per second, and
            // amplifier 1 is level II.
            effect(boss, target, MobEffects.f_19612_, 200, 1);
        }
    },
    SPIDER(EntityType.f_20479_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12432_, SoundSource.HOSTILE, 3.0f, 0.9f);
            // Unlike HUSK, the effect is applied before the hit. It lasts 120 ticks (6 seconds) at
            // amplifier 2, which is level III.
            effect(boss, target, MobEffects.f_19597_, 120, 2);
            hit(boss, target, 3.0f);
        }
    },
    CAVE_SPIDER(EntityType.f_20554_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12432_, SoundSource.HOSTILE, 3.0f, 1.25f);
            effect(boss, target, MobEffects.f_19614_, 160, 1);
            hit(boss, target, 2.0f);
        }
    },
    SKELETON(EntityType.f_20524_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12382_, SoundSource.HOSTILE, 3.0f, 1.0f);
            // A new Arrow is built on every call. shoot drops it without spawning when aim returns
            // null.
            shoot(level, boss, target, new Arrow(level, boss), 2.0f);
        }
    },
    STRAY(EntityType.f_20481_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12382_, SoundSource.HOSTILE, 3.0f, 0.9f);
            shoot(level, boss, target, new Arrow(level, boss), 2.0f);
            // Because effect checks only for null, a target whose eyes coincide with the boss's
            // gets no arrow but still receives the effect.
            effect(boss, target, MobEffects.f_19597_, 140, 1);
        }
    },
    BEE(EntityType.f_20550_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_11692_, SoundSource.HOSTILE, 3.0f, 1.0f);
            hit(boss, target, 3.0f);
            // Amplifier 0 is level I, for 100 ticks (5 seconds).
            effect(boss, target, MobEffects.f_19614_, 100, 0);
        }
    },
    CREEPER(EntityType.f_20558_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_11837_, SoundSource.HOSTILE, 3.5f, 1.0f);
            // The explosion is centred 0.6 above the boss's feet with strength 1.5 and
            // Level.ExplosionInteraction.NONE. The target is never read, so this entry acts even
            // when the target is null.
            level.m_254849_(boss, boss.m_20185_(), boss.m_20186_() + 0.6, boss.m_20189_(), 1.5f, Level.ExplosionInteraction.NONE);
        }
    },
    SLIME(EntityType.f_20526_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12384_, SoundSource.HOSTILE, 3.0f, 0.9f);
            // Knockback comes before damage: 1.2 horizontally away from the boss plus 0.6 upward.
            push(boss, target, 1.2, 0.6);
            hit(boss, target, 3.0f);
        }
    },
    MAGMA_CUBE(EntityType.f_20468_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12384_, SoundSource.HOSTILE, 3.2f, 0.6f);
            // This is the only direct call on the target outside the helpers, so it needs its own
            // null guard.
            if (target != null) target.m_20254_(5);
            push(boss, target, 0.9, 0.45);
            hit(boss, target, 4.0f);
        }
    },
    WITCH(EntityType.f_20495_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12553_, SoundSource.HOSTILE, 3.2f, 1.0f);
            effect(boss, target, MobEffects.f_19614_, 140, 1);
            effect(boss, target, MobEffects.f_19597_, 140, 1);
            // Three effects of 140 ticks (7 seconds) each, with no call to hit, so this entry only
            // applies effects.
            effect(boss, target, MobEffects.f_19613_, 140, 0);
        }
    },
    PIGLIN(EntityType.f_20511_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_11847_, SoundSource.HOSTILE, 3.0f, 1.0f);
            // Same as SKELETON except the speed passed to shoot is 2.2 instead of 2.0.
            shoot(level, boss, target, new Arrow(level, boss), 2.2f);
        }
    },
    PIGLIN_BRUTE(EntityType.f_20512_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12301_, SoundSource.HOSTILE, 3.4f, 0.8f);
            // At 13.0 this is the largest hit amount in the enum; the push follows the damage.
            hit(boss, target, 13.0f);
            push(boss, target, 1.0, 0.45);
        }
    },
    PILLAGER(EntityType.f_20513_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_11847_, SoundSource.HOSTILE, 3.0f, 0.9f);
            shoot(level, boss, target, new Arrow(level, boss), 2.2f);
        }
    },
    WOLF(EntityType.f_20499_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12617_, SoundSource.HOSTILE, 3.0f, 0.85f);
            hit(boss, target, 5.0f);
        }
    },
    LLAMA(EntityType.f_20466_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12098_, SoundSource.HOSTILE, 3.0f, 1.0f);
            // Arrow and Snowball take the boss in their constructors, but spit is built from type
            // and level only. m_5602_(boss) is therefore called before shoot, as DROWNED does for
            // its trident.
            LlamaSpit spit = new LlamaSpit(EntityType.f_20467_, level);
            spit.m_5602_(boss);
            shoot(level, boss, target, spit, 1.5f);
        }
    },
    SNOW_GOLEM(EntityType.f_20528_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12479_, SoundSource.HOSTILE, 3.0f, 1.0f);
            // Speed 1.6, with the same spawn point and aim as every other shoot call.
            shoot(level, boss, target, new Snowball(level, boss), 1.6f);
        }
    },
    GOAT(EntityType.f_147035_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_144163_, SoundSource.HOSTILE, 3.0f, 0.9f);
            hit(boss, target, 4.0f);
            // Here the upward part (0.9) exceeds the horizontal force (0.5). PHANTOM is the only
            // other entry where that holds.
            push(boss, target, 0.5, 0.9);
        }
    },
    HOGLIN(EntityType.f_20456_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_11956_, SoundSource.HOSTILE, 3.2f, 0.9f);
            hit(boss, target, 7.0f);
            push(boss, target, 1.1, 0.4);
        }
    },
    ZOGLIN(EntityType.f_20500_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12593_, SoundSource.HOSTILE, 3.2f, 0.9f);
            hit(boss, target, 7.0f);
            push(boss, target, 1.3, 0.5);
        }
    },
    VINDICATOR(EntityType.f_20493_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12576_, SoundSource.HOSTILE, 3.2f, 1.0f);
            hit(boss, target, 9.0f);
            push(boss, target, 0.7, 0.35);
        }
    },
    ILLUSIONER(EntityType.f_20459_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12049_, SoundSource.HOSTILE, 3.4f, 0.9f);
            // The effect is applied first, then the arrow is fired.
            effect(boss, target, MobEffects.f_19610_, 120, 0);
            shoot(level, boss, target, new Arrow(level, boss), 2.0f);
        }
    },
    VEX(EntityType.f_20491_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12500_, SoundSource.HOSTILE, 3.0f, 1.2f);
            hit(boss, target, 6.0f);
        }
    },
    PHANTOM(EntityType.f_20509_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12228_, SoundSource.HOSTILE, 3.5f, 1.0f);
            hit(boss, target, 7.0f);
            push(boss, target, 0.4, 0.7);
        }
    },
    WITHER_SKELETON(EntityType.f_20497_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12559_, SoundSource.HOSTILE, 3.2f, 1.0f);
            effect(boss, target, MobEffects.f_19615_, 120, 1);
            hit(boss, target, 4.0f);
        }
    },
    SHULKER(EntityType.f_20521_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12417_, SoundSource.HOSTILE, 3.2f, 1.0f);
            effect(boss, target, MobEffects.f_19620_, 80, 1);
        }
    },
    EVOKER(EntityType.f_20568_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_11862_, SoundSource.HOSTILE, 3.4f, 1.0f);
            // The sound has already played, so a null target still gets the sound but no fangs.
            if (target == null) return;
            double cx = target.m_20185_(), cz = target.m_20189_();
            // ring of six fangs around the target, placed on the ground surface
            for (int i = 0; i < 6; i++) {
                // Angles step by a sixth of a full turn, with each fang 1.6 from the target's x
                // and z. For example, i = 0 gives (cx + 1.6, cz) and i = 3 gives (cx − 1.6, cz).
                double a = (Math.PI * 2.0) * i / 6.0;
                double fx = cx + Math.cos(a) * 1.6;
                double fz = cz + Math.sin(a) * 1.6;
                // Each fang's y is read from the MOTION_BLOCKING heightmap of the block column
                // containing fx and fz. The ring therefore follows the terrain surface rather than
                // the target's own height.
                double fy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(fx), Mth.m_14107_(fz));
                // The boss is passed as the final constructor argument of every fang, and each
                // fang is added to the level on the next line.
                EvokerFangs fangs = new EvokerFangs(level, fx, fy, fz, 0.0f, 2, boss);
                level.m_7967_(fangs);
            }
        }
    },
    BLAZE(EntityType.f_20551_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            // aim runs before the sound, but its null result is only acted on after the sound
            // plays.
            Vec3 to = aim(boss, target);
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 3.4f, 1.0f);
            if (to == null) return;
            for (int i = -1; i <= 1; i++) {
                // Three fireballs for i = −1, 0 and 1. The middle one follows the aim exactly,
                // while the outer ones shift the unit direction by ±0.12 in x and ±0.07 in z
                // before renormalising. Example: aim (1, 0, 0) with i = 1 gives (1.12, 0, 0.07),
                // about (0.998, 0, 0.062) after normalising.
                Vec3 spread = new Vec3(to.f_82479_ + i * 0.12, to.f_82480_, to.f_82481_ + i * 0.07).m_82541_();
                SmallFireball fb = new SmallFireball(level, boss, spread.f_82479_, spread.f_82480_, spread.f_82481_);
                // Every fireball starts at the boss's x and z, 0.2 below the m_20188_ height,
                // overriding the position the constructor set.
                fb.m_6034_(boss.m_20185_(), boss.m_20188_() - 0.2, boss.m_20189_());
                level.m_7967_(fb);
            }
        }
    },
    GHAST(EntityType.f_20453_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            Vec3 to = aim(boss, target);
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_11923_, SoundSource.HOSTILE, 3.6f, 0.9f);
            if (to == null) return;
            // A single fireball along the unit aim direction, repositioned like the BLAZE ones
            // before being added.
            LargeFireball fb = new LargeFireball(level, boss, to.f_82479_, to.f_82480_, to.f_82481_, 1);
            fb.m_6034_(boss.m_20185_(), boss.m_20188_() - 0.2, boss.m_20189_());
            level.m_7967_(fb);
        }
    },
    GUARDIAN(EntityType.f_20455_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12001_, SoundSource.HOSTILE, 3.4f, 1.0f);
            // The beam only spawns particles; the damage comes from the hit that follows.
            beam(level, boss, target);
            hit(boss, target, 6.0f);
        }
    },
    ELDER_GUARDIAN(EntityType.f_20563_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_11880_, SoundSource.HOSTILE, 3.6f, 0.8f);
            beam(level, boss, target);
            // Amplifier 2 (level III) for 200 ticks, applied between the visual beam and the
            // damage.
            effect(boss, target, MobEffects.f_19599_, 200, 2);
            hit(boss, target, 5.0f);
        }
    },
    RAVAGER(EntityType.f_20518_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12363_, SoundSource.HOSTILE, 4.0f, 0.8f);
            // At 1.4 this is the strongest horizontal push in the enum.
            hit(boss, target, 6.0f);
            push(boss, target, 1.4, 0.55);
        }
    },
    DROWNED(EntityType.f_20562_) {
        @Override public void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target) {
            level.m_6263_(null, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), SoundEvents.f_12520_, SoundSource.HOSTILE, 3.6f, 1.0f);
            // Built like the llama spit from type and level, with m_5602_(boss) called before
            // shoot.
            ThrownTrident trident = new ThrownTrident(EntityType.f_20487_, level);
            trident.m_5602_(boss);
            shoot(level, boss, target, trident, 2.0f);
        }
    };

    /**
     * Set once in the constructor and exposed only through type().
     */
    private final EntityType<?> type;

    BossFinale(EntityType<?> type) {
        this.type = type;
    }

    public EntityType<?> type() {
        return type;
    }

    /** Execute this entry's signature attack at the target. */
    public abstract void act(TransformingVillagerEntity boss, ServerLevel level, LivingEntity target);

    /**
     * Returns the number of constants, currently 35. Adding or reordering constants changes which
     * entry an index selects in byIndex.
     */
    public static int count() {
        return values().length;
    }

    /** Bounds-safe lookup; out-of-range indexes give the first entry. */
    public static BossFinale byIndex(int i) {
        BossFinale[] all = values();
        // Valid indexes run from 0 to count() − 1. For example, byIndex(−1) and byIndex(35) both
        // return SILVERFISH.
        return (i < 0 || i >= all.length) ? all[0] : all[i];
    }

    // ==== shared helpers ================

    private static Vec3 aim(LivingEntity from, LivingEntity to) {
        // Returning null lets every caller skip projectiles on a null target with one check.
        if (to == null) return null;
        // The offset runs from the shooter's eye position to the target's eye position, as beam
        // also uses m_146892_ for the eyes.
        Vec3 dir = to.m_146892_().m_82546_(from.m_146892_());
        // If the eyes nearly coincide, the offset is too small to give a usable direction, so null
        // is returned instead of normalising it.
        if (dir.m_82556_() < 1.0e-4) return null;
        return dir.m_82541_();
    }

    private static void shoot(ServerLevel level, LivingEntity boss, LivingEntity target, Projectile p, float speed) {
        Vec3 dir = aim(boss, target);
        if (dir == null) return;
        // The projectile starts 0.15 below the boss's m_20188_ height at its x and z, a little
        // higher than the 0.2 offset used for the fireballs.
        p.m_6034_(boss.m_20185_(), boss.m_20188_() - 0.15, boss.m_20189_());
        // The unit direction and the caller's speed are passed in, and the final 1.0f is the same
        // for every projectile.
        p.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 1.0f);
        level.m_7967_(p);
    }

    private static void hit(LivingEntity boss, LivingEntity target, float amount) {
        if (target == null) return;
        // The amount is passed unchanged; entries use values from 2.0 to 13.0.
        target.m_6469_(boss.m_269291_().m_269333_(boss), amount);
    }

    private static void push(LivingEntity boss, LivingEntity target, double force, double up) {
        if (target == null) return;
        // The offset runs from the boss's position to the target's position. Only its x and z are
        // scaled by force, while y is replaced by up. Example: a target 3 blocks along +x with
        // SLIME values receives (1.2, 0.6, 0). A target directly above gets no horizontal part,
        // only up.
        Vec3 out = target.m_20182_().m_82546_(boss.m_20182_());
        // When the two positions coincide, the push falls back to +z so that normalising never
        // sees a zero vector.
        if (out.m_82556_() < 1.0e-4) out = new Vec3(0, 0, 1);
        out = out.m_82541_();
        target.m_5997_(out.f_82479_ * force, up, out.f_82481_ * force);
        target.f_19864_ = true;
    }

    private static void effect(LivingEntity boss, LivingEntity target, MobEffect effect, int ticks, int amp) {
        if (target == null) return;
        // A fresh MobEffectInstance is made per call, with the boss passed alongside it as the
        // second argument.
        target.m_147207_(new MobEffectInstance(effect, ticks, amp), boss);
    }

    /** Simple line of particles from the boss's eyes to the target's middle. */
    private static void beam(ServerLevel level, LivingEntity boss, LivingEntity target) {
        if (target == null) return;
        Vec3 from = boss.m_146892_();
        // The end point is the target's position raised by half its m_20206_ height, which is the
        // "middle" named in the Javadoc.
        Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        // With 14 steps the loop visits 15 points, t = 0, 1/14, … 1, so both the eyes and the
        // target's middle get a particle.
        int steps = 14;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_165921_(to, i / (double) steps);
            // Each point spawns one particle with zero spread and zero speed, so the line stays
            // exactly on the segment.
            level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
    }
}
