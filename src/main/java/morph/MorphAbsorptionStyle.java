package morph;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * MorphsOfPKG — öldürme animasyonu tarzları (dizin tabanlı).
 *
 * Her tarz için süre, aşama sınırları, dil anahtarı, renk, solma karışımı ve
 * giriş parametreleri tutulur. Geçersiz dizin ilk tarza düşer. Oyuncu
 * seçimleri bellekte tutulur ve config klasöründeki bir dosyaya yazılır.
 */
public final class MorphAbsorptionStyle {

    private MorphAbsorptionStyle() {}

    /** Tarz sayısı (dizinler {@code 0..COUNT-1}). */
    public static final int COUNT = 5;

    /** Kurbanın sahnedeki görünüm yolu (dizinle eşleşir). */
    public enum Victim {
        /**
         * The order matters: the ordinal of each constant is the style index it serves.
         */
        SPIRAL,
        VINES,
        ARCS,
        SINK,
        PORTAL;

        /** Dizine karşılık gelen yol; geçersiz dizinde {@link #SPIRAL}. */
        public static Victim of(int index) {
            Victim[] all = values();
            return index >= 0 && index < all.length ? all[index] : SPIRAL;
        }
    }

    /** Tarz başına dört aşamanın bitiş anları (saniye). */
    private static final float[][] STAGE_ENDS = {
        { 0.5f, 1.3f, 2.8f, 3.5f },
        { 0.6f, 1.5f, 3.4f, 4.0f },
        { 0.4f, 0.8f, 2.1f, 2.5f },
        { 0.5f, 1.2f, 2.5f, 3.0f },
        { 0.8f, 1.6f, 3.8f, 4.5f },
    };

    /**
     * These give 70, 80, 50, 60 and 90 ticks. Each equals the last STAGE_ENDS value of its row
     * times 20.
     */
    private static final int[] DURATION_TICKS = {
        (int) (3.5f * 20), (int) (4.0f * 20), (int) (2.5f * 20), (int) (3.0f * 20), (int) (4.5f * 20),
    };

    /** Her tarzın dil anahtarı. */
    private static final String[] KEYS = {
        "void_consumption",
        "cellular_assimilation",
        "energy_extraction",
        "shadow_merge",
        "dimensional_assimilation",
    };

    /** Tarz rengi: {r, g, b}. */
    private static final float[][] TINT = {
        { 0.55f, 0.15f, 0.95f },       // void_consumption
        { 0.25f, 0.95f, 0.35f },       // cellular_assimilation
        { 0.45f, 0.80f, 1.00f },       // energy_extraction
        { 0.34f, 0.30f, 0.52f },       // shadow_merge
        { 0.75f, 0.25f, 1.00f },       // dimensional_assimilation
    };

    /** Solma karışımı (dizin {@link #TINT} ile eşleşir): üç bileşen. */
    private static final float[][] FADE_MIX = {
        { 0.00f, 0.75f, 0.25f },       // void_consumption
        { 0.45f, 0.55f, 0.00f },       // cellular_assimilation
        { 0.00f, 0.30f, 0.70f },       // energy_extraction
        { 0.70f, 0.30f, 0.00f },       // shadow_merge
        { 0.00f, 1.00f, 0.00f },       // dimensional_assimilation
    };

    /**
     * Tarz başına giriş parametreleri ({@link #entryTwist} /
     * {@link #entrySquash}): {@code [twistDegrees, squash]}.
     */
    private static final float[][] ENTRY = {
        {   540f,  0.55f  },       // void_consumption
        {   180f,  0.85f  },       // cellular_assimilation
        {     0f,  1.35f  },       // energy_extraction
        {     0f,  0.45f  },       // shadow_merge
        {   900f,  0.35f  },       // dimensional_assimilation
    };

    /** Dizinin geçerli bir tarz olup olmadığı. */
    public static boolean isValid(int index) {
        // STAGE_ENDS, DURATION_TICKS, KEYS, TINT, FADE_MIX and ENTRY must each keep COUNT rows in
        // KEYS order. Every getter indexes them after this check.
        return index >= 0 && index < COUNT;
    }

    /** Config'teki varsayılan tarz; geçersizse 0. */
    public static int defaultIndex() {
        // Unboxing throws if the config value is null.
        int i = Config.ABSORPTION_STYLE_DEFAULT.get();
        return isValid(i) ? i : 0;
    }

    // ── Oyuncu seçimi ──
    // Seçim bellekte tutulur; {@code config/morphsofpkg-absorb-style.txt} dosyasına
    // (uuid=tarz satırları) yazılır ve ilk erişimde geri yüklenir.

    private static final Map<UUID, Integer> SELECTED = new ConcurrentHashMap<>();
    /**
     * volatile, so the lock-free check at the top of ensureLoaded sees the write made inside the
     * lock.
     */
    private static volatile boolean loaded = false;

    /** Oyuncunun kaydedilmiş seçimi; yoksa {@link #defaultIndex()}. */
    public static int get(UUID playerId) {
        ensureLoaded();
        // A null id still loads the file, then returns the default.
        if (playerId == null) return defaultIndex();
        Integer i = SELECTED.get(playerId);
        return i != null && isValid(i) ? i : defaultIndex();
    }

    /** Oyuncunun seçimini kaydet; geçersiz dizin yok sayılır. */
    public static void set(UUID playerId, int index) {
        ensureLoaded();
        if (playerId == null || !isValid(index)) return;
        SELECTED.put(playerId, index);
        // Every change rewrites the whole file.
        save();
    }

    private static File styleFile() {
        try {
            File dir = FMLPaths.CONFIGDIR.get().toFile();
            return new File(dir, "morphsofpkg-absorb-style.txt");
        } catch (Throwable t) {
            return null;
        }
    }

    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (MorphAbsorptionStyle.class) {
            if (loaded) return;
            // The flag is set once reading ends, even when it fails, so a missing or unreadable
            // file is tried only once per run.
            File f = styleFile();
            if (f == null || !f.isFile()) { loaded = true; return; }
            try (BufferedReader r = new BufferedReader(new FileReader(f, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    // The split stops at the first '=', so "id=1=2" keeps "1=2". parseInt then
                    // throws and the line is skipped.
                    String[] kv = line.split("=", 2);
                    if (kv.length != 2) continue;
                    try {
                        UUID uid = UUID.fromString(kv[0].trim());
                        int idx = Integer.parseInt(kv[1].trim());
                        // An out-of-range index on disk is dropped, and the player later gets the
                        // default.
                        if (isValid(idx)) SELECTED.put(uid, idx);
                    } catch (Exception ignored) {
                        // Bozuk satır sessizce atlanır — dosya kısmen geçerli kalır.
                    }
                }
            } catch (Exception ignored) {
                // Okunamaz dosya: boş seçimle başla (varsayılan geçerli).
            }
            loaded = true;
        }
    }

    private static void save() {
        File f = styleFile();
        if (f == null) return;
        try {
            File parent = f.getParentFile();
            if (parent != null) parent.mkdirs();
            StringBuilder sb = new StringBuilder();
            // One "uuid=index" line is written per entry, in map iteration order.
            for (Map.Entry<UUID, Integer> e : SELECTED.entrySet())
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            // Files.write with no options creates or truncates the file, so entries no longer in
            // the map disappear from it.
            Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Kalıcılık başarısızsa seçim yine de oturum boyu bellekte kalır.
        }
    }

    /** Tarzın toplam sahne süresi (tick). */
    public static int durationTicks(int index) {
        // Invalid indices fall back to row 0 here and in the other getters, so they never throw.
        return isValid(index) ? DURATION_TICKS[index] : DURATION_TICKS[0];
    }

    /** Tarzın toplam sahne süresi (saniye, 20 tick/sn). */
    public static float durationSeconds(int index) {
        return durationTicks(index) / 20f;
    }

    /** Dizinin dil anahtarı. */
    public static String nameKey(int index) {
        return isValid(index) ? KEYS[index] : KEYS[0];
    }

    /** Dizinin {@code {r, g, b}} rengi (kopya — çağıranın diziyi kirletmesine karşı). */
    public static float[] tint(int index) {
        float[] src = isValid(index) ? TINT[index] : TINT[0];
        return new float[] { src[0], src[1], src[2] };
    }

    /** Dizinin giriş dönüşü (derece). */
    public static float entryTwist(int index) {
        return isValid(index) ? ENTRY[index][0] : ENTRY[0][0];
    }

    /** Dizinin giriş sıkışma değeri. */
    public static float entrySquash(int index) {
        return isValid(index) ? ENTRY[index][1] : ENTRY[0][1];
    }

    /** Dizinin solma karışımı (kopya, {@link #tint} gibi). */
    public static float[] fadeMix(int index) {
        float[] src = isValid(index) ? FADE_MIX[index] : FADE_MIX[0];
        return new float[] { src[0], src[1], src[2] };
    }

    /** Dizinin kurban yolu. */
    public static Victim victim(int index) {
        return Victim.of(index);
    }

    // ───────────────────────────────────────────────────────────────────────
    // AŞAMALAR
    // ───────────────────────────────────────────────────────────────────────

    /** Toplam aşama sayısı. */
    public static final int STAGES = 4;

    private static float[] stageEndsSeconds(int index) {
        return isValid(index) ? STAGE_ENDS[index] : STAGE_ENDS[0];
    }

    /**
     * {@code stage} aşamasının (1-bazlı, 1..4'e kırpılır) bittiği an, toplam
     * sürenin 0..1 oranı olarak.
     */
    public static float stageFraction(int index, int stage) {
        // Example: index 0, stage 2 gives 1.3 / 3.5, about 0.371. Stage 9 is clamped to 4 and
        // gives 3.5 / 3.5 = 1.
        if (!isValid(index)) index = 0;
        int s = Math.max(1, Math.min(STAGES, stage));
        float end = STAGE_ENDS[index][s - 1];
        float total = durationSeconds(index);
        // The zero check only matters if a duration row is zero. Every row here is positive.
        return total <= 0f ? 1f : Math.max(0f, Math.min(1f, end / total));
    }

    /** Sahne zamanından (saniye) 0-bazlı aşama dizini; son sınırdan sonra son aşama. */
    public static int stageAt(int index, float seconds) {
        // Example: index 0 at 1.0 s returns 1 because 1.0 < 1.3. At 3.5 s or later it returns 3.
        for (int s = 0; s < STAGES; s++)
            if (seconds < stageEndsSeconds(index)[s]) return s;
        return STAGES - 1;
    }

    /** Dizin + 1-bazlı aşama için bitiş anı (saniye). */
    public static float stageEndSeconds(int index, int stage) {
        // The stage is clamped to 1..4, so 0 reads the first boundary and 5 reads the last.
        return stageEndsSeconds(index)[Math.max(1, Math.min(STAGES, stage)) - 1];
    }
}
