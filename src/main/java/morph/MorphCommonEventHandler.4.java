package morph;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class MorphCommonEventHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Map<UUID, Integer> dragonStreamTicks = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> dragonStreamWarned = new ConcurrentHashMap<>();
    // Nefes akisi otomatik olarak mi baslatildi?
    private static final Map<UUID, Boolean> dragonStreamAuto = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> dragonStreamHit = new ConcurrentHashMap<>();

    // Kavrama sistemi: oyuncu -> tuttugu varliklar
    private static final Map<UUID, java.util.List<Entity>> dragonGrabbed = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> grabGraceUntil = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> grabStartTick = new ConcurrentHashMap<>();

    // Nefes akisini otomatik baslat
    private static void startDragonStreamAuto(Player player) {
        UUID uuid = player.m_20148_();

        // Bekleme suresindeyse yalnizca bir kez uyar
        if (MorphManager.isAbilityOnCooldown(uuid, "dragon_breath_stream")) {
            // The warning is shown once per cooldown. The flag is cleared when a stream starts or
            // finishes, so the next cooldown warns again.
            if (!dragonStreamWarned.getOrDefault(uuid, false)) {
                dragonStreamWarned.put(uuid, true);
                player.m_5661_(Component.m_237115_("morph.ability.dragon.cooldown"), true);
            }
            return;
        }
        if (dragonStreamTicks.containsKey(uuid)) {
            player.m_5661_(Component.m_237115_("morph.ability.dragon.active"), true);
            return; // Akis zaten aktif
        }

        dragonStreamAuto.put(uuid, true);
        // An entry in dragonStreamTicks marks the stream as active. The check above relies on it
        // to refuse a second start.
        dragonStreamTicks.put(uuid, 0);
        dragonStreamWarned.remove(uuid);
        // Clearing the flag here keeps a stale hit from a short earlier stream from counting
        // toward this stream's cooldown.
        dragonStreamHit.remove(uuid);
        playDragonRoar(player, true);
        player.m_5661_(Component.m_237110_(dragonStreamStartKey(player), dragonStreamSeconds(player)), true);
    }

    private static boolean breathTargetVisible(Player player) {
        try {
            Vec3 look = player.m_20154_();
            Vec3 eye = player.m_20299_(1.0F);
            double range = 26.0;
            // The search box reaches 26 in every direction around the player's box. The player
            // itself is excluded, and each remaining entity must also pass the cone test with the
            // same range. Any error counts as not visible.
            for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(range), t -> t != player && t.m_6084_() && !t.m_5833_())) {
                Vec3 d = e.m_146892_().m_82546_(eye);
                if (MorphAbilityRouting.inBreathCone(look.f_82479_, look.f_82480_, look.f_82481_,
                        d.f_82479_, d.f_82480_, d.f_82481_, range)) return true;
            }
        } catch (Throwable ignored) { swallowDiag_CE("nefes-koni", "?", ignored); }
        return false;
    }

    /** Ejderhanin yasina gore nefes akisinin suresi (saniye, metin olarak). */
    private static String dragonStreamSeconds(Player player) {
        // Age stays 1.0 when there is no capability or variant, or when the factor is not
        // positive.
        float age = 1.0F;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap != null && cap.getCurrentVariant() != null) {
                float f = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
                if (f > 0F) age = f;
            }
        } catch (Throwable ignored) {}
        double secs = MorphAbilityRouting.dragonStreamTicks(age) / 20.0;
        // Rounded to whole seconds with Locale.ROOT, so digits do not depend on the server locale.
        // For example, 150 ticks is 7.5 s and shows as "8".
        return String.format(Locale.ROOT, "%.0f", secs);
    }

    /**
     * Elemente ozel baslangic mesaji anahtari (ates/buz/yildirim); ceviri yoksa taban anahtar.
     */
    private static String dragonStreamStartKey(Player player) {
        String base = "morph.ability.dragon.stream_start";
        try {
            var type = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .resolve().map(IMorphCapability::getCurrentMorph).orElse(null);
            if (type == null) return base;
            String path = ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
            String element = switch (path) {
                case "fire_dragon" -> "fire";
                case "ice_dragon" -> "ice";
                case "lightning_dragon" -> "lightning";
                default -> null;
            };
            if (element == null) return base;
            String elem = base + "." + element;
            // The element-specific key is used only when the current language has a translation
            // for it. Any failure, including a type missing from the registry, falls back to the
            // base key.
            return Language.m_128107_().m_6722_(elem) ? elem : base;
        } catch (Throwable ignored) {
            swallowDiag_CE("kanal-sure", "?", ignored);
            return base;
        }
    }

    private static void finishDragonStream(Player player, int ticks) {
        UUID uuid = player.m_20148_();

        // This runs before the map entries are cleared.
        removeDragonStreamSpeed(player);

        dragonStreamTicks.remove(uuid);
        dragonStreamWarned.remove(uuid);
        dragonStreamAuto.remove(uuid);
        // Streams shorter than 6 ticks end silently, with no cooldown. Their hit flag stays in the
        // map until the next start clears it.
        if (ticks >= 6) {
            // A missing hit entry counts as no hit, so the 15 cooldown is applied only after a
            // recorded hit.
            boolean hit = Boolean.TRUE.equals(dragonStreamHit.remove(uuid));
            // Bekleme suresi yalnizca bir hedef vurulduysa uygulanir
            if (hit) {
                MorphManager.setAbilityCooldown(uuid, "dragon_breath_stream", 15);
            }
            playDragonRoar(player, false);
            player.m_5661_(Component.m_237115_(
                    hit ? "morph.ability.dragon.stream_end" : "morph.ability.dragon.stream_end_no_target"), true);
        }
    }

    /** Varlik herhangi bir oyuncu tarafindan tutuluyor mu? */
    private static boolean isEntityGrabbed(Entity target) {
        for (java.util.List<Entity> list : dragonGrabbed.values()) {
            if (list.contains(target)) return true;
        }
        return false;
    }

    /**
     * Oyuncunun ayni anda kac varlik tutabilecegi; tek hedef ayari aciksa en fazla 1.
     */
    private static int grabCapacity(Player player) {
        // Starts at 1 when the player has no morph capability. The single-target setting, which
        // defaults to on, clamps the capacity to 1 whatever carryCapacity returns.
        int[] n = {1};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap ->
            n[0] = MorphCarryRules.carryCapacity(MorphManager.getLootBonus(cap.getCurrentMorph())));
        if (boolConf(Config.CARRY_SINGLE_TARGET, true)) n[0] = Math.min(n[0], 1);
        return n[0];
    }

    private static boolean boolConf(ForgeConfigSpec.BooleanValue v, boolean def) {
        // A null setting or a failed read yields the given default.
        try { return v == null ? def : v.get(); } catch (Throwable ignored) { swallowDiag_CE("tasima-kapasite", "?", ignored); return def; }
    }

    /** Tasinan varlik basina yavaslama carpani (1.0 = normal), alt siniri ayardan gelir. */
    public static float carrySlowFactor(UUID playerId) {
        java.util.List<Entity> l = dragonGrabbed.get(playerId);
        if (l == null || l.isEmpty()) return 1f;
        double per = doubleConf(Config.CARRY_SLOW_PER_ENTITY, 0.12);
        double floor = doubleConf(Config.CARRY_SLOW_FLOOR, 0.50);
        // The floor is capped at 1.0, so a floor above 1 cannot speed the carrier up. With per
        // 0.12 and floor 0.50, three held entities give 1 - 0.36 = 0.64, and five give 0.40, which
        // is raised to 0.50. A player with no entry or an empty list always gets 1.0.
        return (float) Math.max(Math.min(1.0, floor), 1.0 - per * l.size());
    }

    private static double doubleConf(ForgeConfigSpec.DoubleValue v, double def) {
        try { return v == null ? def : v.get(); } catch (Throwable ignored) { swallowDiag_CE("tasima-kapasite", "?", ignored); return def; }
    }

    /** Tasiyicinin boyutlari [w,h]: once morph olculeri, yoksa oyuncunun kendi kutusu. */
    public static float[] carrierSize(Player player) {
        float w = 0F, h = 0F;
        try {
            w = player.getPersistentData().m_128457_("morph_width");
            h = player.getPersistentData().m_128457_("morph_height");
        } catch (Throwable ignored) { swallowDiag_CE("tasiyici-olcu", "?", ignored); }
        if (w <= 0F) w = player.m_20205_();
        if (h <= 0F) h = player.m_20206_();
        // A stored size of 0 or below, or none at all, falls back to the player's own box. Each
        // side is kept at least 0.2 wide and 0.4 tall.
        return new float[]{Math.max(0.2F, w), Math.max(0.4F, h)};
    }

    /**
     * Boyut kapisi: hedefin skoru tasiyicinin skoruna gore izin verilen orani asiyorsa reddeder.
     * Ejderha morph'larinda oran yasa gore ayarlanir.
     */
    public static boolean canCarrySize(Player player, Entity target) {
        double ratio = doubleConf(Config.CARRY_MAX_SIZE_RATIO, 1.5);
        boolean dragon = false;
        // Age stays 0 for non-dragon morphs and for dragons without a variant. carrySizeRatio
        // receives it either way.
        float age = 0f;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap != null && cap.getCurrentMorph() != null) {
                var mt = cap.getCurrentMorph();
                dragon = isDragonMorphType(mt);
                if (dragon && cap.getCurrentVariant() != null) {
                    age = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
                }
            }
        } catch (Throwable ignored) { swallowDiag_CE("binek-kapisi", "?", ignored); }
        ratio = MorphAbilityRouting.carrySizeRatio(dragon, age, ratio);
        float[] c = carrierSize(player);
        double carrier = MorphAbilityRouting.carrySizeScore(c[0], c[1]);
        double tgt = MorphAbilityRouting.carrySizeScore(target.m_20205_(), target.m_20206_());
        return MorphAbilityRouting.canCarryBySize(carrier, tgt, ratio);
    }

    /**
     * Kavrama menzili: tasinan her varlikla kisalir (en az min ile taban arasi),
     * ayar aciksa tasiyici boyutuna gore olceklenir.
     */
    public static double grabRange(Player player) {
        double base = doubleConf(Config.CARRY_GRAB_MAX_DISTANCE, 3.5);
        double per = doubleConf(Config.CARRY_GRAB_RANGE_PER_ENTITY, 0.7);
        double min = doubleConf(Config.CARRY_GRAB_RANGE_MIN, 1.5);
        int inArms = 0;
        java.util.List<Entity> l = dragonGrabbed.get(player.m_20148_());
        if (l != null) inArms = l.size();
        // The lower bound is min(base, min), so a configured min above base can never lift the
        // range past base. With 3.5, 0.7 and 1.5, two held entities give 2.1 and three give 1.4,
        // which is raised to 1.5.
        double r = Math.max(Math.min(base, min), base - per * inArms);
        if (boolConf(Config.CARRY_GRAB_SIZE_SCALE, true)) {
            float[] c = carrierSize(player);
            // A carrier whose larger side is 1.8 keeps the range unchanged. A carrier 3.6 tall
            // would give 2.0, doubling 2.1 to 4.2. The clamp below keeps the factor within
            // 0.6..2.0.
            double scale = Math.max(c[0], c[1]) / 1.8; // referans boy; buyuk -> uzun, kucuk -> kisa
            scale = Math.max(0.6, Math.min(2.0, scale));
            r *= scale;
        }
        return r;
    }

    // Sahibine bagli MCA koylusunun envanterini egilip bos elle acar
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBoundVillagerInventory(PlayerInteractEvent.EntityInteract event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        Player player = event.getEntity();
        if (player == null || player.m_5833_()) return;

        // Yalnizca egilirken
        if (!player.m_6144_()) return;

        // Iki el de bos olmali
        if (!player.m_21205_().m_41619_() || !player.m_21206_().m_41619_()) return;

        Entity target = event.getTarget();
        if (target == null || !McaSupport.isMcaVillager(target)) return;

        if (!McaSupport.isBoundToOwner(target, player)) {
            return;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // The event is cancelled only when a menu actually opens. Otherwise the other handlers
            // still see it.
            if (target instanceof MenuProvider provider) {
                event.setCanceled(true);
                serverPlayer.m_5893_(provider);
            }
        }
    }

    // Bos elle varlik kavrama
    @SubscribeEvent
    public static void onGrabEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        Player player = event.getEntity();
        if (player.m_5833_()) return;

        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            if (!canClawGrab(cap.getCurrentMorph())) return;

            // Ana el bos olmali
            if (!player.m_21205_().m_41619_()) return;

            Entity target = event.getTarget();

            // Evcil varliklar yalnizca sahibi tarafindan ve otururken tasinabilir
            if (target instanceof OwnableEntity) {
                boolean isOwner = isOwnedByPlayer(target, player);
                boolean isSitting = false;
                if (target instanceof TamableAnimal tamable) {
                    isSitting = tamable.m_21825_();
                }
                // An OwnableEntity that is not a TamableAnimal never passes here, because
                // isSitting stays false.
                if (!isOwner || !isSitting) return;
            }

            if (target instanceof LivingEntity living) {
                if (living.getPersistentData().m_128471_("BoundVillagerMorph")) {
                    return; // onBoundVillagerInventory ele alir
                }
                if (grabTarget(player, living)) {
                    event.setCanceled(true);
                }
            }
        });
    }

    private static boolean isOwnedByPlayer(Entity target, Player player) {
        if (target == null || player == null) return false;
        if (target instanceof OwnableEntity ownable) {
            UUID owner = ownable.m_21805_();
            // A target with no owner is never counted as owned.
            return owner != null && owner.equals(player.m_20148_());
        }
        return false;
    }

    // Binilebilir varliga bos elle veya uygun esya ile binme
    @SubscribeEvent
    public static void onMountEntity(PlayerInteractEvent.EntityInteract event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        if (!mountRideableEnabled()) return;
        Player player = event.getEntity();
        if (player == null || !player.m_6084_() || player.m_5833_()) return;
        if (player.m_20159_()) return;                          // zaten biniyor
        Entity target = event.getTarget();
        if (target == null || target == player) return;
        if (McaSupport.isMcaVillager(target)) return;           // MCA koylusune binilmez
        java.util.List<Entity> g = dragonGrabbed.get(player.m_20148_());
        // Only this player's held list is checked here, not other players'.
        if (g != null && g.contains(target)) return;            // tutulan varliga binilmez
        EntityType<?> morphType = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
            .resolve().map(IMorphCapability::getCurrentMorph).orElse(null);
        // An empty hand with a claw-grab morph belongs to onGrabEntity, so no riding happens.
        if (player.m_21205_().m_41619_() && canClawGrab(morphType)) return; // bos el kavramaya kalir
        if (!isMountableTarget(target)) return;

        // Sneaking is left to the villager inventory handler and to normal interaction.
        if (player.m_6144_()) return;                           // egilirken binilmez

        // Korunan bir esya elindeyse binme
        ResourceLocation heldKey = ForgeRegistries.ITEMS.getKey(player.m_21205_().m_41720_());
        if (MorphMountPolicy.protectedItem(heldKey == null ? null : heldKey.toString())) return;

        // Hayvanin yemi eldeyse normal etkilesim calissin
        if (target instanceof Animal a
                && !player.m_21205_().m_41619_() && a.m_6898_(player.m_21205_())) return;

        // If riding fails, the event stays uncancelled and normal interaction continues.
        if (!player.m_20329_(target)) return;

        event.setCanceled(true);
        player.m_5661_(Component.m_237110_("morph.mount.riding", target.m_7755_()), true);
    }

    /** Binek ozelligi acik mi (Config.MOUNT_RIDEABLE). */
    private static boolean mountRideableEnabled() {
        // A read failure leaves mounting enabled.
        try { return Config.MOUNT_RIDEABLE.get(); } catch (Throwable ignored) { swallowDiag_CE("binek-kapisi", "?", ignored); return true; } // okunamazsa acik
    }

    /**
     * Hedefe binilebilir mi? Karar MorphMountPolicy'ye ve ek binek listesine birakilir.
     */
    private static boolean isMountableTarget(Entity target) {
        if (!(target instanceof LivingEntity)) return false;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (id == null) return false;
        // Only Enemy instances are reported as hostile. Non-living targets are refused before any
        // policy lookup.
        boolean hostile = target instanceof Enemy;
        return MorphMountPolicy.isMountable(id.toString(), true, hostile, mountExtraRideable());
    }

    /** Ayardaki ek binilebilir varlik kimlikleri (kirpilmis, kucuk harf); hata olursa bos. */
    private static Collection<String> mountExtraRideable() {
        try {
            java.util.List<? extends String> raw = Config.MOUNT_EXTRA_RIDEABLE.get();
            java.util.List<String> out = new ArrayList<>();
            for (String s : raw) {
                if (s == null) continue;
                String t = s.trim().toLowerCase(Locale.ROOT);
                // Null and blank entries are dropped, so the policy only sees trimmed, lower-case
                // ids. A read failure gives an empty list.
                if (!t.isEmpty()) out.add(t);
            }
            return out;
        } catch (Throwable ignored) { swallowDiag_CE("kavrama-ani", "?", ignored); return java.util.List.of(); }
    }

    /**
     * Canliyi kavrar; zaten tutuluyorsa birakir. Yalnizca sunucu tarafinda calisir.
     */
    private static boolean grabTarget(Player player, LivingEntity livingTarget) {
        if (player == null || livingTarget == null) return false;

        if (player.m_9236_().f_46443_) return false; // yalnizca sunucu

        Entity target = livingTarget;

        // Ungrabbable targets are refused before the release toggle, so they cannot be released
        // through this path either.
        if (isUngrabbable(livingTarget)) {
            player.m_5661_(Component.m_237115_("morph.grab.cant"), true);
            return false;
        }

        // This toggle runs before the range, size and capacity checks, so a held entity can be
        // released from any distance and even when the carrier is at capacity. Lists of every
        // player are searched, not only this player's.
        if (isEntityGrabbed(target)) {
            releaseOneGrab(player, target);
            return true;
        }

        double range = grabRange(player);
        // Distance is measured between m_20182_ points against the size-scaled range. The message
        // shows that range with one decimal.
        if (player.m_20182_().m_82554_(target.m_20182_()) > range) {
            player.m_5661_(Component.m_237110_("morph.grab.too_far",
                    String.format(Locale.ROOT, "%.1f", range)), true);
            return false;
        }

        // Boyut kapisi: reddedilme nedeni kayda yazilir
        if (!canCarrySize(player, target)) {
            float[] car = carrierSize(player);
            LOGGER.info("[MorphGrab] '{}' reddedildi: kendinden buyuk (hedef {}x{} > tasiyici {}x{})",
                    target.m_7755_().getString(),
                    String.format(Locale.ROOT, "%.2f", target.m_20205_()),
                    String.format(Locale.ROOT, "%.2f", target.m_20206_()),
                    String.format(Locale.ROOT, "%.2f", car[0]),
                    String.format(Locale.ROOT, "%.2f", car[1]));
            player.m_5661_(Component.m_237115_("morph.grab.too_big"), true);
            return false;
        }

        // Kapasite: ayni anda kac varlik tutulabilir
        java.util.List<Entity> heldList = dragonGrabbed.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>());
        if (heldList.size() >= grabCapacity(player)) {
            player.m_5661_(Component.m_237115_("morph.grab.full"), true);
            return false;
        }

        heldList.add(target);
        target.m_20242_(true); // tutulurken yercekimi kapali
        target.m_20334_(0.0, 0.0, 0.0);

        // Both ticks are per player, not per target, so every new grab overwrites the window of
        // earlier grabs.
        grabGraceUntil.put(player.m_20148_(), player.f_19797_ + grabGraceTicks());
        grabStartTick.put(player.m_20148_(), player.f_19797_);

        sendGrabAnim(player, true);
        playGrabSound(player, true);
        player.m_5661_(grabMessage(player, target), true);
        return true;
    }

    /** Kavrama mesaji (hedef adiyla). */
    private static Component grabMessage(Player player, Entity target) {
        String name = target.m_7755_().getString();
        String suffix = MorphAbilityRouting.grabMessageSuffix(holdGripName(player, target));
        String key = "morph.grab.grabbed" + suffix;
        // Ekli anahtarin cevirisi yoksa taban anahtara don
        try {
            if (!suffix.isEmpty() && !Language.m_128107_().m_6722_(key)) {
                key = "morph.grab.grabbed";
            }
        } catch (Throwable ignored) { swallowDiag_CE("kavrama-menzil", "?", ignored); }
        key = "morph.grab.grabbed";
        return Component.m_237110_(key, name);
    }

    /** Secilen tutma noktasinin kavrama adi (or. CLAW/TALON) veya null (secilemezse/hata). */
    private static String holdGripName(Player player, Entity target) {
        try {
            if (player == null || target == null) return null;
            var morphType = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .resolve().map(IMorphCapability::getCurrentMorph).orElse(null);
            if (morphType == null) return null;
            MorphHoldAnchors.Kind kind = anchorKind(player, morphType);
            // The dragon render size is only looked up for the DRAGON kind. Other kinds pass 0.
            float dragonScale = kind == MorphHoldAnchors.Kind.DRAGON ? dragonRenderSize(player) : 0f;
            java.util.List<MorphHoldAnchors.Anchor> anchors = MorphHoldAnchors.anchors(kind,
                    player.m_20205_(), player.m_20206_(), dragonScale,
                    target.m_20205_(), target.m_20206_(), !player.m_20096_(), 0.0, mouthFlightStretch());
            MorphHoldAnchors.Anchor a = kind == MorphHoldAnchors.Kind.DRAGON
                    ? MorphHoldAnchors.chooseDragonHold(anchors)
                    : MorphHoldAnchors.chooseHold(anchors, MorphHoldAnchors.preySize(target.m_20205_(), target.m_20206_()),
                            MorphHoldAnchors.preferredTier(kind));
            if (a == null) return null;
            String grip = a.part().gripName();
            // Pence tutusu, tasiyicinin kavrama tipi TALON ise TALON olarak adlandirilir
            if ("CLAW".equals(grip) && CarryCarriers.grip(morphType) == CarryCarriers.Grip.TALON) {
                grip = "TALON";
            }
            return grip;
        } catch (Throwable ignored) { swallowDiag_CE("kavrama-menzil", "?", ignored); return null; }
    }

}
