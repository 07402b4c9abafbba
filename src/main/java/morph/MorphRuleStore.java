/*
 * Holds rule settings in two levels of cache: config-derived layers that are built once and kept
 * until invalidateAll, and per-player merged settings keyed by UUID. Personal overrides are stored
 * as string lists and one flag under a Rules compound inside the player's tag in MorphSavedData;
 * reads parse these lists, and writes rewrite them whole. Every write goes through finish, which
 * drops the player's cache, marks the saved data dirty and sends the fresh hand rules to that
 * player. Queries such as restricted resolve the current morph id and evaluate it against the
 * merged settings.
 */
package morph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Kural ayarlarının (kısıtlamalar, el görünürlüğü, uyku) sunucu tarafı deposu.
 * Config katmanlarını ve oyuncu başına kişisel geçersiz kılmaları önbellekte tutar;
 * kişisel kurallar MorphSavedData içindeki oyuncu etiketinde saklanır.
 */
public final class MorphRuleStore {

    /**
     * Rules names the compound in the player's saved tag; the other three keys name entries inside
     * that compound.
     */
    private static final String TAG_RULES = "Rules";
    private static final String TAG_RESTRICTIONS = "Restrictions";
    private static final String TAG_HAND_GLOBAL = "HandGlobal";
    private static final String TAG_HAND = "Hand";

    // Config'den kurulan katmanlar; invalidateAll çağrılana dek önbellekte kalır.
    private static volatile MorphRestrictions.Layer configBase;
    private static volatile MorphHandRules.Settings configHand;
    private static volatile MorphSleepRules.Rules configSleep;

    /**
     * Per-player merged settings. An entry stays until invalidate or invalidateAll is called, so
     * changed config values are only picked up after one of those.
     */
    private static final Map<UUID, MorphRestrictions.Settings> RESTRICTIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, MorphHandRules.Settings> HANDS = new ConcurrentHashMap<>();

    private MorphRuleStore() {}

    // ---- config/önbellek yönetimi ------------------------------------------

    /** Tüm önbelleği atar; sonraki okumada config'den yeniden kurulur. */
    public static void invalidateAll() {
        // Clearing both levels together keeps per-player entries from holding on to an old config
        // layer.
        configBase = null;
        configHand = null;
        configSleep = null;
        RESTRICTIONS.clear();
        HANDS.clear();
    }

    /** Tek oyuncunun önbelleklerini atar. */
    public static void invalidate(UUID uuid) {
        if (uuid == null) return;
        RESTRICTIONS.remove(uuid);
        HANDS.remove(uuid);
    }

    public static MorphRestrictions.Layer configBase() {
        MorphRestrictions.Layer cached = configBase;
        if (cached != null) return cached;
        MorphRestrictions.Layer built;
        try {
            built = MorphRestrictions.parseLayer(
                    Config.RESTRICTIONS_PER_MOB.get(),
                    Config.RESTRICTION_DEFAULTS.get());
        } catch (Throwable notLoaded) {
            // The fallback is cached like a real result, so it stays in use until invalidateAll,
            // even after the config has loaded. The same holds for the hand and sleep fallbacks.
            built = MorphRestrictions.Layer.EMPTY; // config henüz yüklenmemiş
        }
        configBase = built;
        return built;
    }

    public static MorphHandRules.Settings configHand() {
        MorphHandRules.Settings cached = configHand;
        if (cached != null) return cached;
        MorphHandRules.Settings built;
        try {
            built = MorphHandRules.config(
                    Config.HAND_VISIBLE.get(),
                    Config.HAND_VISIBLE_PER_MOB.get());
        } catch (Throwable notLoaded) {
            // Without config, the hand default is visible with no per-mob entries, which is the
            // same value a null player gets from hand.
            built = MorphHandRules.config(true, List.of());
        }
        configHand = built;
        return built;
    }

    public static MorphSleepRules.Rules sleepRules() {
        MorphSleepRules.Rules cached = configSleep;
        if (cached != null) return cached;
        MorphSleepRules.Rules built;
        try {
            built = MorphSleepRules.parse(
                    Config.SLEEP_ALLOWED.get(),
                    Config.SLEEP_ALLOWED_PER_MOB.get());
        } catch (Throwable notLoaded) {
            built = MorphSleepRules.Rules.EMPTY;
        }
        configSleep = built;
        return built;
    }

    public static boolean restrictionsEnabled() {
        try {
            return Config.RULES_ENABLED.get();
        } catch (Throwable notLoaded) {
            // Both this flag and the player-override flag default to true when the config cannot
            // be read.
            return true;
        }
    }

    public static boolean playerOverridesAllowed() {
        try {
            return Config.RULES_PLAYER_OVERRIDES.get();
        } catch (Throwable notLoaded) {
            return true;
        }
    }

    // ---- oyuncunun etkin durumu --------------------------------------------

    public static MorphRestrictions.Settings restrictions(ServerPlayer player) {
        // A null player gets a fresh, disabled settings object with empty layers, and it is not
        // cached.
        if (player == null) return new MorphRestrictions.Settings(false, MorphRestrictions.Layer.EMPTY, MorphRestrictions.Layer.EMPTY);
        MorphRestrictions.Settings cached = RESTRICTIONS.get(player.m_20148_());
        if (cached != null) return cached;
        // When player overrides are off, the stored list is ignored but not erased, so turning the
        // option back on restores it.
        MorphRestrictions.Layer personal = playerOverridesAllowed()
                ? MorphRestrictions.parseLayer(readList(player, TAG_RESTRICTIONS), List.of())
                : MorphRestrictions.Layer.EMPTY;
        MorphRestrictions.Settings built = new MorphRestrictions.Settings(
                restrictionsEnabled(), configBase(), personal);
        RESTRICTIONS.put(player.m_20148_(), built);
        return built;
    }

    public static MorphHandRules.Settings hand(ServerPlayer player) {
        if (player == null) return MorphHandRules.config(true, List.of());
        MorphHandRules.Settings cached = HANDS.get(player.m_20148_());
        if (cached != null) return cached;
        MorphHandRules.Settings base = configHand();
        // personalGlobal stays null, meaning no personal choice, unless the Rules tag carries
        // HandGlobal.
        Boolean personalGlobal = null;
        Map<String, Boolean> personalPerMob = Map.of();
        if (playerOverridesAllowed()) {
            CompoundTag rules = rulesTag(player);
            if (rules != null && rules.m_128425_(TAG_HAND_GLOBAL, 99)) {
                personalGlobal = rules.m_128471_(TAG_HAND_GLOBAL);
            }
            personalPerMob = MorphHandRules.parse(readList(player, TAG_HAND));
        }
        MorphHandRules.Settings built = new MorphHandRules.Settings(
                base.configGlobal(), base.configPerMob(), personalGlobal, personalPerMob);
        HANDS.put(player.m_20148_(), built);
        return built;
    }

    // ---- morph sorguları ---------------------------------------------------

    /**
     * Sunucu tarafında, oyuncunun aktif morph'una verilen türde kısıtlama uygulanıyor mu.
     * İstemci tarafında ve morph yokken false.
     */
    public static boolean restricted(Player player, MorphRestrictions.Kind kind) {
        // Client-side levels always answer false, as does any player object that is not a
        // ServerPlayer.
        if (player == null || kind == null || player.m_9236_() == null || player.m_9236_().f_46443_) return false;
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        String id = morphId(player);
        if (id == null) return false;
        // handless is computed here for the morph id and passed along with the kind to the merged
        // settings.
        return restrictions(serverPlayer).restricted(id, kind, handless(id));
    }

    /** Morph elsiz sayılıyor mu; anatomi kısıtlamaları kapalıysa her zaman false. */
    public static boolean handless(String morphId) {
        if (morphId == null || !anatomyEnabled()) return false;
        try {
            // A mob counts as handless when MorphAnatomy finds no hands, given the configured
            // handless and handed lists.
            return !MorphAnatomy.hasHands(morphId, Config.HANDLESS_MOBS.get(), Config.HANDED_MOBS.get());
        } catch (Throwable notLoaded) {
            return MorphAnatomy.handless(morphId); // config yüklenmemişse varsayılan sınıflandırma
        }
    }

    public static boolean anatomyEnabled() {
        try {
            return Config.ANATOMY_RESTRICTIONS.get();
        } catch (Throwable notLoaded) {
            return true;
        }
    }

    /** Aktif morph'un kayıt kimliği ("minecraft:zombie"); morph yoksa null. */
    public static String morphId(Player player) {
        EntityType<?> morph = currentMorph(player);
        if (morph == null) return null;
        // The id comes from the Forge entity registry, and a type missing from it yields null.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(morph);
        return key == null ? null : key.toString();
    }

    /** Aktif morph türü; capability veya morph yoksa null. */
    public static EntityType<?> currentMorph(Player player) {
        if (player == null) return null;
        try {
            return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .filter(cap -> cap != null && cap.getCurrentMorph() != null)
                    .map(IMorphCapability::getCurrentMorph)
                    .orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ---- görünümler --------------------------------------------------------

    /**
     * Config ve kişisel katmanlarda geçen her mob için etkin kısıtlamalar,
     * kimliğe göre sıralı.
     */
    public static Map<String, Set<MorphRestrictions.Kind>> overrideTable(ServerPlayer player) {
        MorphRestrictions.Settings settings = restrictions(player);
        // Ids from both layers are merged without duplicates and sorted as strings, so
        // "minecraft:cow" comes before "minecraft:zombie" whichever layer named it. A null player
        // gets empty layers and so an empty map.
        Set<String> ids = new LinkedHashSet<>(settings.base().perMob().keySet());
        ids.addAll(settings.personal().perMob().keySet());
        List<String> sorted = new ArrayList<>(ids);
        Collections.sort(sorted); // kararlı sıralama
        Map<String, Set<MorphRestrictions.Kind>> out = new LinkedHashMap<>();
        for (String id : sorted) {
            out.put(id, settings.activeFor(id, handless(id)));
        }
        return out;
    }

    /** Etkin el görünürlüğü geçersiz kılmaları. */
    public static Map<String, Boolean> handOverrides(ServerPlayer player) {
        return hand(player).effectiveOverrides();
    }

    // ---- yazma -------------------------------------------------------------

    public static void setRestriction(ServerPlayer target, String mobId, MorphRestrictions.Kind kind,
                                      boolean value) {
        // The write happens even when player overrides are disabled. The stored list is read
        // directly, not from the cache.
        if (target == null || kind == null) return;
        // The personal layer is rebuilt from the stored list and the whole stored list is
        // replaced.
        MorphRestrictions.Layer personal = MorphRestrictions.parseLayer(
                readList(target, TAG_RESTRICTIONS), List.of()).with(mobId, kind, value);
        writeList(target, TAG_RESTRICTIONS, MorphRestrictions.format(personal));
        finish(target);
    }

    public static void resetRestrictions(ServerPlayer target) {
        if (target == null) return;
        // An empty list makes writeList remove the Restrictions key instead of storing an empty
        // list.
        writeList(target, TAG_RESTRICTIONS, List.of());
        finish(target);
    }

    public static void setHand(ServerPlayer target, String mobId, Boolean value) {
        if (target == null) return;
        MorphHandRules.Settings base = hand(target);
        CompoundTag stored = rulesTag(target);
        Boolean storedGlobal = stored != null && stored.m_128425_(TAG_HAND_GLOBAL, 99)
                ? stored.m_128471_(TAG_HAND_GLOBAL) : null;
        // Personal state is rebuilt from the stored tag rather than from the cached settings; only
        // the config parts of base are reused.
        MorphHandRules.Settings current = new MorphHandRules.Settings(base.configGlobal(),
                base.configPerMob(), storedGlobal, MorphHandRules.parse(readList(target, TAG_HAND)));
        // A null or blank mobId sets the personal global flag, and a null value then counts as
        // false. For a mob, the value is passed through as given, including null.
        MorphHandRules.Settings next = mobId == null || mobId.isBlank()
                ? current.withGlobal(Boolean.TRUE.equals(value))
                : current.withMob(mobId, value);
        CompoundTag rules = rulesTag(target);
        // Without a server-level tag nothing is written and finish is skipped, so the caches and
        // clients stay unchanged.
        if (rules == null) return;
        // A null personal global removes the key, so the config global applies again.
        if (next.personalGlobal() != null) {
            rules.m_128379_(TAG_HAND_GLOBAL, next.personalGlobal());
        } else {
            rules.m_128473_(TAG_HAND_GLOBAL);
        }
        writeList(target, TAG_HAND, MorphHandRules.format(next.personalPerMob()));
        finish(target);
    }

    public static void resetHand(ServerPlayer target) {
        if (target == null) return;
        CompoundTag rules = rulesTag(target);
        if (rules != null) {
            // Both keys are removed. finish still runs even when no tag was found.
            rules.m_128473_(TAG_HAND_GLOBAL);
            rules.m_128473_(TAG_HAND);
        }
        finish(target);
    }

    // ---- senk --------------------------------------------------------------

    /** Tüm çevrimiçi oyunculara el kurallarını gönderir. */
    public static void syncAll() {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            // Each listed player gets their own packet. Send failures are caught inside syncTo, so
            // one failing player does not stop the loop.
            for (ServerPlayer online : server.m_6846_().m_11314_()) {
                syncTo(online);
            }
        } catch (Throwable ignored) {
            // hatalar yok sayılır
        }
    }

    public static void syncTo(ServerPlayer player) {
        if (player == null) return;
        try {
            MorphHandRules.Settings settings = hand(player);
            // The packet carries the merged global flag and the formatted effective per-mob
            // overrides, and it is addressed only to this player.
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SyncRulesPacket(
                            settings.global(),
                            MorphHandRules.formatEffective(settings)));
        } catch (Throwable ignored) {
            // paket hatası depoyu etkilemez
        }
    }

    // ---- iç yardımcılar ----------------------------------------------------

    private static CompoundTag rulesTag(Player player) {
        // Only players in a ServerLevel have a rules tag. Otherwise this returns null, and reads
        // see an empty list.
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return null;
        CompoundTag tag = MorphSavedData.get(level).playerTag(player.m_20148_());
        CompoundTag rules = tag.m_128441_(TAG_RULES) ? tag.m_128469_(TAG_RULES) : new CompoundTag();
        // Putting the compound back makes a newly created Rules tag part of the player tag, so
        // callers can edit it in place. This alone does not mark the data dirty.
        tag.m_128365_(TAG_RULES, rules); // yoksa oluşturulup oyuncu etiketine eklenir
        return rules;
    }

    private static List<String> readList(Player player, String key) {
        CompoundTag rules = rulesTag(player);
        if (rules == null) return List.of();
        ListTag list = rules.m_128437_(key, 8); // 8: string etiket türü
        List<String> out = new ArrayList<>(list.size());
        // Each string entry is copied, in order, into a new mutable list.
        for (int i = 0; i < list.size(); i++) out.add(list.m_128778_(i));
        return out;
    }

    private static void writeList(Player player, String key, List<String> values) {
        CompoundTag rules = rulesTag(player);
        if (rules == null) return;
        ListTag list = new ListTag();
        if (values != null) {
            // Null and empty strings are skipped.
            for (String v : values) if (v != null && !v.isEmpty()) {
                list.add(StringTag.m_129297_(v));
            }
        }
        if (list.isEmpty()) {
            rules.m_128473_(key); // boş liste saklanmaz
        } else {
            rules.m_128365_(key, list);
        }
    }

    private static void finish(ServerPlayer target) {
        // The order matters. The cache is dropped first so that the call to hand inside syncTo
        // rebuilds from the tag just written, and touch marks the record dirty so the edits are
        // saved.
        invalidate(target.m_20148_());
        if (target.m_9236_() instanceof ServerLevel level) MorphSavedData.get(level).touch();
        syncTo(target);
    }
}
