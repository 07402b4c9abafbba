/*
 * Loads per-entity arm settings from the JSON files in config/morphsofpkg/hand into a concurrent
 * cache keyed by file name. loadAll creates the directory and writes any missing default files
 * first. It then parses every *.json file with Gson and migrates entries whose version is older
 * than HAND_INFO_VERSION, using MorphArmProfiles, before caching them. get triggers the load on
 * first use and looks an entity up by its registry id. When no file matches, get builds a fallback
 * from the humanoid key set and the entity's arm profile.
 */
package morph;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class HandInfoLoader {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Keys are file names without ".json", for example "zombie". get looks them up by m_135815_ of
     * the entity's registry key, and migrate assumes the "minecraft" namespace for each key.
     */
    private static final Map<String, HandInfoData> CACHE = new ConcurrentHashMap<>();
    /**
     * Set by loadAll even when scanning threw an exception. Nothing in this class resets it, so
     * later calls never rescan the directory.
     */
    private static boolean loaded = false;

    /**
     * Gson fills this through its no-arg constructor, so fields absent from a file keep these
     * initial values. A file without "version" reads as 0 and is migrated.
     */
    public static class HandInfoData {
        /** Schema version; entries older than HAND_INFO_VERSION are migrated on load. */
        public int version = 0;
        public String modelClass;
        public float scale = 1.0F;
        /** Right-arm anchor. The left arm defaults to the mirrored X. */
        public float rightArmX = -5.0F;   // shoulder X
        public float rightArmY = 2.0F;    // shoulder Y
        public float rightArmZ = 0.0F;    // shoulder Z
        public float leftArmX = 5.0F;
        public float leftArmY = 2.0F;
        public float leftArmZ = 0.0F;
        public boolean useHumanoidArms = true;

        // ---- generic skeletal hand geometry ----
        /** Optional joint path from the shoulder/root to the hand. */
        public String[] rightParts;
        public String[] leftParts;
        /**
         * The rotation and offset fields are never touched by migrate, refreshStructuralDefaults
         * or applyProfile, so they keep whatever the file sets.
         */
        public float partRotXDeg = 0.0F;
        public float partRotYDeg = 0.0F;
        public float partRotZDeg = 0.0F;
        public float partOffsetX = 0.0F;
        public float partOffsetY = 0.0F;
        public float partOffsetZ = 0.0F;
        public float partThickness = 1.0F;
        public float partLength = 12.0F;
    }

    public static void loadAll() {
        if (loaded) return;
        CACHE.clear();
        Path handDir = Path.of("config", "morphsofpkg", "hand");
        try {
            Files.createDirectories(handDir);
            // Defaults are written before the scan so that freshly created files are loaded in
            // this same pass.
            createDefaultConfigs(handDir);
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(handDir, "*.json")) {
                for (Path path : stream) {
                    try {
                        String json = Files.readString(path);
                        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                        HandInfoData data = GSON.fromJson(obj, HandInfoData.class);
                        // replace strips every ".json" occurrence, not only the suffix:
                        // "zombie.json" gives "zombie".
                        String key = path.getFileName().toString().replace(".json", "");
                        // Migration changes only the cached object and the file is not rewritten,
                        // so an old file is migrated again on every load.
                        migrate(data, key);
                        CACHE.put(key, data);
                    } catch (Exception e) {
                        LOGGER.warn("Failed to load hand info: {}", path.getFileName(), e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load hand infos", e);
        }
        loaded = true;
        LOGGER.info("Loaded {} HandInfo(s)", CACHE.size());
    }

    /** Refresh entries older than the current schema version from the known arm profiles. */
    private static void migrate(HandInfoData data, String key) {
        // Entries already at the current version keep their file values untouched.
        if (data == null || data.version >= HAND_INFO_VERSION) return;
        try {
            MorphArmProfiles.Profile p = MorphArmProfiles.forId("minecraft:" + key);
            // With no usable profile but drawable parts in the file, the branch below is skipped
            // and only the version is raised, so the user's parts survive.
            if (MorphArmProfiles.isUsable(p)) applyProfile(data, p);
            else if (!MorphArmProfiles.hasDrawablePath(data.rightParts) && !MorphArmProfiles.hasDrawablePath(data.leftParts)) {
                // No profile and no drawable parts: reset only the anchor/skeleton fields.
                refreshStructuralDefaults(data, key);
            }
            data.version = HAND_INFO_VERSION;
        } catch (Throwable t) {
            LOGGER.warn("Hand info migration failed for {}", key, t);
        }
    }

    /** Resets the anchor and skeleton fields to the structural defaults. */
    private static void refreshStructuralDefaults(HandInfoData data, String key) {
        // For example, key "creeper" is not in HUMANOID_KEYS, so it gets useHumanoidArms false and
        // scale 0.7. Part rotations and offsets are left as read.
        boolean humanoid = HUMANOID_KEYS.contains(key);
        data.useHumanoidArms = humanoid;
        data.scale = humanoid ? 1f : 0.7f;
        data.rightArmX = -5.0F;
        data.rightArmY = 2.0F;
        data.rightArmZ = 0.0F;
        data.leftArmX = 5.0F;
        data.leftArmY = 2.0F;
        data.leftArmZ = 0.0F;
        data.rightParts = null;
        data.leftParts = null;
        data.partThickness = 1f;
        data.partLength = 12f;
    }

    public static HandInfoData get(EntityType<?> type) {
        if (!loaded) loadAll();
        String name = ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
        HandInfoData cached = CACHE.get(name);
        // The fallback is not cached, so it is rebuilt on every call for an entity type without a
        // file.
        return cached != null ? cached : getDefault(type);
    }

    /** Fallback for types without a config file, built from the arm profile when one is usable. */
    private static HandInfoData getDefault(EntityType<?> type) {
        HandInfoData d = new HandInfoData();
        d.version = HAND_INFO_VERSION;
        // If applyProfile finds a usable profile, it overwrites both useHumanoidArms and scale set
        // here.
        d.useHumanoidArms = isHumanoid(type);
        d.scale = isHumanoid(type) ? 1.0F : 0.7F;
        applyProfile(d, profileOf(type));
        return d;
    }

    private static MorphArmProfiles.Profile profileOf(EntityType<?> type) {
        try {
            net.minecraft.resources.ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
            // A null id or a failed lookup yields null, which applyProfile treats as unusable and
            // ignores.
            return id == null ? null : MorphArmProfiles.forId(id.toString());
        } catch (Throwable t) { return null; }
    }

    /** Copies the arm geometry of a usable profile into the data; the left anchor mirrors the right. */
    private static void applyProfile(HandInfoData d, MorphArmProfiles.Profile p) {
        if (d == null || !MorphArmProfiles.isUsable(p)) return;
        d.useHumanoidArms = false;
        d.scale = p.scale();
        // Paths without a drawable part are not stored.
        d.rightParts = MorphArmProfiles.hasDrawablePath(p.rightPaths()) ? p.rightPaths() : null;
        d.leftParts = MorphArmProfiles.hasDrawablePath(p.leftPaths()) ? p.leftPaths() : null;
        d.partThickness = MorphArmProfiles.thicknessOf(p);
        d.partLength = MorphArmProfiles.lengthOf(p);
        d.rightArmX = p.anchorX();
        d.rightArmY = p.anchorY();
        d.rightArmZ = p.anchorZ();
        // Only X is mirrored: anchorX -4 gives a right X of -4 and a left X of 4, while Y and Z
        // are shared.
        d.leftArmX = -p.anchorX();
        d.leftArmY = p.anchorY();
        d.leftArmZ = p.anchorZ();
    }

    /**
     * Matched against the registry path or file key without a namespace. Entries here need not
     * have a default file.
     */
    private static final Set<String> HUMANOID_KEYS = Set.of(
            "zombie", "zombie_villager", "husk", "drowned",
            "skeleton", "stray", "wither_skeleton",
            "piglin", "piglin_brute", "evoker", "vindicator", "pillager",
            "witch", "illusioner", "vex", "zombified_piglin"
    );

    private static boolean isHumanoid(EntityType<?> type) {
        try {
            net.minecraft.resources.ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
            return id != null && HUMANOID_KEYS.contains(id.m_135815_());
        } catch (Throwable t) { return false; }
    }

    /**
     * Writes the default config files. Existing files are never overwritten.
     */
    private static void createDefaultConfigs(Path dir) throws IOException {
        // Each call writes only an absent file, so the order does not matter and edited files are
        // kept.
        writeDefault(dir, "zombie", humanoid());
        writeDefault(dir, "skeleton", humanoid());
        writeDefault(dir, "husk", humanoid());
        writeDefault(dir, "drowned", humanoid());
        writeDefault(dir, "stray", humanoid());
        writeDefault(dir, "wither_skeleton", humanoid());

        writeDefault(dir, "creeper", plain());
        writeDefault(dir, "spider", plain());
        writeDefault(dir, "cow", plain());
        writeDefault(dir, "pig", plain());
        writeDefault(dir, "sheep", plain());
        writeDefault(dir, "chicken", plain());
        writeDefault(dir, "wolf", plain());
        writeDefault(dir, "cat", plain());

        // If the profile is unusable, applyProfile does nothing and the file keeps the class
        // defaults, including useHumanoidArms true.
        writeDefault(dir, "iron_golem", profileDefault("minecraft:iron_golem"));
        writeDefault(dir, "snow_golem", profileDefault("minecraft:snow_golem"));
        writeDefault(dir, "enderman", humanoid());
        writeDefault(dir, "blaze", plain());
        writeDefault(dir, "ghast", plain());

        writeDefault(dir, "squid", profileDefault("minecraft:squid"));
        writeDefault(dir, "glow_squid", profileDefault("minecraft:glow_squid"));
        writeDefault(dir, "allay", profileDefault("minecraft:allay"));
        writeDefault(dir, "warden", profileDefault("minecraft:warden"));
    }

    private static HandInfoData profileDefault(String id) {
        HandInfoData d = new HandInfoData(); d.version = HAND_INFO_VERSION;
        applyProfile(d, MorphArmProfiles.forId(id)); return d;
    }

    private static HandInfoData humanoid() {
        HandInfoData d = new HandInfoData();
        d.version = HAND_INFO_VERSION;
        d.useHumanoidArms = true; d.scale = 1.0F; return d;
    }

    private static HandInfoData plain() {
        HandInfoData d = new HandInfoData();
        d.version = HAND_INFO_VERSION;
        // The anchors equal the field defaults, so the only real difference from humanoid() is
        // useHumanoidArms false.
        d.useHumanoidArms = false; d.scale = 1.0F;
        d.rightArmX = -5.0F; d.rightArmY = 2.0F; d.rightArmZ = 0.0F;
        d.leftArmX = 5.0F; d.leftArmY = 2.0F; d.leftArmZ = 0.0F;
        return d;
    }

    /**
     * Current schema revision. Loaded entries older than this are migrated once.
     */
    public static final int HAND_INFO_VERSION = 7;

    private static void writeDefault(Path dir, String name, HandInfoData data) throws IOException {
        Path file = dir.resolve(name + ".json");
        // Gson omits null fields by default, so unused part arrays do not appear in written files.
        if (!Files.exists(file)) Files.writeString(file, GSON.toJson(data));
    }
}
