package morph;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import morph.handler.MorphCreeperHandler;
import morph.handler.MorphGuardianHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class MorphCommonEventHandler {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<UUID, Integer> endermanAngerLevel = new ConcurrentHashMap<>();
    /** Sugar boost cooldown per player. */
    private static final Map<UUID, Integer> sugarBoostCooldown = new ConcurrentHashMap<>();
    /** Per-player ability key latch. */
    private static final Map<UUID, Boolean> abilityKeyLatch = new ConcurrentHashMap<>();
    /** Dragon auto stream state — tick counter + flags. */
    private static final Map<UUID, Integer> dragonStreamTicks = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> dragonStreamWarned = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> dragonStreamAuto = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> dragonStreamHit = new ConcurrentHashMap<>();
    /** Entity type → water mob result cache, filled by computeWaterMob. */
    private static final Map<EntityType<?>, Boolean> WATER_MOB_CACHE = new ConcurrentHashMap<>();
    /** Last troll stone state per player — the status message is sent only when it changes. */
    private static final Map<UUID, Boolean> TROLL_STONE_STATE = new ConcurrentHashMap<>();
    private static java.lang.reflect.Field AM_EAGLE_IDLE_FIELD;

    /** Attribute modifier id for the dragon stream movement speed bonus. */
    private static final java.util.UUID DRAGON_STREAM_SPEED_UUID =
        java.util.UUID.fromString("a3c9f0d2-4e6b-4f8a-9c1d-2e5b7a4f0c31");
    /** Active frost breaths: player UUID → tick counter (max 100). */
    private static final Map<UUID, Integer> frostBreathTicks = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> frostBreathSpawned = new ConcurrentHashMap<>();
    private static final Map<UUID, net.minecraft.world.entity.Entity> frostBreathEntity =
        new ConcurrentHashMap<>();
    /** Puffer state per player. */
    private static final Map<UUID, Integer> PUFFER_STATE = new ConcurrentHashMap<>();

    public static boolean isWaterMob(EntityType<?> entityType) {
        // Fixed types are matched first and never go through the cache or registry lookup below.
        if (entityType == EntityType.f_20490_ || entityType == EntityType.f_147039_ ||
            entityType == EntityType.f_20562_ || entityType == EntityType.f_20455_ ||
            entityType == EntityType.f_20563_ || entityType == EntityType.f_20480_ ||
            entityType == EntityType.f_147034_ || entityType == EntityType.f_20556_ ||
            entityType == EntityType.f_20519_ || entityType == EntityType.f_20489_ ||
            entityType == EntityType.f_20516_ || entityType == EntityType.f_20559_) {
            return true;
        }

        Boolean cached = WATER_MOB_CACHE.get(entityType);
        if (cached != null) return cached;
        Boolean computed = computeWaterMob(entityType);
        // A null result is not cached, so a type whose class cannot be resolved is retried on
        // every call and reads as not a water mob until it resolves.
        if (computed != null) WATER_MOB_CACHE.put(entityType, computed);
        return computed != null && computed;
    }

    /** Su mobu kararını hesaplar; null ise sınıf çözülemedi ve sonuç cache'lenmez. */
    private static Boolean computeWaterMob(EntityType<?> entityType) {
        // Any failure in the id lookup or the policy checks is swallowed, and the decision falls
        // through to the class check below.
        try {
            String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
            if (WATER_MOB_IDS.contains(entityId)) return true;
            // Dries-on-land is checked before the hybrid rule, so an id matching both counts as a
            // water mob.
            if (HybridAquaticPolicy.driesOnLand(entityId)) return true;
            if (HybridAquaticPolicy.isHybridAquatic(entityId)) return false;
        } catch (Throwable ignored) {}

        Class<?> entityClass = EntityClassResolver.classOfAny(entityType);
        // Null tells the caller the class was unknown, which keeps the answer out of the cache.
        if (entityClass == null) return null;
        return WaterAnimal.class.isAssignableFrom(entityClass);
    }

    public static boolean isSunBurningMob(EntityType<?> entityType) {
        return entityType == EntityType.f_20501_ ||
               entityType == EntityType.f_20530_ ||
               entityType == EntityType.f_20458_ ||
               entityType == EntityType.f_20562_ ||
               entityType == EntityType.f_20524_ ||
               entityType == EntityType.f_20481_ ||
               entityType == EntityType.f_20497_ ||
               entityType == EntityType.f_20509_;
    }

    public static boolean isWaterDamagingMob(EntityType<?> entityType) {
        return entityType == EntityType.f_20566_ ||
               entityType == EntityType.f_20551_ ||
               ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString().equals("alexsmobs:guster");
    }

    /**
     * Fire immunity: either the type list, or for Cobblemon types the
     * species' abilities. The variant may be null — then only the type list is used.
     */
    private static boolean isFireImmune(EntityType<?> entityType, MorphVariant variant) {
        // The type list wins outright; species abilities are consulted only for Cobblemon types
        // with a variant.
        if (isFireImmune(entityType)) return true;
        if (variant == null || !CobblemonSupport.isCobblemonType(entityType)) return false;
        String species = CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData());
        return CobblemonSupport.abilitiesForSpecies(species)
            .contains(MorphAbility.FIRE_IMMUNE);
    }

    private static boolean isFireImmune(EntityType<?> entityType) {
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        return entityType == EntityType.f_20551_ ||
               entityType == EntityType.f_20453_ ||
               entityType == EntityType.f_20468_ ||
               entityType == EntityType.f_20482_ ||
               entityType == EntityType.f_20496_ ||
               entityType == EntityType.f_20497_ ||
               entityType == EntityType.f_20500_ ||
               entityType == EntityType.f_20531_ ||
               entityId.equals("alexsmobs:riverwolf") ||
               entityId.equals("alexsmobs:toucan") ||
               entityId.equals("alexsmobs:guster") ||
               entityId.equals("alexsmobs:laviathan") ||
               entityId.equals("alexsmobs:cosmaw") ||
               entityId.equals("alexsmobs:void_worm") ||
               entityId.equals("alexsmobs:endergrade") ||
               entityId.equals("alexsmobs:warped_mosco") ||
               entityId.equals("alexsmobs:straddler");
    }

    private static boolean hasFallResistance(EntityType<?> entityType) {
        return entityType == EntityType.f_20553_ ||
               entityType == EntityType.f_20505_ ||
               entityType == EntityType.f_20452_ ||
               entityType == EntityType.f_20517_ ||
               entityType == EntityType.f_20555_ ||
               entityType == EntityType.f_20508_ ||
               entityType == EntityType.f_20549_ ||
               entityType == EntityType.f_20460_ ||
               entityType == EntityType.f_20490_;
    }

    private static boolean hasMagmaWalk(EntityType<?> entityType) {
        return entityType == EntityType.f_20482_ ||
               entityType == EntityType.f_20468_;
    }

    private static boolean isTrollMorph(EntityType<?> entityType) {
        return ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString().equals("iceandfire:troll");
    }

    /** Troll taş hâli: taşken yatay hareket durur, yukarı hız kesilir;
     *  sunucuda durum değişince oyuncuya mesaj gösterilir. */
    private static void trollSunStone(Player player) {
        boolean stone = TrollStoneState.compute(player);
        TrollStoneState.update(player, stone);
        if (stone) {
            // Only downward vertical motion is kept: min(0, y) turns a rise of 0.3 into 0 but
            // leaves a fall of -0.5 as it is.
            player.m_20334_(0, Math.min(0, player.m_20184_().f_82480_), 0);
            player.m_6862_(false);
            player.m_6858_(false);
            player.m_183634_();
            player.f_19864_ = true;
        }
        // The client stops here, so only the server records the last state and sends messages.
        if (player.m_9236_().f_46443_) return;
        // put returns the previous state. Null or false before a stone tick means the stone
        // message is sent once on entry, and the unstone message only when the player was stone
        // before.
        Boolean changed = TROLL_STONE_STATE.put(player.m_20148_(), stone);
        if (stone && (changed == null || !changed)) {
            player.m_5661_(Component.m_237115_("morph.ability.troll.stone"), true);
        } else if (!stone && changed != null && changed) {
            player.m_5661_(Component.m_237115_("morph.ability.troll.unstone"), true);
        }
    }

    private static void handleAlexsMobsProtections(Player player, EntityType<?> entityType, LivingHurtEvent event) {
        try {
            String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
            // This id list repeats the one in isFireImmune; keep both in step.
            if ((entityId.equals("alexsmobs:riverwolf") ||
                entityId.equals("alexsmobs:toucan") ||
                entityId.equals("alexsmobs:guster") ||
                entityId.equals("alexsmobs:laviathan") ||
                entityId.equals("alexsmobs:cosmaw") ||
                entityId.equals("alexsmobs:void_worm") ||
                entityId.equals("alexsmobs:endergrade") ||
                entityId.equals("alexsmobs:warped_mosco") ||
                entityId.equals("alexsmobs:straddler")) &&
                (event.getSource().m_276093_(DamageTypes.f_268468_) ||
                 event.getSource().m_276093_(DamageTypes.f_268631_) ||
                 event.getSource().m_276093_(DamageTypes.f_268546_))) {
                // Cancelling the hurt event also clears the fire overlay so it does not linger
                // after the blocked damage.
                event.setCanceled(true);
                MorphFireVisual.clear(player);
            }
        } catch (Exception ignored) {}
    }

    public static void clearPlayer(UUID uuid) {
        // Cross-mod handler'larda izolasyon: biri patlarsa diğerleri temizlensin.
        try { MorphCreeperHandler.clearPlayer(uuid); }
        catch (Throwable t) { try { LOGGER.warn("[Morph] CreeperHandler temizligi basarisiz: {}", t.toString()); } catch (Throwable ignored) {} }
        // Each handler has its own try, so one failing does not skip the rest. The inner try keeps
        // a failing logger from escaping either.
        try { MorphGuardianHandler.clearPlayer(uuid); }
        catch (Throwable t) { try { LOGGER.warn("[Morph] GuardianHandler temizligi basarisiz: {}", t.toString()); } catch (Throwable ignored) {} }

        endermanAngerLevel.remove(uuid);
        clearEndermanWaterState(uuid);
        SculptorGeomancy.clear(uuid);
        sugarBoostCooldown.remove(uuid);
        abilityKeyLatch.remove(uuid);
        TROLL_STONE_STATE.remove(uuid);
        PUFFER_STATE.remove(uuid);
        dragonStreamTicks.remove(uuid);
        dragonStreamWarned.remove(uuid);
        dragonStreamAuto.remove(uuid);
        dragonStreamHit.remove(uuid);
        // Işın sürücüsü ve AC ışın kanalı da temizlenir.
        try {
            // Both beam cleanups share one try, so if the first throws, the second does not run.
            ModdedMobAbilityHelper.clearBeamDriver(uuid);
            AcBeamChannel.clearFor(uuid);
        } catch (Throwable t) {
            LOGGER.warn("[Morph] AC isin surucusu temizligi basarisiz: {}", t.toString());
        }
        // Tutulan bir hedef varsa bırak.
        forceDropGrab(uuid);
    }


    // ===== Pençe / Dragon util =====

    /** Ice and Fire fire/ice/lightning ejderhası mı? */
    public static boolean isDragonMorphType(EntityType<?> type) {
        if (type == null) return false;
        ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // Only the path is compared, so any namespace using these three paths counts as a dragon
        // morph.
        String path = k.m_135815_();
        return path.equals("fire_dragon") ||
               path.equals("ice_dragon") ||
               path.equals("lightning_dragon");
    }

    public static boolean canClawGrab(EntityType<?> type) {
        return CarryCarriers.canGrab(type);
    }

    /** Oyuncunun mevcut morph'una göre taşıma stili; varsayılan CLAW. */
    private static CarryCarriers.Style carryStyle(Player player) {
        // The one-element array lets the lambda set the result. It stays CLAW when the player has
        // no morph capability.
        final CarryCarriers.Style[] s = {CarryCarriers.Style.CLAW};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
            .ifPresent(c -> _lambda$carryStyle$13(s, c));
        return s[0];
    }

    private static boolean isEagleCarrier(Player player) {
        return carryStyle(player) == CarryCarriers.Style.EAGLE;
    }

    /** Oyuncunun mevcut morph'una göre tutuş şekli; varsayılan CLAW. */
    private static CarryCarriers.Grip carryGrip(Player player) {
        final CarryCarriers.Grip[] g = {CarryCarriers.Grip.CLAW};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
            .ifPresent(c -> _lambda$carryGrip$14(g, c));
        return g[0];
    }

    private static net.minecraft.sounds.SoundEvent amEagleIdleSound() {
        try {
            // The reflected field is looked up once and reused. On failure it stays null and the
            // lookup is retried on the next call.
            if (AM_EAGLE_IDLE_FIELD == null) {
                Class<?> reg = Class.forName("com.github.alexthe666.alexsmobs.misc.AMSoundRegistry");
                AM_EAGLE_IDLE_FIELD = reg.getField("BALD_EAGLE_IDLE");
            }
            Object ro = AM_EAGLE_IDLE_FIELD.get(null);
            if (ro == null) return null;
            // The field holds a registry object whose get() returns the sound, so it is resolved
            // on every call.
            java.lang.reflect.Method get = ro.getClass().getMethod("get");
            Object se = get.invoke(ro);
            if (!(se instanceof net.minecraft.sounds.SoundEvent evt)) return null;
            return evt;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Yakala / bırak sesi — kartal taşıyıcıda AM kartal sesi (yoksa vanilla yedek), diğerlerinde vanilla ses. */
    private static void playGrabSound(Player player, boolean grabbed) {
        // With sounds turned off or a volume of 0 or below, no sound plays at all.
        if (!Config.CARRY_GRAB_SOUNDS.get()) return;
        float vol = Config.CARRY_GRAB_SOUND_VOLUME.get().floatValue();
        if (vol <= 0f) return;
        if (isEagleCarrier(player)) {
            net.minecraft.sounds.SoundEvent eagle = amEagleIdleSound();
            net.minecraft.sounds.SoundEvent snd = eagle != null
                ? eagle : net.minecraft.sounds.SoundEvents.f_12188_;
            // Grab and release are told apart by pitch: 1.05 on grab, 0.8 on release.
            player.m_5496_(snd, vol, grabbed ? 1.05f : 0.8f);
        } else {
            player.m_5496_(net.minecraft.sounds.SoundEvents.f_12316_, vol,
                0.7f);
        }
    }

    /** Morph'tan çıkışta oyuncunun etrafında parçacık + iki ses. */
    private static void playMorphExitFx(Player player, EntityType<?> formType) {
        // The cast requires a server level. Calling this on the client throws ClassCastException.
        net.minecraft.server.level.ServerLevel slevel =
            (net.minecraft.server.level.ServerLevel) player.m_9236_();
        double px = player.m_20185_();
        double py = player.m_20186_() + 1.0;
        double pz = player.m_20189_();
        // Twenty particles start one block above the feet, spread ±0.4 horizontally and 0 to 0.8
        // upward.
        for (int i = 0; i < 20; i++) {
            double ox = (slevel.f_46441_.m_188500_() - 0.5) * 0.8;
            double oy = slevel.f_46441_.m_188500_() * 0.8;
            double oz = (slevel.f_46441_.m_188500_() - 0.5) * 0.8;
            slevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123759_,
                px + ox, py + oy, pz + oz, 1, 0.1, 0.1, 0.1, 0.05);
        }
        player.m_5496_(net.minecraft.sounds.SoundEvents.f_12316_, 0.8f, 1.2f);
        player.m_5496_(net.minecraft.sounds.SoundEvents.f_12404_, 0.6f, 1.4f);
    }

    /** Tutulamaz hedef: oyuncular, MorphGrabPolicy'nin reddettikleri, Ender Dragon,
     *  Wither, IaF ejderhaları, myrmex kraliçesi ve AM void worm. */
    private static boolean isUngrabbable(net.minecraft.world.entity.LivingEntity target) {
        // Players are rejected before any registry or class-name lookup.
        if (target instanceof Player) return true;
        ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        String className = target.getClass().getName();
        // With no registry key, a null namespace is passed to the policy.
        if (MorphGrabPolicy.isUngrabbable(
            target instanceof AbstractVillager,
            typeKey != null ? typeKey.m_135827_() : null,
            className)) {
            return true;
        }
        if (target instanceof EnderDragon || target instanceof WitherBoss) return true;
        // This is a substring match on the runtime class name, while the other two must match
        // exactly.
        return className.contains("EntityDragonBase") ||
               className.equals("com.github.alexthe666.iceandfire.entity.EntityMyrmexQueen") ||
               className.equals("com.github.alexthe666.alexsmobs.entity.EntityVoidWorm");
    }

    // ===== Dragon auto-stream tick =====

    /** Otomatik ejderha nefes akışını ilerletir; yaşa göre süre dolunca bitirir. */
    private static void tickDragonStream(Player player, EntityType<?> entityType) {
        UUID uuid = player.m_20148_();
        // This method does nothing unless the auto flag is set.
        if (!dragonStreamAuto.getOrDefault(uuid, false)) return;

        int ticks = dragonStreamTicks.getOrDefault(uuid, 0);
        // The start sound plays only on the first tick of a stream, while the stored count is
        // still 0.
        if (ticks == 0) {
            // İlk tickte başlangıç sesi
            player.m_5496_(net.minecraft.sounds.SoundEvents.f_11874_, 0.9f, 0.55f);
        }
        ticks++;
        dragonStreamTicks.put(uuid, ticks);

        // Yaşa göre pulse aralığı.
        float[] ageFac = {0.0f};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap ->
            _lambda$tickDragonStream$15(ageFac, cap));
        int pulseEvery = MorphAbilityRouting.dragonPulseInterval(ageFac[0]);
        // pulseEvery must be positive, because a 0 interval makes the modulo throw
        // ArithmeticException.
        if (ticks % pulseEvery == 0) {
            ModdedMobAbilityHelper.dragonBreathStream(player, entityType);
        }
        // Akış bir hedefe ulaştıysa işaretle.
        if (breathTargetVisible(player)) {
            dragonStreamHit.put(uuid, true);
        }
        // Akış sırasında yaşa göre hız bonusu.
        applyDragonStreamSpeed(player, ageFac[0]);

        // Yaşa göre süre.
        int maxTicks = MorphAbilityRouting.dragonStreamTicks(ageFac[0]);
        // The state is removed before finishDragonStream runs, and the final tick count is passed
        // in.
        if (ticks >= maxTicks) {
            dragonStreamTicks.remove(uuid);
            dragonStreamAuto.remove(uuid);
            finishDragonStream(player, ticks);
        }
    }

    /** Hız bonusunu yeniler: eski modifier kaldırılır, yaş yeterliyse yenisi eklenir. */
    private static void applyDragonStreamSpeed(Player player, float ageFactor) {
        try {
            net.minecraft.world.entity.ai.attributes.AttributeInstance spd =
                player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
            if (spd == null) return;
            net.minecraft.world.entity.ai.attributes.AttributeModifier old =
                spd.m_22111_(DRAGON_STREAM_SPEED_UUID);
            // The old modifier is removed first so the same id is never added twice.
            if (old != null) spd.m_22130_(old);
            // At an age factor of 0.05 or below, no bonus is added, but the old one is still
            // removed.
            if (ageFactor > 0.05f) {
                // Yaşa göre %8 ile %40 arası.
                double pct = 0.08 + ageFactor * 0.32;
                spd.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    DRAGON_STREAM_SPEED_UUID, "dragon_stream_speed", pct,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        } catch (Throwable ignored) {}
    }

    private static void removeDragonStreamSpeed(Player player) {
        try {
            net.minecraft.world.entity.ai.attributes.AttributeInstance spd =
                player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
            if (spd == null) return;
            net.minecraft.world.entity.ai.attributes.AttributeModifier old =
                spd.m_22111_(DRAGON_STREAM_SPEED_UUID);
            if (old != null) spd.m_22130_(old);
        } catch (Throwable ignored) {}
    }

    /**
     * IaF ejderha roarı — yaş-spesifik ses (_CHILD/_TEEN/_ADULT_ROAR) yansımayla.
     * Fire/Ice/Lightning eşleşmesi.
     */
    private static net.minecraft.sounds.SoundEvent iafDragonRoar(EntityType<?> type, float ageFactor) {
        try {
            String prefix = null;
            if (MorphVariant.isIceAndFireDragon(type)) {
                ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(type);
                prefix = switch (k.m_135815_()) {
                    case "fire_dragon" -> "FIREDRAGON";
                    case "ice_dragon" -> "ICEDRAGON";
                    case "lightning_dragon" -> "LIGHTNINGDRAGON";
                    default -> null;
                };
            }
            if (prefix == null) return null;
            // Below 0.5 is CHILD, 0.5 up to 0.8 is TEEN, and 0.8 or more is ADULT. An ice dragon
            // at 0.75 reads ICEDRAGON_TEEN_ROAR.
            String age = ageFactor < 0.5 ? "CHILD" : ageFactor < 0.8 ? "TEEN" : "ADULT";
            String fieldName = prefix + "_" + age + "_ROAR";
            Class<?> reg = Class.forName("com.github.alexthe666.iceandfire.misc.IafSoundRegistry");
            java.lang.reflect.Field f = reg.getField(fieldName);
            // This static field is expected to be the SoundEvent itself. Anything else returns
            // null and falls back to the vanilla sound.
            Object se = f.get(null);
            if (!(se instanceof net.minecraft.sounds.SoundEvent evt)) return null;
            return evt;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Ejderha kükremesi; IaF sesi yoksa vanilla yedek ses çalınır. */
    private static void playDragonRoar(Player player, boolean pressed) {
        if (!Config.CARRY_ROAR_SOUNDS.get()) return;
        final EntityType<?>[] morphType = {null};
        final float[] age = {0.0f};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap ->
            _lambda$playDragonRoar$16(morphType, age, cap));
        net.minecraft.sounds.SoundEvent roar =
            morphType[0] != null ? iafDragonRoar(morphType[0], age[0]) : null;
        net.minecraft.sounds.SoundEvent snd = roar != null
            ? roar : net.minecraft.sounds.SoundEvents.f_11894_;
        // A press plays louder and at normal pitch (1.2 / 1.0); a release is quieter and lower
        // (0.9 / 0.85).
        player.m_5496_(snd, pressed ? 1.2f : 0.9f, pressed ? 1.0f : 0.85f);
    }

    /**
     * Frostmaw buz nefesini başlatır; bekleme süresinde veya zaten aktifken
     * oyuncuya mesaj gösterir.
     */
    private static void startFrostmawBreath(Player player) {
        UUID uuid = player.m_20148_();
        // The cooldown is checked before the active state, so the cooldown message takes priority.
        if (MorphManager.isAbilityOnCooldown(uuid, "frostmaw_breath")) {
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.cooldown"), true);
            return;
        }
        // A present key, even with the value 0, means a breath is already running.
        if (frostBreathTicks.containsKey(uuid)) {
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.active"), true);
            return;
        }
        // Süreç tickFrostmawBreath'ta ilerler.
        frostBreathTicks.put(uuid, 0);
        frostBreathSpawned.put(uuid, Boolean.TRUE);
        MorphFrostAbilityGate.open(player);
        ModdedMobAbilityHelper.frostmawIceBreath(player);
        // Cooldown süreç bittikten sonra tickFrostmawBreath'ta başlatılır.
    }

    /**
     * Aktif frostmaw nefesini 100 tick boyunca ilerletir; süre dolunca veya
     * morph değişince durdurur ve cooldown başlatır.
     */
    private static void tickFrostmawBreath(Player player, EntityType<?> entityType) {
        UUID uuid = player.m_20148_();
        Integer t = frostBreathTicks.get(uuid);
        if (t == null) return;
        boolean isFrostmaw = entityType != null &&
            "frostmaw".equals(ForgeRegistries.ENTITY_TYPES.getKey(entityType).m_135815_());

        // The count reaches 1 on the first tick after the start.
        int ticks = t + 1;

        if (isFrostmaw) {
            MowzieAbilityBridge.tickCapability(player);

            // Her 10 tickte efekt entity'si yoksa veya kaldırıldıysa yeniden oluştur.
            if (ticks % 10 == 0) {
                Entity alive = frostBreathEntity.get(uuid);
                // The effect entity is respawned if it was never stored or has since been removed.
                if (alive == null || alive.m_213877_()) {
                    Entity spawned = MowzieAbilityBridge.spawnEffectEntity(
                        player,
                        "com.bobmowzie.mowziesmobs.server.entity.effects.EntityIceBreath",
                        player.m_20299_(1f).m_82549_(player.m_20154_().m_82490_(1.0)),
                        false, 0.0);
                    if (spawned != null) frostBreathEntity.put(uuid, spawned);
                }
            }

            // Her 10 tickte bir nefes pulse'u.
            if (ticks % 10 == 0 && ticks < 100) {
                ModdedMobAbilityHelper.frostmawIceBreathPulse(player, false);
            }

            // Her tickte nefes izi.
            ModdedMobAbilityHelper.frostmawBreathTrail(player);
        }

        // Süre dolunca veya morph başka forma geçtiğinde durdur.
        if (!isFrostmaw || ticks >= 100) {
            frostBreathTicks.remove(uuid);
            frostBreathSpawned.remove(uuid);
            frostBreathEntity.remove(uuid);
            MorphFrostAbilityGate.close(player);
            MowzieAbilityBridge.deactivate(player, "ICE_BREATH_ABILITY");
            // The cooldown starts only here, once the breath has ended, not when it begins.
            MorphManager.setAbilityCooldown(uuid, "frostmaw_breath", 6);
        } else {
            frostBreathTicks.put(uuid, ticks);
        }
    }

}
