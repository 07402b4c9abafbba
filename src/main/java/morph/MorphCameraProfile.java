package morph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Üçüncü şahıs kamerası için morph BOYUTU → kamera çarpanı ({@link MorphViewScale}
 * eğrisi), yerleşik ve config "kimlik=çarpan" güç tablosu ve teşhis satırı.
 */
public final class MorphCameraProfile
{
    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /** Vanilla third-person uzaklığı (blok); ölçek 1.0'da bu değer çıkar. */
    public static final double VANILLA_DISTANCE = 4.0D;

    public static final double BASE_HEIGHT = 1.8D;

    public static final double WIDTH_WEIGHT = 1.35D;

    /** Eğri katsayısı. */
    public static final double CURVE_K = 0.45D;

    /**
     * Yerleşik morph kamera güçleri ("kimlik=çarpan" ya da "ad_alanı:*=çarpan");
     * Config.THIRD_PERSON_DISTANCE_OVERRIDES satırları bunları geçersiz kılar.
     */
    private static final List<String> BUILT_IN = List.of(
            "iceandfire:fire_dragon=0.85",
            "iceandfire:ice_dragon=0.85",
            "iceandfire:lightning_dragon=0.85",
            "iceandfire:sea_serpent=0.90",
            "alexscaves:tremorzilla=0.85",
            "alexscaves:hullbreaker=0.88",
            "alexscaves:luxtructosaurus=0.85",
            "alexscaves:atlatitan=0.88",
            "mowziesmobs:ferrous_wroughtnaut=0.90",
            "mowziesmobs:foliaath=0.92",
            "mowziesmobs:naga=0.92",
            "mowziesmobs:umvuthi=0.88",
            "mowziesmobs:frostmaw=0.88",
            "cobblemon:*=0.90"
    );

    /** Boyut eğrisinin ve güç tablosunun dışında uygulanan ek çarpanlar. */
    private static final List<String> BUILT_IN_EXTRA = List.of(
            "twilightforest:ur_ghast=1.25"
    );
    /** BUILT_IN_EXTRA'dan kurulan ek çarpan tablosu. */
    private static final Map<String, Double> EXTRA_TABLE = new LinkedHashMap<>();
    private static final String EXTRA_SIGNATURE = String.join(",", BUILT_IN_EXTRA);
    /** Tablodaki güç alt sınırı. */
    private static final double MIN_STRENGTH = 0.25D;
    /** Tablodaki güç üst sınırı. */
    private static final double MAX_STRENGTH = 2.0D;

    /**
     * This block relies on EXTRA_TABLE being declared above it, since static initialisers run in
     * textual order.
     */
    static
    {
        for (String entry : BUILT_IN_EXTRA)
        {
            putExtra(entry);
        }
    }

    /**
     * Morph için ek çarpan (önce tam kimlik, sonra "ad_alanı:*"); yoksa ya da
     * kimlik null ise 1.0.
     */
    public static double extraFactor(String morphId)
    {
        if (morphId == null || EXTRA_TABLE.isEmpty())
        {
            return 1.0D;
        }
        // Lookup is case-insensitive: the exact id first, then "namespace:*". A colon at position
        // 0 yields no namespace.
        String id = morphId.toLowerCase(Locale.ROOT);
        Double exact = EXTRA_TABLE.get(id);
        if (exact != null)
        {
            return exact;
        }
        int colon = id.indexOf(':');
        if (colon > 0)
        {
            Double ns = EXTRA_TABLE.get(id.substring(0, colon) + ":*");
            if (ns != null)
            {
                return ns;
            }
        }
        return 1.0D;
    }

    /**
     * Unlike putEntry, values here are not clamped, bare names are not turned into wildcards, and
     * bad lines are skipped silently. A repeated id keeps the last value.
     */
    private static void putExtra(String raw)
    {
        if (raw == null)
        {
            return;
        }
        int eq = raw.indexOf('=');
        // Skips lines without '=' or with nothing before it. An empty value fails parsing and is
        // skipped as well.
        if (eq <= 0)
        {
            return;
        }
        try
        {
            double value = Double.parseDouble(raw.substring(eq + 1).trim());
            if (value > 0.0D)
            {
                EXTRA_TABLE.put(raw.substring(0, eq).trim().toLowerCase(Locale.ROOT),
                        value);
            }
        }
        catch (NumberFormatException ignored)
        {
        }
    }
    /** Birleşik güç tablosu ve önbellek imzası: liste değişirse yeniden inşa. */
    private static final Map<String, Double> TABLE = new LinkedHashMap<>();
    private static String tableSignature = null;

    private MorphCameraProfile()
    {
    }

    /** Efektif boyut — {@link MorphViewScale#effectiveSize} ile tek formül. */
    public static double effectiveSize(double width, double height)
    {
        return MorphViewScale.effectiveSize(width, height);
    }

    /**
     * Gövde görünüm çarpanı — {@link MorphViewScale#bodyFactor}, bu morph'un
     * tablo/config gücüyle.
     */
    public static double bodyMultiplier(double boxHeight, double maxScale, String morphId,
            List<String> configOverrides)
    {
        // Ek çarpan (extraFactor) burada uygulanmaz.
        return MorphViewScale.bodyFactor(boxHeight, overrideStrength(morphId, configOverrides),
                maxScale);
    }

    /** Taban çarpan — config'siz; yalnız varsayılan faktör merdiveni. */
    public static double factor(double width, double height, double maxScale)
    {
        return multiplier(width, height, maxScale, null, null);
    }

    /**
     * Bu morph için tablo/config GÜÇ çarpanı (önce tam kimlik, sonra "ad_alanı:*");
     * yoksa 1.0.
     */
    public static double overrideStrength(String morphId, List<String> configOverrides)
    {
        Map<String, Double> table = table(configOverrides);
        if (table.isEmpty())
        {
            return 1.0D;
        }
        // A null id becomes "", which putEntry never stores as a key, so it falls through to 1.0.
        String id = morphId == null ? "" : morphId.toLowerCase(Locale.ROOT);
        Double exact = table.get(id);
        if (exact != null)
        {
            return exact;
        }
        int colon = id.indexOf(':');
        if (colon > 0)
        {
            Double ns = table.get(id.substring(0, colon) + ":*");
            if (ns != null)
            {
                return ns;
            }
        }
        return 1.0D;
    }

    /**
     * Çarpan = boyut eğrisi ({@link MorphViewScale#multiplier}, güç ve tavanla)
     * × ek çarpan.
     */
    public static double multiplier(double width, double height, double maxScale,
            String morphId, List<String> configOverrides)
    {
        double size = effectiveSize(width, height);
        double strength = overrideStrength(morphId, configOverrides);
        // The extra factor multiplies after the curve, so maxScale does not limit it. With the
        // built-in 1.25 entry, a curve of 2.0 becomes 2.5.
        return MorphViewScale.multiplier(size, strength, maxScale)
                * extraFactor(morphId);
    }

    /** Teşhis satırı: morph → kutu, boyut, çarpan, sonuç (config overrides dahil). */
    public static String describe(String morphId, double width, double height,
            double masterScale, double maxScale, List<String> configOverrides, double vanillaDistance)
    {
        return describe(morphId, width, height, masterScale, maxScale, configOverrides, vanillaDistance, 0.0D);
    }

    /**
     * Teşhis satırı (rig tabanı dahil): sonuç = max(eğri uzaklığı, master × rig tabanı).
     * rigFloorBlocks ≤ 0 → rig kaynaklı taban yok sayılır.
     */
    public static String describe(String morphId, double width, double height,
            double masterScale, double maxScale, List<String> configOverrides, double vanillaDistance,
            double rigFloorBlocks)
    {
        double size = effectiveSize(width, height);
        double strength = overrideStrength(morphId, configOverrides);
        double curve = multiplier(width, height, maxScale, morphId, configOverrides);
        // The same curve with strength and extra factor both at 1.0, shown as the unadjusted
        // distance.
        double plain = multiplier(width, height, maxScale, null, null);
        double curveBlocks = vanillaDistance * masterScale * curve;
        // In blocks, matching target(): master × floor / 4.0 × 4.0. With master 1.0, a curve of
        // 1.5 gives 6.0 blocks, and a rig floor of 8 then wins with 8.0.
        double floorBlocks = masterScale * rigFloorBlocks;
        // The small tolerance keeps an equal floor from being reported as applied.
        boolean floorApplied = rigFloorBlocks > 0.0D && floorBlocks > curveBlocks + 1.0E-6D;
        double result = floorApplied ? floorBlocks : curveBlocks;
        return String.format(Locale.ROOT,
                "%s | %.2fx%.2f | boyut=%.2f | eğri=%.2f%s | şiddet=%.2f%s | master=%.2f → %.1f blok (ayarsız %.1f, vanilya %.1f)",
                morphId, width, height, size, curve,
                Math.abs(curve - plain) > 0.005D
                        ? String.format(Locale.ROOT, " (tavan %.2f)", maxScale) : "",
                strength, strength == 1.0D ? "" : " (tablo/config)",
                masterScale, result,
                vanillaDistance * masterScale * plain, vanillaDistance)
                + (rigFloorBlocks <= 0.0D
                ? ""
                : String.format(Locale.ROOT, " | rig=%.1f blok%s", rigFloorBlocks,
                        floorApplied ? " (TABAN: kamera rig'in dışında)" : ""));
    }

    /** Birleşik çarpan tablosu: yerleşik + config (config yerleşiği geçersiz kılar). */
    private static Map<String, Double> table(List<String> configOverrides)
    {
        // BUILT_IN never changes, so in practice only the config list's content triggers a
        // rebuild. Identical lists reuse TABLE.
        String signature = String.join(",", BUILT_IN) + "||"
                + (configOverrides == null ? "" : String.join(",", configOverrides));
        if (signature.equals(tableSignature))
        {
            return TABLE;
        }
        TABLE.clear();
        for (String entry : BUILT_IN)
        {
            // Built-ins go in first and never overwrite, so the first duplicate among them wins.
            // Config lines always overwrite, so the last config duplicate wins.
            putEntry(entry, false);
        }
        if (configOverrides != null)
        {
            for (String entry : configOverrides)
            {
                putEntry(entry, true);
            }
        }
        tableSignature = signature;
        return TABLE;
    }

    /**
     * Tabloya bir "kimlik=çarpan" satırı yazar; boş ve "#" satırlar atlanır, değer
     * MIN_STRENGTH..MAX_STRENGTH aralığına sıkıştırılır, config satırı yerleşiği
     * geçersiz kılar.
     */
    private static void putEntry(String raw, boolean fromConfig)
    {
        if (raw == null)
        {
            return;
        }
        String entry = raw.trim();
        if (entry.isEmpty() || entry.startsWith("#"))
        {
            return;
        }
        int eq = entry.indexOf('=');
        // Rejects a missing '=', an empty id and an empty value such as "x=".
        if (eq <= 0 || eq == entry.length() - 1)
        {
            LOGGER.warn("[MorphCam] geçersiz kamera ayarı atlandı (biçim 'id=çarpan'): {}",
                    entry);
            return;
        }
        String id = entry.substring(0, eq).trim().toLowerCase(Locale.ROOT);
        double value;
        try
        {
            value = Double.parseDouble(entry.substring(eq + 1).trim());
        }
        catch (NumberFormatException e)
        {
            LOGGER.warn("[MorphCam] geçersiz kamera çarpanı atlandı (sayı değil): {}", entry);
            return;
        }
        // Zero and negative values are rejected rather than clamped.
        if (value <= 0.0D)
        {
            LOGGER.warn("[MorphCam] kamera çarpanı sıfırdan büyük olmalı, atlandı: {}", entry);
            return;
        }
        boolean wildcard = id.endsWith(":*");
        if (!wildcard && !id.contains(":"))
        {
            id = id + ":*"; // ad alanı yoksa joker: "piglin=0.85" → "piglin:*"
            wildcard = true;
        }
        // For example, 3.0 becomes 2.0 and 0.1 becomes 0.25.
        value = Math.max(MIN_STRENGTH, Math.min(MAX_STRENGTH, value));
        if (fromConfig || !TABLE.containsKey(id))
        {
            TABLE.put(id, value);
        }
    }

    /** Teşhis için: aktif tablo boyutu. */
    public static int tableSize(List<String> configOverrides)
    {
        return table(configOverrides).size();
    }

    /** Teşhis için: yerleşik tablonun kopyası. */
    public static List<String> builtInOverrides()
    {
        // A copy, so callers cannot change BUILT_IN or the table signature.
        return new ArrayList<>(BUILT_IN);
    }
}
