package morph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Per-morph "can't do X" restrictions.
 *
 * <p>Each kind blocks one category of interaction. A kind can be restricted for
 * every morph through the defaults, or toggled per mob.
 *
 * <p>The toggle/config logic is pure & dependency-free so it can be tested
 * without Minecraft; {@link MorphRestrictionsHandler} is the event wiring.
 */
public final class MorphRestrictions {
    private MorphRestrictions() {}

    /** Sentinel mob id meaning "every morph". */
    public static final String ALL = "*";

    /** True when {@code mobId} is the all-morphs sentinel ({@code *}). */
    public static boolean isAll(String mobId) {
        return ALL.equals(mobId);
    }

    /** The interaction categories that can be restricted. */
    public enum Kind {
        CRAFTING("crafting", true),
        ITEM_USE("item_use", true),
        BLOCK_INTERACT("block_interact", true),
        BLOCK_BREAK("block_break", true),
        ENTITY_INTERACT("entity_interact", true),
        FLIGHT("flight", false),
        ABILITIES("abilities", false);

        private final String id;
        private final boolean handRequired;

        Kind(String id, boolean handRequired) {
            this.id = id;
            this.handRequired = handRequired;
        }

        public String id() {
            return id;
        }

        /**
         * Moves that physically need the morphed player's hands. A morph without
         * hands cannot perform these, so they are default-denied for it — see
         * {@link Settings#restricted(String, Kind, boolean)}. Kinds that aren't tied
         * to free hands (flight, abilities) are not hand-gated.
         */
        public boolean handRequired() {
            return handRequired;
        }
    }

    /** Resolve a kind alias ({@code crafting}, {@code block-break}, {@code item use}…) or null. */
    public static Kind kindOf(String raw) {
        if (raw == null) return null;
        String s = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (s) {
            case "crafting", "craft", "crafts", "workbench" -> Kind.CRAFTING;
            case "item_use", "item", "items", "use_item", "use", "using" -> Kind.ITEM_USE;
            case "block_interact", "block", "blocks", "interact", "interaction", "containers", "chest", "chests", "doors" -> Kind.BLOCK_INTERACT;
            case "block_break", "break", "breaking", "mine", "mining", "dig", "digging" -> Kind.BLOCK_BREAK;
            case "entity_interact", "entity", "entities", "trade", "trading", "villager", "frame", "frames", "mount", "riding" -> Kind.ENTITY_INTERACT;
            case "flight", "fly", "flying", "mayfly" -> Kind.FLIGHT;
            case "abilities", "ability", "attack", "attacks", "special", "powers" -> Kind.ABILITIES;
            default -> null;
        };
    }

    /** All kind ids, comma-joined in declaration order. */
    public static String ids() {
        StringBuilder sb = new StringBuilder();
        for (Kind k : Kind.values()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(k.id());
        }
        return sb.toString();
    }

    /** Normalise a mob id to lowercase {@code namespace:path}, defaulting to minecraft; {@code all} becomes {@code *}. */
    public static String mobId(String raw) {
        if (raw == null) return "";
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return "";
        if (ALL.equals(s) || "all".equals(s)) return ALL;
        return s.indexOf(':') >= 0 ? s : "minecraft:" + s;
    }

    /**
     * A restriction layer: the kinds restricted for every morph ({@code defaults})
     * plus per-mob explicit toggles ({@code perMob}: true = restricted,
     * false = allowed). Used as both the BASE set and a player's PERSONAL set —
     * see {@link Settings}.
     */
    public record Layer(Set<Kind> defaults, Map<String, Map<Kind, Boolean>> perMob) {
        /** The canonical empty layer (shared; layers are immutable once built). */
        public static final Layer EMPTY = new Layer(Set.of(), Map.of());

        public Layer {
            defaults = defaults == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(defaults));
            Map<String, Map<Kind, Boolean>> copy = new LinkedHashMap<>();
            if (perMob != null) {
                for (var e : perMob.entrySet()) {
                    String id = mobId(e.getKey());
                    if (id.isEmpty() || e.getValue() == null || e.getValue().isEmpty()) continue;
                    copy.put(id, Collections.unmodifiableMap(new LinkedHashMap<>(e.getValue())));
                }
            }
            perMob = Collections.unmodifiableMap(copy);
        }

        /** Explicit per-mob override for a kind on this mob, or null when not specified. */
        public Boolean override(String mobId, Kind kind) {
            if (kind == null) return null;
            String id = mobId(mobId);
            Map<Kind, Boolean> m = perMob.get(id);
            if (m != null && m.containsKey(kind)) return m.get(kind);
            // `*` entries apply to every mob that has no specific override of its own.
            Map<Kind, Boolean> all = perMob.get(ALL);
            return all == null ? null : all.get(kind);
        }

        /**
         * Set or clear (null) one cell in a fresh Layer. Writing a value for {@code *}
         * sets the all-morphs override layered BELOW per-mob overrides.
         */
        public Layer with(String mobId, Kind kind, Boolean value) {
            String id = mobId(mobId);
            if (id.isEmpty() || kind == null) return this;
            Map<String, Map<Kind, Boolean>> copy = new LinkedHashMap<>(perMob);
            Map<Kind, Boolean> mine = new LinkedHashMap<>(copy.getOrDefault(id, Map.of()));
            if (value == null) mine.remove(kind); else mine.put(kind, value);
            if (mine.isEmpty()) copy.remove(id); else copy.put(id, mine);
            return new Layer(defaults, copy);
        }

        /** Keep ONLY the defaults, dropping every per-mob toggle. */
        public Layer cleared() {
            return new Layer(defaults, Map.of());
        }
    }

    /**
     * Resolved restriction state.
     *
     * <p>Resolution for a kind on a mob:
     * <ol>
     *   <li>an explicit toggle in the PERSONAL layer wins
     *       ({@code true} = restricted, {@code false} = allowed);</li>
     *   <li>else an explicit toggle in the BASE layer;</li>
     *   <li>else, if the kind is in the base {@code defaults} → restricted;</li>
     *   <li>else restricted only for a handless morph and a hand-required kind.</li>
     * </ol>
     * Nothing is restricted while {@code enabled} is false.
     */
    public record Settings(boolean enabled, Layer base, Layer personal) {
        public Settings {
            base = base == null ? Layer.EMPTY : base;
            personal = personal == null ? Layer.EMPTY : personal;
        }

        /** True when interaction of {@code kind} on {@code mobId} must be blocked. */
        public boolean restricted(String mobId, Kind kind) {
            return restricted(mobId, kind, false);
        }

        /**
         * Hand-aware resolution. {@code handless} = the morph has NO usable hands
         * (slime, blaze, ghast, …), so it physically couldn't do a hand move:
         * hand-required kinds ({@link Kind#handRequired()}) are default-denied unless
         * an explicit toggle on either layer allows them.
         * Hand-capable forms ({@code handless = false}) keep the plain resolution.
         */
        public boolean restricted(String mobId, Kind kind, boolean handless) {
            if (!enabled || kind == null) return false;
            String id = mobId(mobId);
            // Explicit per-mob toggle wins; PERSONAL overrides BASE.
            Boolean p = personal.override(id, kind);
            if (p != null) return p;
            Boolean b = base.override(id, kind);
            if (b != null) return b;
            if (base.defaults().contains(kind)) return true;
            // Hand-using move with no hands → denied by default, but an explicit
            // toggle above can still allow it.
            return handless && kind.handRequired();
        }

        /** The kinds currently restricted for {@code mobId}. */
        public Set<Kind> activeFor(String mobId) {
            return activeFor(mobId, false);
        }

        /** Hand-aware {@link #activeFor}. */
        public Set<Kind> activeFor(String mobId, boolean handless) {
            Set<Kind> out = EnumSet.noneOf(Kind.class);
            for (Kind k : Kind.values()) if (restricted(mobId, k, handless)) out.add(k);
            return out;
        }

        /** The kinds restricted by default across every morph (BASE defaults). */
        public Set<Kind> defaults() {
            return base.defaults();
        }
    }

    /**
     * Parse a per-mob layer.
     *
     * <p>Line format (each entry = one mob's OWN values):
     * <pre>
     *   "ender_dragon=+flight,+block_break"    # restrict the dragon from flight + breaking
     *   "minecraft:parrot=-crafting"           # allow the parrot to craft
     * </pre>
     * {@code +} or a bare kind = restricted, {@code -} = allowed. A line that is a
     * bare kind with no {@code =} adds that kind to the defaults. Lines starting with
     * {@code #} are skipped. Unknown kinds/ids are ignored.
     *
     * @param perMobLines   per-mob toggle lines (null = none)
     * @param defaultIds    kind ids restricted by default across ALL morphs (null = none)
     */
    public static Layer parseLayer(List<? extends String> perMobLines, Collection<? extends String> defaultIds) {
        Set<Kind> defaults = EnumSet.noneOf(Kind.class);
        if (defaultIds != null) {
            for (String raw : defaultIds) {
                Kind k = kindOf(raw);
                if (k != null) defaults.add(k);
            }
        }

        Map<String, Map<Kind, Boolean>> perMob = new LinkedHashMap<>();
        if (perMobLines != null) {
            for (String line : perMobLines) {
                if (line == null) continue;
                String s = line.trim();
                if (s.isEmpty() || s.startsWith("#")) continue;
                int eq = s.indexOf('=');
                if (eq < 0) {
                    Kind k = kindOf(s); // a lone kind in the overrides = global default
                    if (k != null) defaults.add(k);
                    continue;
                }
                String id = mobId(s.substring(0, eq));
                if (id.isEmpty()) continue;
                Map<Kind, Boolean> mine = new LinkedHashMap<>();
                for (String token : s.substring(eq + 1).split(",")) {
                    String t = token == null ? "" : token.trim();
                    if (t.isEmpty()) continue;
                    boolean value = true;
                    if (t.startsWith("+")) {
                        t = t.substring(1).trim();
                    } else if (t.startsWith("-")) {
                        value = false;
                        t = t.substring(1).trim();
                    }
                    Kind k = kindOf(t);
                    if (k != null) mine.put(k, value);
                }
                if (!mine.isEmpty()) perMob.put(id, mine);
            }
        }
        return new Layer(defaults, perMob);
    }

    /**
     * Render a layer's per-mob toggles back to {@code mob=+a,-b} strings (sorted by
     * mob id, kinds in {@link Kind} declaration order). Empty layer → no lines.
     * The defaults are not written here.
     */
    public static List<String> format(Layer layer) {
        List<String> out = new ArrayList<>();
        if (layer == null || layer.perMob().isEmpty()) return out;
        List<String> ids = new ArrayList<>(layer.perMob().keySet());
        Collections.sort(ids);
        for (String id : ids) {
            Map<Kind, Boolean> mine = layer.perMob().get(id);
            if (mine == null || mine.isEmpty()) continue;
            StringBuilder sb = new StringBuilder(id).append('=');
            boolean first = true;
            for (Kind k : Kind.values()) {
                Boolean v = mine.get(k);
                if (v == null) continue;
                if (!first) sb.append(',');
                sb.append(v ? "+" : "-").append(k.id());
                first = false;
            }
            if (!first) out.add(sb.toString()); // skip a mob with no recognised kinds
        }
        return out;
    }

    /** "crafting, flight" style summary for chat/log output. */
    public static String describe(Collection<Kind> kinds) {
        if (kinds == null || kinds.isEmpty()) return "none";
        StringBuilder sb = new StringBuilder();
        for (Kind k : Kind.values()) {
            if (kinds.contains(k)) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(k.id());
            }
        }
        return sb.toString();
    }

    /**
     * Build Settings from config lines + a bare-id defaults list (restricted for
     * every morph). The personal layer is empty.
     */
    public static Settings config(boolean enabled, List<? extends String> defaults, List<? extends String> perMobLines) {
        return new Settings(enabled, parseLayer(perMobLines, defaults), Layer.EMPTY);
    }

    /**
     * Rebuild a Settings with its PERSONAL layer parsed from stored lines,
     * keeping the BASE layer intact.
     */
    public static Settings withPersonal(Settings settings, List<? extends String> personalLines) {
        if (settings == null) return new Settings(false, Layer.EMPTY, Layer.EMPTY);
        return new Settings(settings.enabled(), settings.base(), parseLayer(personalLines, List.of()));
    }

    /** A settings' personal layer rendered to stored lines. */
    public static List<String> formatPersonal(Settings settings) {
        return settings == null ? List.of() : format(settings.personal());
    }
}
