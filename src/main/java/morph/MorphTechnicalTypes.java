/*
 * Classifies entity ids that should not be offered as ordinary morphs. isHidden matches a fixed
 * list of exact ids and, inside the FNAF namespaces, any path that contains a decoration token.
 * baseId maps variant ids in the born_in_chaos_v1 namespace back to the id they copy, using a
 * siamese_skeletons prefix, one trailing suffix or one leading prefix. Both trim and lowercase
 * their input, and both give false or null for a null or malformed id.
 */
package morph;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MorphTechnicalTypes
{
    public static final String BORN_IN_CHAOS_NS = "born_in_chaos_v1";

    public static final Set<String> FNAF_NAMESPACES = Set.of(
            "fnaf_mod", "management_wanted", "ya_fnafmod"
    );

    /**
     * Matched as substrings of the path, so "_icon" catches that text anywhere in a path, and the
     * list order doesn't change the result.
     */
    private static final List<String> FNAF_DECOR_TOKENS = List.of(
            "cutout", "cut_out", "statue", "baked_icon", "_icon", "sitting",
            "in_box", "_nohead", "_head_entity", "stand", "camera", "chair",
            "crate", "toy_box", "seat", "car_", "baked_dance"
    );

    private static final List<String> HIDDEN = List.of(
            "born_in_chaos_v1:minibosseswarning",
            "born_in_chaos_v1:stalkerwarning",
            "born_in_chaos_v1:lord_pumpkinhead_head",
            "born_in_chaos_v1:dark_vortex",
            "born_in_chaos_v1:phantom_bomb_entity",
            "born_in_chaos_v1:pumpkin_bomb",

            "naturalist:lizard_tail"
    );

    private static final List<String> COPY_SUFFIXES = List.of(
            "_not_despawn", "_true_form", "_stage_2", "_withouta_horse",
            "_without_horse", "_minion", "_copy", "_controlled"
    );

    private static final List<String> COPY_PREFIXES = List.of(
            "controlled_", "riding_"
    );

    private MorphTechnicalTypes() {}

    public static boolean isHidden(String fullId)
    {
        if (fullId == null)
        {
            return false;
        }

        String id = fullId.trim().toLowerCase(Locale.ROOT);

        if (HIDDEN.contains(id))
        {
            return true;
        }

        int colon = id.indexOf(':');

        if (colon <= 0 || colon == id.length() - 1)
        {
            return false;
        }

        if (!FNAF_NAMESPACES.contains(id.substring(0, colon)))
        {
            return false;
        }

        String path = id.substring(colon + 1);

        // For example, a path such as "freddy_statue" in fnaf_mod is hidden through the "statue"
        // token.
        for (String token : FNAF_DECOR_TOKENS)
        {
            if (path.contains(token))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts only the explicit list, not the ids hidden through FNAF tokens.
     */
    public static int hiddenCount()
    {
        return HIDDEN.size();
    }

    public static String baseId(String fullId)
    {
        if (fullId == null)
        {
            return null;
        }

        String id = fullId.trim().toLowerCase(Locale.ROOT);
        int colon = id.indexOf(':');

        if (colon <= 0 || colon == id.length() - 1)
        {
            return null;
        }

        String ns = id.substring(0, colon);
        String path = id.substring(colon + 1);

        if (path.isEmpty() || !BORN_IN_CHAOS_NS.equals(ns))
        {
            return null;
        }

        // Any path that starts with siamese_skeletons but is longer maps to the plain
        // siamese_skeletons id, before any suffix is tried.
        if (path.startsWith("siamese_skeletons") && !path.equals("siamese_skeletons"))
        {
            return ns + ":siamese_skeletons";
        }

        // Suffixes are tried in list order and only the first match is stripped, so
        // "born_in_chaos_v1:zombie_minion" becomes "born_in_chaos_v1:zombie". The length check
        // keeps a path equal to a suffix from becoming empty.
        for (String suffix : COPY_SUFFIXES)
        {
            if (path.length() > suffix.length() && path.endsWith(suffix))
            {
                return ns + ":" + path.substring(0, path.length() - suffix.length());
            }
        }

        // Prefixes are tried only when no suffix matched; for example,
        // "born_in_chaos_v1:controlled_spider" becomes "born_in_chaos_v1:spider".
        for (String prefix : COPY_PREFIXES)
        {
            if (path.length() > prefix.length() && path.startsWith(prefix))
            {
                return ns + ":" + path.substring(prefix.length());
            }
        }

        // Null also covers born_in_chaos_v1 ids that have no listed prefix or suffix.
        return null;
    }
}
