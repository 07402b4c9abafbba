package morph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MorphHandRules {

    private MorphHandRules() {}

    // ===================================================================
    //  Çözümlenmiş görünürlük ayarı
    // ===================================================================

    /**
     * Hangi morfta elin gösterileceği — OKUMA tarafı. Haritalar normalize edilmiş
     * morf kimliği anahtarıyla tutulur.
     *
     * <ul>
     *   <li>{@code configGlobal}   — config'deki varsayılan.</li>
     *   <li>{@code configPerMob}   — config'deki per-morf istisnaları.</li>
     *   <li>{@code personalGlobal} — oyuncunun kişisel ana değeri (varsa config'i geçersiz kılar).</li>
     *   <li>{@code personalPerMob} — oyuncunun per-morf kişisel değerleri.</li>
     * </ul>
     * Bir morf şöyle çözümlenir: kişisel-per-morf → config-per-morf →
     * kişisel-global → config-global.
     */
    public record Settings(
            boolean configGlobal,
            Map<String, Boolean> configPerMob,
            Boolean personalGlobal,
            Map<String, Boolean> personalPerMob) {

        public Settings {
            // Both maps are copied, and their keys are normalized. A null map becomes empty.
            // Entries whose key normalizes to empty, or whose value is null, are dropped. A
            // caller's map can't change this Settings later.
            configPerMob = immutable(configPerMob);
            personalPerMob = immutable(personalPerMob);
        }

        private static Map<String, Boolean> immutable(Map<String, Boolean> in) {
            Map<String, Boolean> copy = new LinkedHashMap<>();
            if (in != null) {
                for (Map.Entry<String, Boolean> e : in.entrySet()) {
                    String id = MorphHandRules.normalize(e.getKey());
                    if (!id.isEmpty() && e.getValue() != null) copy.put(id, e.getValue());
                }
            }
            return Collections.unmodifiableMap(copy);
        }

        /** Çözümlenmiş varsayılanı döndürür (kişisel-ana > config-ana). */
        public boolean global() {
            // A null personalGlobal means no personal default is set.
            return personalGlobal != null ? personalGlobal : configGlobal;
        }

        /** {@code mobId} config ya da kişisel geçersiz kılmalarından herhangi birinde belirtilmiş mi. */
        public boolean hasEntry(String mobId) {
            String id = MorphHandRules.normalize(mobId);
            if (id.isEmpty()) return false;
            // This looks at per-morph entries only. The global values never count as an entry.
            return personalPerMob.containsKey(id) || configPerMob.containsKey(id);
        }

        /**
         * Çözümlenmiş görünürlük. Öncelik sırası: kişisel-per-morf → config-per-morf →
         * çözümlenmiş ana. Bilinmeyen morf çözümlenmiş ana'yı döndürür.
         */
        public boolean visibleFor(String mobId) {
            String id = MorphHandRules.normalize(mobId);
            // An id that normalizes to empty skips both per-morph maps and falls to the global
            // value.
            if (!id.isEmpty()) {
                Boolean p = personalPerMob.get(id);
                if (p != null) return p;
                Boolean c = configPerMob.get(id);
                if (c != null) return c;
            }
            return global();
        }

        /** Kişisel ana değeri {@code value} olan yeni ayar; config değerlerine dokunmaz. */
        public Settings withGlobal(boolean value) {
            return new Settings(configGlobal, configPerMob, value, personalPerMob);
        }

        /**
         * Per-morf kişisel değeri kaydeder; {@code value} {@code null} ise o morfun
         * kişisel kaydını siler.
         */
        public Settings withMob(String mobId, Boolean value) {
            String id = MorphHandRules.normalize(mobId);
            if (id.isEmpty()) return this;
            Map<String, Boolean> copy = new LinkedHashMap<>(personalPerMob);
            // Removing a personal entry lets a config per-morph value for the same id apply again.
            if (value == null) copy.remove(id); else copy.put(id, value);
            return new Settings(configGlobal, configPerMob, personalGlobal, copy);
        }

        /**
         * Tüm kişisel geçersiz kılmaları siler (hem kişisel-global hem her kişisel-per-morf);
         * çözümleme config varsayılanlarına döner.
         */
        public Settings clearedPersonal() {
            // Map.of passes through the compact constructor and comes out as an empty unmodifiable
            // copy.
            return new Settings(configGlobal, configPerMob, null, Map.of());
        }

        /** Config ve kişisel istisnaların birleşimi. */
        public Map<String, Boolean> effectiveOverrides() {
            Map<String, Boolean> out = new LinkedHashMap<>(configPerMob);
            // putAll keeps the config key order. A personal value replaces the config value in
            // place, and personal-only ids are added at the end.
            out.putAll(personalPerMob); // kişisel kazanır
            return out;
        }
    }

    // ===================================================================
    //  Metin satır listesi codec'i:  "zombie=true", "enderman=false", ...
    // ===================================================================

    private static String normalize(String raw) {
        return MorphRestrictions.mobId(raw);
    }

    /** Ham satırlardan bir {@link Settings}'i derler (config varsayılanlarını okur). */
    public static Settings config(boolean global, List<? extends String> perMobLines) {
        // Parsed lines become config-level values with no personal layer.
        return new Settings(global, parse(perMobLines), null, Map.of());
    }

    /**
     * "morfId=true|false" satırlarını ayrıştırır. Boş ve '#' ile başlayan satırlar
     * atlanır; '=' yoksa değer 'false' sayılır. Son yinelenen kazanır.
     */
    public static Map<String, Boolean> parse(List<? extends String> lines) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        if (lines == null) return out;
        for (String line : lines) {
            if (line == null) continue;
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            // The split is at the first '='. "zombie" alone means false. In "a=b=c" the value is
            // "b=c", which is not truthy, so it is false.
            int eq = s.indexOf('=');
            String key;
            String valueText;
            if (eq < 0) {
                key = s;
                valueText = "false";
            } else {
                key = s.substring(0, eq);
                valueText = s.substring(eq + 1);
            }
            String id = normalize(key);
            if (id.isEmpty()) continue;
            // A later duplicate replaces the value but keeps the id at its first position.
            out.put(id, truthy(valueText));
        }
        return out;
    }

    /** Esnek true/false çözümlemesi ("true","on","1","yes","open","show","visible","acik","açık" → true). */
    public static boolean truthy(String raw) {
        if (raw == null) return false;
        // Locale.ROOT keeps lower-casing the same everywhere. Under a Turkish default locale,
        // "VISIBLE" would not lower-case to "visible".
        String s = raw.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (s) {
            case "1", "true", "yes", "on", "open", "acik", "açık", "show", "visible" -> true;
            default -> false;
        };
    }

    /**
     * Bir override map'ini kimliğe göre sıralı "id=true|false" satır listesine
     * dönüştürür; {@code null} değerler atlanır.
     */
    public static List<String> format(Map<String, Boolean> overrides) {
        List<String> out = new ArrayList<>();
        if (overrides == null || overrides.isEmpty()) return out;
        List<String> ids = new ArrayList<>(overrides.keySet());
        // Sorting makes the output independent of map order. Natural String order puts uppercase
        // before lowercase.
        Collections.sort(ids);
        for (String id : ids) {
            Boolean v = overrides.get(id);
            if (v == null) continue;
            out.add(id + "=" + (v ? "true" : "false"));
        }
        return out;
    }

    /** Tam çözümlenmiş map'i (config + kişisel birleşik) satırlara yazar. */
    public static List<String> formatEffective(Settings settings) {
        return settings == null ? List.of() : format(settings.effectiveOverrides());
    }

    /** Birleşik satırlardan, kişisel değeri olmayan yeni bir ayar kurar. */
    public static Settings fromEffective(boolean global, List<String> perMobLines) {
        // Merged lines all become config-level values, so clearedPersonal on the result can't
        // bring back the earlier config values.
        return new Settings(global, parse(perMobLines), null, Map.of());
    }
}
