package morph;

import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class MorphHeldStill {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Kilit mesajı yazılmış varlık tipleri (tip başına bir kez). */
    private static final Set<String> LOGGED_TYPES = ConcurrentHashMap.newKeySet();

    /** Şu an yer değiştirmeyen canlı morf gövdeleri. */
    private static final Set<Entity> HELD = ConcurrentHashMap.newKeySet();
    /** Oturumu başlatılmış tüm morf gövdeleri; {@link #isFake} bununla yanıtlar. */
    private static final Set<Entity> KNOWN = ConcurrentHashMap.newKeySet();

    /** Oyuncu başına geçerli gövde. */
    private static final Map<UUID, Entity> CURRENT = new ConcurrentHashMap<>();
    /** Gövdenin sahibi oyuncu. */
    private static final Map<Entity, UUID> OWNER = new ConcurrentHashMap<>();

    /** Kilitli başlatılan oturum sayacı. */
    private static final AtomicLong HELD_SESSIONS = new AtomicLong();

    private MorphHeldStill() {}

    /**
     * Gövde için oturum başlatır; sahibi varsa eşler, {@code heldStill} ise gövde
     * yer değiştiremez.
     */
    public static void begin(LivingEntity fake, UUID owner, boolean heldStill) {
        if (fake == null) return;
        try {
            KNOWN.add(fake);
            if (owner != null) {
                // A later begin for the same owner repoints CURRENT and drops the earlier body's
                // KNOWN, HELD and OWNER entries.
                Entity previous = CURRENT.put(owner, fake);
                OWNER.put(fake, owner);
                if (previous != null && previous != fake) {
                    HELD.remove(previous);
                    KNOWN.remove(previous);
                    OWNER.remove(previous);
                }
            }
            if (heldStill) {
                HELD.add(fake);
                // This is incremented once per held begin, not per tick.
                HELD_SESSIONS.incrementAndGet();
            }
        } catch (Throwable ignored) {}
    }

    /** Gövdenin kilidini kaldırır; gövde bilinir kalır. */
    public static void end(LivingEntity fake) {
        if (fake == null) return;
        try {
            // Only the lock is lifted. KNOWN and OWNER stay, so isFake and ownerOf still answer
            // for this body.
            HELD.remove(fake);
        } catch (Throwable ignored) {}
    }

    /** Oyuncunun geçerli gövdesini tüm kayıtlardan siler. */
    public static void forget(UUID owner) {
        if (owner == null) return;
        try {
            // Only the body currently mapped to this owner is removed. Bodies begun without an
            // owner are never removed here.
            Entity e = CURRENT.remove(owner);
            if (e != null) {
                HELD.remove(e);
                KNOWN.remove(e);
                OWNER.remove(e);
            }
        } catch (Throwable ignored) {}
    }

    /** Gövde kilitliyse hareketi engellenmeli. */
    public static boolean blocksMovement(Entity entity) {
        return entity != null && HELD.contains(entity);
    }

    /** Varlık bu sınıfın bildiği bir morf gövdesi mi. */
    public static boolean isFake(Entity entity) {
        return entity != null && KNOWN.contains(entity);
    }

    /** @return gövdenin oyuncusu (bilinmiyorsa {@code null}). */
    public static UUID ownerOf(Entity entity) {
        return entity == null ? null : OWNER.get(entity);
    }

    /**
     * Engellenen hareketi sayar, yatay mesafesini toplar ve her varlık tipi için
     * ilk seferde günlüğe yazar.
     */
    public static void noteBlocked(Entity self, Vec3 attempted) {
        // This is counted even when attempted or self is null.
        BLOCKED_MOVES.incrementAndGet();
        double distance = 0.0;
        try {
            if (attempted != null) {
                // Only X and Z count. For example, (3, 5, 4) gives 5.0 blocks.
                distance = Math.sqrt(attempted.f_82479_ * attempted.f_82479_ + attempted.f_82481_ * attempted.f_82481_);
                // Rounding to milli-blocks lets the total be added atomically as a long; 5.0
                // blocks adds 5000.
                BLOCKED_DISTANCE_MILLI.addAndGet(Math.round(distance * 1000.0));
            }
        } catch (Throwable ignored) {}
        try {
            if (self == null) return;
            String key;
            try {
                key = String.valueOf(EntityType.m_20613_(self.m_6095_()));
            } catch (Throwable t) {
                // If the type lookup throws, the class name is the key, so the once-per-type rule
                // still holds.
                key = self.getClass().getName();
            }
            // LOGGED_TYPES is never cleared, so each type key is logged once for as long as the
            // class stays loaded.
            if (LOGGED_TYPES.add(key)) {
                LOGGER.info("[MorphWalk] durus kilidi devrede: {} \u2014 canli kendi tick'inde artik yer degistiremez (ilk kesilen hareket={} blok). Bu satir yoksa kanca hedefini bulamamis demektir.",
                        key, String.format(Locale.ROOT, "%.3f", distance));
            }
        } catch (Throwable ignored) {}
    }

    /** Oyuncunun geçerli gövdesi; yoksa {@code null}. */
    public static Entity current(UUID owner) {
        return owner == null ? null : CURRENT.get(owner);
    }

    public static long heldSessions() {
        return HELD_SESSIONS.get();
    }

    private static final AtomicLong BLOCKED_MOVES = new AtomicLong();
    /** Binde bir blok cinsinden toplam engellenen mesafe — atomik toplanabilsin diye tamsayı. */
    private static final AtomicLong BLOCKED_DISTANCE_MILLI = new AtomicLong();

    /** Engellenen hareket sayısı. */
    public static long blockedMoves() {
        return BLOCKED_MOVES.get();
    }

    /** Engellenen toplam yatay mesafe (blok). */
    public static double blockedDistance() {
        return BLOCKED_DISTANCE_MILLI.get() / 1000.0;
    }

    public static String debug() {
        // The kilit figure is HELD_SESSIONS, so it counts held sessions begun, not ticks.
        return String.format(Locale.ROOT, "kilit=%d kesilenHareket=%d (%.2f blok)",
                HELD_SESSIONS.get(), BLOCKED_MOVES.get(), blockDist());
    }

    private static double blockDist() {
        return BLOCKED_DISTANCE_MILLI.get() / 1000.0;
    }
}
