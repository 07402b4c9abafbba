package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * State of the Dragons of Berk dragons that drive a morph's attacks (the temporary or cached
 * dragon of the species that ModdedMobAbilityHelper creates at the player), and the states the
 * attacks leave on their targets (paralysis, stun) and on the player (cloak, aura).
 *
 * <p>The dragon is reached only where {@link DragonMorphPolicy} names the member: the secondary
 * flag setter, the GeckoLib clips (through {@link GeckoLibAnimationBridge}) and the special sound
 * id. Other dragon members are looked up by plain name with reflection and skipped when missing;
 * everything else is vanilla state. Without Dragons of Berk no dragon exists and only the vanilla
 * parts (paralysis, cloak, aura buffs) can run.
 */
public final class BerkMorphState {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** A sting paralyses for this long. */
    private static final int PARALYZE_TICKS = 60;
    /** One aura buff lasts a little longer than the interval between two aura pulses. */
    private static final int AURA_BUFF_TICKS = DragonMorphPolicy.BERK_AURA_INTERVAL_TICKS + 10;
    /** Damage of one aura pulse on a target. */
    private static final float AURA_DAMAGE = 2.0f;
    /** Damage of one tail spike before the charge tier. */
    private static final double SPIKE_DAMAGE = 4.0;

    /** Paralysed or stunned entities and their remaining ticks; below 0 lasts until death. */
    private static final Map<LivingEntity, Integer> PARALYZED = new ConcurrentHashMap<>();
    /** Cloaked players and the tick their cloak ends. */
    private static final Map<UUID, Integer> CLOAKED = new ConcurrentHashMap<>();
    /** Projectile charge held by a dragon until its shot; the base attack it had before. */
    private static final Map<LivingEntity, float[]> CHARGE = new WeakHashMap<>();

    private BerkMorphState() {
    }

    // ==================== DRAGON STATE ====================

    /** Breath clip of the species on the dragon. */
    public static void startBreath(LivingEntity dragon) {
        playClip(dragon, DragonMorphPolicy.berkBreathClip(speciesOf(dragon)));
    }

    /** Sets the species' secondary flag ({@link DragonMorphPolicy#berkSecondaryFlagSetter}) and plays its clip. */
    public static void startSecondary(LivingEntity dragon, String species) {
        if (dragon == null) return;
        String setter = DragonMorphPolicy.berkSecondaryFlagSetter(species);
        if (setter != null) {
            invoke(dragon, setter, true);
        }
        playClip(dragon, DragonMorphPolicy.berkSecondaryClip(species));
    }

    /**
     * Runs the dragon's own tick for up to {@code ticks} ticks so its secondary plays out. True
     * when the species has a secondary flag and the dragon cleared it (the secondary fired).
     */
    public static boolean tickWindow(LivingEntity dragon, int ticks) {
        if (dragon == null || ticks <= 0) return false;
        String setter = DragonMorphPolicy.berkSecondaryFlagSetter(speciesOf(dragon));
        if (setter == null) return false;
        String getter = "is" + setter.substring(3);
        for (int i = 0; i < ticks; i++) {
            try {
                dragon.m_8119_();
            } catch (Throwable t) {
                return false;
            }
            if (Boolean.FALSE.equals(invoke(dragon, getter))) {
                return true;
            }
        }
        return false;
    }

    public static void setRamming(LivingEntity dragon, boolean ramming) {
        if (dragon != null) invoke(dragon, "setRamming", ramming);
    }

    /**
     * Sets the dragon's attack type ({@link DragonMorphPolicy#BERK_ATTACK_TYPE_BITE},
     * {@link DragonMorphPolicy#BERK_ATTACK_TYPE_STING}) and plays the species' attack clip.
     */
    public static void attackType(LivingEntity dragon, int type) {
        if (dragon == null) return;
        invoke(dragon, "setAttackType", type);
        playClip(dragon, DragonMorphPolicy.berkAttackClip(speciesOf(dragon)));
    }

    /**
     * Holds the charge for the next shot. Species whose projectile needs a charge refuse one
     * below {@link DragonMorphPolicy#BERK_CHARGE_MIN_RATIO}.
     */
    public static boolean chargeProjectile(LivingEntity dragon, float charge) {
        if (dragon == null) return false;
        float c = Math.max(0f, Math.min(1f, charge));
        if (DragonMorphPolicy.berkProjectileNeedsCharge(speciesOf(dragon)) && c < DragonMorphPolicy.BERK_CHARGE_MIN_RATIO) {
            return false;
        }
        AttributeInstance attack = attackOf(dragon);
        synchronized (CHARGE) {
            CHARGE.put(dragon, new float[] {c, attack == null ? -1f : (float) attack.m_22115_()});
        }
        return true;
    }

    /** Drops the held charge and puts the dragon's attack back. */
    public static void chargeProjectileReset(LivingEntity dragon) {
        float[] held;
        synchronized (CHARGE) {
            held = CHARGE.remove(dragon);
        }
        AttributeInstance attack = attackOf(dragon);
        if (held != null && held[1] >= 0f && attack != null) {
            attack.m_22100_(held[1]);
        }
    }

    /**
     * The shot's tier follows the held charge: the dragon's attack, which its projectile deals,
     * is scaled from ×1 (no charge) to ×2 (full charge).
     */
    public static void updateProjectileTierStats(LivingEntity dragon) {
        float[] held;
        synchronized (CHARGE) {
            held = CHARGE.get(dragon);
        }
        AttributeInstance attack = attackOf(dragon);
        if (held == null || held[1] < 0f || attack == null) return;
        attack.m_22100_(held[1] * (1.0 + held[0]));
    }

    /**
     * One tail spike from the dragon along {@code aim}: an arrow with the nadder's spread and the
     * dragon's charge tier in its damage.
     */
    public static boolean nadderSpikes(LivingEntity dragon, Vec3 aim, float speed) {
        if (dragon == null || aim == null) return false;
        Level level = dragon.m_9236_();
        if (level == null || level.f_46443_) return false;
        try {
            Arrow spike = new Arrow(level, dragon);
            spike.m_6034_(dragon.m_20185_(), dragon.m_20186_(), dragon.m_20189_());
            float[] held;
            synchronized (CHARGE) {
                held = CHARGE.get(dragon);
            }
            spike.m_36781_(SPIKE_DAMAGE * (1.0 + (held == null ? 0f : held[0])));
            spike.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, speed,
                    DragonMorphPolicy.BERK_NADDER_SPIKE_INACCURACY);
            return level.m_7967_(spike);
        } catch (Throwable t) {
            LOGGER.debug("[BerkMorphState] spike failed: {}", t.toString());
            return false;
        }
    }

    // ==================== SELF ABILITIES ====================

    /**
     * The self-glow species (skrill, monstrous nightmare) light up: the special sound plays at the
     * dragon. False for other species.
     */
    public static boolean igniteSelfAbility(LivingEntity dragon, boolean on) {
        if (dragon == null) return false;
        String species = speciesOf(dragon);
        if (!DragonMorphPolicy.berkSelfGlowAbility(species)) return false;
        if (on) {
            SoundEvent special = specialSound(species);
            if (special != null) dragon.m_5496_(special, 1.0f, 1.0f);
        }
        return true;
    }

    /** The aura's dragon sits on the player: its fire does not stay on them. */
    public static void clearSelfAura(Player player) {
        if (player != null) player.m_7311_(0);
    }

    /** One aura pulse on a target: damage from the dragon, then fire or a shock by species. */
    public static void auraBurnFull(LivingEntity dragon, LivingEntity target) {
        if (dragon == null || target == null) return;
        target.m_6469_(dragon.m_269291_().m_269333_(dragon), AURA_DAMAGE);
        if ("skrill".equals(speciesOf(dragon))) {
            effect(target, MobEffects.f_19597_, DragonMorphPolicy.BERK_AURA_SHOCK_TICKS, 1);
        } else {
            target.m_7311_(Math.max(target.m_20094_(), DragonMorphPolicy.BERK_AURA_FIRE_TICKS));
        }
    }

    /** Resistance and Strength while the aura lasts, renewed by every pulse. */
    public static void selfAbilityBuff(Player player, String species) {
        if (player == null || !DragonMorphPolicy.berkSelfGlowAbility(species)) return;
        effect(player, MobEffects.f_19606_, AURA_BUFF_TICKS, 0);
        effect(player, MobEffects.f_19600_, AURA_BUFF_TICKS, 0);
    }

    /**
     * Light fury cloak: a press turns the cloak on (Invisibility for
     * {@link DragonMorphPolicy#BERK_CLOAK_TICKS}), the next press turns it off. False for other
     * species.
     */
    public static boolean cloakSelf(Player player, String species) {
        if (player == null || !DragonMorphPolicy.berkCloaks(species)) return false;
        UUID id = player.m_20148_();
        if (CLOAKED.remove(id) != null) {
            player.m_21195_(MobEffects.f_19609_);
            return true;
        }
        CLOAKED.put(id, player.f_19797_ + DragonMorphPolicy.BERK_CLOAK_TICKS);
        effect(player, MobEffects.f_19609_, DragonMorphPolicy.BERK_CLOAK_TICKS, 0);
        return true;
    }

    /** Every server tick: the cloak ends when its time is up or the morph no longer cloaks. */
    public static void cloakGuard(Player player, String species) {
        if (player == null) return;
        UUID id = player.m_20148_();
        Integer end = CLOAKED.get(id);
        if (end == null) return;
        boolean expired = player.f_19797_ >= end || end - player.f_19797_ > DragonMorphPolicy.BERK_CLOAK_TICKS;
        if (expired || species == null || !DragonMorphPolicy.berkCloaks(species)) {
            CLOAKED.remove(id);
            player.m_21195_(MobEffects.f_19609_);
        }
    }

    // ==================== TAME / STUN / PARALYSIS ====================

    /** Tames the dragon for the player through its own tame method. */
    public static void tameFor(LivingEntity dragon, Player player) {
        if (dragon == null || player == null) return;
        for (Class<?> c = dragon.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (String name : new String[] {"tame", "m_21828_"}) {
                try {
                    Method m = c.getDeclaredMethod(name, Player.class);
                    m.setAccessible(true);
                    m.invoke(dragon, player);
                    return;
                } catch (NoSuchMethodException ignored) {
                } catch (Throwable t) {
                    return;
                }
            }
        }
    }

    /** Stun for {@code ticks}; a negative count ({@link DragonMorphPolicy#BERK_STUN_FOREVER_TICKS}) lasts until death. */
    public static void stunFor(LivingEntity entity, int ticks) {
        if (entity == null || ticks == 0) return;
        PARALYZED.merge(entity, ticks, (old, add) -> old < 0 || add < 0 ? -1 : Math.max(old, add));
    }

    public static void paralyze(LivingEntity entity) {
        stunFor(entity, PARALYZE_TICKS);
    }

    public static boolean isParalyzed(LivingEntity entity) {
        return entity != null && PARALYZED.containsKey(entity);
    }

    /** On every living tick: no own movement while paralysed; falling goes on. */
    public static void freezeIfParalyzed(LivingEntity entity) {
        if (!isParalyzed(entity)) return;
        Vec3 d = entity.m_20184_();
        entity.m_20334_(0.0, Math.min(0.0, d.f_82480_), 0.0);
        entity.f_20900_ = 0f;
        entity.f_20902_ = 0f;
        entity.m_6862_(false);
        if (entity instanceof Mob mob && mob.m_21573_() != null) {
            mob.m_21573_().m_26573_();
        }
    }

    /** Once per server level tick: counts down the stuns in that level and drops the dead. */
    public static void freezeParalyzedIn(Level level) {
        if (level == null) return;
        Iterator<Map.Entry<LivingEntity, Integer>> it = PARALYZED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Integer> e = it.next();
            LivingEntity entity = e.getKey();
            if (entity.m_213877_() || !entity.m_6084_()) {
                it.remove();
                continue;
            }
            if (entity.m_9236_() != level || e.getValue() < 0) continue;
            int left = e.getValue() - 1;
            if (left <= 0) it.remove();
            else e.setValue(left);
        }
    }

    // ==================== HELPERS ====================

    /** Registry path of the dragon's type; "" when unknown. */
    private static String speciesOf(LivingEntity dragon) {
        if (dragon == null) return "";
        ResourceLocation key = EntityType.m_20613_(dragon.m_6095_());
        return key == null ? "" : DragonMorphPolicy.speciesOf(key.m_135815_());
    }

    private static void playClip(LivingEntity dragon, String clip) {
        if (dragon != null && clip != null) {
            GeckoLibAnimationBridge.triggerExact(dragon, clip);
        }
    }

    /** {@code dragonsofberk:<field name in lower case>}; null when not registered. */
    private static SoundEvent specialSound(String species) {
        String field = DragonMorphPolicy.berkSelfAbilitySoundField(species);
        if (field == null) return null;
        try {
            ResourceLocation id = new ResourceLocation(DragonMorphPolicy.BERK_NS, field.toLowerCase(java.util.Locale.ROOT));
            return ForgeRegistries.SOUND_EVENTS.containsKey(id) ? ForgeRegistries.SOUND_EVENTS.getValue(id) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static AttributeInstance attackOf(LivingEntity dragon) {
        try {
            return dragon == null ? null : dragon.m_21051_(Attributes.f_22281_);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void effect(LivingEntity t, MobEffect effect, int duration, int amplifier) {
        t.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, true));
    }

    /**
     * A public method of that name taking no argument or the one given (boolean or int); its
     * result, or null when missing or failing.
     */
    private static Object invoke(Object target, String name, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            if (args.length == 1) {
                Class<?> p = m.getParameterTypes()[0];
                boolean fits = (p == boolean.class && args[0] instanceof Boolean)
                        || (p == int.class && args[0] instanceof Integer) || p.isInstance(args[0]);
                if (!fits) continue;
            }
            try {
                return m.invoke(target, args);
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }
}
