/*
 * Keeps the soul-storage settings in mutable static fields, read once from soulbar.json in the
 * Forge config directory and written back on request. load() first writes a default file if none
 * exists, then replaces only the fields whose keys are present in the JSON. save() serializes all
 * five current values. The setters change memory only, so a change lasts past a restart only if
 * save() runs afterward.
 */
package morph.boss;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Ruh Çubuğu ayarları için ayrı config yöneticisi. Dosya: {@code config/morphosofpkg/soulbar.json}
 */
public final class SoulBarConfig {

    /** Ruhadası azami kapasitesi. */
    public static int MAX_SOULS = 5;
    /** Ruhadası sınırsız mı? */
    public static boolean UNLIMITED_SOULS = false;
    /** Ruhadasına ruh koyma işlemi için kemer gereksinimi. */
    public static boolean BELT_REQUIRED_FOR_STORAGE = true;
    /** Ruhadasından ruh çekme işlemi için kemer gereksinimi. */
    public static boolean BELT_REQUIRED_FOR_RETRIEVE = true;
    /** Ruhadasından ruh serbest bırakma işlemi için kemer gereksinimi. */
    public static boolean BELT_REQUIRED_FOR_RELEASE = true;

    /**
     * This is set in load()'s finally block, so even a failed read counts as loaded; later load()
     * calls return at once and keep whatever values the fields hold, including values set through
     * the setters.
     */
    private static boolean loaded = false;

    private SoulBarConfig() {}

    /* ====================== Public API ====================== */

    /** Config yüklendi mi? */
    public static boolean isLoaded() { return loaded; }

    /**
     * Ruh Çubuğu dosya yolunu döndürür.
     */
    private static Path configPath() {
        return FMLPaths.CONFIGDIR.get()
                .resolve("morphosofpkg")
                .resolve("soulbar.json");
    }

    /** Varsayılan konfigi dosyaya yazar (yoksa). */
    private static void writeDefaultConfig() {
        Path path = configPath();
        // An existing file is never overwritten here, so values a user has edited survive; only
        // save() replaces the file's content.
        if (Files.exists(path)) return;

        try {
            Files.createDirectories(path.getParent());
            // The text has the same values as the field initializers above, so a freshly created
            // file and a failed read give the same settings.
            String json = "{\n" +
                    "  \"maxSouls\": 5,\n" +
                    "  \"unlimitedSouls\": false,\n" +
                    "  \"beltRequiredForStorage\": true,\n" +
                    "  \"beltRequiredForRetrieve\": true,\n" +
                    "  \"beltRequiredForRelease\": true\n" +
                    "}\n";
            try (Writer w = Files.newBufferedWriter(path)) {
                w.write(json);
            }
        } catch (IOException e) {
            // The failure is only logged; load() then fails to open the still-missing file, lands
            // in its catch, and keeps the initializer values.
            System.err.println("[SoulBarConfig] Varsayılan config yazılamadı: " + e.getMessage());
        }
    }

    /**
     * Ruh Çubuğu dosyasını yükler. Yoksa default değerleri yazar.
     */
    public static void load() {
        if (loaded) return;
        Path path = configPath();
        if (!Files.exists(path)) {
            writeDefaultConfig();
        }
        // A missing file, invalid JSON or a root that is not an object all throw into the catch.
        // Keys are checked in this fixed order, and a value of the wrong shape throws partway
        // through. For example, maxSouls 3 with unlimitedSouls given as an object sets MAX_SOULS
        // to 3 and leaves the other three fields unchanged. An absent key simply keeps the field's
        // current value.
        try (Reader r = Files.newBufferedReader(path)) {
            JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
            if (obj.has("maxSouls")) {
                MAX_SOULS = obj.get("maxSouls").getAsInt();
            }
            if (obj.has("unlimitedSouls")) {
                UNLIMITED_SOULS = obj.get("unlimitedSouls").getAsBoolean();
            }
            if (obj.has("beltRequiredForStorage")) {
                BELT_REQUIRED_FOR_STORAGE = obj.get("beltRequiredForStorage").getAsBoolean();
            }
            if (obj.has("beltRequiredForRetrieve")) {
                BELT_REQUIRED_FOR_RETRIEVE = obj.get("beltRequiredForRetrieve").getAsBoolean();
            }
            if (obj.has("beltRequiredForRelease")) {
                BELT_REQUIRED_FOR_RELEASE = obj.get("beltRequiredForRelease").getAsBoolean();
            }
        } catch (Exception e) {
            // Bozuk/yoksa varsayılanlar kullanılır (zaten static default tanımlı).
            System.err.println("[SoulBarConfig] soulbar.json okunamadı, varsayılan değerler kullanılıyor: " + e.getMessage());
        } finally {
            loaded = true;
        }
    }

    /**
     * Ayarları config dosyasına yazar.
     */
    public static void save() {
        // Replaces the whole file with the five in-memory values, creating the folder first if
        // needed; an I/O failure is only logged and nothing is retried.
        try {
            Path path = configPath();
            Files.createDirectories(path.getParent());

            JsonObject obj = new JsonObject();
            obj.addProperty("maxSouls", MAX_SOULS);
            obj.addProperty("unlimitedSouls", UNLIMITED_SOULS);
            obj.addProperty("beltRequiredForStorage", BELT_REQUIRED_FOR_STORAGE);
            obj.addProperty("beltRequiredForRetrieve", BELT_REQUIRED_FOR_RETRIEVE);
            obj.addProperty("beltRequiredForRelease", BELT_REQUIRED_FOR_RELEASE);

            try (Writer w = Files.newBufferedWriter(path)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(obj, w);
            }
        } catch (IOException e) {
            System.err.println("[SoulBarConfig] Config kaydedilemedi: " + e.getMessage());
        }
    }

    /* ====================== Setter'lar ====================== */

    public static void setMaxSouls(int maxSouls) { MAX_SOULS = maxSouls; }

    public static void setUnlimitedSouls(boolean unlimitedSouls) { UNLIMITED_SOULS = unlimitedSouls; }

    public static void setBeltRequiredForStorage(boolean beltRequiredForStorage) { BELT_REQUIRED_FOR_STORAGE = beltRequiredForStorage; }

    public static void setBeltRequiredForRetrieve(boolean beltRequiredForRetrieve) { BELT_REQUIRED_FOR_RETRIEVE = beltRequiredForRetrieve; }

    public static void setBeltRequiredForRelease(boolean beltRequiredForRelease) { BELT_REQUIRED_FOR_RELEASE = beltRequiredForRelease; }
}
