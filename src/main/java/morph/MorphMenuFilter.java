/*
 * Builds the ordered list of menu entries from a Query snapshot, asking a Registry interface every
 * question about types and variants so the logic works on plain Objects. For mobs, each unlocked
 * type passes ban, part, nesting and search filters. It then becomes either one entry per matching
 * variant (isCobblemon types) or a single cell entry. The favourites tab filter and one of five
 * sort modes follow. Players are listed favourites first and then filtered by name when a search
 * is active.
 */
package morph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MorphMenuFilter {

    private MorphMenuFilter() {}

    /**
     * Every game-specific question goes through this interface; types it returns are compared by
     * reference (==) throughout the filter.
     */
    public interface Registry {
        String id(Object entry);

        String name(Object entry);

        String namespace(Object entry);

        Object cellType(Object entry);

        Set<Object> variantTypes(Set<Object> variants);

        Object variantType(Object variant);

        String variantName(Object variant);

        Object variantNbt(Object variant);

        boolean isPartType(Object type);

        boolean isNestedType(Object type);

        Object nestedParent(Object type);

        boolean nestedHidden(Object type, Set<Object> unlocked);

        boolean isCobblemon(Object type);

        boolean banned(Object type);

        boolean plainFormMissing(Object type, Set<Object> variants);

        boolean matchesMod(Object type, String modQuery);

        int pokedexNumber(Object cobblemonVariant);

        String playerName(Object player);
    }

    public interface Favorites {
        boolean isFavoriteType(Object type);

        boolean isFavoritePlayer(Object player);

        /**
         * Resolves an entry to its cell type when the registry reports one, so a variant counts as
         * favourite if its type is. With a null registry or no cell type the entry itself is
         * checked, and a null type is never a favourite.
         */
        default boolean isFavorite(Object entry, Registry registry) {
            Object type = entry;
            if (registry != null) {
                Object cell = registry.cellType(entry);
                if (cell != null) {
                    type = cell;
                }
            }
            return type != null && isFavoriteType(type);
        }

        /**
         * Used by the list builders and sort whenever a caller passes null favourites; nothing is
         * ever a favourite.
         */
        Favorites NONE = new Favorites() {
            @Override
            public boolean isFavoriteType(Object type) {
                return false;
            }

            @Override
            public boolean isFavoritePlayer(Object player) {
                return false;
            }
        };
    }

    public record Query(
            String searchText,
            int activeTab,
            int sortMode,
            boolean banMode,
            Set<Object> unlocked,
            Set<Object> variants,
            Object current,
            List<Object> recent,
            Set<Object> players) {

        /**
         * Lower-cased with Locale.ROOT so matching does not depend on the default locale; a null
         * search becomes "", meaning no search.
         */
        public String needle() {
            return searchText == null ? "" : searchText.toLowerCase(Locale.ROOT);
        }

        public boolean searching() {
            return !needle().isEmpty();
        }

        public boolean modSearch() {
            return searching() && needle().startsWith("@");
        }

        public String modQuery() {
            String raw = needle().substring(1).trim();
            int sp = raw.indexOf(' ');
            return sp < 0 ? raw : raw.substring(0, sp).trim();
        }

        public String modNameQuery() {
            String raw = needle().substring(1).trim();
            int sp = raw.indexOf(' ');
            return sp < 0 ? "" : raw.substring(sp + 1).trim();
        }

        /**
         * These accessors let the filter treat null collections as empty immutable ones.
         */
        public Set<Object> unlockedOrEmpty() {
            return unlocked == null ? Set.of() : unlocked;
        }

        public Set<Object> variantsOrEmpty() {
            return variants == null ? Set.of() : variants;
        }

        public List<Object> recentOrEmpty() {
            return recent == null ? List.of() : recent;
        }

        public Set<Object> unlockedPlayers() {
            return players == null ? Set.of() : players;
        }
    }

    /**
     * No search, tab 0 and sort mode 0 (name ascending), with every collection empty.
     */
    public static final Query EMPTY_QUERY = new Query("", 0, 0, false, Set.of(), Set.of(), null, List.of(), Set.of());

    /**
     * A null query or registry yields an empty list that the caller may still modify.
     */
    public static List<Object> mobEntries(Query q, Registry reg, Favorites favorites) {
        List<Object> entries = new ArrayList<>();
        if (q == null || reg == null) {
            return entries;
        }

        if (favorites == null) {
            favorites = Favorites.NONE;
        }

        Set<Object> unlocked = q.unlockedOrEmpty();
        Set<Object> variants = q.variantsOrEmpty();

        for (Object type : unlocked) {
            if (type == null) {
                continue;
            }

            String cellTypeId = reg.id(type);
            // A type is dropped as banned only outside ban mode and only when it has a non-empty
            // id; in ban mode banned types stay listed.
            if (!q.banMode() && cellTypeId != null && !cellTypeId.isEmpty() && reg.banned(type)) {
                continue;
            }

            if (reg.isPartType(type)) {
                continue;
            }

            // The full unlocked set is passed so the registry can decide against the other
            // unlocked types.
            if (reg.nestedHidden(type, unlocked)) {
                continue;
            }

            boolean isCobblemon = reg.isCobblemon(type);
            if (!matchesSearch(q, reg, type, variants, unlocked, isCobblemon)) {
                continue;
            }

            // Types for which isCobblemon is true expand into one entry per variant of that type,
            // sorted by variant name and filtered one by one. The type itself is never added, so
            // such a type with no variants contributes nothing.
            if (isCobblemon) {
                List<Object> cobbleVariants = new ArrayList<>();
                for (Object v : variants) {
                    if (v != null && reg.variantType(v) == type) {
                        cobbleVariants.add(v);
                    }
                }
                cobbleVariants.sort(Comparator.comparing(reg::variantName));
                for (Object cv : cobbleVariants) {
                    if (!matchesCobblemonVariant(q, reg, cv)) {
                        continue;
                    }
                    entries.add(cv);
                }
            } else {
                // Any other type yields exactly one entry: the variant pickCellVariant chooses, or
                // the type itself when it returns null.
                Object selectedVariant = pickCellVariant(q, reg, type, variants);
                entries.add(selectedVariant != null ? selectedVariant : type);
            }
        }

        // Tab 2 keeps only favourites. This runs after expansion, so each variant is judged by its
        // cell type, and before sorting.
        if (q.activeTab() == 2) {
            Favorites fav = favorites;
            entries.removeIf(e -> !fav.isFavorite(e, reg));
        }

        sort(entries, q, reg, favorites);
        return entries;
    }

    /**
     * Precedence: the query's current variant if it belongs to this type or to a type nested under
     * it; then null when plainFormMissing reports true; then the variant of this type that sorts
     * first by name; null when there is none.
     */
    private static Object pickCellVariant(Query q, Registry reg, Object type, Set<Object> variants) {
        Object currentVariant = q.current();
        if (currentVariant != null) {
            Object currentType = reg.variantType(currentVariant);
            if (currentType == type || (currentType != null && reg.nestedParent(currentType) == type)) {
                return currentVariant;
            }
        }

        if (reg.plainFormMissing(type, variants)) {
            return null;
        }

        List<Object> typeVariants = new ArrayList<>();
        for (Object variant : variants) {
            if (variant != null && reg.variantType(variant) == type) {
                typeVariants.add(variant);
            }
        }
        if (typeVariants.isEmpty()) {
            return null;
        }
        typeVariants.sort(Comparator.comparing(reg::variantName));
        return typeVariants.get(0);
    }

    private static boolean matchesSearch(
            Query q, Registry reg, Object type, Set<Object> variants, Set<Object> unlocked, boolean isCobblemon) {
        if (!q.searching()) {
            return true;
        }

        if (q.modSearch()) {
            String modQuery = q.modQuery();
            // An empty mod part, from a bare "@", skips the mod check; a mod with no name part
            // lets every type of that mod through.
            if (!modQuery.isEmpty() && !reg.matchesMod(type, modQuery)) {
                return false;
            }

            String rest = q.modNameQuery();
            if (rest.isEmpty()) {
                return true;
            }
            return matchesName(reg, type, variants, unlocked, isCobblemon, rest);
        }

        return matchesName(reg, type, variants, unlocked, isCobblemon, q.needle());
    }

    /**
     * Checks, in order, the type's own name (skipped for isCobblemon types), the names of its
     * variants, and the names of unlocked types nested under it. Matching is a case-insensitive
     * substring test against an already lower-cased needle. Example: "wolf" matches a type named
     * "Dire Wolf", or a type with a variant called "Snow Wolf".
     */
    private static boolean matchesName(
            Registry reg,
            Object type,
            Set<Object> variants,
            Set<Object> unlocked,
            boolean isCobblemon,
            String needle) {
        if (needle == null || needle.isEmpty()) {
            return true;
        }

        if (!isCobblemon) {
            String typeName = reg.name(type);
            if (typeName != null && typeName.toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }

        for (Object variant : variants) {
            if (variant != null && reg.variantType(variant) == type) {
                String variantName = reg.variantName(variant);
                if (variantName != null && variantName.toLowerCase(Locale.ROOT).contains(needle)) {
                    return true;
                }
            }
        }

        for (Object child : unlocked) {
            if (child != null && reg.nestedParent(child) == type) {
                String childName = reg.name(child);
                if (childName != null && childName.toLowerCase(Locale.ROOT).contains(needle)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean matchesCobblemonVariant(Query q, Registry reg, Object cv) {
        if (!q.searching()) {
            return true;
        }

        // In a mod search only the part after the mod name is matched against the variant.
        String needle = q.modSearch() ? q.modNameQuery() : q.needle();
        if (needle == null || needle.isEmpty()) {
            return true;
        }

        String name = reg.variantName(cv);
        if (name != null && name.toLowerCase(Locale.ROOT).contains(needle)) {
            return true;
        }

        // A number matches only as the whole trimmed needle: "25" or "25 " matches pokedexNumber
        // 25 but "2" does not, though "2" still matches names containing it. Non-positive numbers
        // never match.
        String trimmed = needle.trim();
        int dex = reg.pokedexNumber(cv);
        return dex > 0 && String.valueOf(dex).equals(trimmed);
    }

    /**
     * Sorts in place; a null list, query or registry leaves it untouched. Mode 0 or any unknown
     * value sorts by name ascending, 1 by name descending, 2 favourites first, 3 recently used
     * first, 4 by namespace. Ties in modes 2 to 4 fall back to name ascending, ignoring case.
     */
    public static void sort(List<Object> entries, Query q, Registry reg, Favorites favorites) {
        if (entries == null || q == null || reg == null) {
            return;
        }

        if (favorites == null) {
            favorites = Favorites.NONE;
        }
        Favorites fav = favorites;

        List<Object> recent = q.recentOrEmpty();
        int mode = q.sortMode();

        Map<Object, Integer> recentIndex = new HashMap<>();
        // The first position wins for duplicates: recent [a, b, a] gives a→0 and b→1, and lower
        // indexes sort first. Lookup uses the entries' equals and hashCode.
        for (int i = 0; i < recent.size(); i++) {
            recentIndex.putIfAbsent(recent.get(i), i);
        }

        entries.sort((a, b) -> {
            String an = name(reg, a);
            String bn = name(reg, b);

            switch (mode) {
                case 1:
                    return bn.compareToIgnoreCase(an);
                case 2: {
                    boolean aFav = fav.isFavorite(a, reg);
                    boolean bFav = fav.isFavorite(b, reg);
                    if (aFav && !bFav) {
                        return -1;
                    }
                    if (!aFav && bFav) {
                        return 1;
                    }
                    return an.compareToIgnoreCase(bn);
                }
                case 3: {
                    int ai = recentIndex.getOrDefault(a, -1);
                    int bi = recentIndex.getOrDefault(b, -1);
                    boolean aRecent = ai >= 0;
                    boolean bRecent = bi >= 0;
                    if (aRecent && !bRecent) {
                        return -1;
                    }
                    if (!aRecent && bRecent) {
                        return 1;
                    }
                    if (aRecent && bRecent) {
                        return Integer.compare(ai, bi);
                    }
                    return an.compareToIgnoreCase(bn);
                }
                case 4: {
                    int byMod = namespace(reg, a).compareToIgnoreCase(namespace(reg, b));
                    return byMod != 0 ? byMod : an.compareToIgnoreCase(bn);
                }
                case 0:
                default:
                    return an.compareToIgnoreCase(bn);
            }
        });
    }

    /**
     * "?" keeps the comparators from meeting null when the registry has no name.
     */
    public static String name(Registry reg, Object entry) {
        if (reg == null || entry == null) {
            return "?";
        }
        String n = reg.name(entry);
        return n == null ? "?" : n;
    }

    public static String namespace(Registry reg, Object entry) {
        if (reg == null || entry == null) {
            return "zzz";
        }
        String ns = reg.namespace(entry);
        // Missing or empty namespaces become "zzz", placing them after most real namespaces in
        // sort mode 4.
        return ns == null || ns.isEmpty() ? "zzz" : ns;
    }

    /**
     * A null query or registry gives an empty list; null player entries are dropped.
     */
    public static List<Object> playerEntries(Query q, Registry reg, Favorites favorites) {
        List<Object> out = new ArrayList<>();
        if (q == null || reg == null) {
            return out;
        }

        if (favorites == null) {
            favorites = Favorites.NONE;
        }
        Favorites fav = favorites;

        for (Object data : q.unlockedPlayers()) {
            if (data != null) {
                out.add(data);
            }
        }

        // The comparator returns 0 within each group and List.sort is stable, so favourites come
        // first while each group keeps the players set's iteration order.
        out.sort((a, b) -> {
            boolean aFav = fav.isFavoritePlayer(a);
            boolean bFav = fav.isFavoritePlayer(b);
            if (aFav && !bFav) {
                return -1;
            }
            if (!aFav && bFav) {
                return 1;
            }
            return 0;
        });

        if (!q.searching()) {
            return out;
        }

        // The whole needle, "@" included, is matched literally against player names; there is no
        // mod search here.
        String needle = q.needle();
        List<Object> filtered = new ArrayList<>();
        for (Object data : out) {
            String name = reg.playerName(data);
            if (name != null && name.toLowerCase(Locale.ROOT).contains(needle)) {
                filtered.add(data);
            }
        }
        return filtered;
    }
}
