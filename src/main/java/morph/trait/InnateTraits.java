package morph.trait;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the innateTraits config lists. Each entry is {@code "namespace:path=trait_id[,trait_id...]"},
 * e.g. {@code "minecraft:bat=night_vision"}. In the never list the same form takes those trait ids
 * away again, and a bare entity id takes away every innate trait of that entity.
 */
public final class InnateTraits {

    private InnateTraits() {}

    /**
     * The entries trimmed and lower-cased; null, blank and {@code #} comment entries are dropped.
     */
    public static List<String> listOf(List<? extends String> configEntries) {
        List<String> out = new ArrayList<>();
        if (configEntries == null) return out;
        for (String raw : configEntries) {
            if (raw == null) continue;
            String s = raw.trim().toLowerCase(Locale.ROOT);
            if (!s.isEmpty() && !s.startsWith("#")) out.add(s);
        }
        return out;
    }

    /**
     * Trait ids given to {@code entityId} by the innate entries, in list order and without
     * duplicates, minus those the never entries take away.
     */
    public static Iterable<String> traitIdsFor(String entityId, List<? extends String> innate,
                                               List<? extends String> never) {
        Set<String> out = new LinkedHashSet<>();
        if (entityId == null) return out;
        String id = entityId.trim().toLowerCase(Locale.ROOT);
        for (String entry : listOf(innate)) {
            int eq = entry.indexOf('=');
            if (eq > 0 && entry.substring(0, eq).trim().equals(id)) {
                out.addAll(traitsOf(entry.substring(eq + 1)));
            }
        }
        for (String entry : listOf(never)) {
            int eq = entry.indexOf('=');
            if (eq < 0) {
                if (entry.equals(id)) out.clear();
            } else if (entry.substring(0, eq).trim().equals(id)) {
                out.removeAll(traitsOf(entry.substring(eq + 1)));
            }
        }
        return out;
    }

    /** Comma-separated trait ids, trimmed, blanks dropped. */
    private static List<String> traitsOf(String csv) {
        List<String> out = new ArrayList<>();
        for (String t : csv.split(",")) {
            String s = t.trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }
}
