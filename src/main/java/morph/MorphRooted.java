/*
 * Decides whether a player's walking should be stopped, and then removes their horizontal
 * movement. A config list of entity ids is read through a one-second cache, and the current morph
 * from the player's morph capability is matched against it by registry id. applies combines that
 * match with the stone state and several exemptions. blockMovementVector filters a travel vector,
 * while blockMovement clears the player's input fields and velocity directly. Every lookup catches
 * throwables and answers false or null, so a missing config or capability means no blocking.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Köklenmiş morph desteği: oyuncunun aktif morph'u compat.rootedMorphs
 * listesindeyse (veya oyuncu taşlaşmışsa) yatay hareketi engellenir;
 * dikey hareket korunur.
 */
public final class MorphRooted {

    private static final Logger LOGGER = LogUtils.getLogger();

    private MorphRooted() {}

    // Liste ~1 sn önbellekte tutulur.
    private static volatile Set<String> cachedIds = Set.of();
    private static volatile long cachedAt = -1L;
    // Bilgi günlüğü yalnızca bir kez yazılır.
    private static volatile boolean warnedOnce;

    /** Aktif köklenmiş morph listesi; ~1 sn tazelenir. */
    private static Set<String> rootedIds() {
        long now = System.currentTimeMillis();
        // A load at now=5000 is reused for calls up to now=6000, and a call at 6001 reloads. The
        // initial -1 makes the first call always load.
        if (cachedAt >= 0 && now - cachedAt <= 1000L) return cachedIds;
        Set<String> out = Set.of();
        try {
            List<? extends String> list = Config.ROOTED_MORPHS.get();
            if (list != null && !list.isEmpty()) {
                Set<String> trimmed = new HashSet<>(list.size());
                // Entries are trimmed, and null or blank ones are dropped, so " minecraft:zombie "
                // matches the id minecraft:zombie. Duplicates collapse into one entry in the set.
                for (String s : list) if (s != null && !s.isBlank()) trimmed.add(s.trim());
                out = Set.copyOf(trimmed);
            }
        } catch (Throwable ignored) {
            // config henüz yüklenmemiş: morph yok sayılır
        }
        // The result is stored even when loading failed, so an empty set is served for up to a
        // second before the config is tried again.
        cachedIds = out;
        cachedAt = now;
        return out;
    }

    /** Entity türü köklenmiş mob listesinde mi. */
    public static boolean isRootedType(EntityType<?> type) {
        if (type == null) return false;
        try {
            ResourceLocation id = EntityType.m_20613_(type);
            // Matching is an exact string comparison of the registry id against the trimmed
            // entries.
            return id != null && rootedIds().contains(id.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Entity'nin türü köklenmiş mob listesinde mi. */
    public static boolean isRooted(LivingEntity entity) {
        if (entity == null) return false;
        try {
            return isRootedType(entity.m_6095_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Oyuncunun aktif morph'u köklenmiş mob listesinde mi. */
    public static boolean isRootedPlayer(Player player) {
        if (player == null) return false;
        try {
            return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .filter(cap -> cap != null && cap.getCurrentMorph() != null)
                    .map(cap -> isRootedType(cap.getCurrentMorph()))
                    .orElse(false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Shared gate for both blocking methods, and only players qualify. The order of the checks
     * matters: the stone check runs before the empty-list shortcut and before the water, lava and
     * elytra exemptions, so a stone player is blocked even in those cases.
     */
    private static boolean applies(LivingEntity entity) {
        if (!(entity instanceof Player player)) return false;
        try {
            if (player.m_5833_() || player.m_20159_()) return false;
            // Taşlaşma, köklenmiş morph listesi boş olsa bile hareketi engeller.
            if (TrollStoneState.isStone(player)) return true;
            if (rootedIds().isEmpty()) return false;
            // Suda/lavda ve elytra uçuşunda engellenmez.
            if (player.m_20069_() || player.m_20077_()) return false;
            if (player.m_21255_()) return false;
            return isRootedPlayer(player);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Yürüme vektörünün yatay bileşenlerini, hareket engelleniyorsa sıfırlar;
     * dikey bileşen korunur.
     */
    public static Vec3 blockMovementVector(LivingEntity entity, Vec3 travelVector) {
        // Input with no horizontal part is returned unchanged without any lookups. Otherwise a
        // vector such as (0.5, 0.2, 0.98) becomes (0.0, 0.2, 0.0).
        if (travelVector == null || (travelVector.f_82479_ == 0 && travelVector.f_82481_ == 0)) return travelVector;
        // The SlimeHop check runs before applies, so it can block walking even when no rooted list
        // is configured and the player is not stone.
        if (entity instanceof Player slimePlayer
                && SlimeHop.blocksWalk(slimePlayer)) {
            return new Vec3(0.0, travelVector.f_82480_, 0.0);
        }
        if (!applies(entity)) return travelVector;
        return new Vec3(0.0, travelVector.f_82480_, 0.0);
    }

    /**
     * Hareket girdisini ve yatay hızı sıfırlar; taşlaşmışken yukarı yönlü hız da
     * kesilir. Engelleme uygulandıysa true döner.
     */
    public static boolean blockMovement(LivingEntity entity) {
        if (!applies(entity)) return false;
        var player = (Player) entity;
        try {
            player.m_6858_(false);
            player.m_6862_(false);
            player.f_20900_ = 0.0F;
            player.f_20902_ = 0.0F;
            player.f_20901_ = 0.0F;
            Vec3 d = player.m_20184_();
            // While the player is stone, only upward speed is cut: a vertical speed of 0.42
            // becomes 0, while -0.08 is kept so the player still falls.
            double dy = TrollStoneState.isStone(player) ? Math.min(0.0, d.f_82480_) : d.f_82480_;
            // Velocity is written only when a component actually changes, so a player who is
            // already still is not reset again.
            if (d.f_82479_ != 0 || d.f_82481_ != 0 || dy != d.f_82480_) {
                player.m_20334_(0.0, dy, 0.0);
            }
            // The flag is static, so the info line appears once for all players, naming the morph
            // of the first player blocked.
            if (!warnedOnce) {
                warnedOnce = true;
                LOGGER.info("[MorphRooted] '{}' köklenmiş morph: oyuncu yürüyemez (ayar: compat.rootedMorphs). Animasyon serbest bırakıldı.",
                        morphIdForLog(player));
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Aktif morph'un kayıt kimliği; morph yoksa null. */
    public static String currentMorphId(Player player) {
        if (player == null) return null;
        try {
            // Returns null both when the capability is absent and when no morph is set. The id is
            // turned into text with String.valueOf.
            return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(cap -> cap != null && cap.getCurrentMorph() != null
                            ? String.valueOf(EntityType.m_20613_(cap.getCurrentMorph())) : null)
                    .orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Variant used only for logging; it falls back to "?" instead of null.
     */
    private static String morphIdForLog(Player player) {
        try {
            return player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(cap -> cap.getCurrentMorph() == null ? "?"
                            : String.valueOf(EntityType.m_20613_(cap.getCurrentMorph())))
                    .orElse("?");
        } catch (Throwable ignored) {
            return "?";
        }
    }
}
