package morph.trait;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import morph.BeltRestrictions;
import morph.Config;
import morph.EntityClassResolver;
import morph.MorphCapabilityProvider;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * Maps entity types to traits. Registered traits live in ENTITY_TRAITS. getTraits adds the derived
 * ones and caches the combined list per type, keyed by a config stamp.
 */
public class MorphTraitHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    // EntityType to traits mapping
    private static final Map<EntityType<?>, List<MorphTrait>> ENTITY_TRAITS = new ConcurrentHashMap<>();

    /** Registered + derived traits of an entity type, tagged with the config stamp they were built for. */
    private record CachedTraits(String stamp, List<MorphTrait> traits) {}
    /**
     * An entry is replaced, never patched, when its stamp no longer matches. It is emptied by
     * clear and invalidateCombinedCache.
     */
    private static final Map<EntityType<?>, CachedTraits> COMBINED_CACHE = new ConcurrentHashMap<>();

    /** Bilinmeyen innateTraits id'leri için tek seferlik uyarı tutucusu. */
    private static final Set<String> UNKNOWN_INNATE_LOGGED = ConcurrentHashMap.newKeySet();

    /** Cache invalidation anahtarı: ilgili config listeleri değişince türetilen trait seti de
     *  yeniden hesaplanır. Config okunamazsa boş stamp döner. */
    private static String traitConfigStamp() {
        try {
            // Each list is comma-joined and the groups are separated by '|'. Any edit to one of
            // the four lists, including reordering, yields a new stamp and forces a rebuild.
            return String.join(",", Config.FIRE_IMMUNE_EXTRA.get())
                    + "|" + String.join(",", Config.FIRE_IMMUNE_NEVER.get())
                    + "|" + String.join(",", InnateTraits.listOf(Config.INNATE_TRAITS.get()))
                    + "|" + String.join(",", InnateTraits.listOf(Config.INNATE_TRAITS_NEVER.get()));
        } catch (Throwable t) {
            // On a read failure the stamp is empty. Entries built under it are reused until the
            // config reads again.
            return "";
        }
    }

    /** Config'ten ham innateTraits girişleri; okunamazsa boş. */
    private static List<? extends String> innateEntries() {
        try {
            return Config.INNATE_TRAITS.get();
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    /** Config'ten innateTraits yasak-liste girişleri; okunamazsa boş. */
    private static List<? extends String> innateNever() {
        try {
            return Config.INNATE_TRAITS_NEVER.get();
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    /** Verilen trait class'ı listede zaten var mı. */
    private static boolean hasTraitClass(List<MorphTrait> list, Class<?> cls) {
        for (MorphTrait t : list) if (cls.isInstance(t)) return true;
        return false;
    }

    /** EntityType için veriden türetilen trait'ler (ateş bağışıklığı, örümcek ağı, innate
     *  trait'ler). Manual olarak kayıtlı trait sınıfları tekrar eklenmez. */
    private static List<MorphTrait> deriveDataTraits(EntityType<?> type) {
        final List<MorphTrait> out = new ArrayList<>();
        // Registered traits are read first so that derived traits never duplicate a registered
        // class.
        final List<MorphTrait> manual = ENTITY_TRAITS.getOrDefault(type, Collections.emptyList());
        try {
            final ResourceLocation key = EntityType.m_20613_(type);
            final String id = key != null ? key.toString() : "";
            // (a) Ateş bağışıklığı — entity type bayrağı, config extra/never listeleriyle ezilir.
            boolean alreadyFire = false;
            for (MorphTrait mt : manual) if (mt instanceof FireImmunityTrait) { alreadyFire = true; break; }
            boolean fireImmune = type.m_20672_();
            try {
                if (!id.isEmpty() && Config.FIRE_IMMUNE_EXTRA.get().contains(id)) fireImmune = true;
                // NEVER is applied after EXTRA, so an id listed in both ends up not fire immune.
                // If the config read fails, the type's own flag stands.
                if (!id.isEmpty() && Config.FIRE_IMMUNE_NEVER.get().contains(id)) fireImmune = false;
            } catch (Throwable ignored) {}
            if (fireImmune && !alreadyFire) {
                out.add(new FireImmunityTrait());
            }
            // (b) Örümcek ailesi — manual'da WebWalker yoksa eklenir.
            boolean alreadyWebWalker = false;
            for (MorphTrait mt : ENTITY_TRAITS.getOrDefault(type, Collections.emptyList()))
                if (mt instanceof WebWalkerTrait) { alreadyWebWalker = true; break; }
            if (!alreadyWebWalker && isSpiderFamily(type)) {
                out.add(new WebWalkerTrait());
            }

            // (c) INNATE trait'ler — config'teki girişlerden.
            if (!id.isEmpty()) {
                // Each innate trait is skipped if its class is already registered, already derived
                // above, or added by an earlier innate id.
                for (String traitId : InnateTraits.traitIdsFor(id, innateEntries(), innateNever())) {
                    // Çözümlenemeyen id bir kez loglanır ve atlanır.
                    final MorphTrait innate = MorphTraitRegistry.create(traitId);
                    if (innate == null) {
                        // add returns false after the first time. UNKNOWN_INNATE_LOGGED is never
                        // cleared, so each unknown id warns only once.
                        if (UNKNOWN_INNATE_LOGGED.add(traitId))
                            LOGGER.warn("[MorphTrait] innateTraits icinde bilinmeyen trait: '{}' (yok sayildi)", traitId);
                        continue;
                    }
                    // Aynı sınıfta bir trait zaten varsa eklenmez.
                    if (hasTraitClass(manual, innate.getClass()) || hasTraitClass(out, innate.getClass()))
                        continue;
                    out.add(innate);
                }
            }
        } catch (Throwable ignored) {}
        // On any exception, whatever was derived so far is returned. getTraits caches that partial
        // list like a full one.
        return out;
    }

    private static boolean isSpiderFamily(EntityType<?> type) {
        try {
            return EntityClassResolver.isSpiderFamily(type, null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Oyuncunun aktif trait'lerinde verilen class var mı. */
    public static boolean playerHasTrait(Player player, Class<? extends MorphTrait> cls) {
        if (player == null || cls == null) return false;
        try {
            for (MorphTrait t : getActiveTraits(player)) {
                if (cls.isInstance(t)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    public static boolean hasTrait(EntityType<?> type, Class<? extends MorphTrait> traitClass) {
        if (type == null) return false;
        for (MorphTrait trait : getTraits(type)) {
            if (traitClass.isInstance(trait)) {
                return true;
            }
        }
        return false;
    }
    
    public static void registerTraits(EntityType<?> type, MorphTrait... traits) {
        // Replaces any earlier list for the type. The array is copied into a new list.
        ENTITY_TRAITS.put(type, new ArrayList<>(Arrays.asList(traits)));
        LOGGER.debug("Registered {} traits for {}", traits.length, type);
    }
    
    public static void registerTraits(EntityType<?> type, List<MorphTrait> traits) {
        ENTITY_TRAITS.put(type, new ArrayList<>(traits));
        LOGGER.debug("Registered {} traits for {}", traits.size(), type);
    }
    
    public static void addTraits(EntityType<?> type, MorphTrait... traits) {
        // Appends in place to the stored list, creating it when missing.
        List<MorphTrait> existing = ENTITY_TRAITS.computeIfAbsent(type, k -> new ArrayList<>());
        existing.addAll(Arrays.asList(traits));
        LOGGER.debug("Added {} traits for {}", traits.length, type);
    }
    
    /**
     * A morph's combined trait set (registered + derived), cached per entity type and
     * rebuilt when the trait config changes. Returns an empty list for null and an
     * unmodifiable list otherwise.
     */
    public static List<MorphTrait> getTraits(EntityType<?> type) {
        if (type == null) return Collections.emptyList();
        final String stamp = traitConfigStamp();
        final CachedTraits cached = COMBINED_CACHE.get(type);
        // The stamp is recomputed on every call. A cached list is reused only while it still
        // matches.
        if (cached != null && cached.stamp().equals(stamp)) return cached.traits();
        final List<MorphTrait> manual = ENTITY_TRAITS.get(type);
        final List<MorphTrait> derived = deriveDataTraits(type);
        // Registered traits come first, then derived ones. onDamage stops at the first trait that
        // returns true, so this order decides which trait answers.
        final List<MorphTrait> combined = new ArrayList<>((manual == null ? 0 : manual.size()) + derived.size());
        if (manual != null) combined.addAll(manual);
        combined.addAll(derived);
        // Unmodifiable because the same instance is handed to every caller and stays in the cache.
        final List<MorphTrait> frozen = Collections.unmodifiableList(combined);
        COMBINED_CACHE.put(type, new CachedTraits(stamp, frozen));
        return frozen;
    }

    public static List<MorphTrait> getActiveTraits(Player player) {
        // A new mutable list. It stays empty when the capability is absent or no morph is set.
        List<MorphTrait> traits = new ArrayList<>();
        
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> morphType = cap.getCurrentMorph();
            
            if (morphType != null) {
                traits.addAll(getTraits(morphType));
            }
        });
        
        return traits;
    }
    
    /**
     * Call this every tick for the player
     */
    public static void tickTraits(Player player) {
        // Each trait is guarded separately, so one throwing does not stop the others from ticking.
        getActiveTraits(player).forEach(trait -> {
            try {
                trait.onTick(player);
            } catch (Exception e) {
                LOGGER.error("Error ticking trait {} for player {}", trait.getType(), player.m_7755_().getString(), e);
            }
        });
    }
    
    /**
     * Call when player morphs into an entity
     */
    public static void applyTraits(Player player, EntityType<?> type) {
        // Looks up traits from the type argument, not from the player's current morph.
        List<MorphTrait> traits = getTraits(type);
        LOGGER.debug("Applying {} traits for player {}", traits.size(), player.m_7755_().getString());
        
        traits.forEach(trait -> {
            try {
                trait.onApply(player);
            } catch (Exception e) {
                LOGGER.error("Error applying trait {}", trait.getType(), e);
            }
        });
    }
    
    /**
     * Call when player transforms back to human
     */
    public static void removeTraits(Player player, EntityType<?> type) {
        // Traits come from the type argument, so the type being left must be passed in.
        List<MorphTrait> traits = getTraits(type);
        LOGGER.debug("Removing {} traits for player {}", traits.size(), player.m_7755_().getString());
        
        traits.forEach(trait -> {
            try {
                trait.onRemove(player);
            } catch (Exception e) {
                LOGGER.error("Error removing trait {}", trait.getType(), e);
            }
        });
    }
    
    /**
     * Call when player takes damage
     */
    public static boolean onDamage(Player player, DamageSource source, float amount) {
        // Belt: yanıcılık kısıtı → ateş bağışıklığı YOK; ateş hasarı normal geçsin.
        final boolean fireLocked =
                BeltRestrictions.blocksFire(player);
        // The first trait returning true blocks the damage and later ones are not asked. With fire
        // locked, fire immunity is skipped here rather than inside the trait.
        for (MorphTrait trait : getActiveTraits(player)) {
            if (fireLocked && trait instanceof FireImmunityTrait) continue;
            try {
                if (trait.onDamage(player, source, amount)) return true;
            } catch (Exception e) {
                LOGGER.error("Error in trait damage handler", e);
            }
        }
        return false;
    }
    
    /**
     * Call when player attacks
     */
    public static void onAttack(Player player, Entity target) {
        getActiveTraits(player).forEach(trait -> {
            try {
                trait.onAttack(player, target);
            } catch (Exception e) {
                LOGGER.error("Error in trait attack handler", e);
            }
        });
    }

    /** Kayıtlı trait'leri ve combined cache'i sıfırlar. */
    public static void clear() {
        // Clears both maps. UNKNOWN_INNATE_LOGGED survives, so unknown ids are not warned about
        // again.
        ENTITY_TRAITS.clear();
        COMBINED_CACHE.clear();
    }

    /**
     * Combined cache'i temizler → bir sonraki {@code getTraits} sorgusu trait'leri yeniden türetir.
     */
    public static void invalidateCombinedCache() {
        // Registered traits stay. Combined lists are rebuilt on the next getTraits call.
        COMBINED_CACHE.clear();
    }

    /** Counts entities with registered traits. */
    public static int getRegisteredEntityCount() {
        return ENTITY_TRAITS.size();
    }
}
