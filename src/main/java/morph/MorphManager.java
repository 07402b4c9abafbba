/*
 * Keeps per-player ability cooldown state in static concurrent maps keyed by player UUID and
 * ability key, and applies or removes morph traits and health. A cooldown is stored as an absolute
 * end time in epoch milliseconds plus the duration it started with. Setting a cooldown pushes a
 * sync packet to that player. applyCooldownSync rebuilds the same entries from a remaining/total
 * pair. A volatile global switch makes cooldown queries read as idle and setters do nothing while
 * it is off. Switching morphs removes the previous type's traits (read from the player's
 * capability), then applies the new type's traits and health.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.trait.MorphTraitHandler;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Oyuncunun morph durumunu idare eden manager sınıfı.
 * Morph uygularken/kaldırırken HP senkronizasyonu yapar.
 */
public class MorphManager {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Per player, maps each ability key to the epoch-millisecond time its cooldown ends; ends that
     * have passed stay in the map and simply read as inactive.
     */
    private static final ConcurrentHashMap<UUID, Map<String, Long>> abilityCooldowns = new ConcurrentHashMap<>();
    /**
     * Last pressed state reported per player; it ignores the cooldown switch and is dropped only
     * by clearPlayer.
     */
    private static final ConcurrentHashMap<UUID, Boolean> abilityKeyPressed = new ConcurrentHashMap<>();
    // Aktif (henüz dolmamış) bekleme süresinin ilk değeri.
    private static final ConcurrentHashMap<UUID, Map<String, Long>> abilityCooldownTotals = new ConcurrentHashMap<>();

    // Bekleme süresi sistemi genel olarak AÇIK/KAPALI (varsayılan AÇIK).
    private static volatile boolean cooldownsEnabled = true;

    /**
     * Returns 20.0f when the type is null, when m_20615_ yields null, or when the result is not a
     * LivingEntity. Otherwise BookDragonGenotype.ensureAdult runs on the instance before its
     * m_21233_ value is read. m_146870_ is called on every non-null instance before returning.
     */
    public static float getMorphMaxHealth(EntityType<?> type, Player player) {
        if (type == null) return 20.0f;
        Entity mob = type.m_20615_(player.m_9236_());
        if (mob instanceof LivingEntity le) {
            BookDragonGenotype.ensureAdult(le);
            float max = le.m_21233_();
            mob.m_146870_();
            return max;
        }
        if (mob != null) mob.m_146870_();
        return 20.0f;
    }

    /**
     * Extra mobs, beyond one, that a morph can carry off at once: one per two blocks of the type's
     * larger base dimension, at most 4. 0 without a morph.
     */
    public static int getCarryBonus(EntityType<?> type) {
        if (type == null) return 0;
        // Example: base dimensions 3.0 and 5.0 give 5.0 / 2 = 2.5, truncated to 2; dimensions 1.0
        // and 12.0 give 6, capped at 4; a larger dimension under 2.0 gives 0.
        return Math.min(4, (int) (Math.max(type.m_20680_().f_20377_, type.m_20680_().f_20378_) / 2.0f));
    }

    // ── Global bekleme süresi anahtarı ──────────────────────────────────────────────────────────
    public static boolean cooldownsEnabled() { return cooldownsEnabled; }

    /** Bekleme süresi sistemini açar/kapatır. Kapatınca tüm geri sayımlar anında temizlenir. */
    public static void setCooldownsEnabled(boolean enabled) {
        cooldownsEnabled = enabled;
        // Only the two cooldown maps are emptied; key-pressed flags stay, and no sync packet goes
        // out for the dropped entries.
        if (!enabled) {
            abilityCooldowns.clear();
            abilityCooldownTotals.clear();
        }
    }

    // ── Per-ability cooldown api ────────────────────────────────────────────────────────────────
    public static boolean isAbilityOnCooldown(UUID playerUUID, String abilityKey) {
        // While the switch is off every cooldown query answers idle, including for entries
        // applyCooldownSync may still write, since that method does not check the switch.
        if (!cooldownsEnabled) return false;
        Map<String, Long> playerCooldowns = abilityCooldowns.get(playerUUID);
        if (playerCooldowns == null) return false;
        Long cooldownEnd = playerCooldowns.get(abilityKey);
        // Strict comparison: at the exact end millisecond the ability already counts as free.
        return cooldownEnd != null && System.currentTimeMillis() < cooldownEnd;
    }

    public static long getAbilityCooldownRemaining(UUID playerUUID, String abilityKey) {
        if (!cooldownsEnabled) return 0L;
        Map<String, Long> playerCooldowns = abilityCooldowns.get(playerUUID);
        if (playerCooldowns == null) return 0L;
        Long cooldownEnd = playerCooldowns.get(abilityKey);
        if (cooldownEnd == null) return 0L;
        // Clamped so a passed end time reads as 0 rather than a negative count.
        return Math.max(0L, cooldownEnd - System.currentTimeMillis());
    }

    public static void setAbilityCooldown(UUID playerUUID, String abilityKey, int seconds) {
        // Multiplying by the long 1000L widens before multiplying, so large second counts do not
        // overflow int; 5 seconds becomes 5000 ms.
        setAbilityCooldownMillis(playerUUID, abilityKey, seconds * 1000L);
    }

    /** Yetenek için aktif bekleme süresinin ilk değeri (ms); yoksa 0. */
    public static long getAbilityCooldownTotalMillis(UUID playerUUID, String abilityKey) {
        if (!cooldownsEnabled) return 0L;
        Map<String, Long> totals = abilityCooldownTotals.get(playerUUID);
        if (totals == null) return 0L;
        Long total = totals.get(abilityKey);
        if (total == null) return 0L;
        // Sadece hâlâ bekleme aktifse döndür (dolmuşsa sıfırla).
        return isAbilityOnCooldown(playerUUID, abilityKey) ? total : 0L;
    }

    public static void setAbilityCooldownMillis(UUID playerUUID, String abilityKey, long millis) {
        if (!cooldownsEnabled) return;
        // A zero or negative duration is ignored rather than treated as a reset, so an existing
        // cooldown for the key keeps running.
        if (millis <= 0) return;
        // Both maps are written before the packet is built, because sendCooldownPacket reads its
        // remaining and total values back from them.
        abilityCooldowns.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>())
            .put(abilityKey, System.currentTimeMillis() + millis);
        abilityCooldownTotals.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>())
            .put(abilityKey, millis);
        sendCooldownPacket(playerUUID, abilityKey);
    }

    /**
     * Bekleme senkronunu uygular.
     * remainingMillis &le; 0 veya totalMillis &le; 0 ise yeteneğin bekleme kaydı silinir.
     */
    public static void applyCooldownSync(UUID playerUUID, String abilityKey,
                                         long remainingMillis, long totalMillis) {
        // Unlike setAbilityCooldownMillis, this neither checks the global switch nor sends a
        // packet.
        if (playerUUID == null || abilityKey == null || abilityKey.isEmpty()) return;
        if (remainingMillis <= 0 || totalMillis <= 0) {
            Map<String, Long> ends = abilityCooldowns.get(playerUUID);
            if (ends != null) ends.remove(abilityKey);
            Map<String, Long> totals = abilityCooldownTotals.get(playerUUID);
            if (totals != null) totals.remove(abilityKey);
            return;
        }
        // The end is rebuilt as local now plus remaining, so it follows this side's clock; e.g.
        // remaining 3000 and total 10000 give a cooldown with about 3 s left of a 10 s total.
        abilityCooldowns.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>())
            .put(abilityKey, System.currentTimeMillis() + remainingMillis);
        abilityCooldownTotals.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>())
            .put(abilityKey, totalMillis);
    }

    private static void sendCooldownPacket(UUID playerUUID, String abilityKey) {
        if (playerUUID == null || abilityKey == null || abilityKey.isEmpty()) return;
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            // The method returns quietly when no server is running or the player is not found on
            // it.
            ServerPlayer sp = server.m_6846_().m_11259_(playerUUID);
            if (sp == null) return;
            Map<String, Long> ends = abilityCooldowns.get(playerUUID);
            Long end = ends != null ? ends.get(abilityKey) : null;
            Map<String, Long> totals = abilityCooldownTotals.get(playerUUID);
            Long total = totals != null ? totals.get(abilityKey) : null;
            // After clearPlayer has removed the maps both values are 0, matching
            // applyCooldownSync's rule that non-positive values remove the key.
            long remaining = end != null ? Math.max(0L, end - System.currentTimeMillis()) : 0L;
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new SyncAbilityCooldownPacket(
                            playerUUID, abilityKey, remaining, total != null ? total : 0L));
        } catch (Throwable t) {
            LOGGER.warn("[Morph] Bekleme senkronu gonderilemedi ({}): {}", abilityKey, t.toString());
        }
    }

    // ── Tek anahtarlı çağrılar: sorgular tüm yeteneklere bakar, ayarlama "default" yeteneğine yönlenir. ─────
    public static boolean isAbilityOnCooldown(UUID playerUUID) {
        if (!cooldownsEnabled) return false;
        Map<String, Long> playerCooldowns = abilityCooldowns.get(playerUUID);
        if (playerCooldowns == null) return false;
        // True if any ability key, not only "default", still has time left.
        return playerCooldowns.values().stream().anyMatch(end -> System.currentTimeMillis() < end);
    }

    public static long getAbilityCooldownRemaining(UUID playerUUID) {
        if (!cooldownsEnabled) return 0L;
        Map<String, Long> playerCooldowns = abilityCooldowns.get(playerUUID);
        if (playerCooldowns == null) return 0L;
        // Longest remaining time across all abilities; e.g. ends 2000 ms and 500 ms ahead give
        // 2000, and an empty map gives 0.
        return playerCooldowns.values().stream()
            .mapToLong(end -> Math.max(0L, end - System.currentTimeMillis()))
            .max()
            .orElse(0L);
    }

    public static void setAbilityCooldown(UUID playerUUID, int seconds) {
        // Writes under the "default" key, which the all-ability queries above see alongside every
        // other key.
        setAbilityCooldown(playerUUID, "default", seconds);
    }

    public static boolean isAbilityKeyPressed(UUID playerUUID) {
        // Players never reported read as not pressed.
        return abilityKeyPressed.getOrDefault(playerUUID, false);
    }

    public static void setAbilityKeyPressed(UUID playerUUID, boolean pressed) {
        abilityKeyPressed.put(playerUUID, pressed);
    }

    /**
     * Oyuncunun tüm bekleme süresi durumunu temizler.
     * (İstemci için boş senkron paketleri de yollar.)
     */
    public static void clearPlayer(UUID uuid) {
        // Both maps are removed before any packet is sent and their keys merged, so each known key
        // gets exactly one packet carrying 0 remaining and 0 total.
        Set<String> keys = new HashSet<>();
        Map<String, Long> ends = abilityCooldowns.remove(uuid);
        if (ends != null) keys.addAll(ends.keySet());
        Map<String, Long> totals = abilityCooldownTotals.remove(uuid);
        if (totals != null) keys.addAll(totals.keySet());
        abilityKeyPressed.remove(uuid);
        for (String key : keys) {
            sendCooldownPacket(uuid, key);
        }
    }
    
    /**
     * Oyuncuya morph uygular ve HP'sini ayarlar.
     */
    public static void applyMorph(Player player, EntityType<?> morphType) {
        // Old traits are removed only when the capability is present; without it this step is
        // skipped and the new traits are still applied.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            // The capability's current morph is only read here, never updated.
            EntityType<?> oldMorph = cap.getCurrentMorph();
            
            // Eski morph'un trait'lerini kaldır
            if (oldMorph != null) {
                MorphTraitHandler.removeTraits(player, oldMorph);
            }
        });
        
        // Yeni morph trait'lerini uygula
        if (morphType != null) {
            // With a null morphType only the removal above happens and health is left as it is.
            MorphTraitHandler.applyTraits(player, morphType);
        
            // Yeni morph'un HP'sini ayarla
            float newMaxHealth = getMorphMaxHealth(morphType, player);
            // Min 1.0f garantisi: değer hiçbir zaman sıfır veya negatif olmasın
            newMaxHealth = Math.max(1.0f, newMaxHealth);
            player.m_21153_(newMaxHealth);
        
            LOGGER.debug("Applied morph {}: HP {}/{}", morphType, player.m_21223_(), newMaxHealth);
        }
    }
    
    /**
     * Morph'u kaldırır ve trait'leri temizler.
     */
    public static void removeMorph(Player player) {
        // Same removal as the first step of applyMorph; health and the capability's stored morph
        // are left unchanged.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            EntityType<?> oldMorph = cap.getCurrentMorph();
            
            // Trait'leri kaldır
            if (oldMorph != null) {
                MorphTraitHandler.removeTraits(player, oldMorph);
                LOGGER.debug("Removed traits for morph: {}", oldMorph);
            }
        });
    }
}
