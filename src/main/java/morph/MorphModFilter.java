package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Filters entity types by the mod (registry namespace) they come from: "/morph menu add all
 * &lt;mod&gt;", "@mod" in the menu search and the mod suggestions of the command. A query names a
 * mod by its namespace; case, a leading "@" and spaces, underscores or dashes do not matter, so
 * "Ice and Fire" finds "iceandfire".
 */
public final class MorphModFilter {

    private MorphModFilter() {}

    /**
     * The namespace the query names, spelled as registered; when no registered namespace fits, the
     * trimmed, lower-cased query without its "@".
     */
    public static String normalize(String query) {
        if (query == null) return "";
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.startsWith("@")) q = q.substring(1).trim();
        String squashed = squash(q);
        for (String ns : namespaces()) {
            if (ns.equals(q)) return ns;
        }
        for (String ns : namespaces()) {
            if (!squashed.isEmpty() && squash(ns).equals(squashed)) return ns;
        }
        return q;
    }

    /** True when the type's namespace is the mod the query names. */
    public static boolean matches(EntityType<?> type, String query) {
        if (type == null || query == null) return false;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return key != null && key.m_135827_().equals(normalize(query));
    }

    /** How many registered entity types (the player excepted) belong to the mod the query names. */
    public static int count(String query) {
        if (query == null) return 0;
        String ns = normalize(query);
        int n = 0;
        for (ResourceLocation key : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            if (key.m_135827_().equals(ns) && !"minecraft:player".equals(key.toString())) n++;
        }
        return n;
    }

    /** Every namespace that registers entity types, sorted. */
    public static Iterable<String> namespaces() {
        TreeSet<String> out = new TreeSet<>();
        for (ResourceLocation key : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            out.add(key.m_135827_());
        }
        return out;
    }

    /** Namespaces that start with the typed prefix (case ignored), sorted. */
    public static Iterable<String> suggestions(String prefix) {
        String p = prefix == null ? "" : prefix.trim().toLowerCase(Locale.ROOT);
        if (p.startsWith("@")) p = p.substring(1);
        List<String> out = new ArrayList<>();
        for (String ns : namespaces()) {
            if (ns.startsWith(p)) out.add(ns);
        }
        return out;
    }

    /** Letters and digits only. */
    private static String squash(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) b.append(c);
        }
        return b.toString();
    }
}
