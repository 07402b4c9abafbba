package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Yakında çalan bir jukebox varsa morph varlığının dans durumunu yansımayla açan köprü.
 *
 * <p>Çalan jukebox önce istemcinin kayıt haritasından ({@code playingRecords}), o okunamazsa
 * oyuncu çevresindeki blok taramasından bulunur. Varlık üzerinde vanilla bildirim metodu,
 * {@code setJukeboxPos}/{@code setDancing} metotları ve {@code isJukeboxing}/{@code jukeboxPosition}
 * alanları bulunabildiği kadarıyla ayarlanır.
 */
public final class MorphDanceHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Horizontal half-width of the fallback scan box; the record-map path uses SCAN_RADIUS + 1 as
     * its range limit.
     */
    private static final int SCAN_RADIUS = 16;
    /**
     * Vertical half-height of the scan box, so with a radius of 16 the box spans 33 × 17 × 33 =
     * 18,513 positions per scan.
     */
    private static final int SCAN_HEIGHT = 8;
    /**
     * Minimum gap, in the level's time value, between two block scans for the same player.
     */
    private static final int SCAN_INTERVAL = 10;

    /**
     * Last jukebox position found for each player UUID; the map path overwrites or removes it,
     * while the scan path rechecks it before reusing it.
     */
    private static final Map<UUID, BlockPos> CACHED = new ConcurrentHashMap<>();
    /**
     * Earliest level time at which each player may be block-scanned again.
     */
    private static final Map<UUID, Long> NEXT_SCAN = new ConcurrentHashMap<>();

    /**
     * Reflected setters cached per entity class; a lookup that yields null is not stored by
     * ConcurrentHashMap.computeIfAbsent, so such classes are searched again on later calls.
     */
    private static final Map<Class<?>, Method> DANCE_SETTERS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> JUKEBOX_SETTERS = new ConcurrentHashMap<>();

    /** log-spam koruması: (oyuncu, morph, durum) kombinasyonu başına bir kez log */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    /** tür başına tek sefer hata logu */
    private static final Set<String> ERRORS = ConcurrentHashMap.newKeySet();

    /** İstemci kayıt haritası alanı; bir kez çözülür. */
    private static volatile boolean recordFieldResolved = false;
    /**
     * Stays null when no map field was found, which sends playingJukeboxNear to the block-scan
     * path from then on.
     */
    private static volatile Field recordField = null;

    private MorphDanceHandler() {}

    /**
     * Both tick hooks run the same apply, so a second call in one tick only repeats the same
     * writes.
     */
    public static void beforeTick(Player player, LivingEntity fake) {
        apply(player, fake);
    }

    /** {@link #beforeTick} kardeşi; ikisi aynı idempotent çekirdeği paylaşır. */
    public static void afterTick(Player player, LivingEntity fake) {
        apply(player, fake);
    }

    private static void apply(Player player, LivingEntity fake) {
        if (player == null || fake == null) return;
        try {
            Map<BlockPos, ?> records = clientPlayingRecords();
            BlockPos jukebox = playingJukeboxNear(player, records);
            boolean music = jukebox != null;
            // The notification still needs a position when nothing plays, so the player's own
            // block position is passed together with false.
            BlockPos notifyPos = jukebox != null ? jukebox : player.m_20183_();

            // Vanilla bildirim yolu; başarısız olursa sessizce atlanır.
            boolean vanillaPath = false;
            try {
                fake.m_6818_(notifyPos, music);
                vanillaPath = true;
            } catch (Throwable ignored) {}

            Method jukeboxSetter = JUKEBOX_SETTERS.computeIfAbsent(fake.getClass(),
                    c -> findMethod(c, "setJukeboxPos", BlockPos.class));
            if (jukeboxSetter != null) {
                // Passing null when no music plays clears any jukebox position stored earlier.
                jukeboxSetter.invoke(fake, music ? jukebox : null);
            }
            Method danceSetter = DANCE_SETTERS.computeIfAbsent(fake.getClass(),
                    c -> findMethod(c, "setDancing", boolean.class));
            if (danceSetter != null) {
                danceSetter.invoke(fake, music);
            }
            // Ham alanlar da varsa doğrudan yazılır.
            boolean extraField = setField(fake, "isJukeboxing", music);
            // Both fields are tried independently, and |= keeps extraField true if either write
            // reported success.
            extraField |= setField(fake, "jukeboxPosition", music ? jukebox : null);

            // The dance route counts as present if the vanilla call, the dance setter or a raw
            // field worked; these flags only feed the log line.
            logOnStateChange(player, fake, jukebox, records, vanillaPath || danceSetter != null || extraField, jukeboxSetter != null);
        } catch (Throwable t) {
            String key = fake.m_6095_().toString();
            if (ERRORS.add(key)) {
                LOGGER.warn("[MorphDance] dans koprusu hata verdi ({}): {}", key, t.toString());
            }
        }
    }

    /**
     * İstemcinin çalan kayıt haritası; alan bulunamazsa ya da okunamazsa null.
     */
    private static Map<BlockPos, ?> clientPlayingRecords() {
        // The field is looked up at most once; later calls only read it from the current client
        // instance.
        resolveRecordFieldOnce();
        Field field = recordField;
        if (field == null) return null;
        try {
            Minecraft mc = Minecraft.m_91087_();
            // If any of these three client references is null, no map can be read yet, so null
            // makes the caller use the block scan on this call.
            if (mc == null || mc.f_91073_ == null || mc.f_91060_ == null) return null;
            Object value = field.get(mc.f_91060_);
            // Only a Map value is accepted, and the unchecked cast is used just to read its keys
            // as positions.
            if (value instanceof Map<?, ?> map) {
                @SuppressWarnings("unchecked")
                Map<BlockPos, ?> r = (Map<BlockPos, ?>) map;
                return r;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Synchronized together with the volatile flag, so concurrent first calls resolve the field
     * only once.
     */
    private static synchronized void resolveRecordFieldOnce() {
        if (recordFieldResolved) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            Class<?> rendererClass = (mc != null && mc.f_91060_ != null) ? mc.f_91060_.getClass() : null;
            // Returning here leaves recordFieldResolved false, so resolution is tried again on a
            // later call once the client references exist.
            if (rendererClass == null) return;
            // Each name is searched across the whole superclass chain before the next name is
            // tried, and only a field whose declared type is a Map is taken.
            for (String name : (new String[] { "playingRecords", "f_109410_" })) {
                for (Class<?> c = rendererClass; c != null && c != Object.class; c = c.getSuperclass()) {
                    try {
                        Field f = c.getDeclaredField(name);
                        if (Map.class.isAssignableFrom(f.getType())) {
                            f.setAccessible(true);
                            recordField = f;
                            recordFieldResolved = true;
                            LOGGER.info("[MorphDance] istemci kayit haritasi bulundu: {}.{}", c.getName(), name);
                            return;
                        }
                    } catch (NoSuchFieldException ignored) {}
                }
            }
        } catch (Throwable t) {
            // An unexpected failure also marks resolution as done, so the lookup is never retried
            // and the block scan is used from then on.
            recordFieldResolved = true;
            LOGGER.info("[MorphDance] kayit haritasi cozulemedi: {}", t.toString());
            return;
        }
        recordFieldResolved = true;
        LOGGER.info("[MorphDance] istemci kayit haritasi bulunamadi - blok taramasi yedegi kullanilacak.");
    }

    /**
     * Oyuncuya en yakın çalan jukebox'ı bulur. Kayıt haritası varsa ondan seçer; yoksa
     * önbellekteki konumu doğrular ya da aralıklı blok taraması yapar.
     */
    private static BlockPos playingJukeboxNear(Player player, Map<BlockPos, ?> records) {
        Level level = player.m_9236_();
        if (level == null) return null;
        BlockPos origin = player.m_20183_();
        UUID id = player.m_20148_();

        // When the client map is readable it is the only source: no throttle applies, and the
        // cache is just kept in line with the answer.
        if (records != null) {
            BlockPos bestFromMap = null;
            double bestDist = Double.MAX_VALUE;
            for (BlockPos pos : records.keySet()) {
                // Null keys and positions that fail the range check against SCAN_RADIUS + 1 are
                // skipped; the smallest distance wins, and a tie keeps the first key seen.
                if (pos == null || !pos.m_123314_(origin, SCAN_RADIUS + 1)) continue;
                double d = origin.m_123331_(pos);
                if (d < bestDist) {
                    bestDist = d;
                    bestFromMap = pos.m_7949_();
                }
            }
            if (bestFromMap != null) {
                CACHED.put(id, bestFromMap);
            } else {
                CACHED.remove(id);
            }
            return bestFromMap;
        }

        long now = level.m_46467_();

        BlockPos cached = CACHED.get(id);
        if (cached != null) {
            // A cached position is reused without scanning only while it still reports playing and
            // is still in range; otherwise it is dropped and a scan may run.
            if (isPlaying(level, cached) && cached.m_123314_(origin, SCAN_RADIUS + 1)) {
                return cached;
            }
            CACHED.remove(id);
        }

        // Long.MIN_VALUE lets a player's first scan run at once; after a scan at time 100 the next
        // is allowed at 110, and calls from 101 to 109 return null unless the cache check above
        // hit.
        long next = NEXT_SCAN.getOrDefault(id, Long.MIN_VALUE);
        if (now < next) return null;
        NEXT_SCAN.put(id, now + SCAN_INTERVAL);

        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121976_(
                origin.m_123341_() - SCAN_RADIUS, origin.m_123342_() - SCAN_HEIGHT, origin.m_123343_() - SCAN_RADIUS,
                origin.m_123341_() + SCAN_RADIUS, origin.m_123342_() + SCAN_HEIGHT, origin.m_123343_() + SCAN_RADIUS)) {
            // A position counts only if its block state matches the block constant and its block
            // entity reports playing.
            if (level.m_8055_(pos).m_60713_(Blocks.f_50131_) && isPlaying(level, pos)) {
                double d = origin.m_123331_(pos);
                if (d < bestDist) {
                    bestDist = d;
                    best = pos.m_7949_();
                }
            }
        }
        // Only a found position is cached, so an empty scan leaves nothing for the next call to
        // revalidate.
        if (best != null) CACHED.put(id, best);
        return best;
    }

    /**
     * Playing means the position holds a JukeboxBlockEntity whose playing check passes; a null
     * level or position, or any other block entity, gives false.
     */
    private static boolean isPlaying(Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        BlockEntity be = level.m_7702_(pos);
        return be instanceof JukeboxBlockEntity jukebox && jukebox.m_272025_();
    }

    /** player+morph+jukebox durumu değişimini yalnızca BİR KEZ logla (spam yok). */
    private static void logOnStateChange(Player player, LivingEntity fake, BlockPos jukebox, Map<BlockPos, ?> records,
                                          boolean dancePath, boolean jukeboxPath) {
        try {
            // The key leaves out the exact jukebox position and LOGGED is never emptied, so each
            // player and morph type logs at most one line with music and one without.
            String key = player.m_20148_() + "|" + fake.m_6095_() + "|" + (jukebox != null);
            if (!LOGGED.add(key)) return;
            LOGGER.info("[MorphDance] oyuncu={} morph={} jukebox={} kayitHaritasi={} dansYolu={} jukeboxYolu={}",
                    player.m_7755_().getString(), ForgeRegistries.ENTITY_TYPES.getKey(fake.m_6095_()),
                    jukebox == null ? "yok" : jukebox.m_123344_(),
                    records == null ? "yok" : String.valueOf(records.size()),
                    dancePath ? "var" : "yok", jukeboxPath ? "var" : "yok");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks from the given class up to, but not including, Object, so a subclass declaration is
     * found first; any failure other than absence ends the search with null.
     */
    static Method findMethod(Class<?> type, String name, Class<?>... params) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Writes the first field with this name found from the runtime class upward; it returns false
     * only when no class below Object declares the name.
     */
    private static boolean setField(LivingEntity entity, String name, Object value) {
        for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(entity, value);
                return true;
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable ignored) {
                return true;
            }
        }
        return false;
    }
}
