package morph;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * MorphsOfPKG — hangi morph gövdesinin el taşıdığına karar verir.
 *
 * Karar yerleşik elsiz yol listesine, elsiz ad alanlarına ve çağıranın
 * verdiği ek listelere dayanır. Ek liste satırları:
 * <ul>
 *   <li>{@code yol} → her ad alanında bu yolla eşleşir.
 *   <li>{@code modid:yol} → yalnız bu kimlikle eşleşir.
 *   <li>{@code modid:*} → o ad alanının tümüyle eşleşir.
 * </ul>
 * Boş satırlar ve {@code #} ile başlayanlar atlanır; {@code =} sonrası yok sayılır.
 */
public final class MorphAnatomy {

    private MorphAnatomy() {}

    /** Varsayılan elsiz gövde yolları (ad alanından bağımsız eşleşir). */
    private static final Set<String> HANDLESS_PATHS = builtin();

    /**
     * LinkedHashSet keeps insertion order for listing. The unmodifiable wrapper stops callers of
     * builtinHandlessPaths from changing it.
     */
    private static Set<String> builtin() {
        Set<String> s = new LinkedHashSet<>();
        s.add("creeper"); s.add("mutant_creeper"); s.add("creeper_minion");
        s.add("slime"); s.add("magma_cube");
        s.add("squid"); s.add("glow_squid");
        s.add("guardian"); s.add("elder_guardian");
        s.add("cod"); s.add("salmon"); s.add("tropical_fish"); s.add("pufferfish");
        s.add("dolphin");
        s.add("bat"); s.add("ghast"); s.add("phantom");
        s.add("wither"); s.add("ender_dragon");
        s.add("spider"); s.add("cave_spider"); s.add("silverfish"); s.add("endermite"); s.add("bee");
        s.add("chicken"); s.add("cow"); s.add("mooshroom"); s.add("pig"); s.add("sheep");
        s.add("rabbit"); s.add("turtle"); s.add("axolotl"); s.add("frog"); s.add("tadpole");
        s.add("horse"); s.add("donkey"); s.add("mule"); s.add("skeleton_horse"); s.add("zombie_horse");
        s.add("camel"); s.add("llama"); s.add("trader_llama");
        s.add("wolf"); s.add("cat"); s.add("ocelot"); s.add("fox"); s.add("panda"); s.add("polar_bear");
        s.add("goat"); s.add("sniffer"); s.add("ravager");
        s.add("hoglin"); s.add("zoglin"); s.add("strider");
        s.add("shulker"); s.add("blaze");
        s.add("fire_dragon"); s.add("ice_dragon"); s.add("lightning_dragon");
        s.add("sea_serpent");
        s.add("death_worm");
        return Collections.unmodifiableSet(s);
    }

    /** Yerleşik elsiz yollar (tanı/önizleme). */
    public static Set<String> builtinHandlessPaths() {
        // This returns the shared instance, which cannot be modified.
        return HANDLESS_PATHS;
    }

    /** Tümü elsiz sayılan ad alanları. */
    private static final Set<String> HANDLESS_NAMESPACES = Set.of(
            "iceandfire", "dragonsofberk", "bookofdragons"
    );

    public static boolean isHandlessNamespace(String namespace) {
        // The match is exact and case-sensitive, and null is never handless.
        return namespace != null && HANDLESS_NAMESPACES.contains(namespace);
    }

    // ─── karar ────────────────────────────────────────────────────────────────

    /**
     * Öncelik sırası: {@code extraHanded} → {@code extraHandless} → yerleşik
     * elsiz yollar → elsiz ad alanları; hiçbiri tutmazsa el var sayılır.
     * Boş ya da {@code "*"} kimlik için {@code true}.
     */
    public static boolean hasHands(String morphId, List<? extends String> extraHandless,
            List<? extends String> extraHanded) {
        String id = MorphRestrictions.mobId(morphId);
        // An empty id or "*" always counts as having hands, before any list is consulted.
        if (id.isEmpty() || "*".equals(id)) return true;
        String path = pathOf(id);
        String ns = namespaceOf(id);
        // extraHanded wins over everything, so it can give hands back to a built-in handless path
        // or namespace.
        if (matches(extraHanded, id, path, ns)) return true;
        if (matches(extraHandless, id, path, ns)) return false;
        // Built-in paths match in any namespace. Example: "othermod:slime" is handless.
        if (HANDLESS_PATHS.contains(path)) return false;
        return !isHandlessNamespace(ns);
    }

    /** Ek listeler olmadan, yalnız yerleşik kurallarla elsiz mi. */
    public static boolean handless(String morphId) {
        // With null lists, matches() returns false at once and only the built-in rules apply.
        return !hasHands(morphId, null, null);
    }

    private static boolean matches(List<? extends String> lines, String id, String path, String ns) {
        if (lines == null || lines.isEmpty()) return false;
        for (String raw : lines) {
            if (raw == null) continue;
            String s = raw.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            // "anahtar=değer" biçiminde yalnız anahtar kullanılır.
            int eq = s.indexOf('=');
            // Example: "creeper = yes" is reduced to "creeper".
            if (eq >= 0) s = s.substring(0, eq).trim();
            // Only the list entry is lowercased. The id, path and namespace are compared exactly
            // as given.
            s = s.toLowerCase(Locale.ROOT);
            if (s.isEmpty()) continue;
            int colon = s.indexOf(':');
            if (colon < 0) {
                if (s.equals(path)) return true;                       // ad alanısız yol
                continue;
            }
            // Example: "minecraft:*" matches every id whose namespace is "minecraft".
            if (s.endsWith(":*")) {
                if (s.substring(0, s.length() - 2).equals(ns)) return true; // tüm ad alanı
                continue;
            }
            if (s.equals(id)) return true;                             // tam MOD:YOL
        }
        return false;
    }

    private static String pathOf(String id) {
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    private static String namespaceOf(String id) {
        int colon = id.indexOf(':');
        // This needs colon > 0, unlike pathOf's >= 0. So ":foo" has path "foo" and an empty
        // namespace.
        return colon > 0 ? id.substring(0, colon) : "";
    }
}
