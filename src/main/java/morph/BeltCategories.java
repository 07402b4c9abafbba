package morph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;

/**
 * Varlık→güç eşlemesini belt_categories.json'dan okur: tekil kayıtlar, kategoriler,
 * nameHints (yol parçası eşleşmesi) ve modPower (namespace eşleşmesi).
 */
public final class BeltCategories {

    public static final String RESOURCE = "/assets/morphsofpkg/belt_categories.json";
    private static final Logger LOGGER = LogUtils.getLogger();

    private record Category(String name, String power, List<String> entities) {
    }

    private static final Map<String, String> POWER_BY_ENTITY = new LinkedHashMap<>();

    private static final List<Category> CATEGORIES = new ArrayList<>();

    private static final Map<String, String> MOD_POWER = new LinkedHashMap<>();

    /** Güç kimliği anahtarlı; değerler varlık yolunda aranan parçalar. */
    private static final Map<String, List<String>> NAME_HINTS = new LinkedHashMap<>();

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    private static final String NONE = "\u0000";

    private static boolean loaded;

    private BeltCategories() {
    }

    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try (InputStream in = BeltCategories.class.getResourceAsStream(RESOURCE)) {
            if (in == null) return;
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            readPowerByEntity(root);
            readCategories(root);
            readModPower(root);
            readNameHints(root);
            CACHE.clear();
        } catch (Throwable t) {
            // okunamayan tablo yok sayılır, ama nedeni kaydedilir
            LOGGER.error("[SoulBelt] kategori tablosu yuklenemedi: {}", RESOURCE, t);
        }
    }

    private static void readPowerByEntity(JsonObject root) {
        JsonObject obj = object(root, "powerByEntity");
        if (obj == null) return;
        for (String key : obj.keySet()) {
            String power = string(obj, key);
            if (power != null) POWER_BY_ENTITY.put(normalize(key), power);
        }
    }

    private static void readCategories(JsonObject root) {
        JsonObject obj = object(root, "categories");
        if (obj == null) return;
        for (String key : obj.keySet()) {
            JsonObject cat = obj.get(key) != null && obj.get(key).isJsonObject()
                    ? obj.getAsJsonObject(key) : null;
            if (cat == null) continue;

            String power = string(cat, "power");
            if (power == null) continue;

            List<String> entities = new ArrayList<>();
            JsonArray arr = cat.has("entities") && cat.get("entities").isJsonArray()
                    ? cat.getAsJsonArray("entities") : null;
            if (arr != null) {
                for (JsonElement e : arr) {
                    if (e != null && e.isJsonPrimitive()) {
                        entities.add(normalize(e.getAsString()));
                    }
                }
            }
            CATEGORIES.add(new Category(key.toLowerCase(Locale.ROOT), power, entities));
        }
    }

    private static void readModPower(JsonObject root) {
        JsonObject obj = object(root, "modPower");
        if (obj == null) return;
        for (String key : obj.keySet()) {
            String power = string(obj, key);
            if (power != null) MOD_POWER.put(key.toLowerCase(Locale.ROOT), power);
        }
    }

    private static void readNameHints(JsonObject root) {
        JsonObject obj = object(root, "nameHints");
        if (obj == null) return;
        for (String key : obj.keySet()) {
            JsonArray arr = obj.get(key) != null && obj.get(key).isJsonArray()
                    ? obj.getAsJsonArray(key) : null;
            if (arr == null) continue;
            List<String> hints = new ArrayList<>();
            for (JsonElement e : arr) {
                if (e != null && e.isJsonPrimitive()) {
                    hints.add(e.getAsString().toLowerCase(Locale.ROOT));
                }
            }
            NAME_HINTS.put(key, hints);
        }
    }

    /** AbsorbedAbility path kimliği; eşleşme yoksa null. */
    public static String powerIdFor(String entityId) {
        load();
        String id = normalize(entityId);
        if (id.isEmpty()) return null;

        String hit = CACHE.get(id);
        if (hit != null) return NONE.equals(hit) ? null : hit;

        String computed = computePowerId(id);
        CACHE.put(id, computed == null ? NONE : computed);
        return computed;
    }

    private static String computePowerId(String id) {
        String exact = POWER_BY_ENTITY.get(id);
        if (exact != null) return exact;

        for (Category category : CATEGORIES) {
            if (category.entities().contains(id)) return category.power();
        }

        String path = id.indexOf(':') >= 0 ? id.substring(id.indexOf(':') + 1) : id;
        for (Map.Entry<String, List<String>> hint : NAME_HINTS.entrySet()) {
            for (String needle : hint.getValue()) {
                if (!needle.isEmpty() && path.contains(needle)) {
                    return hint.getKey();
                }
            }
        }

        String namespace = id.indexOf(':') >= 0 ? id.substring(0, id.indexOf(':')) : "";
        return namespace.isEmpty() ? null : MOD_POWER.get(namespace);
    }

    /** Varlığın kategori adı; hiçbir kategoride yoksa null. */
    public static String categoryFor(String entityId) {
        load();
        String id = normalize(entityId);
        if (id.isEmpty()) return null;
        for (Category category : CATEGORIES) {
            if (category.entities().contains(id)) return category.name();
        }
        return null;
    }

    public static int powerCount() {
        load();
        return CATEGORIES.size() + POWER_BY_ENTITY.size() + MOD_POWER.size();
    }

    public static boolean loaded() {
        load();
        return !CATEGORIES.isEmpty() || !POWER_BY_ENTITY.isEmpty() || !MOD_POWER.isEmpty();
    }

    private static String normalize(String raw) {
        if (raw == null) return "";
        String s = raw.trim().toLowerCase(Locale.ROOT).replace('\\', '/');
        if (s.isEmpty()) return "";
        return s.indexOf(':') >= 0 ? s : "minecraft:" + s;
    }

    private static JsonObject object(JsonObject root, String key) {
        if (root == null || !root.has(key) || !root.get(key).isJsonObject()) return null;
        return root.getAsJsonObject(key);
    }

    private static String string(JsonObject obj, String key) {
        if (obj == null || !obj.has(key)) return null;
        try {
            return obj.get(key).getAsString();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
