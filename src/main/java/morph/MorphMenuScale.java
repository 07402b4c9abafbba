package morph;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * Per-entity preview scale for the morph menu.
 *
 * <p>{@link Config#MENU_SCALE} is an optional list of
 * {@code modid:path=factor} entries; a few factors and measured model boxes
 * are built in.</p>
 */
public final class MorphMenuScale {

    private MorphMenuScale() {}

    /** Reloadable factor cache (1s TTL). */
    private static volatile Map<String, Float> cached = Map.of();
    /**
     * -1 means never parsed, so the first factors() call always reads the config.
     */
    private static volatile long cachedAt = -1L;

    /** Built-in factors, used when the config has no entry. */
    private static final Map<String, Float> BUILTIN = Map.of(
            "dragonsofberk:terrible_terror_egg", 0.6f,
            "dragonsofberk:stormcutter", 0.85f,
            "twilightforest:ur_ghast", 0.55f);

    /**
     * Measured model boxes, one row per entity:
     * "id horizontal height middle". Entities without a row use the
     * dimension-based path.
     */
    private static final String[] MODEL_BOX = {
            "bookofdragons:nightfury 18.0 3.1 0.5",
            "bookofdragons:deadlynadder 14.4 4.2 1.9",
            "bookofdragons:skrill 13.0 3.3 1.3",
            "bookofdragons:monstrousnightmare 23.2 3.7 1.7",
            "bookofdragons:gronckle 7.6 3.0 1.0",
            "bookofdragons:hiddeous_zippleback 19.2 2.5 1.0",
            "bookofdragons:whispering_death 19.0 5.7 0.8",

            "dragonsofberk:night_fury 11.0 2.8 0.9",
            "dragonsofberk:light_fury 9.4 2.9 0.9",
            "dragonsofberk:night_light 11.0 2.8 0.9",
            "dragonsofberk:skrill 13.2 5.3 2.3",
            "dragonsofberk:stormcutter 17.0 2.6 1.3",
            "dragonsofberk:monstrous_nightmare 22.0 14.5 7.7",
            "dragonsofberk:zippleback 9.9 13.4 6.2",
            "dragonsofberk:gronckle 5.8 2.5 1.1",
            "dragonsofberk:deadly_nadder 10.8 7.5 4.0",
            "dragonsofberk:triple_stryke 10.3 3.4 0.9",
            "dragonsofberk:terrible_terror 3.0 1.8 0.9",
            "dragonsofberk:speed_stinger 5.3 2.4 1.3",
            "dragonsofberk:speed_stinger_leader 5.3 2.4 1.3",
            "dragonsofberk:stinger 5.6 6.0 0.3",
            "dragonsofberk:flightmare 14.1 2.0 0.9",
            "dragonsofberk:deathgripper 11.5 2.6 1.2",
    };

    /* ---------------- measured-body model ---------------- */

    /** Fill fraction of the slot a measured body targets. */
    public static final float BODY_FILL = 0.62f;

    /** Lower bound on the body height used for fitting. */
    public static final float BODY_MIN_BLOCKS = 1.0f;
    /** Upper bound on the body height used for fitting. */
    public static final float BODY_MAX_BLOCKS = 5.0f;

    public static final float ANCHOR_MARGIN = 6f;

    /** Bound on the anchor correction, in blocks. */
    public static final float ANCHOR_CLAMP = 1.0f;

    /** Box height clamped to [BODY_MIN_BLOCKS, BODY_MAX_BLOCKS]. */
    public static float bodyHeight(float h) {
        // For example, 0.3 becomes 1.0 and 14.5 becomes 5.0.
        return Math.max(BODY_MIN_BLOCKS, Math.min(BODY_MAX_BLOCKS, h));
    }

    public static float previewScale(float slot, float tile, float h,
                                     boolean measured, boolean aligned) {
        if (measured) {
            // Measured bodies scale as slot * 0.62 over the clamped height: slot 44 and height 3.1
            // give 8.8.
            return slot * BODY_FILL / bodyHeight(h);
        }
        float fill = aligned ? 0.62f : 0.6f;
        // Tile sizes under 0.15 count as 0.15, which bounds the scale for tiny entities.
        float s = slot * fill / Math.max(0.15f, tile);
        // The scale never drops below 2.5 (aligned) or 4.0, so large tiles can draw past the slot.
        // Slot 44 with tile 20 gives 1.32, which is raised to 4.0.
        return Math.max(aligned ? 2.5f : 4.0f, s);
    }

    /**
     * Anchor correction: the lowest point of the box (middle minus half its
     * height), clamped to ±ANCHOR_CLAMP.
     *
     * @param boxMid  model-space middle of the box
     * @param boxTall model-space height of the box
     * @return correction in blocks; 0 when the box has no height
     */
    public static float anchorCorrection(float boxMid, float boxTall) {
        if (boxTall <= 0f) return 0f;
        float bottom = boxMid - boxTall * 0.5f;
        // Middle 0.5 with height 3.1 gives -1.05, which is clamped to -1.0.
        return Math.max(-ANCHOR_CLAMP, Math.min(ANCHOR_CLAMP, bottom));
    }

    public static float factor(EntityType<?> type) {
        if (type == null) return 1f;
        try {
            ResourceLocation id = EntityType.m_20613_(type);
            if (id == null) return 1f;
            // Config keys must match the full namespace:path text, e.g. twilightforest:ur_ghast.
            String key = id.toString();
            Float custom = factors().get(key);
            // A config entry overrides the built-in factor for the same id.
            if (custom != null) return custom;
            Float builtin = BUILTIN.get(key);
            return builtin != null ? builtin : 1f;
        } catch (Throwable ignored) {
            // Any failure during lookup falls back to the neutral factor 1.
            return 1f;
        }
    }

    /**
     * Measured model box {@code {horizontal, height, middle}} for this entity,
     * or {@code null} → use the dimension-based path. Entities without a row
     * fall back to {@link BatmanMorphPolicy} for its namespace.
     */
    public static float[] modelBox(EntityType<?> type) {
        if (type == null) return null;
        try {
            ResourceLocation id = EntityType.m_20613_(type);
            if (id == null) return null;
            String key = id.toString();
            float[] hit = boxes().get(key);
            // MODEL_BOX rows take priority over BatmanMorphPolicy. The returned array is the
            // cached instance, and the unmodifiable map does not protect its contents, so callers
            // must not write to it.
            if (hit != null) return hit;
            // Ids without a row go to BatmanMorphPolicy only when isBatman accepts m_135827_ of
            // the id.
            if (!BatmanMorphPolicy.isBatman(id.m_135827_())) {
                return null;
            }
            return BatmanMorphPolicy.modelBox(id.m_135815_());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /* ---------------- config parsing (1 s TTL cache) ---------------- */

    private static Map<String, Float> factors() {
        long now = System.currentTimeMillis();
        // A map younger than 1000 ms is reused; after that the config list is parsed again.
        if (cachedAt >= 0 && now - cachedAt <= 1000L) return cached;
        Map<String, Float> out = new HashMap<>();
        try {
            List<? extends String> raw = Config.MENU_SCALE.get();
            if (raw != null) {
                for (String entry : raw) {
                    if (entry == null) continue;
                    int eq = entry.indexOf('=');
                    // Text is split at the first '='. Entries with no '=' or nothing before it are
                    // skipped.
                    if (eq <= 0) continue;
                    String key = entry.substring(0, eq).trim();
                    try {
                        float val = Float.parseFloat(entry.substring(eq + 1).trim());
                        // Only positive values are kept, and NaN fails the comparison too. A
                        // duplicate key keeps its last value.
                        if (!key.isEmpty() && val > 0f) out.put(key, val);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
            // config not loaded yet → default scale for everything
        }
        // A failed read still caches the empty map for a second, so an unloaded config is retried
        // about once per second rather than on every call. cached is written before cachedAt, so a
        // reader that sees the new timestamp also sees the new map.
        cached = Collections.unmodifiableMap(out);
        cachedAt = now;
        return cached;
    }

    /** Parsed + immutable once (MODEL_BOX is static). */
    private static volatile Map<String, float[]> cachedBoxes = Map.of();
    private static volatile long cachedBoxAt = -1L;

    private static Map<String, float[]> boxes() {
        // Any value >= 0 marks the table as parsed. It is built only once, since MODEL_BOX never
        // changes.
        if (cachedBoxAt >= 0) return cachedBoxes;
        Map<String, float[]> out = new HashMap<>();
        for (String line : MODEL_BOX) {
            if (line == null || line.isEmpty()) continue;
            String[] parts = line.trim().split("\\s+");
            // Rows need exactly four whitespace-separated fields: id, horizontal, height, middle.
            if (parts.length != 4) continue;
            try {
                float width = Float.parseFloat(parts[1]);
                float height = Float.parseFloat(parts[2]);
                float middle = Float.parseFloat(parts[3]);
                // Width and height must be positive; middle may be zero or negative. A repeated id
                // keeps the later row.
                if (width > 0f && height > 0f) {
                    out.put(parts[0], new float[]{width, height, middle});
                }
            } catch (NumberFormatException ignored) {
                // skip malformed rows
            }
        }
        // The map is stored before the flag, so a caller that sees the flag also sees the map. Two
        // first calls may both parse, but they produce identical tables.
        cachedBoxes = Collections.unmodifiableMap(out);
        cachedBoxAt = 1;
        return cachedBoxes;
    }
}
