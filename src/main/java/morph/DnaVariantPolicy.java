/*
 * Clamps DNA indices into the range 0 to 3, detects DNA-variant morphs by the presence of the DNA
 * tag key, and turns a species key plus a clamped index into a stable name-based UUID.
 */
package morph;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public final class DnaVariantPolicy {
    private DnaVariantPolicy() {}

    public static final String DNA_TAG = "morphsofpkg:dna";
    public static final int DNA_VARIANT_COUNT = 4;
    static final String IDENTITY_NAMESPACE = "morphsofpkg:bookofdragons:dna:";

    public static int clamp(int dna) {
        if (dna < 0) return 0;
        if (dna > DNA_VARIANT_COUNT - 1) return DNA_VARIANT_COUNT - 1;
        return dna;
    }

    public static boolean isDnaVariant(Map<String, Integer> keyTypes) {
        return keyTypes != null && keyTypes.containsKey(DNA_TAG);
    }

    /**
     * The index is clamped first, so dna 9 and dna 3 produce the same UUID; a null species becomes
     * "?", and UUID.nameUUIDFromBytes makes the result repeat for equal inputs.
     */
    public static UUID identity(String speciesKey, int dna) {
        String key = IDENTITY_NAMESPACE + (speciesKey == null ? "?" : speciesKey) + ":" + clamp(dna);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
