/*
 * Loads boss bar layout sizes and named color palettes from a JSON file in the Forge config
 * directory into mutable static fields, and writes a default file first if none exists. The
 * `loaded` flag limits `load` to one run. Within it, each size key is read only if present. If the
 * stored `layoutVersion` is below `LAYOUT_VERSION`, the sizes are reset to defaults and, after the
 * palette is read, `save` rewrites the file with the current version. `save` writes the same
 * static values and palette back to the same path.
 */
package morph.boss;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

public final class BossBarConfig {
    /** Düzen sürümü; daha eski sürümlü config'lerde boyut değerleri varsayılanlara sıfırlanır. */
    public static final int LAYOUT_VERSION = 5;

    /**
     * These defaults match the values `load` restores for outdated files. `BAR_STEP` is the
     * vertical space each boss bar takes in the overlay.
     */
    public static int BAR_WIDTH  = 200;
    public static int BAR_HEIGHT = 28;
    public static int BAR_STEP   = 30;

    public static int ICON_SIZE  = 0;
    public static int TRACK_INSET = 0;

    /**
     * Maps a palette name to its list of colors. `load` adds or replaces entries by key and never
     * removes existing ones.
     */
    public static final Map<String, int[]> palette = new HashMap<>();

    /**
     * Set in a `finally` block, so a failed read still counts as loaded and `load` does not try
     * again.
     */
    private static boolean loaded = false;

    public static boolean isLoaded() {
        return loaded;
    }

    private BossBarConfig() {}

    private static Path configPath() {
        return FMLPaths.CONFIGDIR.get().resolve("morphosofpkg").resolve("bossbar.json");
    }

    private static void writeDefaultConfig() {
        Path file = configPath();
        // An existing file is never overwritten here, even if it is outdated or broken.
        if (Files.exists(file)) return;
        try {
            Files.createDirectories(file.getParent());
            // The default text embeds the current `LAYOUT_VERSION`, so a freshly written file does
            // not trigger the reset-and-rewrite path on the first load.
            String defaultJson = "{\n" +
                    "  \"layoutVersion\": " + LAYOUT_VERSION + ",\n" +
                    "  \"barWidth\": 200,\n" +
                    "  \"barHeight\": 28,\n" +
                    "  \"barStep\": 30,\n" +
                    "  \"iconSize\": 0,\n" +
                    "  \"trackInset\": 0,\n" +
                    "  \"palette\": {\n" +
                    "    \"winged\": [2759987,4861803,8083384,13146986,11041872,11042047,13216255,15985663,12160350,14199162],\n" +
                    "    \"golem\":  [13223609,10855059,7236704,1710871,14605262,6060594,8035141],\n" +
                    "    \"wither\": [15723231,14209732,723468,7236190,11117458],\n" +
                    "    \"warden\": [727576,1454126,2246207,3666128,3042144,8191976,1985092],\n" +
                    "    \"villager\": [3811870,6047025,13146986,14726532,11041872,2759956,15920610,12160350,12884582,14199162]\n" +
                    "  }\n" +
                    "}\n";
            try (java.io.Writer writer = Files.newBufferedWriter(file)) {
                writer.write(defaultJson);
            }
        } catch (IOException e) {
            System.err.println("[BossBarConfig] Varsayılan config yazılamadı: " + e.getMessage());
        }
    }

    public static void load() {
        // Later calls return at once, so values changed in memory are not reread from disk.
        if (loaded) return;
        Path file = configPath();
        if (!Files.exists(file)) {
            writeDefaultConfig();
        }
        // If the default file could not be written, opening it throws an `IOException`; the catch
        // below handles it and the fields keep their defaults.
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("barWidth"))     BAR_WIDTH     = json.get("barWidth").getAsInt();
            if (json.has("barHeight"))    BAR_HEIGHT    = json.get("barHeight").getAsInt();
            if (json.has("barStep"))      BAR_STEP      = json.get("barStep").getAsInt();
            if (json.has("iconSize"))     ICON_SIZE     = json.get("iconSize").getAsInt();
            if (json.has("trackInset"))   TRACK_INSET   = json.get("trackInset").getAsInt();

            // Eski düzen sürümlerinde boyut değerleri varsayılanlara sıfırlanır
            // ve dosya yeniden yazılır.
            int storedVersion = json.has("layoutVersion") ? json.get("layoutVersion").getAsInt() : 0;
            // Worked example: with `"layoutVersion": 4` and `"barWidth": 300`, `BAR_WIDTH` is
            // first set to 300 and then reset to 200. With version 5 it stays 300. A missing
            // version counts as 0.
            if (storedVersion < LAYOUT_VERSION) {
                BAR_WIDTH = 200;
                BAR_HEIGHT = 28;
                BAR_STEP = 30;
                ICON_SIZE = 0;
                TRACK_INSET = 0;
            }

            if (json.has("palette")) {
                JsonObject palObj = json.getAsJsonObject("palette");
                for (var entry : palObj.entrySet()) {
                    String key = entry.getKey();
                    // A palette value that is not an int array throws here. That skips the
                    // remaining entries and the version rewrite, but keeps any entries already
                    // added.
                    int[] colors = new Gson().fromJson(entry.getValue(), int[].class);
                    palette.put(key, colors);
                }
            }
            // Runs after the palette loop, so the rewritten file keeps the palette entries and
            // records the current version.
            if (storedVersion < LAYOUT_VERSION) {
                save();
            }
        } catch (Exception e) {
            // Catches parse errors, a root that is not an object, and bad numbers. Fields assigned
            // before the failure keep their new values.
            System.err.println("[BossBarConfig] bossbar.json okunamadı, varsayılan değerler kullanılıyor: " + e.getMessage());
        } finally {
            loaded = true;
        }
    }

    /**
     * Mevcut config değerlerini dosyaya yazar.
     */
    public static void save() {
        try {
            Path file = configPath();
            Files.createDirectories(file.getParent());

            JsonObject json = new JsonObject();
            json.addProperty("layoutVersion", LAYOUT_VERSION);
            json.addProperty("barWidth",     BAR_WIDTH);
            json.addProperty("barHeight",    BAR_HEIGHT);
            json.addProperty("barStep",      BAR_STEP);
            json.addProperty("iconSize",     ICON_SIZE);
            json.addProperty("trackInset",   TRACK_INSET);

            JsonObject palObj = new JsonObject();
            // Turns each color array into a JSON array tree. The output is pretty-printed later by
            // the writer's own Gson instance.
            com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
            for (var e : palette.entrySet()) {
                palObj.add(e.getKey(), gson.toJsonTree(e.getValue()));
            }
            json.add("palette", palObj);

            try (java.io.Writer writer = Files.newBufferedWriter(file)) {
                new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(json, writer);
            }
        } catch (IOException e) {
            System.err.println("[BossBarConfig] Config kaydedilemedi: " + e.getMessage());
        }
    }
}
