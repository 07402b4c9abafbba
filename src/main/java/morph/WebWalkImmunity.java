package morph;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import morph.trait.MorphTraitHandler;
import morph.trait.WebWalkerTrait;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Örümcek ağında yavaşlamayan morph'ları belirler.
 *
 * <p>Karar sırası:
 * <ol>
 *   <li><b>Sınıf kapıcısı:</b> {@link EntityClassResolver#isSpiderFamily}.</li>
 *   <li><b>Manuel istisna:</b> config {@code WEB_WALK_EXTRA} listesi.</li>
 *   <li><b>Trait:</b> {@link WebWalkerTrait}.</li>
 * </ol>
 *
 * <p>Sorgu hatalarında {@code false} döner (oyuncu yavaşlar).
 */
public final class WebWalkImmunity {
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /**
     * Concurrent map, so lookups and writes need no outside lock. It holds final decisions per
     * entity type.
     */
    private static final Map<EntityType<?>, Boolean> CACHE = new ConcurrentHashMap<>();

    private WebWalkImmunity() {}

    /**
     * Bu morph örümcek ağında yavaşlamadan yürüyebilir mi? Tip boşsa fırlatmaz,
     * {@code false} döner (muaf değil).
     */
    public static boolean morphWalksWeb(@Nullable EntityType<?> type, @Nullable Level level) {
        if (type == null) {
            return false;
        }
        // A cached entry is returned as is. True results are always stored, so only uncached or
        // unresolved negatives reach compute.
        Boolean cached = CACHE.get(type);
        if (cached != null) {
            return cached;
        }
        boolean muaf = compute(type, level);
        // This is resolved apart from compute so that a negative result for a type with no known
        // class can be retried on a later call.
        boolean classKnown = isClassKnown(type, level);
        // Sınıfı çözülemeyen tipler için olumsuz sonuç önbelleğe yazılmaz;
        // sonraki sorguda yeniden hesaplanır.
        if (muaf || classKnown) {
            CACHE.put(type, muaf);
        }
        if (isDebug()) {
            LOGGER.info("[MorphWeb] karar: {} webWalk={} (level={}, sınıf={})",
                    safeKey(type), muaf, level != null, EntityClassResolver.classOf(type, level));
        }
        return muaf;
    }

    /** Oyuncunun aktüel morph'u örümcek ağında yavaşlamaz mı? */
    public static boolean isImmuneToWeb(@Nullable Player player) {
        if (player == null) {
            return false;
        }
        try {
            IMorphCapability cap = player
                    .getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap == null) {
                if (isDebug()) {
                    LOGGER.info("[MorphWeb] capability YOK ({}).", player.m_7755_().getString());
                }
                // A capability that cannot be read is treated the same as having no morph.
                return false; // aktüel morph yok → yavaşlar
            }
            EntityType<?> type = cap.getCurrentMorph();
            // Custom-model morphs leave the plain morph null and carry the type on the variant. If
            // both are null, morphWalksWeb returns false.
            if (type == null) {
                MorphVariant v = cap.getCurrentVariant();
                if (v != null) {
                    type = v.getType(); // özel model morph — taban varlık tipi
                }
            }
            return morphWalksWeb(type, player.m_9236_());
        } catch (Throwable t) {
            LOGGER.warn("[MorphWeb] muafiyet sorgusu başarısız — güvenli tarafa (yavaşlat) düşülüyor.", t);
            return false;
        }
    }

    /**
     * The first rule that says yes wins. If the config read fails, the trait check still runs. If
     * the trait read fails, the answer is false.
     */
    private static boolean compute(EntityType<?> type, @Nullable Level level) {
        // 1) Sınıf kapıcısı: örümcek ailesi yavaşlamaz.
        if (EntityClassResolver.isSpiderFamily(type, level)) {
            return true;
        }
        try {
            // 2) Manuel istisna: config WEB_WALK_EXTRA
            ResourceLocation key = EntityType.m_20613_(type);
            if (key != null && Config.WEB_WALK_EXTRA.get().contains(key.toString())) {
                return true;
            }
        } catch (Throwable t) {
            LOGGER.warn("[MorphWeb] config sorgusu başarısız ({}): {}", safeKey(type), t.toString());
        }
        // 3) Trait
        try {
            if (!MorphTraitHandler.hasTrait(type, WebWalkerTrait.class)) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[MorphWeb] trait sorgusu başarısız ({}): {}", safeKey(type), t.toString());
            return false;
        }
    }

    /** Bu tip için geçerli bir sınıf sonucu üretilebildi mi (önbelleğe uygun mu)? */
    private static boolean isClassKnown(EntityType<?> type, @Nullable Level level) {
        try {
            return EntityClassResolver.classOf(type, level) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Karar ve sınıf önbelleklerini sıfırlar. */
    public static void clearCache() {
        CACHE.clear();
        EntityClassResolver.clearCache();
    }

    /** {@code -Dmorphsofpkg.webDebug=true} veya config {@code WEB_DEBUG}. */
    private static boolean isDebug() {
        try {
            // The system property is checked first. If the config cannot be read, only the
            // property decides.
            return Boolean.getBoolean("morphsofpkg.webDebug") || Config.WEB_DEBUG.get();
        } catch (Throwable t) {
            return Boolean.getBoolean("morphsofpkg.webDebug");
        }
    }

    /**
     * Used only for log text. It never throws and falls back to the type's own string.
     */
    private static String safeKey(EntityType<?> type) {
        try {
            ResourceLocation k = EntityType.m_20613_(type);
            return k != null ? k.toString() : String.valueOf(type);
        } catch (Throwable t) {
            return String.valueOf(type);
        }
    }
}
