/*
 * Runs the abilities of creatures from optional mods while a player is morphed into them, and each
 * ability reports through a boolean whether it took effect. The other mods' classes, constructors
 * and methods are found by fully qualified name through clazz, ctor and method, which keep their
 * results in concurrent maps, so an absent mod yields false instead of a load failure. Most
 * abilities create a throwaway creature at the player's eye, aimed with the player's view, to own
 * projectiles or deliver its own melee hit. Per-player state sits in UUID-keyed maps that repeated
 * callers such as tremorzillaBeamTick and berkSustainedAbility read, and clearBeamDriver empties
 * them.
 */
package morph;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Casts the abilities of <b>optional</b> modded mobs - Ice and Fire
 * dragons, Alex's Caves creatures, Mowzie's Mobs, Dragons of Berk, Book
 * of Dragons - when their morph is active.
 *
 * <p>Classes of the other mods are only reached through reflection, so
 * the mod still loads when a library is missing; in that case the
 * ability simply returns {@code false}.
 *
 * <p>Class/method/constructor lookups are cached, so the cost of the
 * reflection is only paid on the first call.
 */
public class ModdedMobAbilityHelper {

    /**
     * Every warning below goes through this logger with a "[Morph]" prefix; several reflective
     * steps swallow their errors without logging instead.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /**
     * Filled by clazz under the fully qualified class name; ctor and method both resolve their
     * class through it, so a found class is loaded by Class.forName once and shared by every
     * lookup that names it.
     */
    private static final Map<String, Class<?>> CLASS_CACHE = new ConcurrentHashMap<>();
    /**
     * Keyed by class name plus Arrays.toString of the parameter types, for example "X([int,
     * boolean])", so one class can hold several constructors with different signatures side by
     * side.
     */
    private static final Map<String, Constructor<?>> CTOR_CACHE = new ConcurrentHashMap<>();
    /**
     * Keyed as "class::name(params)" with the parameter list rendered by Arrays.toString, so
     * overloads with different parameter types are cached separately; the class in the key is
     * where the lookup starts, not necessarily the class that declares the method.
     */
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Passed with the player's bounding box to form the wing blast search region; the front-arc
     * test then narrows the candidates.
     */
    private static final double IAF_WINGBLAST_RADIUS = 6.0;
    /**
     * Minimum dot product between a target's unit direction and the look vector; 0.2 admits
     * targets up to about 78.5 degrees off the line of sight, since acos(0.2) is roughly that.
     */
    private static final double IAF_WINGBLAST_MIN_DOT = 0.2;
    /**
     * Damage floor: a morph whose attack attribute reads 2.0 still deals 4.0, while one reading
     * 12.0 deals 12.0.
     */
    private static final float IAF_WINGBLAST_MIN_DAMAGE = 4.0F;
    /**
     * Horizontal push scale applied to the target's unit direction, with IAF_WINGBLAST_LIFT as a
     * fixed vertical part; a target due east of the player gets (1.1, 0.35, 0).
     */
    private static final double IAF_WINGBLAST_PUSH = 1.1;
    private static final double IAF_WINGBLAST_LIFT = 0.35;

    /**
     * Every reflective lookup of the beam methods (setCharge, setFiring, tickBreath,
     * getBeamShootFrom, getMaxBeamBreakLength) starts from this class name.
     */
    private static final String TZ_CLASS = "com.github.alexmodguy.alexscaves.server.entity.living.TremorzillaEntity";
    /**
     * Charge written to the driver on every beam tick; public, so callers outside this class can
     * use the same value.
     */
    public static final int TZ_MAX_CHARGE = 1000;
    /**
     * Beam length used when getMaxBeamBreakLength is missing or returns 1.0 or less.
     */
    private static final double TZ_FALLBACK_REACH = 100.0;
    /** Per-player Tremorzilla entity that drives the beam (never added to the world). */
    private static final Map<UUID, Entity> TZ_DRIVERS = new ConcurrentHashMap<>();
    /** Players already warned about a failing beam tick (one warning per run). */
    private static final Map<UUID, Boolean> TZ_WARNED = new ConcurrentHashMap<>();

    /**
     * Half-angle of the Luxtructosaurus fire cone; its cosine, about 0.819, is the dot-product
     * threshold for a target's direction.
     */
    private static final double LX_CONE_DEG = 35.0;
    /**
     * Serves both as the growth of the search region and as the largest eye-to-target distance
     * inside the cone.
     */
    private static final double LX_REACH = 16.0;

    /**
     * Whether CLS_OMNI_BREATH resolves decides between the current breath path and the legacy
     * controller path, and also between CombatComponent and the older chassis CombatComponent for
     * secondaries.
     */
    private static final String CLS_DRAGON_BASE = "net.magister.bookofdragons.entity.base.dragon.DragonBase";
    private static final String CLS_OMNI_BREATH = "net.magister.bookofdragons.entity.custom.projectile.OmniBreathEntity";
    private static final String CLS_COMBAT_COMPONENT = "net.magister.bookofdragons.entity.component.CombatComponent";
    private static final String CLS_OLD_COMBAT_COMPONENT = "net.magister.liberanimalium.chassis.component.CombatComponent";
    private static final String CLS_FAUNA_BASE = "net.magister.liberanimalium.chassis.FaunaBase";
    private static final String CLS_FAUNA_STAMINA = "net.magister.liberanimalium.chassis.component.simulation.FaunaStaminaSystem";
    /**
     * Classes driven by bookDragonBreathLegacy; all of them except CLS_STREAM_DELIVERY must
     * resolve for that path to run.
     */
    private static final String CLS_ATTACK_MANAGER = "net.magister.liberanimalium.attack.AttackManager";
    private static final String CLS_ATTACK_CONTROLLER = "net.magister.liberanimalium.attack.runtime.AttackController";
    private static final String CLS_ATTACK_CONTEXT = "net.magister.liberanimalium.attack.runtime.AttackContext";
    private static final String CLS_ATTACK_STATE = "net.magister.liberanimalium.attack.runtime.AttackState";
    private static final String CLS_STREAM_DELIVERY = "net.magister.liberanimalium.attack.data.delivery.StreamDelivery";
    private static final String CLS_OMNI_STATE = "net.magister.liberanimalium.chassis.component.ranged.OmniAttackHandler$OmniAttackState";
    /**
     * A temporary dragon that is an instance of the breath user fires through firePrimary and
     * fireSecondary, one that is an instance of the projectile user through dragonShootProjectile.
     */
    private static final String CLS_BREATH_USER = "com.Akeltroll.dragonsofberk.entity.base.dragon.ADragonBaseFlyingRideableBreathUser";
    private static final String CLS_PROJ_USER = "com.Akeltroll.dragonsofberk.entity.base.dragon.ADragonBaseFlyingRideableProjUser";

    /**
     * Reach for the sting target search in berkMelee.
     */
    public static final double BERK_MELEE_REACH = 3.5;
    /**
     * Multiplier applied to a dragon's getCustomJump value in berkLeapVertical; a custom jump of
     * 1.5 becomes 0.63.
     */
    private static final double VANILLA_JUMP_POWER = 0.42;

    /**
     * Returns null instead of throwing when the class is not on the classpath, so callers test for
     * null to detect an absent mod; Class.forName also runs the class's static initialization on
     * first load.
     */
    private static Class<?> clazz(String name) {
        return CLASS_CACHE.computeIfAbsent(name, n -> {
            try { return Class.forName(n); }
            catch (ClassNotFoundException e) { return null; }
        });
    }

    /**
     * Looks up the constructor by ({@code cls}, {@code params}) with
     * caching. Returns {@code null} when the library is missing or the
     * constructor signature does not match.
     */
    private static Constructor<?> ctor(String cls, Class<?>... params) {
        // Because the parameter types are part of the key, a lookup with one signature cannot
        // return a constructor cached for another.
        String key = cls + "(" + Arrays.toString(params) + ")";
        return CTOR_CACHE.computeIfAbsent(key, k -> {
            try {
                // The class comes through CLASS_CACHE, so an absent mod returns null here without
                // logging, while a present class lacking the signature falls to the warning below.
                Class<?> c = clazz(cls);
                if (c == null) return null;
                // getDeclaredConstructor matches only constructors declared by that exact class
                // with exactly these parameter types, so a subtype or supertype parameter does not
                // match; setAccessible lets non-public constructors be invoked.
                Constructor<?> ctor = c.getDeclaredConstructor(params);
                ctor.setAccessible(true);
                return ctor;
            } catch (NoSuchMethodException | SecurityException e) {
                LOGGER.warn("[Morph] ctor not found: {} :: {}", cls, k);
                return null;
            }
        });
    }

    /**
     * The method is first looked up in declared form (getDeclaredMethod,
     * made accessible) and if not found, in public form (getMethod - also
     * walks the parent classes).
     */
    private static Method method(String cls, String name, Class<?>... params) {
        String key = cls + "::" + name + "(" + Arrays.toString(params) + ")";
        return METHOD_CACHE.computeIfAbsent(key, k -> {
            try {
                Class<?> c = clazz(cls);
                if (c == null) return null;
                try {
                    // The declared form reaches private and protected methods of the named class
                    // itself, and setAccessible makes them callable.
                    Method m = c.getDeclaredMethod(name, params);
                    m.setAccessible(true);
                    return m;
                } catch (NoSuchMethodException ignored) {
                    // getMethod covers public methods inherited from superclasses and interfaces;
                    // a NoSuchMethodException from it falls to the outer catch and yields null.
                    return c.getMethod(name, params);
                }
            } catch (NoSuchMethodException | SecurityException e) {
                LOGGER.warn("[Morph] method not found: {}", k);
                return null;
            }
        });
    }

    // =====================================================================
    //  DRAGONS of ICE & FIRE
    // =====================================================================

    /**
     * Wing blast: damages and pushes away the living entities in front of
     * the player. The damage is the morph's attack attribute, at least
     * {@link #IAF_WINGBLAST_MIN_DAMAGE}.
     */
    public static boolean iafDragonWingblast(Player player, EntityType<?> morphType) {
        // A null player or morph type reports false before any entity is created.
        if (player == null || morphType == null) return false;
        Level level = player.m_9236_();
        // Most abilities start with this check on the level's f_46443_ flag and report false
        // without side effects when it is set.
        if (level.f_46443_) return false;
        try {
            // A temporary dragon of the morph type supplies the attack attribute, the animation
            // and the attacker for the damage source; it is never passed to m_7967_.
            Entity dragon = morphType.m_20615_(level);
            if (!(dragon instanceof LivingEntity living)) return false;
            Vec3 eye = player.m_20299_(1.0F);
            // Placed at the player's eye with the player's yaw and pitch before the animation is
            // played on it.
            dragon.m_7678_(eye.f_82479_, eye.f_82480_, eye.f_82481_, player.m_146908_(), player.m_146909_());
            ModdedMorphAnimationBridge.playExactAnimation(living, "ANIMATION_WINGBLAST");
            Vec3 look = player.m_20154_();
            // The attack attribute is read from the temporary dragon, not from the player, so the
            // damage follows the morph.
            double base = living.m_21133_(Attributes.f_22281_);
            float damage = (float) Math.max(IAF_WINGBLAST_MIN_DAMAGE, base);
            // Candidates are living entities other than the player that pass m_6084_, inside the
            // player's box grown by IAF_WINGBLAST_RADIUS.
            List<LivingEntity> hits = level.m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(IAF_WINGBLAST_RADIUS),
                    e -> e != player && e.m_6084_());
            int touched = 0;
            for (LivingEntity target : hits) {
                Vec3 dir = target.m_20182_().m_82546_(player.m_20182_());
                // An offset whose m_82556_ value is below 1e-4, a target standing almost exactly
                // on the player, has no usable direction to normalize, so it is skipped.
                if (dir.m_82556_() < 1e-4) continue;
                Vec3 unit = dir.m_82541_();
                // Only the entities in the front arc are blown away.
                if (unit.m_82526_(look) < IAF_WINGBLAST_MIN_DOT) continue;
                // The damage source is built from the level with the temporary dragon passed in,
                // unlike the player-based sources most other abilities here use.
                target.m_6469_(level.m_269111_().m_269333_(living), damage);
                // Push velocity is the horizontal part of the unit direction times
                // IAF_WINGBLAST_PUSH plus a fixed lift, so a target above or below gets the same
                // lift; f_19864_ is set after each push in this class.
                target.m_5997_(unit.f_82479_ * IAF_WINGBLAST_PUSH, IAF_WINGBLAST_LIFT,
                        unit.f_82481_ * IAF_WINGBLAST_PUSH);
                target.f_19864_ = true;
                touched++;
            }
            // The sound plays at the player whether or not anything was hit.
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11893_, SoundSource.PLAYERS, 1.4F, 0.8F);
            // False when no target was in the front arc, even though the animation and sound
            // already ran.
            return touched > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** @return {@code true} when the dragon's breath was cast. */
    public static boolean dragonBreath(Player player, EntityType<?> morphType) {
        // Only the path of the morph's registry key is matched, so any namespace with a
        // fire_dragon, ice_dragon or lightning_dragon path selects these ids; other paths report
        // false at once. The same strings live in dragonChargeMapping, and both copies must change
        // together.
        String path = EntityType.m_20613_(morphType).m_135815_();
        String chargeId, dragonId, chargeClass;
        switch (path) {
            case "fire_dragon" -> {
                chargeId = "iceandfire:fire_dragon_charge";
                dragonId = "iceandfire:fire_dragon";
                chargeClass = "com.github.alexthe666.iceandfire.entity.EntityDragonFireCharge";
            }
            case "ice_dragon" -> {
                chargeId = "iceandfire:ice_dragon_charge";
                dragonId = "iceandfire:ice_dragon";
                chargeClass = "com.github.alexthe666.iceandfire.entity.EntityDragonIceCharge";
            }
            case "lightning_dragon" -> {
                chargeId = "iceandfire:lightning_dragon_charge";
                dragonId = "iceandfire:lightning_dragon";
                chargeClass = "com.github.alexthe666.iceandfire.entity.EntityDragonLightningCharge";
            }
            default -> { return false; }
        }

        Level level = player.m_9236_();
        // Both the charge type and the dragon type must be registered; otherwise the breath
        // reports false without creating anything.
        EntityType<?> chargeType = ForgeRegistries.ENTITY_TYPES
                .getValue(ResourceLocation.m_135820_(chargeId));
        EntityType<?> dragonType = ForgeRegistries.ENTITY_TYPES
                .getValue(ResourceLocation.m_135820_(dragonId));
        if (chargeType == null || dragonType == null) return false;

        try {
            // A temporary dragon owns the charges; its age is taken from
            // the active morph variant so the breath scales with it.
            Entity owner = dragonType.m_20615_(level);
            if (owner == null) return false;
            // The owner sits at the player's eye height, feet y plus m_20192_, the same height the
            // charges are launched from.
            owner.m_6034_(player.m_20185_(),
                    player.m_20186_() + player.m_20192_(),
                    player.m_20189_());
            // The charge constructor requires an EntityDragonBase owner.
            Class<?> dragonBaseClass = clazz("com.github.alexthe666.iceandfire.entity.EntityDragonBase");
            if (dragonBaseClass == null || !dragonBaseClass.isInstance(owner)) return false;

            // --- Age sync ---
            MorphVariant activeVariant =
                    player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                            .filter(c -> {
                                return c != null && c.getCurrentVariant() != null
                                        && c.getCurrentVariant().getType() == morphType;
                            })
                            .map(c -> c.getCurrentVariant())
                            .orElse(null);
            // The age is read only when the morph capability's current variant has this exact
            // morph type; any other case leaves a zero-day dragon.
            int ageDays = 0;
            if (activeVariant != null && activeVariant.getNbtData() != null) {
                int ageTicks = activeVariant.getNbtData().m_128451_(IaFVariantPolicy.AGE_TAG);
                // Stored age is in ticks at 24000 per day with integer division: 2,400,000 ticks
                // give 100 days and 23,999 ticks give 0.
                ageDays = ageTicks / 24000;
            }
            try {
                Method setAge = method(
                        "com.github.alexthe666.iceandfire.entity.EntityDragonBase",
                        "setAgeInDays", int.class);
                // Failures here are ignored so the breath still fires with the temporary dragon's
                // default age.
                if (setAge != null) setAge.invoke(owner, ageDays);
            } catch (Exception ignored) {}
            // 0 for a hatchling, 1 from 125 days on.
            final float ageFactor = Math.max(0f, Math.min(1f, ageDays / 125f));

            // The charge constructor must match (EntityType, Level, EntityDragonBase, double,
            // double, double) exactly; a null result means that signature is absent and the breath
            // reports false.
            var ctor = ctor(chargeClass, EntityType.class, Level.class,
                    dragonBaseClass, double.class, double.class, double.class);
            if (ctor == null) return false;

            Vec3 look = player.m_20154_();
            // A fan of charges; the older the dragon, the wider the fan and
            // the more and faster the charges.
            final int count = 5 + Math.round(ageFactor * 6);      // 5..11 charges
            final double halfSpread = 0.10 + ageFactor * 0.24;    // radians
            final double speed = 1.5 + ageFactor * 2.3;           // 1.5..3.8
            int fired = 0;
            for (int i = 0; i < count; i++) {
                // Fan distribution + a small vertical alternation.
                double t = count <= 1 ? 0 : (i - (count - 1) / 2.0) / ((count - 1) / 2.0); // -1..1
                double spread = t * halfSpread;
                // cos and sin rotate the look vector's x and z around the vertical axis by the fan
                // angle; the vertical part instead gets a nudge of ±0.05 × (1 + ageFactor) that
                // alternates by index, and the result is normalized.
                double cos = Math.cos(spread), sin = Math.sin(spread);
                double dy = look.f_82480_ + (i % 2 == 0 ? 0.05 : -0.05) * (1 + ageFactor);
                Vec3 dir = new Vec3(
                        look.f_82479_ * cos - look.f_82481_ * sin,
                        dy,
                        look.f_82479_ * sin + look.f_82481_ * cos).m_82541_();
                // Each charge receives the fan direction at construction, is then moved 1.2 blocks
                // along it from eye height and given m_20256_ with the direction scaled by speed
                // before it is passed to m_7967_.
                Object ch = ctor.newInstance(chargeType, level, owner,
                        dir.f_82479_, dir.f_82480_, dir.f_82481_);
                // Only results that are entities count toward fired.
                if (ch instanceof Entity charge) {
                    charge.m_6034_(player.m_20185_() + dir.f_82479_ * 1.2,
                            player.m_20186_() + player.m_20192_() + dir.f_82480_ * 1.2,
                            player.m_20189_() + dir.f_82481_ * 1.2);
                    charge.m_20256_(dir.m_82490_(speed));
                    level.m_7967_(charge);
                    fired++;
                }
            }
            // Reports false if no charge was spawned, and the sound plays only once at least one
            // was.
            if (fired == 0) return false;
            player.m_5496_(SoundEvents.f_11874_, 1.0F, 1.0F);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[Morph] Dragon breath failed ({}): {}", path, t.toString());
            return false;
        }
    }

    /**
     * One pulse of a breath stream: a few charges with a small random
     * jitter along the look vector, plus element particles at the mouth.
     * Called repeatedly while the breath is held.
     *
     * <p>The target type and charge class are resolved by the morph name,
     * exactly as in {@link #dragonBreath}.
     */
    public static boolean dragonBreathStream(Player player, EntityType<?> morphType) {
        // Unknown morph paths give null and an immediate false, matching the switch in
        // dragonBreath.
        String[] mapping = dragonChargeMapping(morphType);
        if (mapping == null) return false;
        String chargeId = mapping[0], dragonId = mapping[1], chargeClass = mapping[2];

        Level level = player.m_9236_();
        EntityType<?> chargeType = ForgeRegistries.ENTITY_TYPES
                .getValue(ResourceLocation.m_135820_(chargeId));
        EntityType<?> dragonType = ForgeRegistries.ENTITY_TYPES
                .getValue(ResourceLocation.m_135820_(dragonId));
        if (chargeType == null || dragonType == null) return false;

        try {
            // A new temporary owner is created on every pulse; nothing is cached between pulses.
            Entity owner = dragonType.m_20615_(level);
            if (owner == null) return false;
            owner.m_6034_(player.m_20185_(),
                    player.m_20186_() + player.m_20192_(),
                    player.m_20189_());
            Class<?> dragonBaseClass = clazz("com.github.alexthe666.iceandfire.entity.EntityDragonBase");
            if (dragonBaseClass == null || !dragonBaseClass.isInstance(owner)) return false;

            // Both this helper and the inline block in dragonBreath read IaFVariantPolicy.AGE_TAG
            // from the active variant and divide by 24000.
            int ageDays = dragonAgeDays(player, morphType);
            try {
                Method setAge = method(
                        "com.github.alexthe666.iceandfire.entity.EntityDragonBase",
                        "setAgeInDays", int.class);
                if (setAge != null) setAge.invoke(owner, ageDays);
            } catch (Exception ignored) {}
            // Same clamp as dragonBreath: 0 at day 0, 1 from day 125; 62 days give about 0.496.
            final float ageFactor = Math.max(0f, Math.min(1f, ageDays / 125f));

            var ctor = ctor(chargeClass, EntityType.class, Level.class,
                    dragonBaseClass, double.class, double.class, double.class);
            if (ctor == null) return false;

            Vec3 look = player.m_20154_();
            // The older the dragon, the faster the charges and the wider
            // the jitter.
            final double speed = 2.0 + ageFactor * 3.4;           // 2.0..5.4
            // At ageFactor 0.5 the speed is 3.7 and the jitter 0.0475; the shots per pulse come
            // from MorphAbilityRouting for the same factor.
            final double jitter = 0.03 + ageFactor * 0.035;
            final int shots = MorphAbilityRouting.dragonShotsPerPulse(ageFactor);
            int fired = 0;
            for (int i = 0; i < shots; i++) {
                // A random draw r becomes (r - 0.5) × 2 × jitter; for draws between 0 and 1 the x
                // and z offsets stay within ±jitter and the y offset within ±0.03, and the sum is
                // normalized again.
                double jx = (player.m_217043_().m_188500_() - 0.5) * 2.0 * jitter;
                double jz = (player.m_217043_().m_188500_() - 0.5) * 2.0 * jitter;
                double jy = (player.m_217043_().m_188500_() - 0.5) * 0.06;
                Vec3 dir = new Vec3(look.f_82479_ + jx,
                        look.f_82480_ + jy,
                        look.f_82481_ + jz).m_82541_();

                // Construction, placement and velocity follow the same order as in dragonBreath,
                // with the jittered direction in place of a fan direction.
                Object ch = ctor.newInstance(chargeType, level, owner,
                        dir.f_82479_, dir.f_82480_, dir.f_82481_);
                if (ch instanceof Entity charge) {
                    charge.m_6034_(player.m_20185_() + dir.f_82479_ * 1.2,
                            player.m_20186_() + player.m_20192_() + dir.f_82480_ * 1.2,
                            player.m_20189_() + dir.f_82481_ * 1.2);
                    charge.m_20256_(dir.m_82490_(speed));
                    level.m_7967_(charge);
                    fired++;
                }
            }
            if (fired == 0) return false;
            // Particles are spawned only through a ServerLevel; the pulse still reports true when
            // the level is not one, since the charges were fired.
            if (level instanceof ServerLevel slevel) {
                // Fire particles are the default, so fire_dragon and any other path not listed
                // share them.
                SimpleParticleType element =
                        switch (EntityType.m_20613_(morphType).m_135815_()) {
                            case "ice_dragon" -> ParticleTypes.f_175821_;
                            case "lightning_dragon" -> ParticleTypes.f_175830_;
                            default -> ParticleTypes.f_123744_;
                        };
                // A burst of six particles sits 0.9 blocks ahead of the eye, then one particle
                // every 1.1 blocks out to 6.6 blocks past that point.
                Vec3 mouth = player.m_20299_(1.0f).m_82549_(look.m_82490_(0.9));
                slevel.m_8767_(element, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                        6, 0.22, 0.22, 0.22, 0.01);
                for (int i = 1; i <= 6; i++) {
                    Vec3 p = mouth.m_82549_(look.m_82490_(i * 1.1));
                    slevel.m_8767_(element, p.f_82479_, p.f_82480_, p.f_82481_,
                            1, 0.12, 0.12, 0.12, 0.0);
                }
            }
            return true;
        } catch (Throwable t) {
            // No path local exists here, so the morph path is computed again for the warning.
            LOGGER.warn("[Morph] Dragon breath stream failed ({}): {}",
                    EntityType.m_20613_(morphType).m_135815_(), t.toString());
            return false;
        }
    }

    /** The morph's charge mapping (charge id, dragon id, charge class); shared by stream and full breath. */
    private static String[] dragonChargeMapping(EntityType<?> morphType) {
        // Indexes are fixed: [0] charge entity id, [1] dragon entity id, [2] charge class name,
        // read by position in dragonBreathStream; any other path gives null, so callers must
        // null-check.
        return switch (EntityType.m_20613_(morphType).m_135815_()) {
            case "fire_dragon" -> new String[]{
                    "iceandfire:fire_dragon_charge", "iceandfire:fire_dragon",
                    "com.github.alexthe666.iceandfire.entity.EntityDragonFireCharge"};
            case "ice_dragon" -> new String[]{
                    "iceandfire:ice_dragon_charge", "iceandfire:ice_dragon",
                    "com.github.alexthe666.iceandfire.entity.EntityDragonIceCharge"};
            case "lightning_dragon" -> new String[]{
                    "iceandfire:lightning_dragon_charge", "iceandfire:lightning_dragon",
                    "com.github.alexthe666.iceandfire.entity.EntityDragonLightningCharge"};
            default -> null;
        };
    }

    /** The dragon's age (days) read from the morph's stored age tag. */
    private static int dragonAgeDays(Player player, EntityType<?> morphType) {
        // Falls back to 0 days when the capability is absent, no variant is active, the active
        // variant is of another type or it holds no NBT.
        MorphVariant activeVariant =
                player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                        .filter(c -> {
                            return c != null && c.getCurrentVariant() != null
                                    && c.getCurrentVariant().getType() == morphType;
                        })
                        .map(c -> c.getCurrentVariant())
                        .orElse(null);
        if (activeVariant != null && activeVariant.getNbtData() != null) {
            // Integer division truncates, so 47,999 ticks count as 1 day.
            return activeVariant.getNbtData().m_128451_(IaFVariantPolicy.AGE_TAG) / 24000;
        }
        return 0;
    }

    // =====================================================================
    //  GORGON - Stone gaze
    // =====================================================================
    //
    // The looked-at target is replaced by a statue built through the static
    // EntityStoneStatue.buildStatueEntity(LivingEntity).
    // =====================================================================
    public static boolean gorgonPetrify(Player player) {
        Level level = player.m_9236_();
        // The target must sit near the center of view within 8 blocks, as findLookTarget requires;
        // without one nothing happens and false is returned.
        LivingEntity target = findLookTarget(player, 8.0);
        if (target == null) return false;
        try {
            Class<?> statueClass = clazz("com.github.alexthe666.iceandfire.entity.EntityStoneStatue");
            if (statueClass == null) return false;
            Method build = method("com.github.alexthe666.iceandfire.entity.EntityStoneStatue",
                    "buildStatueEntity", LivingEntity.class);
            if (build == null) return false;
            // buildStatueEntity is static, so it is invoked with a null receiver; any result that
            // is not an Entity reports false and leaves the target untouched.
            Object statue = build.invoke(null, target);
            if (!(statue instanceof Entity statueEntity)) return false;
            // The statue is placed and passed to m_7967_ before the original target is removed, so
            // an error earlier in the chain leaves the target in place.
            statueEntity.m_6034_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            level.m_7967_(statueEntity);
            target.m_146870_();  // remove the original entity (replaced by the statue)
            player.m_5496_(SoundEvents.f_12447_, 1.0F, 1.2F);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[Morph] Gorgon petrify failed: {}", t.toString());
            return false;
        }
    }

    // =====================================================================
    //  SIREN - Song (Charm + slowness)
    // =====================================================================
    public static boolean sirenSong(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;  // server-side effect

        // Other players are excluded; every other living entity passing m_6084_ within the
        // player's box grown by 16 is affected.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(16.0),
                e -> e != player && e.m_6084_() && !(e instanceof Player));
        for (LivingEntity t : targets) {
            // Durations are in ticks: 240 and 200 are 12 and 10 seconds at the standard 20 ticks
            // per second, both at amplifier 0.
            t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 240, 0, false, true));
            t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 0, false, true));
        }
        // The same target list is handed to SirenCharm, so the charm and the debuffs reach the
        // same entities.
        SirenCharm.charm(player, targets);
        // The mod's own sound when registered, otherwise a vanilla fallback.
        SoundEvent song = modSound("iceandfire", "siren_song");
        player.m_5496_(song != null ? song : SoundEvents.f_11919_,
                1.0F, 1.0F);
        // True even when no entity was in range; the song sound still plays.
        return true;
    }

    // =====================================================================
    //  MYRMEX QUEEN - pheromone
    // =====================================================================
    public static boolean myrmexQueenPheromone(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        // Same search as the siren's but over 12 blocks, with amplifier 1 on both effects for 240
        // ticks; true with or without targets.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(12.0),
                e -> e != player && e.m_6084_() && !(e instanceof Player));
        for (LivingEntity t : targets) {
            t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 240, 1, false, true)); // weakness II
            t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 240, 1, false, true)); // slowness II
        }
        SoundEvent sting = modSound("iceandfire", "myrmex_sting");
        player.m_5496_(sting != null ? sting : SoundEvents.f_11695_,
                0.9F, 0.8F);
        return true;
    }

    // =====================================================================
    //  MYRMEX SOLDIER - Sting
    // =====================================================================
    public static boolean myrmexSoldierSting(Player player) {
        // Unlike the area abilities there is no f_46443_ check here; the hit needs a centered
        // target within 8 blocks.
        LivingEntity target = findLookTarget(player, 8.0);
        if (target == null) return false;
        // 6.0 damage from a player-based source, then one effect for 200 ticks at amplifier 0.
        target.m_6469_(player.m_269291_().m_269333_(player), 6.0F);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 0, false, true));
        SoundEvent sting = modSound("iceandfire", "myrmex_sting");
        player.m_5496_(sting != null ? sting : SoundEvents.f_12434_,
                1.0F, 1.0F);
        return true;
    }

    // =====================================================================
    //  MYRMEX WORKER - Regeneration
    // =====================================================================
    public static boolean myrmexWorkerRegen(Player player) {
        // Acts on the player alone and cannot fail, so it always reports true: one effect for 100
        // ticks at amplifier 0.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0, false, true));
        player.m_5496_(SoundEvents.f_11693_, 0.8F, 1.2F);
        return true;
    }

    // =====================================================================
    //  DREAD LICH - Soul drain (life steal)
    // =====================================================================
    public static boolean dreadLichSoulDrain(Player player) {
        LivingEntity target = findLookTarget(player, 10.0);
        if (target == null) return false;
        // The damage source comes from m_269425_ without the player as an argument, unlike the
        // other hits here; the 4.0 heal follows whether or not the damage landed.
        target.m_6469_(player.m_269291_().m_269425_(), 6.0F);
        player.m_5634_(4.0F); // steals 4 hp
        if (player.m_9236_() instanceof ServerLevel slevel) {
            // One burst at the target's mid-height, its y plus half of m_20206_, and a smaller one
            // a block above the player's feet.
            slevel.m_8767_(ParticleTypes.f_123746_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0,
                    target.m_20189_(), 12, 0.3, 0.5, 0.3, 0.02);
            slevel.m_8767_(ParticleTypes.f_123746_,
                    player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                    6, 0.3, 0.5, 0.3, 0.02);
        }
        SoundEvent summon = modSound("iceandfire", "dread_lich_summon");
        player.m_5496_(summon != null ? summon : SoundEvents.f_11852_,
                1.0F, 1.0F);
        return true;
    }

    // =====================================================================
    //  DREAD BEAST - Roar (mass debuff)
    // =====================================================================
    public static boolean dreadBeastRoar(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        // Same shape as the queen pheromone: 14 blocks, amplifier 0, 200 ticks, and a vanilla
        // sound only.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(14.0),
                e -> e != player && e.m_6084_() && !(e instanceof Player));
        for (LivingEntity t : targets) {
            t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 0, false, true)); // weakness
            t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 0, false, true)); // slowness
        }
        player.m_5496_(SoundEvents.f_215769_, 1.0F, 0.7F);
        return true;
    }

    // =====================================================================
    //  SOUND RESOLUTION (multiple candidates)
    // =====================================================================

    /**
     * Looks up a mod sound in the {@code ns} namespace, trying every
     * candidate name from {@link #soundCandidates}; {@code null} when none
     * is registered.
     */
    private static SoundEvent modSound(String ns, String path) {
        // Candidates are tried in the order soundCandidates returns them and the first registered
        // one wins; an empty or null path yields no candidates and therefore null.
        for (String cand : soundCandidates(path)) {
            SoundEvent s = soundExact(ns, cand);
            if (s != null) return s;
        }
        return null;
    }

    /** The exact sound ({@code namespace:path}) if it is registered. */
    private static SoundEvent soundExact(String ns, String path) {
        try {
            // fromNamespaceAndPath throws on characters not allowed in a resource path; the catch
            // turns that into null, so a malformed candidate simply counts as unregistered.
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(ns, path);
            // containsKey is checked first so an unregistered name gives null rather than whatever
            // getValue returns for a missing key.
            if (!ForgeRegistries.SOUND_EVENTS.containsKey(rl)) return null;
            return ForgeRegistries.SOUND_EVENTS.getValue(rl);
        } catch (Throwable e) { return null; }
    }

    /**
     * Candidate names for a sound path, in priority order. For
     * "entity/tremorzilla/tremorzilla.beam_start" these are:
     * <ul>
     *   <li>full path: {@code entity/tremorzilla/tremorzilla.beam_start}</li>
     *   <li>dotted, leading "entity/" dropped: {@code tremorzilla.tremorzilla.beam_start}</li>
     *   <li>underscores removed: {@code tremorzilla.tremorzilla.beamstart}</li>
     *   <li>first/last dotted segment only</li>
     * </ul>
     */
    private static List<String> soundCandidates(String path) {
        // For "hydra_spit" the list is ["hydra_spit", "hydraspit"]: the dotted form equals the
        // original and is skipped, and without a dot no segments are added. For
        // "entity/frostmaw/icebreath" it is ["entity/frostmaw/icebreath", "frostmaw.icebreath",
        // "frostmaw", "icebreath"].
        List<String> out = new ArrayList<>(6);
        if (path == null || path.isEmpty()) return out;
        out.add(path);
        // Only a leading "entity/" is stripped; any other directory prefix stays and becomes a
        // dot.
        String p = path.startsWith("entity/") ? path.substring("entity/".length()) : path;
        String dotted = p.replace('/', '.');
        // The contains checks keep the list free of duplicates, so modSound tries each name at
        // most once.
        if (!out.contains(dotted)) out.add(dotted);
        String noUnderscore = dotted.replace("_", "");
        if (!out.contains(noUnderscore)) out.add(noUnderscore);
        // The dot is escaped because split takes a regular expression; the first and last segments
        // are added only when there are at least two.
        String[] seg = dotted.split("\\.");
        if (seg.length >= 2) {
            String first = seg[0]; if (!out.contains(first)) out.add(first);
            String last = seg[seg.length - 1]; if (!out.contains(last)) out.add(last);
        }
        return out;
    }

    // =====================================================================
    //  HYDRA - Fire breath
    // =====================================================================
    public static boolean hydraBreath(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        LivingEntity target = findLookTarget(player, 12.0);
        // The flame line reaches the target's distance capped at 12, or a full 12 blocks when no
        // target is centered in view.
        double dist = target != null ? Math.min(player.m_20270_(target), 12.0) : 12.0;
        // Flame line from the eye up to the target (or 12 blocks).
        if (level instanceof ServerLevel slevel) {
            // Two particles per block with a floor of six: 12 blocks give 24 points 0.5 apart,
            // while 2 blocks give 6 points about 0.33 apart.
            int steps = Math.max(6, (int) (dist * 2));
            for (int i = 1; i <= steps; i++) {
                double t = i / (double) steps;
                Vec3 p = eye.m_82549_(look.m_82490_(dist * t));
                slevel.m_8767_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_, p.f_82481_,
                        1, 0.03, 0.03, 0.03, 0.0);
            }
        }
        if (target != null) {
            // 7.0 damage, then m_20254_ with 4, then knockback of strength 0.8 fed the negated
            // player-to-target direction, the argument pattern used by every knockback in this
            // class.
            target.m_6469_(player.m_269291_().m_269333_(player), 7.0F);
            target.m_20254_(4);
            Vec3 dir = target.m_20182_().m_82546_(player.m_20182_()).m_82541_();
            target.m_147240_(0.8, -dir.f_82479_, -dir.f_82481_);
        }
        SoundEvent spit = modSound("iceandfire", "hydra_spit");
        player.m_5496_(spit != null ? spit : SoundEvents.f_11936_,
                1.0F, 1.0F);
        // True whether or not a target was hit.
        return true;
    }

    // =====================================================================
    //  GAMMAROACH - Radiation spray
    // =====================================================================
    public static boolean gammaroachSpray(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        // The alexscaves:irradiated effect is looked up by id; if the registry has no entry or the
        // lookup throws, the vanilla effect below is used instead.
        MobEffect radiated = null;
        try {
            ResourceLocation rl = ResourceLocation.m_135820_("alexscaves:irradiated");
            if (rl != null) radiated = ForgeRegistries.MOB_EFFECTS.getValue(rl);
        } catch (Throwable ignored) {}
        // Every non-player entity within 6 blocks.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(6.0),
                e -> e != player && e.m_6084_() && !(e instanceof Player));
        // Each target takes 3.0 damage in addition to one of the two effects: 80 ticks of the
        // modded one or 120 of the fallback.
        for (LivingEntity t : targets) {
            if (radiated != null) {
                t.m_7292_(new MobEffectInstance(radiated, 80, 0, false, true));
            } else {
                t.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 120, 0, false, true)); // hunger
            }
            t.m_6469_(player.m_269291_().m_269333_(player), 3.0F);
        }
        // Two particle clouds around the player, wider horizontally than vertically, mark the
        // 6-block area.
        if (level instanceof ServerLevel slevel) {
            slevel.m_8767_(ParticleTypes.f_175830_,
                    player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(),
                    30, 1.4, 0.6, 1.4, 0.02);
            slevel.m_8767_(ParticleTypes.f_123748_,
                    player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(),
                    18, 1.2, 0.5, 1.2, 0.0);
        }
        SoundEvent spray = modSound("alexscaves", "gammaroach_spray");
        player.m_5496_(spray != null ? spray : SoundEvents.f_12434_,
                1.0F, 0.8F);
        return true;
    }

    // =====================================================================
    //  VESPER - Screech
    // =====================================================================
    public static boolean vesperScreech(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        // 8-block area with two effects per target; knockback is skipped for a target at almost
        // the player's position, where the direction cannot be normalized.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(8.0),
                e -> e != player && e.m_6084_() && !(e instanceof Player));
        for (LivingEntity t : targets) {
            t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1, false, true)); // slowness II
            t.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 80, 0, false, true)); // nausea
            Vec3 dir = t.m_20182_().m_82546_(player.m_20182_());
            if (dir.m_82556_() > 1e-4) {
                dir = dir.m_82541_();
                t.m_147240_(0.7, -dir.f_82479_, -dir.f_82481_);
            }
        }
        if (level instanceof ServerLevel slevel) {
            // A single particle with zero spread, one block above the feet.
            slevel.m_8767_(ParticleTypes.f_235902_,
                    player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    1, 0, 0, 0, 0);
        }
        SoundEvent idle = modSound("alexscaves", "vesper_idle");
        player.m_5496_(idle != null ? idle : SoundEvents.f_12227_,
                1.0F, 0.7F);
        return true;
    }

    // =====================================================================
    //  HULLBREAKER - Ramming dash
    // =====================================================================
    public static boolean hullbreakerBash(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        Vec3 look = player.m_20154_();
        // Lunge forward first, then hit whoever is in front.
        player.m_20334_(look.f_82479_ * 1.4, Math.max(player.m_20184_().f_82480_, 0.1),
                look.f_82481_ * 1.4);
        player.f_19864_ = true;
        // The region is the player's box grown by 2.6 and passed to m_82369_ with look scaled by
        // 2.6; the player has not moved yet, so it is measured from the pre-dash position.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(2.6).m_82369_(look.m_82490_(2.6)),
                e -> e != player && e.m_6084_() && !e.m_5833_() && !(e instanceof Player));
        for (LivingEntity t : targets) {
            Vec3 to = t.m_20182_().m_82546_(player.m_20182_());
            if (to.m_82556_() < 0.01) continue;
            to = to.m_82541_();
            // 0.35 admits directions up to about 69.5 degrees from the look vector.
            if (to.m_82526_(look) < 0.35) continue; // front arc only
            // 9.0 damage and knockback of strength 1.6 away from the player.
            t.m_6469_(player.m_269291_().m_269333_(player), 9.0F);
            t.m_147240_(1.6, -to.f_82479_, -to.f_82481_);
            t.f_19864_ = true;
        }
        SoundEvent atk = modSound("alexscaves", "hullbreaker_attack");
        player.m_5496_(atk != null ? atk : SoundEvents.f_12357_,
                1.2F, 0.8F);
        return true;
    }

    // =====================================================================
    //  GUSTER - Sand shots in a full circle
    // =====================================================================
    public static boolean gusterTornado(Player player) {
        Level level = player.m_9236_();
        // Alex's Mobs: EntitySandShot(Level, LivingEntity shooter, boolean)
        try {
            // Only EntitySandShot is tried; both the class and its (Level, LivingEntity, boolean)
            // constructor must exist.
            Class<?> shotClass = clazz("com.github.alexthe666.alexsmobs.entity.EntitySandShot");
            if (shotClass == null) return false;

            Constructor<?> ctor = ctor(
                    "com.github.alexthe666.alexsmobs.entity.EntitySandShot",
                    Level.class, LivingEntity.class, boolean.class);
            if (ctor == null) return false;

            float baseYaw = player.m_146908_();
            float basePitch = player.m_146909_();
            int fired = 0;
            // Ten shots at 36-degree yaw steps cover the full circle, from 0 to 324 degrees off
            // the player's yaw.
            for (int i = 0; i < 10; i++) {
                float angle = i * 36.0F;
                Object shot = ctor.newInstance(level, player, false);
                if (shot instanceof Entity shotEntity) {
                    float yaw = baseYaw + angle;
                    // Pitch tilts by (i - 5) × 1.4 degrees, from -7 at i = 0 to +5.6 at i = 9, so
                    // the ring is slightly uneven in height.
                    float pitch = basePitch + (i - 5) * 1.4F;
                    // Shots start at the player's x and z at 60 percent of m_20192_ above the feet
                    // and get speed 1.5 along lookVector(yaw, pitch).
                    shotEntity.m_6034_(player.m_20185_(),
                            player.m_20186_() + player.m_20192_() * 0.6,
                            player.m_20189_());
                    shotEntity.m_20256_(lookVector(yaw, pitch).m_82490_(1.5));
                    level.m_7967_(shotEntity);
                    fired++;
                }
            }
            // There is no f_46443_ check in this ability; success means at least one shot was
            // spawned.
            if (fired == 0) return false;
            player.m_5496_(SoundEvents.f_12558_, 1.0F, 0.8F);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[Morph] Guster tornado failed: {}", t.toString());
            return false;
        }
    }

    // =====================================================================
    //  STYMPHALIAN BIRD - Feather volley (8 feathers)
    // =====================================================================
    public static boolean stymphFeathers(Player player) {
        Level level = player.m_9236_();
        // The feather type must be registered as iceandfire:stymphalian_arrow, and its class must
        // offer an (EntityType, Level, LivingEntity) constructor.
        EntityType<?> featherType = ForgeRegistries.ENTITY_TYPES
                .getValue(ResourceLocation.m_135820_("iceandfire:stymphalian_arrow"));
        if (featherType == null) return false;
        try {
            // Constructor: EntityStymphalianFeather(EntityType, Level, LivingEntity)
            Constructor<?> ctor = ctor(
                    "com.github.alexthe666.iceandfire.entity.EntityStymphalianFeather",
                    EntityType.class, Level.class, LivingEntity.class);
            if (ctor == null) return false;

            int fired = 0;
            for (int i = 0; i < 8; i++) {
                Object f = ctor.newInstance(featherType, level, player);
                // Only AbstractArrow results are used, since m_5602_ is applied with the player
                // before launch.
                if (f instanceof AbstractArrow feather) {
                    feather.m_6034_(player.m_20185_(),
                            player.m_20186_() + player.m_20192_() - 0.1,
                            player.m_20189_());
                    feather.m_5602_(player);
                    // Yaw offsets (i - 3.5) × 6 run from -21 to +21 degrees in 6-degree steps,
                    // symmetric around the view, and pitch alternates between -3 and +3 degrees.
                    float yaw = player.m_146908_() + (i - 3.5F) * 6.0F;
                    float pitch = player.m_146909_() + (i % 2 == 0 ? -3.0F : 3.0F);
                    // Each feather gets speed 2.5 along its own direction.
                    feather.m_20256_(lookVector(yaw, pitch).m_82490_(2.5));
                    level.m_7967_(feather);
                    fired++;
                }
            }
            if (fired == 0) return false;
            player.m_5496_(SoundEvents.f_11687_, 1.0F, 0.9F);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[Morph] Stymph feather failed: {}", t.toString());
            return false;
        }
    }

    /**
     * Converts yaw and pitch in degrees to a unit direction: yaw 0 and pitch 0 give (0, 0, 1), yaw
     * 90 gives (-1, 0, 0), and a positive pitch points downward, pitch 90 giving (0, -1, 0).
     */
    private static Vec3 lookVector(float yaw, float pitch) {
        float yawRad = (float) Math.toRadians(yaw);
        float pitchRad = (float) Math.toRadians(pitch);
        float cosp = (float) Math.cos(pitchRad);
        return new Vec3(-Math.sin(yawRad) * cosp, -Math.sin(pitchRad),
                Math.cos(yawRad) * cosp);
    }

    // =====================================================================
    //  HELPER: find the living entity the player looks at
    // =====================================================================
    private static LivingEntity findLookTarget(Player player, double range) {
        // Returns the living non-player the player looks at most directly within range, or null
        // when none qualifies.
        Level level = player.m_9236_();
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();

        // Excludes players, entities failing m_6084_ and those passing m_5833_; the box query is
        // only a coarse prefilter.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(range),
                e -> e != player && e.m_6084_() && !e.m_5833_()
                        && !(e instanceof Player));

        LivingEntity best = null;
        // 0.85 is the starting threshold, so only directions within about 31.8 degrees of the look
        // can win, and the most centered candidate is chosen over a nearer one.
        double bestDot = 0.85;  // entities outside the center of view are ignored
        for (LivingEntity e : candidates) {
            // Distance and direction run from the eye to m_82399_ of the target's box; a point
            // beyond range, which the box query can still admit near its corners, is rejected, as
            // is one within 0.01 of the eye.
            Vec3 to = e.m_20191_().m_82399_().m_82546_(eye);
            double dist = to.m_82553_();
            if (dist > range || dist < 0.01) continue;
            double dot = to.m_82541_().m_82526_(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = e;
            }
        }
        return best;
    }

    // =====================================================================
    //  MOWZIE'S MOBS
    // =====================================================================

    /** Sunstrike at the aimed point; falls back to particles + area damage. */
    public static boolean umvuthiSunstrike(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        // The aim point is the first block hit within 26 blocks, else a centered target's
        // position; with neither, a point 6 blocks along the look from the player's position is
        // used.
        Vec3 at = aimPoint(player, 26.0);
        if (at == null) {
            at = player.m_20182_().m_82549_(player.m_20154_().m_82490_(6.0));
        }
        // When the EntitySunstrike effect spawns it does the work, and this method adds only a
        // sound if one is registered.
        Entity strike = MowzieAbilityBridge.spawnTargetedEffect(player,
                "com.bobmowzie.mowziesmobs.server.entity.effects.EntitySunstrike", at);
        if (strike != null) {
            SoundEvent s = modSound("mowziesmobs", "entity/sunstrike/sunstrike");
            if (s != null) player.m_5496_(s, 1.2F, 1.0F);
            return true;
        }
        if (level instanceof ServerLevel slevel) {
            // Fallback column: 41 levels 0.4 blocks apart, rising 16 blocks above the aim point.
            for (int i = 0; i <= 40; i++) {
                double y = at.f_82480_ + i * 0.4;
                slevel.m_8767_(ParticleTypes.f_123810_, at.f_82479_, y, at.f_82481_, 2, 0.25, 0.0, 0.25, 0.0);
                slevel.m_8767_(ParticleTypes.f_123744_, at.f_82479_, y, at.f_82481_, 1, 0.15, 0.0, 0.15, 0.01);
            }
            slevel.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                    3, 0.6, 0.2, 0.6, 0.0);
        }
        // Fallback damage reaches every eligible entity in the cube of half-width 3 around the aim
        // point: 10.0 damage and m_20254_ with 5.
        for (LivingEntity t : areaAround(level, player, at, 3.0)) {
            t.m_6469_(player.m_269291_().m_269333_(player), 10.0F);
            t.m_20254_(5);
        }
        SoundEvent fallback = modSound("mowziesmobs", "entity/umvuthi/sunstrike");
        player.m_5496_(fallback != null ? fallback : SoundEvents.f_11874_, 1.2F, 1.0F);
        return true;
    }

    /**
     * Opening pulse of the ice breath, equal to frostmawIceBreathPulse(player, true).
     */
    public static boolean frostmawIceBreath(Player player) {
        return frostmawIceBreathPulse(player, true);
    }

    /**
     * One pulse of the Frostmaw ice breath. The opening pulse tries the
     * mod's own ability first and spawns its breath effect entity.
     */
    public static boolean frostmawIceBreathPulse(Player player, boolean opening) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        // If the mod's own ice breath ability activates, the pulse ends there with true and none
        // of the fallback damage or particles below run.
        if (opening) {
            if (MowzieAbilityBridge.activate(player, "ICE_BREATH_ABILITY")) return true;
            // Without the mod ability, the EntityIceBreath effect is spawned one block ahead of
            // the eye, and errors from it are ignored so the fallback damage still applies.
            try {
                MowzieAbilityBridge.spawnEffectEntity(player,
                        "com.bobmowzie.mowziesmobs.server.entity.effects.EntityIceBreath",
                        eye.m_82549_(look.m_82490_(1.0)), false, 0.0);
            } catch (Throwable ignored) {}
        }
        // Opening pulses deal 3.0 and later pulses 2.0 to every eligible entity within 9 blocks
        // whose direction is within about 56.6 degrees (dot 0.55) of the look.
        float damage = opening ? 3.0F : 2.0F;
        for (LivingEntity t : zoneInFront(player, 9.0, 0.55)) {
            t.m_6469_(player.m_269291_().m_269333_(player), damage);
            // The f_19597_ effect at amplifier 2 for 80 ticks is applied again on each pulse.
            t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2, false, true));
        }
        if (level instanceof ServerLevel slevel) {
            // 24 particle points 0.375 blocks apart fill the 9-block reach, two per point on the
            // opening pulse and one afterwards.
            for (int i = 1; i <= 24; i++) {
                Vec3 p = eye.m_82549_(look.m_82490_(i / 24.0 * 9.0));
                slevel.m_8767_(ParticleTypes.f_175821_, p.f_82479_, p.f_82480_, p.f_82481_,
                        opening ? 2 : 1, 0.5, 0.5, 0.5, 0.01);
            }
            Vec3 mouth = eye.m_82549_(look.m_82490_(0.8));
            slevel.m_8767_(ParticleTypes.f_123754_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                    3, 0.15, 0.15, 0.15, 0.02);
        }
        // The start sound plays only on the opening pulse and only if registered; the breath sound
        // plays on every pulse with a vanilla fallback.
        if (opening) {
            SoundEvent start = modSound("mowziesmobs", "entity/frostmaw/icebreathstart");
            if (start != null) player.m_5496_(start, 0.8F, 1.0F);
        }
        SoundEvent breath = modSound("mowziesmobs", "entity/frostmaw/icebreath");
        player.m_5496_(breath != null ? breath : SoundEvents.f_144205_, 0.6F, 1.0F);
        return true;
    }

    /** Particle trail of the ice breath (visual only). */
    public static void frostmawBreathTrail(Player player) {
        // Null-safe and purely visual: no damage, no sound and no check beyond the ServerLevel
        // test.
        if (player == null) return;
        Level level = player.m_9236_();
        if (level instanceof ServerLevel slevel) {
            Vec3 eye = player.m_20299_(1.0F);
            Vec3 look = player.m_20154_();
            Vec3 mouth = eye.m_82549_(look.m_82490_(0.9));
            slevel.m_8767_(ParticleTypes.f_123754_, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                    2, 0.12, 0.12, 0.12, 0.01);
            // Three clouds at 3.6, 6.2 and 8.8 blocks from the eye widen with spread 0.47, 0.69
            // and 0.91, and half that vertically.
            for (int i = 1; i <= 3; i++) {
                Vec3 p = eye.m_82549_(look.m_82490_(1.0 + i * 2.6));
                double spread = 0.25 + i * 0.22;
                slevel.m_8767_(ParticleTypes.f_175821_, p.f_82479_, p.f_82480_, p.f_82481_,
                        2, spread, spread * 0.5, spread, 0.01);
            }
        }
    }

    public static boolean frostmawIceCrystal(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        // The EntityIceBall effect is spawned 1.2 blocks ahead of the eye; the arguments true and
        // 2.0 go through to MowzieAbilityBridge unchanged.
        Vec3 at = eye.m_82549_(look.m_82490_(1.2));
        MowzieAbilityBridge.spawnEffectEntity(player,
                "com.bobmowzie.mowziesmobs.server.entity.effects.EntityIceBall", at, true, 2.0);
        if (level instanceof ServerLevel slevel) {
            slevel.m_8767_(ParticleTypes.f_175821_, at.f_82479_, at.f_82480_, at.f_82481_,
                    18, 0.35, 0.35, 0.35, 0.04);
            slevel.m_8767_(ParticleTypes.f_123754_, at.f_82479_, at.f_82480_, at.f_82481_,
                    10, 0.15, 0.15, 0.15, 0.05);
        }
        // The area hit is applied at the spawn point right away, not where the ice ball lands: 2.0
        // damage and amplifier 1 for 60 ticks within half-width 3.
        for (LivingEntity t : areaAround(level, player, at, 3.0)) {
            t.m_6469_(player.m_269291_().m_269333_(player), 2.0F);
            t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, true));
        }
        // The charge sound plays only when registered, while the shoot sound falls back to a
        // vanilla one.
        SoundEvent charge = modSound("mowziesmobs", "entity/frostmaw/iceballcharge");
        if (charge != null) player.m_5496_(charge, 1.0F, 1.0F);
        SoundEvent shoot = modSound("mowziesmobs", "entity/frostmaw/iceballshoot");
        player.m_5496_(shoot != null ? shoot : SoundEvents.f_11983_, 1.2F, 0.9F);
        return true;
    }

    /** Axe slam: the mod's own ability when available, otherwise an area hit (stronger on the ground). */
    public static boolean wroughtnautSlam(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        // The mod's axe slam takes precedence; the area hit below runs only when activation
        // reports false.
        if (MowzieAbilityBridge.activate(player, "WROUGHT_AXE_SLAM_ABILITY")) return true;
        boolean grounded = player.m_20096_();
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(5.0),
                e -> e != player && e.m_6084_() && !(e instanceof Player));
        for (LivingEntity t : targets) {
            // 8.0 damage when m_20096_ reports the player grounded, 4.0 otherwise, then knockback
            // 1.2 away from the player.
            t.m_6469_(player.m_269291_().m_269333_(player), grounded ? 8.0F : 4.0F);
            Vec3 dir = t.m_20182_().m_82546_(player.m_20182_());
            if (dir.m_82556_() > 1e-4) {
                dir = dir.m_82541_();
                t.m_147240_(1.2, -dir.f_82479_, -dir.f_82481_);
            }
            t.f_19864_ = true;
        }
        if (level instanceof ServerLevel slevel) {
            slevel.m_8767_(ParticleTypes.f_123813_, player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(),
                    4, 2.0, 0.2, 2.0, 0.0);
            slevel.m_8767_(ParticleTypes.f_123797_, player.m_20185_(), player.m_20186_() + 0.3, player.m_20189_(),
                    20, 2.4, 0.3, 2.4, 0.05);
        }
        SoundEvent slam = modSound("mowziesmobs", "entity/wroughtnaut/axe_land");
        player.m_5496_(slam != null ? slam : SoundEvents.f_12057_, 1.2F, 0.9F);
        return true;
    }

    /** Ground quake a little in front of the player (horizontal look direction). */
    public static boolean frostmawGroundQuake(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        Vec3 look = player.m_20154_();
        // Only the horizontal part of the look is used, so looking down does not aim the quake
        // into the ground; a nearly vertical look has no horizontal part and defaults to +z.
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (flat.m_82556_() < 1e-4) flat = new Vec3(0.0, 0.0, 1.0);
        flat = flat.m_82541_();
        double off = 2.2;
        double radius = 3.0;
        // The impact point is 2.2 blocks ahead of the feet and 0.1 above them.
        Vec3 impact = new Vec3(player.m_20185_() + flat.f_82479_ * off, player.m_20186_() + 0.1,
                player.m_20189_() + flat.f_82481_ * off);
        // A 1-block cube around the impact grown by 3 gives a 7-block cube as prefilter; the
        // squared-distance test then keeps a sphere of radius 3 by comparing against 9.
        AABB box = new AABB(impact.f_82479_ - 0.5, impact.f_82480_ - 0.5, impact.f_82481_ - 0.5,
                impact.f_82479_ + 0.5, impact.f_82480_ + 0.5, impact.f_82481_ + 0.5)
                .m_82377_(radius, radius, radius);
        for (LivingEntity t : level.m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && !(e instanceof Player))) {
            if (t.m_20182_().m_82531_(impact.f_82479_, impact.f_82480_, impact.f_82481_) > radius * radius) continue;
            t.m_6469_(player.m_269291_().m_269333_(player), 4.0F);
            Vec3 dir = t.m_20182_().m_82546_(impact);
            Vec3 h = new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
            if (h.m_82556_() > 1e-4) h = h.m_82541_();
            // The push is 0.35 horizontally away from the impact plus 0.18 up; a target exactly
            // above the impact keeps a zero horizontal part and only gets the lift.
            t.m_5997_(h.f_82479_ * 0.35, 0.18, h.f_82481_ * 0.35);
            t.f_19864_ = true;
        }
        if (level instanceof ServerLevel slevel) {
            int steps = 26;
            // 26 points on a circle of radius 2.25, three quarters of the damage radius, draw the
            // ring.
            for (int i = 0; i < steps; i++) {
                double a = Math.PI * 2.0 * i / steps;
                double x = impact.f_82479_ + Math.cos(a) * radius * 0.75;
                double z = impact.f_82481_ + Math.sin(a) * radius * 0.75;
                slevel.m_8767_(ParticleTypes.f_175821_, x, impact.f_82480_ + 0.15, z, 1, 0.1, 0.05, 0.1, 0.01);
                slevel.m_8767_(ParticleTypes.f_123796_, x, impact.f_82480_ + 0.05, z, 1, 0.1, 0.02, 0.1, 0.01);
            }
            slevel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50127_.m_49966_()),
                    impact.f_82479_, impact.f_82480_ + 0.1, impact.f_82481_,
                    24, radius * 0.6, 0.1, radius * 0.6, 0.05);
            slevel.m_8767_(ParticleTypes.f_123813_, impact.f_82479_, impact.f_82480_ + 0.1, impact.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        SoundEvent land = modSound("mowziesmobs", "entity/frostmaw/land");
        player.m_5496_(land != null ? land : SoundEvents.f_11913_, 1.1F, 0.85F);
        // The camera shake is centered on the impact; its numeric arguments go to
        // MowzieAbilityBridge unchanged.
        MowzieAbilityBridge.cameraShake(level, impact, 30.0F, 0.1F, 0, 20);
        return true;
    }

    /**
     * Spawns the EntityPoisonBall effect and separately hits the centered target within 12 blocks
     * at once with 4.0 damage and a 100-tick effect; true even when nothing is hit.
     */
    public static boolean nagaAcidSpit(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        Vec3 eye = player.m_20299_(1.0F);
        MowzieAbilityBridge.spawnEffectEntity(player,
                "com.bobmowzie.mowziesmobs.server.entity.effects.EntityPoisonBall",
                eye.m_82549_(player.m_20154_().m_82490_(1.0)), true, 1.3);
        LivingEntity target = findLookTarget(player, 12.0);
        if (target != null) {
            target.m_6469_(player.m_269291_().m_269333_(player), 4.0F);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0, false, true));
        }
        SoundEvent spit = modSound("mowziesmobs", "entity/naga/acid_spit");
        player.m_5496_(spit != null ? spit : SoundEvents.f_12290_, 1.0F, 0.9F);
        return true;
    }

    // =====================================================================
    //  ALEX'S CAVES
    // =====================================================================

    public static boolean tremorsaurusRoar(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        // Like dreadBeastRoar over 12 blocks, but each target also takes 3.0 damage and knockback
        // of strength 0.9; the effects last 160 ticks.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(12.0),
                e -> e != player && e.m_6084_() && !(e instanceof Player));
        for (LivingEntity t : targets) {
            t.m_6469_(player.m_269291_().m_269333_(player), 3.0F);
            t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 160, 0, false, true));
            t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 160, 0, false, true));
            Vec3 dir = t.m_20182_().m_82546_(player.m_20182_());
            if (dir.m_82556_() > 1e-4) {
                dir = dir.m_82541_();
                t.m_147240_(0.9, -dir.f_82479_, -dir.f_82481_);
                t.f_19864_ = true;
            }
        }
        if (level instanceof ServerLevel slevel) {
            slevel.m_8767_(ParticleTypes.f_235902_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    1, 0.0, 0.0, 0.0, 0.0);
        }
        SoundEvent roar = modSound("alexscaves", "tremorsaurus_roar");
        player.m_5496_(roar != null ? roar : SoundEvents.f_12363_, 1.4F, 0.7F);
        return true;
    }

    /** The player's cached Tremorzilla driver entity, created on first use. */
    private static Entity tzDriver(Player player) {
        // A cached driver is returned as it is, whatever its state; otherwise one is created from
        // the alexscaves:tremorzilla type.
        Entity existing = TZ_DRIVERS.get(player.m_20148_());
        if (existing != null) return existing;
        try {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES
                    .getValue(ResourceLocation.m_135820_("alexscaves:tremorzilla"));
            if (type == null) return null;
            // The new entity is cached and kept across beam ticks, holding its charge and firing
            // state, until tremorzillaBeamStop or clearBeamDriver removes it.
            Entity created = type.m_20615_(player.m_9236_());
            if (created == null) return null;
            TZ_DRIVERS.put(player.m_20148_(), created);
            return created;
        } catch (Throwable t) {
            // Failures return null without caching anything, so the next call tries again.
            return null;
        }
    }

    /**
     * Identity check against the cached driver so other code can recognize the driver entity;
     * false for null arguments or when no driver is cached.
     */
    public static boolean isBeamDriver(Player player, Entity entity) {
        if (player == null || entity == null) return false;
        return TZ_DRIVERS.get(player.m_20148_()) == entity;
    }

    /**
     * Turns the driver with the player's view and moves it so that its beam
     * origin sits at the player's eye. Returns the vertical offset of the
     * beam origin from the eye before the move, or NaN when unknown.
     */
    private static double tzPosition(Player player, Entity driver) {
        Vec3 eye = player.m_20299_(1.0F);
        // The driver is first put at the eye and turned with the player's yaw and pitch, so
        // getBeamShootFrom reports the shoot point for the current view.
        driver.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        driver.m_146922_(player.m_146908_());
        driver.m_5616_(player.m_146908_());
        driver.m_146926_(player.m_146909_());
        // For a living driver f_20883_ and f_20884_ get the yaw too, so a shoot point computed
        // from those fields turns with the view as well.
        if (driver instanceof LivingEntity living) {
            living.f_20883_ = player.m_146908_();
            living.f_20884_ = living.f_20883_;
        }
        Vec3 shoot = tzShootFrom(driver);
        // Without a shoot point the driver stays at the eye and NaN is returned.
        if (shoot == null) return Double.NaN;
        // The driver then moves by the negated shoot-to-eye offset. With the eye at (0, 64, 0) and
        // the shoot point at (1.5, 70, 2), dy is 6 and the driver moves to (-1.5, 58, -2), putting
        // the shoot point on the eye if it moves rigidly with the driver.
        double dy = shoot.f_82480_ - eye.f_82480_;
        driver.m_6034_(eye.f_82479_ - (shoot.f_82479_ - eye.f_82479_), eye.f_82480_ - dy,
                eye.f_82481_ - (shoot.f_82481_ - eye.f_82481_));
        return dy;
    }

    /**
     * Invokes getBeamShootFrom with 1.0F; a missing method, an error or a non-Vec3 result gives
     * null.
     */
    private static Vec3 tzShootFrom(Entity driver) {
        try {
            Method shootFrom = method(TZ_CLASS, "getBeamShootFrom", float.class);
            if (shootFrom == null) return null;
            Object v = shootFrom.invoke(driver, 1.0F);
            return v instanceof Vec3 vec ? vec : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Aligns the driver and returns the shoot point's height above the eye measured before the
     * shift, or NaN.
     */
    public static double tzMouthOffset(Player player, Entity driver) {
        return tzPosition(player, driver);
    }

    /**
     * Aligns the driver, then measures again: the result is the height difference left after
     * alignment, near 0 when the shoot point moves with the driver, or NaN when it cannot be read.
     */
    public static double tzAlignedOffset(Player player, Entity driver) {
        tzPosition(player, driver);
        Vec3 shoot = tzShootFrom(driver);
        if (shoot == null) return Double.NaN;
        return shoot.f_82480_ - player.m_20299_(1.0F).f_82480_;
    }

    /**
     * Returns the cached driver, creating and caching one when none exists, so a call has that
     * side effect; null for a null player or when creation fails.
     */
    public static Entity beamDriver(Player player) {
        return player == null ? null : tzDriver(player);
    }

    /**
     * Raw getMaxBeamBreakLength as a double, or NaN for a null driver, a missing method, an error
     * or a non-numeric result; unlike the beam tick it applies no 100-block fallback.
     */
    public static double beamReach(Entity driver) {
        if (driver == null) return Double.NaN;
        try {
            Method getLen = method(TZ_CLASS, "getMaxBeamBreakLength");
            if (getLen == null) return Double.NaN;
            Object v = getLen.invoke(driver);
            return v instanceof Number n ? n.doubleValue() : Double.NaN;
        } catch (Throwable t) {
            return Double.NaN;
        }
    }

    public static void tremorzillaSetCharge(Player player, int charge) {
        // Skipped when the level flag is set; otherwise the driver is aligned, given the charge
        // unclamped and set to not firing, so it holds a charge without shooting.
        if (player.m_9236_().f_46443_) return;
        Entity driver = tzDriver(player);
        if (driver == null) return;
        try {
            tzPosition(player, driver);
            Method setCharge = method(TZ_CLASS, "setCharge", int.class);
            if (setCharge != null) setCharge.invoke(driver, charge);
            Method setFiring = method(TZ_CLASS, "setFiring", boolean.class);
            if (setFiring != null) setFiring.invoke(driver, false);
        } catch (Throwable ignored) {}
    }

    /** One beam tick: the driver fires at full charge toward the player's aim. */
    public static boolean tremorzillaBeamTick(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        Entity driver = tzDriver(player);
        if (driver == null) return false;
        try {
            tzPosition(player, driver);
            Method setCharge = method(TZ_CLASS, "setCharge", int.class);
            Method setFiring = method(TZ_CLASS, "setFiring", boolean.class);
            Method tickBreath = method(TZ_CLASS, "tickBreath");
            Method getLen = method(TZ_CLASS, "getMaxBeamBreakLength");
            // setCharge, setFiring and tickBreath are required; getMaxBeamBreakLength is optional
            // and only affects the reach.
            if (setCharge == null || setFiring == null || tickBreath == null) return false;
            double reach = TZ_FALLBACK_REACH;
            if (getLen != null) {
                Object v = getLen.invoke(driver);
                // A reported length must exceed 1.0 to replace the 100-block fallback.
                if (v instanceof Number n && n.doubleValue() > 1.0) reach = n.doubleValue();
            }
            // The beam target is the point reach blocks along the player's current look from the
            // eye; with reach 100 and a level look, 100 blocks straight ahead.
            Vec3 end = player.m_20299_(1.0F).m_82549_(player.m_20154_().m_82490_(reach));
            // Order matters: full charge and firing are set, then the two public fields, and only
            // then does tickBreath run with that state in place.
            setCharge.invoke(driver, TZ_MAX_CHARGE);
            setFiring.invoke(driver, true);
            // getField finds only public fields, including inherited ones; a missing field throws
            // and is handled by the catch like any other failure.
            Field wants = driver.getClass().getField("wantsToUseBeamFromServer");
            wants.setBoolean(driver, true);
            Field target = driver.getClass().getField("beamServerTarget");
            target.set(driver, end);
            tickBreath.invoke(driver);
            // A successful tick clears the warning flag, so a later failure is logged again.
            TZ_WARNED.remove(player.m_20148_());
            return true;
        } catch (Throwable t) {
            // putIfAbsent returns null only for the first failure since the flag was last cleared,
            // so a beam that keeps failing logs one warning per player.
            if (TZ_WARNED.putIfAbsent(player.m_20148_(), Boolean.TRUE) == null) {
                LOGGER.warn("[Morph] Tremorzilla isin tick hatasi: {}", t.toString());
            }
            return false;
        }
    }

    public static void tremorzillaBeamStop(Player player) {
        // The driver leaves the map before it is stopped, so the next beam tick creates a fresh
        // one; firing is turned off and the entity passed to m_146870_, each step ignoring its own
        // errors.
        Entity driver = TZ_DRIVERS.remove(player.m_20148_());
        TZ_WARNED.remove(player.m_20148_());
        if (driver == null) return;
        try {
            Method setFiring = method(TZ_CLASS, "setFiring", boolean.class);
            if (setFiring != null) setFiring.invoke(driver, false);
        } catch (Throwable ignored) {}
        try {
            driver.m_146870_();
        } catch (Throwable ignored) {}
    }

    /**
     * Clears every per-player cache for the UUID: the beam driver, the beam warning flag and both
     * Dragons of Berk fake maps. Only the beam driver is passed to m_146870_; the fakes are just
     * dropped from their maps.
     */
    public static void clearBeamDriver(UUID uuid) {
        Entity driver = TZ_DRIVERS.remove(uuid);
        TZ_WARNED.remove(uuid);
        SUSTAINED_FAKES.remove(uuid);
        SPIKE_FAKES.remove(uuid);
        if (driver != null) {
            try {
                driver.m_146870_();
            } catch (Throwable ignored) {}
        }
    }

    /** Fire cone in front of the player; {@code true} when something was hit. */
    public static boolean luxtructosaurusBreath(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        // cos(35°), about 0.819, is the dot threshold: a target 30 degrees off the look (dot
        // 0.866) burns, one 40 degrees off (dot 0.766) does not.
        double cosLimit = Math.cos(Math.toRadians(LX_CONE_DEG));
        boolean hit = false;
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(LX_REACH),
                e -> e != player && e.m_6084_() && !(e instanceof Player));
        for (LivingEntity t : targets) {
            Vec3 to = t.m_20191_().m_82399_().m_82546_(eye);
            double dist = to.m_82553_();
            // Distances run from the eye to m_82399_ of the target's box; targets within 0.5 or
            // beyond 16 blocks are skipped.
            if (dist < 0.5 || dist > LX_REACH) continue;
            if (to.m_82490_(1.0 / dist).m_82526_(look) < cosLimit) continue;
            // 7.0 damage and m_20254_ with 6 for each target in the cone.
            t.m_6469_(player.m_269291_().m_269333_(player), 7.0F);
            t.m_20254_(6);
            hit = true;
        }
        if (level instanceof ServerLevel slevel) {
            // Eight particle rings along 10.4 blocks; ring radius 0.25 × t grows from about 0.03
            // at the first ring to 0.25 at the last, with three random points per ring.
            for (int i = 1; i <= 8; i++) {
                double t = i / 8.0;
                Vec3 center = eye.m_82549_(look.m_82490_(10.4 * t));
                for (int k = 0; k < 3; k++) {
                    double ang = player.m_217043_().m_188500_() * Math.PI * 2.0;
                    Vec3 p = center.m_82520_(Math.cos(ang) * 0.25 * t,
                            (player.m_217043_().m_188500_() - 0.5) * 0.4,
                            Math.sin(ang) * 0.25 * t);
                    slevel.m_8767_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_, p.f_82481_,
                            2, 0.08, 0.08, 0.08, 0.01);
                }
            }
            slevel.m_8767_(ParticleTypes.f_123755_, eye.f_82479_ + look.f_82479_ * 1.4,
                    eye.f_82480_ + look.f_82480_ * 1.4, eye.f_82481_ + look.f_82481_ * 1.4,
                    3, 0.12, 0.12, 0.12, 0.01);
        }
        // The result reflects hits alone; the particles appear even when it is false, and no sound
        // is played here.
        return hit;
    }

    /**
     * Public entry to the same candidate-name sound lookup the abilities use.
     */
    public static SoundEvent moddedSound(String namespace, String path) {
        return modSound(namespace, path);
    }

    public static boolean vallumraptorLeap(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        Vec3 look = player.m_20154_();
        // Replaces the current velocity with 1.15 times the horizontal look and a fixed 0.48
        // upward, then zeroes f_19789_; no other entity is touched.
        player.m_20334_(look.f_82479_ * 1.15, 0.48, look.f_82481_ * 1.15);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
        SoundEvent call = modSound("alexscaves", "vallumraptor_call");
        player.m_5496_(call != null ? call : SoundEvents.f_11949_, 1.0F, 0.9F);
        return true;
    }

    public static boolean magnetronSlam(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        // 5-block area hit with 6.0 damage and knockback 1.4 away from the player; f_19864_ is set
        // even for targets too close to get knockback.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(5.0),
                e -> e != player && e.m_6084_() && !(e instanceof Player));
        for (LivingEntity t : targets) {
            t.m_6469_(player.m_269291_().m_269333_(player), 6.0F);
            Vec3 dir = t.m_20182_().m_82546_(player.m_20182_());
            if (dir.m_82556_() > 1e-4) {
                dir = dir.m_82541_();
                t.m_147240_(1.4, -dir.f_82479_, -dir.f_82481_);
            }
            t.f_19864_ = true;
        }
        if (level instanceof ServerLevel slevel) {
            slevel.m_8767_(ParticleTypes.f_175830_, player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(),
                    24, 2.0, 0.6, 2.0, 0.05);
        }
        SoundEvent slam = modSound("alexscaves", "magnetron_slam");
        player.m_5496_(slam != null ? slam : SoundEvents.f_11668_, 1.2F, 0.8F);
        return true;
    }

    public static boolean corrodentAcid(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        // Targets within 6 blocks and dot 0.45, about 63 degrees off the look, take 5.0 damage and
        // the f_19614_ effect for 100 ticks.
        for (LivingEntity t : zoneInFront(player, 6.0, 0.45)) {
            t.m_6469_(player.m_269291_().m_269333_(player), 5.0F);
            t.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0, false, true));
        }
        if (level instanceof ServerLevel slevel) {
            // 16 points 0.375 blocks apart trace the 6-block reach.
            for (int i = 1; i <= 16; i++) {
                Vec3 p = eye.m_82549_(look.m_82490_(i / 16.0 * 6.0));
                slevel.m_8767_(ParticleTypes.f_123753_, p.f_82479_, p.f_82480_, p.f_82481_,
                        2, 0.25, 0.25, 0.25, 0.0);
            }
        }
        SoundEvent spit = modSound("alexscaves", "corrodent_spit");
        player.m_5496_(spit != null ? spit : SoundEvents.f_12434_, 1.0F, 0.7F);
        return true;
    }

    public static boolean subterranodonLaunch(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        Vec3 look = player.m_20154_();
        // Launch of 1.05 upward with 0.85 times the horizontal look, f_19789_ zeroed, and the
        // f_19591_ effect for 80 ticks.
        player.m_20334_(look.f_82479_ * 0.85, 1.05, look.f_82481_ * 0.85);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 80, 0, false, true));
        SoundEvent flap = modSound("alexscaves", "subterranodon_flap");
        player.m_5496_(flap != null ? flap : SoundEvents.f_12230_, 1.2F, 0.9F);
        return true;
    }

    // =====================================================================
    //  GENERIC MODDED CREATURE - Melee hit
    // =====================================================================

    /**
     * Melee hit for any non-vanilla morph: the best target in front within
     * 3.4 blocks is hit through the creature's own melee method when
     * possible, otherwise with the morph's attack damage.
     */
    public static boolean genericCreatureAttack(Player player) {
        Level level = player.m_9236_();
        if (level.f_46443_) return false;
        // Without a morph capability or a current morph the attack reports false.
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        EntityType<?> type = cap != null ? cap.getCurrentMorph() : null;
        if (type == null) return false;
        ResourceLocation key = EntityType.m_20613_(type);
        // Types in the minecraft namespace report false; only other namespaces are handled.
        if (key == null || "minecraft".equals(key.m_135827_())) return false;
        // Damage defaults to 5.0 and is replaced by the cached attackDamage only when that is
        // positive.
        float damage = 5.0F;
        MorphDataCache.MorphData data = MorphDataCache.getData(type, level);
        if (data != null && data.attackDamage > 0.0) damage = (float) data.attackDamage;
        Vec3 look = player.m_20154_();
        LivingEntity best = null;
        double bestScore = -1.0;
        for (LivingEntity t : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(3.4),
                e -> e != player && e.m_6084_() && !e.m_5833_() && !(e instanceof Player))) {
            Vec3 to = t.m_20191_().m_82399_().m_82546_(player.m_20299_(1.0F));
            double dist = to.m_82553_();
            if (dist < 1e-4 || dist > 3.4) continue;
            Vec3 dir = to.m_82490_(1.0 / dist);
            double dot = dir.m_82526_(look);
            // The direction must lie within 60 degrees of the look, a dot of at least 0.5.
            if (dot < 0.5) continue;
            // Prefer targets that are centered and close.
            double score = dot / Math.max(0.5, dist);
            if (score > bestScore) {
                bestScore = score;
                best = t;
            }
        }
        boolean ownHit = false;
        if (best != null) {
            // The creature's own melee is tried first; the fallback damage, effects and knockback
            // below run only when it reports false.
            ownHit = ownCreatureHit(player, type, best);
            if (!ownHit) {
                best.m_6469_(player.m_269291_().m_269333_(player), damage);
                // Fallback extras: spider-family morphs add the f_19614_ effect for 80 ticks,
                // types for which m_20672_ is true call m_20254_ with 4 on the target, and paths
                // containing "wither" add the f_19615_ effect.
                if (EntityClassResolver.isSpiderFamily(type, player.m_9236_())) {
                    best.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0, false, true));
                }
                if (type.m_20672_()) best.m_20254_(4);
                if (key.m_135815_().contains("wither")) {
                    best.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 0, false, true));
                }
                // Knockback is the cached attackKnockback capped at 2.0 when positive, else 0.4.
                double kb = data != null && data.attackKnockback > 0.0 ? Math.min(2.0, data.attackKnockback) : 0.4;
                Vec3 dir = best.m_20182_().m_82546_(player.m_20182_());
                if (dir.m_82556_() > 1e-4) {
                    dir = dir.m_82541_();
                    best.m_147240_(kb, -dir.f_82479_, -dir.f_82481_);
                    best.f_19864_ = true;
                }
            }
            // After a hit, a player for whom m_20069_ is false and m_20096_ is true hops forward
            // 0.55 times the look with 0.18 up.
            if (!player.m_20069_() && player.m_20096_()) {
                player.m_20334_(look.f_82479_ * 0.55, 0.18, look.f_82481_ * 0.55);
                player.f_19864_ = true;
            }
            // The action bar message uses translation key morph.ability.generic_hit or
            // generic_miss with the type's m_20676_ component as argument.
            player.m_5661_(Component.m_237110_("morph.ability.generic_hit", type.m_20676_()), true);
        } else {
            player.m_5661_(Component.m_237110_("morph.ability.generic_miss", type.m_20676_()), true);
        }
        // The mod's own "<path>_attack" sound in the morph's namespace plays on hit or miss; the
        // vanilla fallback plays only when a target was hit.
        SoundEvent attack = modSound(key.m_135827_(), key.m_135815_() + "_attack");
        if (attack != null) {
            player.m_5496_(attack, 1.0F, 1.0F);
        } else if (best != null) {
            player.m_5496_(SoundEvents.f_12316_, 0.6F, 0.8F);
        }
        // True for any non-vanilla morph, even on a miss.
        return true;
    }

    // =====================================================================
    //  AIM / AREA HELPERS
    // =====================================================================

    /** The block hit along the look vector, else the looked-at entity's position, else null. */
    private static Vec3 aimPoint(Player player, double range) {
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82490_(range));
        // The ray runs from the eye out to range along the look, stopping at block collision
        // shapes and passing through fluids.
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Any non-miss result returns its hit location; only a miss falls back to a centered
        // entity's position.
        if (hit.m_6662_() != HitResult.Type.MISS) return hit.m_82450_();
        LivingEntity target = findLookTarget(player, range);
        return target != null ? target.m_20182_() : null;
    }

    /**
     * Collects every eligible non-player within reach whose m_82399_ box point lies inside the
     * cone set by minDot; unlike findLookTarget it returns all of them unsorted, and skips those
     * closer than 0.2.
     */
    private static List<LivingEntity> zoneInFront(Player player, double reach, double minDot) {
        Level level = player.m_9236_();
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20154_();
        List<LivingEntity> found = new ArrayList<>();
        for (LivingEntity t : level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(reach),
                e -> e != player && e.m_6084_() && !e.m_5833_() && !(e instanceof Player))) {
            Vec3 to = t.m_20191_().m_82399_().m_82546_(eye);
            double dist = to.m_82553_();
            if (dist < 0.2 || dist > reach) continue;
            if (to.m_82490_(1.0 / dist).m_82526_(look) < minDot) continue;
            found.add(t);
        }
        return found;
    }

    /**
     * An axis-aligned cube of half-width radius around at, with no spherical cut, so for radius 3
     * the corners lie about 5.2 blocks away; the player, other players, entities failing m_6084_
     * and those passing m_5833_ are excluded.
     */
    private static List<LivingEntity> areaAround(Level level, Player player, Vec3 at, double radius) {
        AABB box = new AABB(
                at.f_82479_ - radius, at.f_82480_ - radius, at.f_82481_ - radius,
                at.f_82479_ + radius, at.f_82480_ + radius, at.f_82481_ + radius);
        return level.m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && !e.m_5833_() && !(e instanceof Player));
    }

    // =====================================================================
    //  BOOK OF DRAGONS
    // =====================================================================

    /** The first registered Book of Dragons entity type among the species' candidate ids. */
    private static EntityType<?> bookEntityType(String species) {
        // Candidate ids come from DragonMorphPolicy in priority order within the bookofdragons
        // namespace; the first registered one wins and null means none is.
        for (String candidate : DragonMorphPolicy.bookEntityCandidates(species)) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                    ResourceLocation.fromNamespaceAndPath("bookofdragons", candidate));
            if (type != null) return type;
        }
        return null;
    }

    /**
     * Book of Dragons breath. Builds with OmniBreathEntity spawn breath
     * projectiles owned by a temporary dragon; older builds go through
     * {@link #bookDragonBreathLegacy}.
     */
    public static boolean bookDragonBreath(Player player, String species) {
        // A species without an attack id, or whose id does not parse, reports false before
        // anything else is looked up.
        String attackId = DragonMorphPolicy.bookAttackId(species);
        if (attackId == null) return false;
        ResourceLocation rl = ResourceLocation.m_135820_(attackId);
        if (rl == null) return false;
        EntityType<?> breathType = ForgeRegistries.ENTITY_TYPES.getValue(
                ResourceLocation.fromNamespaceAndPath("bookofdragons", "omni_breath_entity"));
        // Both paths need the owner type, so it is resolved before choosing between them.
        EntityType<?> ownerType = bookEntityType(species);
        if (ownerType == null) return false;
        // The current path needs the omni_breath_entity type registered and the OmniBreathEntity
        // class loadable; otherwise the legacy path runs.
        if (breathType != null
                && clazz(CLS_OMNI_BREATH) != null) {
            Level level = player.m_9236_();
            try {
                Class<?> dragonBase = clazz(CLS_DRAGON_BASE);
                if (dragonBase == null) return false;
                Entity owner = ownerType.m_20615_(level);
                // The owner must be a DragonBase because the projectile constructor declares that
                // parameter type.
                if (owner == null || !dragonBase.isInstance(owner)) return false;
                owner.m_7678_(player.m_20185_(), player.m_20186_() + player.m_20192_(),
                        player.m_20189_(), player.m_146908_(), player.m_146909_());
                // Keeps the breath owned by this dragon from hitting the player.
                DragonSelfBreathGuard.mark(player, owner);
                // Signature (EntityType, Level, DragonBase, ResourceLocation, float); each shot
                // gets the attack id and 1.0f.
                var ctor = ctor(CLS_OMNI_BREATH,
                        EntityType.class, Level.class, dragonBase, ResourceLocation.class, float.class);
                if (ctor == null) return false;
                var setupDir = method(CLS_OMNI_BREATH,
                        "setupTargetDirection", Vec3.class);
                if (setupDir == null) return false;
                Vec3 look = player.m_20154_();
                int shots = DragonMorphPolicy.bookShotsPerUse(species);
                double spread = DragonMorphPolicy.bookSpread(species);
                int fired = 0;
                for (int i = 0; i < shots; i++) {
                    // A zero spread sends every shot straight along the look; otherwise
                    // fanDirection spaces the shots over ±spread around it.
                    Vec3 dir = spread == 0 ? look : fanDirection(look, spread, i, shots);
                    Object projectile = ctor.newInstance(breathType, level, owner, rl, 1.0f);
                    if (projectile instanceof Entity proj) {
                        // Start at mouth distance in front of the eye.
                        double origin = DragonMorphPolicy.breathOriginOffset(
                                "bookofdragons", species, false);
                        // The offset depends only on the species, so every shot starts the same
                        // distance ahead of the eye along its own direction.
                        Vec3 from = player.m_20299_(1.0f).m_82549_(dir.m_82490_(origin));
                        proj.m_7678_(from.f_82479_, from.f_82480_, from.f_82481_,
                                player.m_146908_(), player.m_146909_());
                        // setupTargetDirection runs after placement and before the projectile is
                        // passed to m_7967_.
                        setupDir.invoke(proj, dir);
                        level.m_7967_(proj);
                        fired++;
                    }
                }
                if (fired == 0) return false;
                player.m_5496_(SoundEvents.f_11874_, 1.0F, 1.0F);
                return true;
            } catch (Throwable t) {
                LOGGER.warn("[Morph] Book of Dragons nefes hatasi ({}): {}", species, t.toString());
                return false;
            }
        }
        // Older builds without OmniBreathEntity.
        return bookDragonBreathLegacy(player, species, rl, ownerType);
    }

    /**
     * Breath for older Book of Dragons builds: the attack definition is
     * taken from the AttackManager and driven through
     * {@code AttackController.tick} with a fresh OmniAttackState whose fuel
     * is filled up front.
     */
    private static boolean bookDragonBreathLegacy(Player player, String species,
                                                  ResourceLocation attackId,
                                                  EntityType<?> ownerType) {
        Level level = player.m_9236_();
        // This level flag check guards the legacy path only.
        if (level.f_46443_) return false;
        try {
            Class<?> dragonBase = clazz(CLS_DRAGON_BASE);
            Class<?> managerCls = clazz(CLS_ATTACK_MANAGER);
            Class<?> controller = clazz(CLS_ATTACK_CONTROLLER);
            Class<?> contextCls = clazz(CLS_ATTACK_CONTEXT);
            Class<?> stateCls = clazz(CLS_ATTACK_STATE);
            Class<?> streamCls = clazz(CLS_STREAM_DELIVERY);
            Class<?> omniState = clazz(CLS_OMNI_STATE);
            // CLS_STREAM_DELIVERY is optional; without it the defaults of 100 fuel and 6 windup
            // ticks apply.
            if (dragonBase == null || managerCls == null || controller == null
                    || contextCls == null || stateCls == null || omniState == null) return false;

            Entity owner = ownerType.m_20615_(level);
            // The owner must be both a LivingEntity, since the attack context takes one, and a
            // DragonBase.
            if (!(owner instanceof LivingEntity living)) return false;
            if (!dragonBase.isInstance(owner)) return false;
            Vec3 eye = player.m_20299_(1.0f);
            owner.m_7678_(eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    player.m_146908_(), player.m_146909_());
            DragonSelfBreathGuard.mark(player, owner);

            // getInstance and getAttack are resolved by public signature on each call, without the
            // caches.
            Object manager = managerCls.getMethod("getInstance").invoke(null);
            Object definition = manager.getClass().getMethod("getAttack", ResourceLocation.class)
                    .invoke(manager, attackId);
            if (definition == null) return false;

            // A fresh OmniAttackState is built per use through its no-argument constructor, which
            // may be non-public.
            var stateCtor = omniState.getDeclaredConstructor();
            stateCtor.setAccessible(true);
            Object state = stateCtor.newInstance();
            // Max fuel and windup come from the attack's StreamDelivery, if any.
            int maxFuel = 100;
            int windup = 6;
            if (streamCls != null) {
                // For a StreamDelivery, fuel().max() and windupTicks() replace the defaults, the
                // windup clamped to at least 1; non-Integer results leave the defaults in place.
                Object delivery = definition.getClass().getMethod("delivery").invoke(definition);
                if (streamCls.isInstance(delivery)) {
                    Object fuel = delivery.getClass().getMethod("fuel").invoke(delivery);
                    Object max = fuel.getClass().getMethod("max").invoke(fuel);
                    if (max instanceof Integer i) maxFuel = i;
                    Object w = delivery.getClass().getMethod("windupTicks").invoke(delivery);
                    if (w instanceof Integer i) windup = Math.max(1, i);
                }
            }
            // setFuel is looked up on AttackState and invoked on the OmniAttackState instance, so
            // that instance must be an AttackState; fuel starts full, passed as a float.
            stateCls.getMethod("setFuel", float.class).invoke(state, (float) maxFuel);

            // Origin at mouth distance in front of the eye, aimed along the look vector.
            double originOffset = DragonMorphPolicy.breathOriginOffset("bookofdragons", species, false);
            // Origin and direction are suppliers, so every controller tick reads the player's
            // current eye and look; stamina always reports true, crippled always false, and the
            // callback does nothing.
            Supplier<Vec3> origin = () ->
                    player.m_20299_(1.0f).m_82549_(player.m_20154_().m_82490_(originOffset));
            Supplier<Vec3> direction = () -> player.m_20154_();
            BooleanSupplier stamina = () -> true;
            BooleanSupplier crippled = () -> false;
            Runnable noop = () -> {};

            // getConstructor needs a public constructor with exactly these eight parameter types.
            Object context = contextCls.getConstructor(LivingEntity.class, Level.class,
                            ResourceLocation.class, Supplier.class,
                            Supplier.class, BooleanSupplier.class,
                            BooleanSupplier.class, Runnable.class)
                    .newInstance(living, level, attackId, origin, direction, stamina, crippled, noop);

            // Windup plus a fixed number of held stream ticks.
            Method tick = controller.getMethod("tick", definition.getClass(), contextCls, stateCls, boolean.class);
            // tick is static, invoked with null, and looked up with the definition's runtime
            // class, which must equal the declared parameter type for getMethod to match. With the
            // default windup, 6 + 24 = 30 held ticks run, all within this one call.
            int streaming = 24;
            for (int i = 0; i < windup + streaming; i++) {
                tick.invoke(null, definition, context, state, true);
            }
            // A final tick with the input released ends the stream.
            tick.invoke(null, definition, context, state, false);
            // The sound plays after the released tick, and the result is true whatever the
            // controller produced.
            player.m_5496_(SoundEvents.f_11874_, 1.0F, 1.0F);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[Morph] Book of Dragons eski surum nefes hatasi ({}): {}", species, t.toString());
            return false;
        }
    }

    /**
     * Book of Dragons secondary ability: the secondary ability of the
     * temporary dragon's combat component is activated through its
     * {@code onActivate(body, Player)} method.
     */
    public static boolean bookDragonSecondary(Player player, String species) {
        // A species without a secondary ability class reports false before any entity is created.
        String abilityClass = DragonMorphPolicy.bookSecondaryAbilityClass(species);
        if (abilityClass == null) return false;
        EntityType<?> ownerType = bookEntityType(species);
        if (ownerType == null) return false;
        Level level = player.m_9236_();
        try {
            Class<?> dragonBase = clazz(CLS_DRAGON_BASE);
            Class<?> combatClass = clazz(CLS_COMBAT_COMPONENT);
            Class<?> faunaBase = clazz(CLS_FAUNA_BASE);
            Class<?> oldCombatClass = clazz(CLS_OLD_COMBAT_COMPONENT);
            // DragonBase is required, and at least one of the two combat component classes must
            // resolve.
            if (dragonBase == null || (combatClass == null && oldCombatClass == null)) return false;
            Entity owner = ownerType.m_20615_(level);
            if (owner == null || !dragonBase.isInstance(owner)) return false;
            // The temporary owner stands at the player's feet with the player's yaw and pitch.
            owner.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), player.m_146909_());
            // componentRegistry must be a public field; its get(Class) then supplies the combat
            // and stamina components.
            Object registry = owner.getClass().getField("componentRegistry").get(owner);
            if (registry == null) return false;

            // Builds without OmniBreathEntity use the older combat component.
            boolean legacy = combatClass == null
                    || clazz(CLS_OMNI_BREATH) == null;
            // Legacy is chosen when the new combat class or the omni breath class is missing, the
            // same switch the breath uses; a legacy build without the old combat class reports
            // false.
            Class<?> componentClass = legacy ? oldCombatClass : combatClass;
            if (componentClass == null) return false;
            Object combat = registry.getClass().getMethod("get", Class.class)
                    .invoke(registry, componentClass);
            if (combat == null) return false;
            Object ability = combat.getClass().getMethod("getSecondaryAbility").invoke(combat);
            if (ability == null) return false;

            if (legacy) {
                // Legacy builds get their fauna stamina filled before activation.
                topUpFaunaStamina(registry);
            }

            // The body parameter is FaunaBase on older builds, DragonBase otherwise.
            Class<?> bodyClass = legacy && faunaBase != null ? faunaBase : dragonBase;
            // The body class is FaunaBase on legacy builds when it resolves, else DragonBase; the
            // owner is passed as the body and the player as the second argument.
            Method activate = findOnActivate(ability.getClass(), bodyClass);
            if (activate == null) return false;
            activate.invoke(ability, owner, player);
            // True once onActivate returns, whatever the ability itself did.
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[Morph] Book of Dragons 2. yetenek hatasi ({}): {}", species, t.toString());
            return false;
        }
    }

    /** Public onActivate(body, Player) whose first parameter accepts {@code bodyClass}. */
    private static Method findOnActivate(Class<?> abilityClass, Class<?> bodyClass) {
        // getMethods lists public methods including inherited ones, in no particular order, so the
        // first matching overload found is used; the first parameter must be bodyClass or a
        // supertype of it, and the second exactly Player.
        for (Method m : abilityClass.getMethods()) {
            if ("onActivate".equals(m.getName()) && m.getParameterCount() == 2
                    && m.getParameterTypes()[1].equals(Player.class)
                    && m.getParameterTypes()[0].isAssignableFrom(bodyClass)) {
                return m;
            }
        }
        return null;
    }

    /** Fills the older builds' fauna stamina through its load(CompoundTag). */
    private static void topUpFaunaStamina(Object registry) {
        try {
            Class<?> staminaCls = clazz(CLS_FAUNA_STAMINA);
            if (staminaCls == null) return;
            Object stamina = registry.getClass().getMethod("get", Class.class)
                    .invoke(registry, staminaCls);
            if (stamina == null) return;
            // The tag built is {FaunaStamina: {regenPauseTicks: 0, current: 9999.0}} and is fed to
            // the stamina component's load; any failure is ignored.
            CompoundTag tag = new CompoundTag();
            CompoundTag inner = new CompoundTag();
            inner.m_128405_("regenPauseTicks", 0);
            inner.m_128350_("current", 9999.0F);
            tag.m_128365_("FaunaStamina", inner);
            stamina.getClass().getMethod("load", CompoundTag.class).invoke(stamina, tag);
        } catch (Throwable ignored) {}
    }

    /**
     * Fan rays: the look vector rotated around the vertical axis by an
     * angle from -halfSpread to +halfSpread, spread evenly over
     * {@code count} rays.
     */
    private static Vec3 fanDirection(Vec3 look, double halfSpread, int index, int count) {
        // A single ray keeps the look unchanged.
        if (count <= 1) return look;
        // With count 3 and halfSpread 0.2, t is -1, 0 and 1, giving rotations of -0.2, 0 and +0.2
        // radians around the vertical axis; the vertical part is kept and the result normalized.
        double t = (index - (count - 1) / 2.0) / ((count - 1) / 2.0); // -1..1
        double angle = t * halfSpread;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        return new Vec3(look.f_82479_ * cos - look.f_82481_ * sin,
                look.f_82480_,
                look.f_82479_ * sin + look.f_82481_ * cos).m_82541_();
    }

    // =====================================================================
    //  DRAGONS of BERK
    // =====================================================================

    /**
     * Dragons of Berk: spawns a temporary dragon of the species at the
     * player's eye and fires its breath along the player's look vector.
     */
    public static boolean berkDragonBreath(Player player, String species, boolean secondary) {
        // Full-charge breath, identical to the four-argument overload with charge 1.0.
        return berkDragonBreath(player, species, secondary, 1.0f);
    }

    /**
     * @param charge charge ratio 0..1; scales the number of breath
     *        attempts and the projectile charge.
     */
    public static boolean berkDragonBreath(Player player, String species, boolean secondary, float charge) {
        // Species without any fire type report false, and so does a secondary request for a
        // species with no secondary.
        DragonMorphPolicy.BerkFire fire = DragonMorphPolicy.berkFire(species);
        if (fire == DragonMorphPolicy.BerkFire.NONE) return false;
        if (secondary && DragonMorphPolicy.berkSecondary(species) == DragonMorphPolicy.BerkSecondary.NONE) return false;
        // Sting and ram species attack in melee.
        if (fire == DragonMorphPolicy.BerkFire.STING
                || fire == DragonMorphPolicy.BerkFire.RAM) {
            // Sting and ram species are handled entirely by berkMelee, for both primary and
            // secondary use.
            return berkMelee(player, species, secondary);
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                ResourceLocation.fromNamespaceAndPath("dragonsofberk", species));
        if (type == null) return false;
        Level level = player.m_9236_();
        // The level flag check comes after the registry lookup, so both must pass before a dragon
        // is created.
        if (level.f_46443_) return false;
        try {
            Entity dragon = type.m_20615_(level);
            if (!(dragon instanceof LivingEntity living)) return false;
            Vec3 eye = player.m_20299_(1.0F);
            // The temporary dragon sits at the eye with the player's yaw and pitch and is marked
            // with DragonSelfBreathGuard before anything fires.
            dragon.m_7678_(eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    player.m_146908_(), player.m_146909_());
            DragonSelfBreathGuard.mark(player, dragon);
            Vec3 dir = player.m_20154_();
            // Fire from mouth distance in front of the eye.
            double origin = DragonMorphPolicy.breathOriginOffset(
                    "dragonsofberk", species, secondary);
            // throat is the firing origin handed to every firing method below, origin blocks along
            // the look from the eye.
            Vec3 throat = eye.m_82549_(dir.m_82490_(origin));

            Class<?> breathUser = clazz(CLS_BREATH_USER);
            Class<?> projUser = clazz(CLS_PROJ_USER);

            // Special secondaries go through berkSecondaryAbility first;
            // when that fails the normal fire paths below are tried.
            DragonMorphPolicy.BerkSecondary secondPath = DragonMorphPolicy.berkSecondary(species);
            boolean specialSecondary = secondary && (
                    secondPath == DragonMorphPolicy.BerkSecondary.CLOAK
                            || secondPath == DragonMorphPolicy.BerkSecondary.AURA_IMMOLATE
                            || secondPath == DragonMorphPolicy.BerkSecondary.TAIL_SPIKES
                            || secondPath == DragonMorphPolicy.BerkSecondary.BODY_RAM
                            || secondPath == DragonMorphPolicy.BerkSecondary.THUNDERSTORM
                            || secondPath == DragonMorphPolicy.BerkSecondary.GLOW_FLARE
                            || secondPath == DragonMorphPolicy.BerkSecondary.LONG_POISON);
            // For special secondaries the state is started and the ability tried here; a false
            // result falls through to the paths below.
            if (specialSecondary) {
                BerkMorphState.startSecondary(living, species);
                if (berkSecondaryAbility(player, living, dragon, species, dir, throat)) return true;
            }

            // Projectile species fire through berkProjectileShot with the charge ratio, for a
            // primary use or a secondary not handled above.
            if (fire == DragonMorphPolicy.BerkFire.PROJECTILE) {
                return berkProjectileShot(living, dragon, dir, throat, projUser, charge);
            }

            // Breath or secondary state is started before any fire call.
            if (secondary) BerkMorphState.startSecondary(living, species);
            else BerkMorphState.startBreath(living);

            // For a special secondary whose first attempt returned false, startSecondary runs a
            // second time here, but berkSecondaryAbility is not tried again. Non-special
            // secondaries reach this point once.
            if (secondary && !specialSecondary
                    && berkSecondaryAbility(player, living, dragon, species, dir, throat)) return true;

            // Primary breath: only for breath users.
            if (fire != DragonMorphPolicy.BerkFire.BREATH || breathUser == null || !breathUser.isInstance(dragon)) {
                return false;
            }
            // A secondary not handled above also reaches this point and fires the primary breath;
            // fuel is set to maximum before any firePrimary call.
            fillFuel(dragon);
            // The Method is looked up on the base class, but Method.invoke dispatches virtually,
            // so each species' own firePrimary override runs.
            Method fireMethod = method(CLS_BREATH_USER,
                    "firePrimary", Vec3.class, Vec3.class);
            if (fireMethod == null) return false;
            // With berkFireAttempts at 5, charge 0.5 gives 3 attempts, as traced in
            // berkChargeAttempts.
            int attempts = berkChargeAttempts(charge);
            boolean deathgripperSpray = !secondary && "deathgripper".equals(DragonMorphPolicy.speciesOf(species));
            if (deathgripperSpray) {
                // The deathgripper's primary is a spray of at least 18 rounds.
                attempts = Math.max(attempts, DragonMorphPolicy.BERK_DEATHGRIPPER_SPRAY_ATTEMPTS);
            }
            for (int i = 0; i < attempts; i++) {
                if (deathgripperSpray) {
                    // Spray shots fan out over ±BERK_DEATHGRIPPER_SPRAY_SPREAD; other species fire
                    // every attempt straight along the look.
                    Vec3 shotDir = fanDirection(dir, DragonMorphPolicy.BERK_DEATHGRIPPER_SPRAY_SPREAD, i, attempts);
                    fireMethod.invoke(dragon, shotDir, throat);
                } else {
                    fireMethod.invoke(dragon, dir, throat);
                }
            }
            if (deathgripperSpray) {
                // The spray then damages and poisons whatever lies in the 12-block cone,
                // independent of the projectiles fired.
                deathgripperToxify(player, dir);
            }
            // True once the attempts ran, whether or not firePrimary produced anything.
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[Morph] Dragons of Berk nefes hatasi ({}): {}", species, t.toString());
            return false;
        }
    }

    /** Poisons the creatures in the deathgripper's spray (12 blocks). */
    private static void deathgripperToxify(Player player, Vec3 dir) {
        // Spray defaults: 12-block range, 30 ticks, amplifier 1; a range below 20 selects the
        // wider cone and 4.0 damage.
        deathgripperToxify(player, dir, 12.0, 30, 1);
    }

    /**
     * Damages and poisons the creatures in a cone along {@code dir}; from a
     * range of 20 on, the cone is narrower and the damage higher.
     */
    private static void deathgripperToxify(Player player, Vec3 dir,
                                           double range, int ticks, int amplifier) {
        Level level = player.m_9236_();
        if (level.f_46443_) return;
        Vec3 eye = player.m_20299_(1.0f);
        // A near-zero direction is left as it is rather than normalized, which makes every dot
        // product zero and skips all targets.
        Vec3 look = dir.m_82556_() > 1.0e-6 ? dir.m_82541_() : dir;
        // 0.965 is about 15 degrees and 0.82 about 35 degrees off the look.
        double minDot = range >= 20.0 ? 0.965 : 0.82;
        // The prefilter is the player's box passed to m_82369_ with look scaled by range, then
        // grown by 2.5.
        AABB box = player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(2.5);
        // Unlike most queries here, other players are not excluded.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && !e.m_5833_())) {
            Vec3 to = target.m_20191_().m_82399_().m_82546_(eye);
            double dist = to.m_82553_();
            if (dist < 0.01 || dist > range) continue;
            if (to.m_82490_(1.0 / dist).m_82526_(look) < minDot) continue;
            // The damage source comes from m_269075_ with the player; 6.0 damage at range 20 or
            // more, 4.0 below.
            target.m_6469_(player.m_269291_().m_269075_(player), range >= 20.0 ? 6.0f : 4.0f);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, ticks, amplifier, false, true));
        }
    }

    /** Projectile dragon shot at full charge. */
    private static boolean berkProjectileShot(LivingEntity dragon, Entity driver,
                                              Vec3 dir, Vec3 throat, Class<?> projUser) {
        // Full-charge shot through the six-argument overload.
        return berkProjectileShot(dragon, driver, dir, throat, projUser, 1.0f);
    }

    private static boolean berkProjectileShot(LivingEntity dragon, Entity driver,
                                              Vec3 dir, Vec3 throat, Class<?> projUser,
                                              float charge) {
        // Requires a projectile-user dragon and its dragonShootProjectile(Vec3, Vec3) method.
        if (projUser == null || !projUser.isInstance(driver)) return false;
        Method shoot = method(CLS_PROJ_USER,
                "dragonShootProjectile", Vec3.class, Vec3.class);
        if (shoot == null) return false;
        // A false from chargeProjectile stops before any shot; the tier stats are refreshed after
        // charging and before the shot.
        if (!BerkMorphState.chargeProjectile(dragon, charge)) return false;
        BerkMorphState.updateProjectileTierStats(dragon);
        try {
            shoot.invoke(driver, dir, throat);
        } catch (Throwable t) {
            LOGGER.warn("[Morph] Dragons of Berk mermi hatasi: {}", t.toString());
            return false;
        }
        // The charge is reset and breath state started only after a successful shot; a failed
        // invoke keeps the charge.
        BerkMorphState.chargeProjectileReset(dragon);
        BerkMorphState.startBreath(dragon);
        return true;
    }

    /**
     * Runs the species' secondary ability according to
     * {@link DragonMorphPolicy#berkSecondary}. Returns whether the ability
     * was handled.
     */
    private static boolean berkSecondaryAbility(Player player, LivingEntity living, Entity driver,
                                                String species, Vec3 dir, Vec3 throat) {
        // The species' secondary kind picks the branch; true tells berkDragonBreath the secondary
        // was handled, so no fallback fire runs.
        DragonMorphPolicy.BerkSecondary path = DragonMorphPolicy.berkSecondary(species);
        Level level = player.m_9236_();
        try {
            switch (path) {
                case TAIL_SPIKES -> {
                    // One spike now, the rest of the volley follows in berkSpikeVolleyStep.
                    boolean spikeFired = fireNadderSpike(player, living, dir);
                    // The volley is registered with BerkAbilityState using 2, 4 and the current
                    // f_19797_; the result reports whether the first spike fired.
                    BerkAbilityState.startVolley(player.m_20148_(), 2, 4, player.f_19797_);
                    return spikeFired;
                }
                case AURA_IMMOLATE -> {
                    // Toggle: a second use while active closes it with a cooldown.
                    UUID id = player.m_20148_();
                    // A use while the aura is active closes it with the species cooldown and
                    // forgets the sustained dragon.
                    if (BerkAbilityState.active(id, species, player.f_19797_)) {
                        BerkAbilityState.closeWithCooldown(id, species,
                                DragonMorphPolicy.berkSustainedCooldownSeconds(species), player.f_19797_);
                        discardSustainedFake(id);
                        return true;
                    }
                    // During cooldown the use reports true, which counts as handled, so
                    // berkDragonBreath does not fall back to regular breath.
                    if (BerkAbilityState.onCooldown(id, species, player.f_19797_)) return true;
                    // Otherwise one burst fires at once and the sustained window starts; later
                    // pulses come from berkSustainedAbility.
                    boolean burst = auraBurst(player, species);
                    BerkAbilityState.start(id, species,
                            DragonMorphPolicy.berkSustainedTicks(species), player.f_19797_);
                    return burst;
                }
                case LONG_POISON -> {
                    // Fires from living, which is the same object as driver in both callers, after
                    // topping up its fuel.
                    fillFuel(living);
                    Method fireMethod = method(CLS_BREATH_USER,
                            "firePrimary", Vec3.class, Vec3.class);
                    Vec3 look = dir.m_82541_();
                    if (fireMethod != null) {
                        // Each poison shot gets its own fan direction over
                        // ±BERK_DEATHGRIPPER_POISON_SPREAD; if firePrimary is missing no shots
                        // fire, but the cone poisoning still applies.
                        int shots = DragonMorphPolicy.BERK_DEATHGRIPPER_POISON_SHOTS;
                        for (int i = 0; i < shots; i++) {
                            Vec3 shotDir = fanDirection(look, DragonMorphPolicy.BERK_DEATHGRIPPER_POISON_SPREAD, i, shots);
                            fireMethod.invoke(living, shotDir, throat);
                        }
                    }
                    deathgripperToxify(player, look, DragonMorphPolicy.BERK_DEATHGRIPPER_POISON_RANGE,
                            DragonMorphPolicy.BERK_DEATHGRIPPER_POISON_TICKS, DragonMorphPolicy.BERK_DEATHGRIPPER_POISON_AMPLIFIER);
                    // True even without firePrimary, since the toxify cone ran.
                    return true;
                }
                case THUNDERSTORM -> {
                    // Sustained; continued each tick by berkSustainedAbility.
                    UUID stormId = player.m_20148_();
                    // A use while the storm is active reports true without restarting its timer.
                    if (BerkAbilityState.active(stormId, species, player.f_19797_)) return true;
                    BerkAbilityState.start(stormId, species,
                            DragonMorphPolicy.berkSustainedTicks(species), player.f_19797_);
                    // The first storm step runs at once, and its result is the ability's result.
                    return thunderstormStep(player, species);
                }
                case CLOAK -> {
                    return BerkMorphState.cloakSelf(player, species);
                }
                case PRIMARY_IGNITE, FIRE_SECONDARY -> {
                    // fireSecondary when the species overrides it; otherwise
                    // the held window or firePrimary.
                    Method fireSecondary = method(CLS_BREATH_USER,
                            "fireSecondary", Vec3.class, Vec3.class);
                    // fireSecondary is used only when the driver is an instance of the class
                    // declaring the looked-up method and the driver's most-derived declaration is
                    // not the breath user base's own.
                    Method override = fireSecondary != null && fireSecondary.getDeclaringClass().isInstance(driver)
                            ? declaredOverride(driver.getClass(), "fireSecondary", Vec3.class, Vec3.class) : null;
                    if (override != null && !isBaseNoOp(override)) {
                        // Attempts come from berkFireAttempts with a floor of 1.
                        int attempts = Math.max(1, DragonMorphPolicy.berkFireAttempts());
                        for (int i = 0; i < attempts; i++) {
                            fireSecondary.invoke(driver, dir, throat);
                        }
                        return true;
                    }
                    // PRIMARY_IGNITE without an override fires the primary breath instead.
                    if (path == DragonMorphPolicy.BerkSecondary.PRIMARY_IGNITE) {
                        Method primary = method(CLS_BREATH_USER,
                                "firePrimary", Vec3.class, Vec3.class);
                        if (primary == null) return false;
                        int attempts = Math.max(1, DragonMorphPolicy.berkFireAttempts());
                        for (int i = 0; i < attempts; i++) {
                            primary.invoke(driver, dir, throat);
                        }
                        return true;
                    }
                    // FIRE_SECONDARY without an override: a true result from tickWindow ends the
                    // use without firing; otherwise the primary fires.
                    if (BerkMorphState.tickWindow(living, DragonMorphPolicy.berkSecondaryTicks())) {
                        return true;
                    }
                    Method primary = method(CLS_BREATH_USER,
                            "firePrimary", Vec3.class, Vec3.class);
                    if (primary == null) return false;
                    int attempts = Math.max(1, DragonMorphPolicy.berkFireAttempts());
                    for (int i = 0; i < attempts; i++) {
                        primary.invoke(driver, dir, throat);
                    }
                    return true;
                }
                case BODY_RAM -> {
                    // Leap forward and hit the looked-at target with the dragon's own melee.
                    LivingEntity target = findLookTarget(player, 4.5);
                    if (driver instanceof LivingEntity rammer) {
                        BerkMorphState.setRamming(rammer, true);
                    }
                    dragonLeap(player, DragonMorphPolicy.BERK_LEAP_HORIZONTAL, DragonMorphPolicy.BERK_LEAP_VERTICAL);
                    if (target != null) {
                        // The hit uses the driver's m_6095_ type through ownCreatureHit; without a
                        // target the leap alone still reports true.
                        ownCreatureHit(player, driver.m_6095_(), target);
                    }
                    return true;
                }
                case GLOW_FLARE -> {
                    return FlightmareGlowState.tryFlare(player);
                }
                // NONE and any other kind are not handled here and report false.
                default -> { return false; }
            }
        } catch (Throwable t) {
            LOGGER.warn("[Morph] Dragons of Berk 2. yetenek hatasi ({}): {}", species, t.toString());
            return false;
        }
    }

    // =================================================================
    // SUSTAINED ABILITIES (IMMOLATION / STORM): a cached dragon of the
    // species is kept at the player and driven while the ability lasts.
    // =================================================================

    /** Forgets the player's cached sustained-ability dragon. */
    private static void discardSustainedFake(UUID id) {
        // Only the map entry is removed; a null id is ignored.
        if (id != null) SUSTAINED_FAKES.remove(id);
    }

    /** Cached dragons for sustained abilities, kept apart from the spike volley ones. */
    private static final Map<UUID, LivingEntity> SUSTAINED_FAKES = new ConcurrentHashMap<>();
    /** Cached dragons that fire the tail spike volleys. */
    private static final Map<UUID, LivingEntity> SPIKE_FAKES = new ConcurrentHashMap<>();

    /**
     * Aura and storm share SUSTAINED_FAKES, so both use the same cached dragon for a player.
     */
    private static LivingEntity sustainedFake(Player player, String species) {
        return cachedFake(SUSTAINED_FAKES, player, species);
    }

    /**
     * The player's cached dragon of the species, moved to the player; a new
     * tamed one is created and cached when missing or removed.
     */
    private static LivingEntity cachedFake(Map<UUID, LivingEntity> cache,
                                           Player player, String species) {
        UUID id = player.m_20148_();
        LivingEntity cached = cache.get(id);
        // The cache is keyed by player alone: a live cached dragon is returned whatever species is
        // requested, repositioned at the player's feet with the player's yaw and pitch. Callers
        // drop the entry when the ability ends or the species changes.
        if (cached != null && !cached.m_213877_()) {
            cached.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), player.m_146909_());
            return cached;
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                ResourceLocation.fromNamespaceAndPath("dragonsofberk", species));
        // A missing type or a non-living entity returns null and caches nothing.
        if (type == null) return null;
        Entity created = type.m_20615_(player.m_9236_());
        if (created instanceof LivingEntity living) {
            living.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), player.m_146909_());
            // New dragons are tamed for the player before they are cached.
            BerkMorphState.tameFor(living, player);
            cache.put(id, living);
            return living;
        }
        return null;
    }

    /**
     * Fires one tail spike: the dragon is moved to the spike origin in
     * front of the eye, fires, and is moved back to the eye.
     */
    private static boolean fireNadderSpike(Player player, LivingEntity dragon, Vec3 dir) {
        if (player == null || dragon == null || dir == null) return false;
        Vec3 eye = player.m_20299_(1.0F);
        // The aim keeps the horizontal part of dir, while its vertical part comes from
        // DragonMorphPolicy.berkSpikeAimY.
        Vec3 aim = new Vec3(dir.f_82479_,
                DragonMorphPolicy.berkSpikeAimY(dir.f_82479_, dir.f_82480_, dir.f_82481_), dir.f_82481_);
        // The spawn point lies along the unmodified dir, at an offset derived from half of the
        // player's m_20205_.
        double origin = DragonMorphPolicy.berkSpikeOriginOffset(player.m_20205_() / 2.0);
        Vec3 spawn = eye.m_82549_(dir.m_82490_(origin));
        // The dragon moves to the spawn point for the shot and back to the eye afterwards.
        dragon.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                player.m_146908_(), player.m_146909_());
        DragonSelfBreathGuard.mark(player, dragon);
        // nadderSpikes gets the adjusted aim and 3.0F; its result is returned unchanged.
        boolean fired = BerkMorphState.nadderSpikes(dragon, aim, 3.0F);
        dragon.m_7678_(eye.f_82479_, eye.f_82480_, eye.f_82481_,
                player.m_146908_(), player.m_146909_());
        return fired;
    }

    /**
     * Fires the next pending spike of a volley when it is due.
     *
     * @param currentSpecies the species of the current morph; the volley is
     *        dropped when it has no tail spikes.
     */
    public static void berkSpikeVolleyStep(Player player, String currentSpecies) {
        if (player == null) return;
        try {
            UUID id = player.m_20148_();
            // Without a pending volley the cached spike dragon is dropped and nothing fires.
            if (!BerkAbilityState.volleyPending(id)) {
                SPIKE_FAKES.remove(id);
                return;
            }
            // A morph change to a species without tail spikes cancels the volley.
            if (currentSpecies == null || DragonMorphPolicy.berkSecondary(currentSpecies)
                    != DragonMorphPolicy.BerkSecondary.TAIL_SPIKES) {
                BerkAbilityState.forgetVolley(id);
                SPIKE_FAKES.remove(id);
                return;
            }
            // Not yet due: the cached dragon is kept for the coming spikes.
            if (!BerkAbilityState.volleyDue(id, player.f_19797_)) return;
            LivingEntity dragon = cachedFake(SPIKE_FAKES, player, currentSpecies);
            if (dragon == null) { BerkAbilityState.forgetVolley(id); SPIKE_FAKES.remove(id); return; }
            // Each follow-up spike uses the player's current look, so the volley follows the aim.
            fireNadderSpike(player, dragon, player.m_20154_());
            // The volley is over: drop the cached dragon.
            if (!BerkAbilityState.volleyPending(id)) SPIKE_FAKES.remove(id);
        } catch (Throwable t) {
            LOGGER.warn("[Morph] DoBerk diken baraji hatasi: {}", t.toString());
        }
    }

    /**
     * One aura pulse: ignites the sustained dragon's self ability and
     * burns every living entity within 4 blocks of the player.
     */
    private static boolean auraBurst(Player player, String species) {
        // Uses the shared sustained dragon, which cachedFake has just moved onto the player.
        LivingEntity fake = sustainedFake(player, species);
        if (fake == null) return false;
        // The dragon sits on the player; keep its aura off the player.
        DragonSelfBreathGuard.mark(player, fake);
        // clearSelfAura runs right after igniting, and each target then takes auraBurnFull from
        // the fake.
        boolean ignited = BerkMorphState.igniteSelfAbility(fake, true);
        BerkMorphState.clearSelfAura(player);
        int hits = 0;
        // Only the caster is excluded, so other players inside BERK_AURA_RADIUS are affected too.
        for (LivingEntity t : player.m_9236_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(DragonMorphPolicy.BERK_AURA_RADIUS),
                e -> e != player && e.m_6084_() && !e.m_5833_())) {
            BerkMorphState.auraBurnFull(fake, t);
            hits++;
        }
        // The player's self buff applies on every pulse, with or without hits.
        BerkMorphState.selfAbilityBuff(player, species);
        // True when the ignite call reported true or at least one entity was burned.
        return ignited || hits > 0;
    }

    /** One storm tick: the sustained dragon is moved to the player, put into its secondary and ticked. */
    private static boolean thunderstormStep(Player player, String species) {
        LivingEntity fake = sustainedFake(player, species);
        if (fake == null) return false;
        // Repositioning and marking happen on every step; startSecondary is called again before
        // m_8119_ is invoked directly on the fake, which this code never passes to m_7967_.
        fake.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_());
        DragonSelfBreathGuard.mark(player, fake);
        BerkMorphState.startSecondary(fake, species);
        try { fake.m_8119_(); return true; }
        catch (Throwable t) {
            LOGGER.warn("[Morph] DoBerk f\u0131rt\u0131na tick hatasi ({}): {}", species, t.toString());
            return false;
        }
    }

    /**
     * Per-tick driver of the sustained abilities. Closes the ability with
     * its cooldown when it expires or the morph changes species.
     */
    public static void berkSustainedAbility(Player player, String currentSpecies) {
        try {
            UUID id = player.m_20148_();
            int now = player.f_19797_;
            // activeSpecies returns null once the window has ended or when none exists.
            String active = BerkAbilityState.activeSpecies(id, now);
            if (active == null) {
                // Just expired: apply the cooldown.
                if (BerkAbilityState.justExpired(id, now)) {
                    String expired = BerkAbilityState.pendingSpecies(id);
                    BerkAbilityState.closeWithCooldown(id, expired,
                            DragonMorphPolicy.berkSustainedCooldownSeconds(expired), now);
                }
                discardSustainedFake(id);
                return;
            }
            // Morph changed to another species: close with cooldown.
            if (currentSpecies == null || !active.equals(DragonMorphPolicy.speciesOf(currentSpecies))) {
                BerkAbilityState.closeWithCooldown(id, active,
                        DragonMorphPolicy.berkSustainedCooldownSeconds(active), now);
                discardSustainedFake(id);
                return;
            }
            switch (DragonMorphPolicy.berkSecondary(active)) {
                // The aura pulses only when stepDue reports that BERK_AURA_INTERVAL_TICKS has
                // passed, while the storm steps on every call.
                case AURA_IMMOLATE -> { if (BerkAbilityState.stepDue(id, DragonMorphPolicy.BERK_AURA_INTERVAL_TICKS)) auraBurst(player, active); }
                case THUNDERSTORM -> thunderstormStep(player, active);
                // Any other secondary kind stops the state and drops the fake.
                default -> { BerkAbilityState.stop(id); discardSustainedFake(id); }
            }
        } catch (Throwable t) {
            LOGGER.warn("[Morph] DoBerk sureli yetenek hatasi: {}", t.toString());
        }
    }

    /**
     * Melee for sting and ram species, and the secondary ability through a
     * temporary dragon of the species.
     * <ul>
     *   <li>Secondary: the species' secondary ability.</li>
     *   <li>Ram: a leap forward and a hit on the looked-at target within 4.7 blocks.</li>
     *   <li>Sting: a hit on the looked-at target within 3.5 blocks, optionally paralyzing.</li>
     * </ul>
     */
    public static boolean berkMelee(Player player, String species, boolean secondary) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                ResourceLocation.fromNamespaceAndPath("dragonsofberk", species));
        if (type == null) return false;
        try {
            DragonMorphPolicy.BerkFire fire = DragonMorphPolicy.berkFire(species);
            Vec3 eye = player.m_20299_(1.0F);
            Vec3 dir = player.m_20154_();
            // One temporary dragon per call, placed at the eye when it is a LivingEntity.
            Entity driver = type.m_20615_(player.m_9236_());
            LivingEntity living = driver instanceof LivingEntity l ? l : null;
            if (living != null) {
                living.m_7678_(eye.f_82479_, eye.f_82480_, eye.f_82481_,
                        player.m_146908_(), player.m_146909_());
            }
            // Secondary requests need a living driver and go to berkSecondaryAbility with a throat
            // 1.2 blocks ahead of the eye.
            if (secondary) {
                if (DragonMorphPolicy.berkSecondary(species) == DragonMorphPolicy.BerkSecondary.NONE) return false;
                if (living == null) return false;
                DragonSelfBreathGuard.mark(player, living);
                BerkMorphState.startSecondary(living, species);
                return berkSecondaryAbility(player, living, driver, species, dir,
                        eye.m_82549_(dir.m_82490_(1.2)));
            }
            // Ram: the dragon's state is set to ramming, attack type 0 and breath before the leap.
            if (fire == DragonMorphPolicy.BerkFire.RAM) {
                if (living != null) {
                    BerkMorphState.setRamming(living, true);
                    BerkMorphState.attackType(living, 0);
                    BerkMorphState.startBreath(living);
                }
                // The vertical speed is the larger of the species floor and the scaled custom
                // jump; the 4.7-block target search runs while the player's position is still the
                // pre-leap one.
                dragonLeap(player, DragonMorphPolicy.BERK_LEAP_HORIZONTAL, berkLeapVertical(living, species));
                LivingEntity ramTarget = findLookTarget(player, 4.7);
                if (ramTarget != null) ownCreatureHit(player, type, ramTarget);
                return true;
            }
            // The sting target must be centered within BERK_MELEE_REACH.
            LivingEntity target = findLookTarget(player, BERK_MELEE_REACH);
            if (target != null) {
                // attackType 1 = sting with effect; -1 leaves the attack type unchanged.
                int attackType = DragonMorphPolicy.berkStingAppliesEffect(species) ? 1 : -1;
                ownCreatureHit(player, type, target, attackType);
                // Paralysis follows the hit attempt regardless of whether ownCreatureHit reported
                // success.
                if (DragonMorphPolicy.berkParalyzesOnSting(species)) {
                    BerkMorphState.paralyze(target);
                }
            }
            if (living != null) {
                BerkMorphState.attackType(living,
                        DragonMorphPolicy.berkStingAppliesEffect(species) ? 1 : 0);
            }
            // Sting and ram report true even when no target was found.
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[Morph] Dragons of Berk yakin dovus hatasi ({}): {}", species, t.toString());
            return false;
        }
    }

    /** Melee hit through the creature's own method without changing its attack type. */
    private static boolean ownCreatureHit(Player player, EntityType<?> type, LivingEntity target) {
        // Passing -1 leaves the temporary mob's attack type untouched.
        return ownCreatureHit(player, type, target, -1);
    }

    /**
     * Melee hit through the creature's own {@code doHurtTarget}: a
     * temporary mob of the type is placed at the target, hits it and is
     * discarded. Returns whether the hit was applied.
     */
    private static boolean ownCreatureHit(Player player, EntityType<?> type,
                                          LivingEntity target, int attackType) {
        // Requires a ServerLevel; otherwise false without creating anything.
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return false;
        Entity temp = null;
        try {
            temp = type.m_20615_(serverLevel);
            // Only Mob types can hit; other entity types report false, and the finally block still
            // passes the created entity to m_146870_.
            if (!(temp instanceof Mob mob)) return false;
            if (attackType >= 0) BerkMorphState.attackType(mob, attackType);
            // The mob stands on the target's position facing the player's yaw with pitch 0, and
            // four flag setters run before the target is assigned through m_6710_.
            mob.m_7678_(target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    player.m_146908_(), 0f);
            mob.m_6842_(true);
            mob.m_20331_(true);
            mob.m_21557_(true);
            mob.m_20225_(false);
            mob.m_6710_(target);
            Method hit = hurtMethod(mob.getClass());
            if (hit == null) return false;
            // Success needs the method to return Boolean true; any other result counts as false.
            Object result = hit.invoke(mob, target);
            return result instanceof Boolean applied && applied;
        } catch (Throwable ignored) {
            return false;
        } finally {
            // finally runs on every return and exception, so once created the temporary mob is
            // always passed to m_146870_.
            if (temp != null) try { temp.m_146870_(); } catch (Throwable ignored) {}
        }
    }

    /** Cached melee-hit methods per class. */
    private static final Map<String, Method> HURT_METHODS = new ConcurrentHashMap<>();
    /**
     * Walks from cls up to, but not including, Object, trying doHurtTarget then m_7327_ with an
     * Entity parameter at each level, so the most-derived declaration wins; found methods are
     * cached by class name, and a class with no match yields null and is searched again on the
     * next call.
     */
    private static Method hurtMethod(Class<?> cls) {
        String key = "hurt:" + cls.getName();
        Method cached = HURT_METHODS.get(key);
        if (cached != null) return cached;
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (String name : new String[]{"doHurtTarget", "m_7327_"}) {
                try {
                    Method m = c.getDeclaredMethod(name, Entity.class);
                    m.setAccessible(true);
                    HURT_METHODS.put(key, m);
                    return m;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Gronckle: spits gronckle iron through the dragon's own method; when
     * that fails, a raw gronckle iron item is dropped at the player.
     */
    public static boolean gronckleSpitIron(Player player) {
        // Both the gronckle type and the raw iron item named by DragonMorphPolicy must be
        // registered.
        if (player == null || player.m_9236_().f_46443_) return false;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                ResourceLocation.fromNamespaceAndPath("dragonsofberk", "gronckle"));
        Item rawItem = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(DragonMorphPolicy.GRONCKLE_RAW_IRON_ITEM));
        if (type == null || rawItem == null) return false;
        try {
            Entity driver = type.m_20615_(player.m_9236_());
            if (!(driver instanceof LivingEntity living)) return false;
            Vec3 eye = player.m_20299_(1.0F);
            living.m_7678_(eye.f_82479_, eye.f_82480_, eye.f_82481_, player.m_146908_(), player.m_146909_());
            // shootGronckIron(ItemStack) must be public for getMethod; a non-null result counts as
            // success, and a null result as failure with no fallback.
            Method spit = living.getClass().getMethod("shootGronckIron", ItemStack.class);
            Object result = spit.invoke(living, new ItemStack(rawItem, 1));
            return result != null;
        } catch (Throwable t) {
            // Any exception instead drops one raw iron item at the player with 40 passed to
            // m_32010_; if even that fails, the original error is logged.
            try {
                ItemEntity drop = new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20188_(),
                        player.m_20189_(), new ItemStack(rawItem, 1));
                drop.m_32010_(40);
                player.m_9236_().m_7967_(drop);
                return true;
            } catch (Throwable ignored) {
                LOGGER.warn("[Morph] Gronckle demiri hatasi: {}", t.toString());
                return false;
            }
        }
    }

    /** Breath attempts for a charge ratio: 1 up to the policy's maximum. */
    private static int berkChargeAttempts(float charge) {
        // Linear from 1 at charge 0 to max at charge 1, clamped and rounded: with max 5, charge
        // 0.5 gives round(3.0) = 3 and charge 0.3 gives round(2.2) = 2. A NaN charge rounds to 0,
        // and the floor then returns 1.
        int max = Math.max(1, DragonMorphPolicy.berkFireAttempts());
        float r = Math.max(0.0F, Math.min(1.0F, charge));
        return Math.max(1, Math.round(1.0F + r * (max - 1)));
    }

    /** Vertical leap speed: the species' floor, or the dragon's custom jump scaled to vanilla jump power if higher. */
    private static double berkLeapVertical(LivingEntity dragon, String species) {
        // With a floor of 0.5, a custom jump of 1.5 gives 0.63 and is used, while 1.0 gives 0.42
        // and the floor wins; a reflective failure or a non-numeric value returns the floor.
        double floor = DragonMorphPolicy.berkLeapVertical(species);
        if (dragon == null) return floor;
        try {
            Method custom = dragon.getClass().getMethod("getCustomJump");
            Object value = custom.invoke(dragon);
            if (!(value instanceof Number n)) return floor;
            return Math.max(floor, n.doubleValue() * VANILLA_JUMP_POWER);
        } catch (Throwable e) {
            return floor;
        }
    }

    /**
     * Replaces the player's velocity with horizontal times the look's x and z plus the given
     * vertical speed, then sets f_19864_, calls m_183634_ and sets f_19812_.
     */
    private static void dragonLeap(Player player, double horizontal, double vertical) {
        Vec3 dir = player.m_20154_();
        player.m_20334_(dir.f_82479_ * horizontal, vertical, dir.f_82481_ * horizontal);
        player.f_19864_ = true;
        player.m_183634_();
        player.f_19812_ = true;
    }

    /** The most-derived declaration of the method, walking up from {@code cls}; null when none. */
    private static Method declaredOverride(Class<?> cls, String name, Class<?>... params) {
        // getDeclaredMethod sees any visibility, so the first class up the chain that declares the
        // signature is returned, which for a non-private method is the implementation a virtual
        // call on cls reaches.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException ignored) {}
        }
        return null;
    }

    /** Whether the method is declared by the base breath user class itself (not overridden). */
    private static boolean isBaseNoOp(Method m) {
        // Compares by class name, so no loaded Class object for the breath user base is needed.
        Class<?> declaring = m.getDeclaringClass();
        return declaring != null && declaring.getName()
                .equals(CLS_BREATH_USER);
    }

    /** Fills the dragon's primary and secondary fuel to their maximum. */
    private static void fillFuel(Entity dragon) {
        // Primary and secondary fuel are filled independently from their maximum getters; a
        // non-Integer maximum skips that pair, and an exception ends the fill without logging.
        try {
            Method max = method(CLS_BREATH_USER,
                    "getMaxFuel");
            Method set = method(CLS_BREATH_USER,
                    "setRemainingFuel", int.class);
            if (max != null && set != null) {
                Object value = max.invoke(dragon);
                if (value instanceof Integer i) set.invoke(dragon, i);
            }
            Method maxSecond = method(CLS_BREATH_USER,
                    "getMaxSecondFuel");
            Method setSecond = method(CLS_BREATH_USER,
                    "setRemainingSecondFuel", int.class);
            if (maxSecond != null && setSecond != null) {
                Object value = maxSecond.invoke(dragon);
                if (value instanceof Integer i) setSecond.invoke(dragon, i);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Only static members exist here; the private constructor keeps the class from being
     * instantiated.
     */
    private ModdedMobAbilityHelper() {}
}
