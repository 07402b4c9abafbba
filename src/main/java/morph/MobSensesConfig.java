/*
 * Keeps the mob sense settings as a Root of per-mob Sense profiles, read from and written to a
 * pretty-printed JSON file in the Forge config directory. load() parses the file, cleans every
 * value with normalize, upgrades configs older than SCHEMA_VERSION with migrate and writes them
 * back, then publishes the new root and its id index; a failure publishes the built-in defaults
 * instead. Readers such as find() and the interval getters take no lock and use whichever root and
 * index were last published. For ids without an explicit profile, find() infers one from the words
 * of the id and caches it until the next load.
 */
package morph;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data-driven config for the mob sense system, stored as JSON in the config directory.
 *
 * <p>Each sense profile describes one mob id. The profile holds overlay settings, hunter/flee
 * settings, sound-visual settings and enderman-style anger settings.
 */
public final class MobSensesConfig {
  private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static final String FILE_NAME = "morphsofpkg-mob-senses.json";
  /**
   * Files with a lower version are upgraded by migrate and rewritten; defaults carry this value,
   * so freshly written files are not migrated again.
   */
  private static final int SCHEMA_VERSION = 4;

  /**
   * Replaced together by load(); volatile so unsynchronized readers on other threads see the
   * newest objects. Built from defaults, so lookups work before the first load.
   */
  private static volatile Root root = defaults();
  private static volatile Map<String, Sense> index = indexOf(root);
  /**
   * Assigned before the file is read, so reload() still reports the path when loading then fails.
   */
  private static Path loadedPath;

  private MobSensesConfig() {}

  public static synchronized void load() {
    // Drops every profile inferred and cached by find(); they are rebuilt on demand after the
    // load.
    AUTO_FAMILY.clear();
    try {
      Path path = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
      loadedPath = path;
      // A missing file is created from defaults; if that write throws, the catch below still
      // installs defaults, just with no file on disk.
      if (!Files.exists(path)) {
        Root d = defaults();
        write(path, d);
        root = d;
        index = indexOf(d);
        LOGGER.info("[MobSenses] created default config: {}", path);
        return;
      }

      try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
        Root parsed = GSON.fromJson(reader, Root.class);
        // Gson returns null for an empty file; throwing here sends it to the catch and the
        // defaults.
        if (parsed == null) throw new JsonParseException("empty config");
        // normalize runs before migrate so migration sees parsed ids, non-null hunter lists and
        // clamped values; a migrated config is written back so the upgrade happens only once.
        normalize(parsed);
        boolean migrated = migrate(parsed);
        root = parsed;
        index = indexOf(parsed);
        if (migrated) {
          write(path, parsed);
          LOGGER.info("[MobSenses] config upgraded to schema {}", SCHEMA_VERSION);
        }
        LOGGER.info("[MobSenses] loaded {} sense profile(s) from {}", parsed.senses.size(), path);
      }
    } catch (Throwable t) {
      // Fall back to defaults on any failure.
      root = defaults();
      index = indexOf(root);
      LOGGER.warn("[MobSenses] could not load config; using safe defaults: {}", t.toString());
    }
  }

  public static synchronized Path reload() {
    load();
    return loadedPath;
  }

  public static boolean enabled() {
    return root.enabled;
  }

  public static int scanIntervalTicks() {
    // Floored at 1 so the result is never zero or negative; values from the file are already
    // clamped to 1..200 by normalize.
    return Math.max(1, root.scanIntervalTicks);
  }

  public static int sendIntervalTicks() {
    return Math.max(1, root.sendIntervalTicks);
  }

  public static List<Sense> senses() {
    return Collections.unmodifiableList(root.senses);
  }

  /**
   * Normalizes the id, tries the explicit index, then infers a family profile. For example
   * "cave_spider" becomes "minecraft:cave_spider", which has no default entry, so familyFor gives
   * a spider profile with fov 110; "husk" matches no family and yields null.
   */
  public static Sense find(String mobId) {
    String id = normalizeId(mobId);
    if (id == null) return null;
    Sense explicit = index.get(id);
    if (explicit != null) return explicit;
    // Fall back to a procedural family profile inferred from the id, cached per id.
    Sense family = familyFor(id);
    // familyFor runs on every miss, but only the first result per id is stored; later calls return
    // that cached instance until load clears the map.
    return family == null ? null : AUTO_FAMILY.computeIfAbsent(id, k -> family);
  }

  // --- procedural family fallback ---------------------------------------------------------
  // For an entity id not in the config, infer a sense profile from the id's tokens. These
  // synthesized profiles are not persisted; an explicit config entry always wins.
  private static final Map<String, Sense> AUTO_FAMILY = new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * "blind" may appear anywhere, but bat must be a whole underscore-separated word: "brown_bat"
   * matches, "acrobat" does not.
   */
  private static boolean isBlindId(String path) {
    if (path.contains("blind")) return true;
    for (String t : path.split("_")) {
      if (t.equals("bat")) return true;
    }
    return false;
  }

  /**
   * Substring checks, so "wither_skeleton" and "skeletal_knight" match, as does any id starting
   * with "skelet".
   */
  private static boolean isSkeletonId(String path) {
    return path.contains("skeleton") || path.contains("skeletal") || path.contains("_skelet") || path.startsWith("skelet");
  }

  /**
   * Whole-word checks only: "mountain_goat" matches but "ramble" does not.
   */
  private static boolean isSheepLike(Set<String> tokens) {
    return tokens.contains("sheep") || tokens.contains("ram") || tokens.contains("lamb") || tokens.contains("ewe") || tokens.contains("goat");
  }

  /**
   * The first matching rule wins, so order settles overlaps: "blind_spider" gets the blind
   * profile, "endermite" the enderman one, and "wither_skeleton" the wither branch with wolf fear
   * instead of skeletonSense. The namespace is cut off before matching, while the returned profile
   * keeps the full id.
   */
  private static Sense familyFor(String id) {
    String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
    Set<String> tokens = new HashSet<>();
    for (String t : path.split("_")) tokens.add(t);

    if (isBlindId(path)) return blindSense(id);
    if (path.contains("enderman") || path.contains("endermite")) return endermanSense(id);
    if (path.contains("spider")) return spiderSense(id);
    if (path.contains("creeper")) return creeperSense(id);
    // Wither and wither skeleton; the skeleton variant also fears wolves.
    if (path.contains("wither")) return witherSense(id, isSkeletonId(path));
    if (isSkeletonId(path)) return skeletonSense(id);
    // The substring test also catches ids like "blacksheep", which the token set alone would miss.
    if (isSheepLike(tokens) || path.contains("sheep")) return sheepSense(id);
    return null;
  }

  private static Sense blindSense(String id) {
    return sense(id, "blind", "#000000", 0.99, 0.0, 20, List.of(), 0.0, false, 0.0, 0.0, 0,
      true, 24.0, "minecraft:sonic_boom", 4, 40);
  }

  /**
   * Anger values match the default enderman profile: radius 16, 240 ticks, reach 3 and 12 ticks
   * between attacks.
   */
  private static Sense endermanSense(String id) {
    Sense s = sense(id, "invert", "#000000", 0.0, 0.0, 20, List.of(), 0.0, false, 0.0, 0.0, 0,
      false, 0.0, "minecraft:sonic_boom", 4, 40);
    s.angerRadius = 16.0;
    s.angerTicks = 240;
    s.angerAttackReach = 3.0;
    s.angerAttackCooldownTicks = 12;
    return s;
  }

  private static Sense spiderSense(String id) {
    Sense s = sense(id, "spider", "#5A0000", 0.10, 0.0, 20, List.of(), 0.0, false, 0.0, 0.0, 0,
      false, 0.0, "minecraft:sonic_boom", 4, 40);
    s.fov = 110.0;
    return s;
  }

  private static Sense creeperSense(String id) {
    // Creepers flee from cats and ocelots.
    return sense(id, "solid", "#39D353", 0.28, 0.65, 26, List.of("minecraft:cat", "minecraft:ocelot"),
      12.0, true, 8.0, 0.45, 50, false, 0.0, "minecraft:sonic_boom", 4, 30);
  }

  private static Sense witherSense(String id, boolean skeleton) {
    Sense s = sense(id, "monochrome", "#000000", 0.25, 0.0, 20, List.of(), 0.0, false, 0.0, 0.0, 0,
      false, 0.0, "minecraft:sonic_boom", 4, 40);
    if (skeleton) applyWolfFear(s);
    return s;
  }

  private static Sense skeletonSense(String id) {
    Sense s = sense(id, "solid", "#D8D8D8", 0.18, 0.55, 26, List.of("minecraft:wolf"), 12.0,
      true, 8.0, 0.45, 50, false, 0.0, "minecraft:sonic_boom", 4, 30);
    applyWolfFear(s);
    return s;
  }

  private static Sense sheepSense(String id) {
    Sense s = sense(id, "none", "#000000", 0.0, 0.35, 20, List.of("minecraft:wolf"), 14.0,
      true, 10.0, 0.55, 40, false, 0.0, "minecraft:sonic_boom", 4, 30);
    applyWolfFear(s);
    return s;
  }

  /** Makes wolves a hunter of this profile and raises its flee settings to at least the wolf minimums. */
  private static void applyWolfFear(Sense s) {
    if (s.hunterIds == null) s.hunterIds = new ArrayList<>();
    // Checked first, so calling this again on the same profile, as migrate does for defaults,
    // never adds a second wolf.
    if (!s.hunterIds.contains("minecraft:wolf")) s.hunterIds.add("minecraft:wolf");
    s.flee = true;
    // Each value is only raised: skeletonSense's fleeRadius 8.0 becomes 9.0, while a sheep's 10.0
    // radius and 0.55 strength stay as they are.
    if (s.fleeRadius < 9.0) s.fleeRadius = 9.0;
    if (s.fleeStrength < 0.45) s.fleeStrength = 0.45;
    if (s.fleeTicks < 30) s.fleeTicks = 30;
  }

  /**
   * Trims and lower-cases, then parses; if that gives null and the text has no colon, retries with
   * a minecraft: prefix. Null, blank or still unparseable input returns null, which callers treat
   * as an invalid id.
   */
  public static String normalizeId(String raw) {
    if (raw == null) return null;
    String s = raw.trim().toLowerCase(Locale.ROOT);
    if (s.isEmpty()) return null;
    ResourceLocation rl = ResourceLocation.m_135820_(s);
    if (rl == null && !s.contains(":")) rl = ResourceLocation.m_135820_("minecraft:" + s);
    return rl == null ? null : rl.toString();
  }

  /**
   * Accepts an optional "#" or "0x" prefix and keeps only the low 24 bits, so "#FF39D353" gives
   * 0x39D353 and "#5A0000" gives 0x5A0000. Empty, non-hex or too-long text returns fallback.
   */
  public static int parseColor(String raw, int fallback) {
    if (raw == null) return fallback;
    String s = raw.trim();
    if (s.startsWith("#")) s = s.substring(1);
    if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
    try {
      long v = Long.parseLong(s, 16);
      if (s.length() <= 6) return (int) v & 0xFFFFFF;
      return (int) v & 0xFFFFFF;
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  /**
   * Rewrites each mobId in place to its normalized form and skips ids that do not parse. With
   * duplicate ids the later entry wins in the map while both stay in the list; map order follows
   * the list.
   */
  private static Map<String, Sense> indexOf(Root r) {
    Map<String, Sense> m = new LinkedHashMap<>();
    for (Sense s : r.senses) {
      String id = normalizeId(s.mobId);
      if (id == null) continue;
      s.mobId = id;
      m.put(id, s);
    }
    return m;
  }

  /**
   * Makes a parsed file usable: a missing senses list becomes empty, numbers are clamped to their
   * ranges (alpha 1.5 becomes 1.0, an anger attack cooldown of 0 becomes 1), texture names go
   * through textureName, and a bad particle id falls back to sonic_boom.
   */
  private static void normalize(Root r) {
    if (r.senses == null) r.senses = new ArrayList<>();
    r.scanIntervalTicks = clamp(r.scanIntervalTicks, 1, 200);
    r.sendIntervalTicks = clamp(r.sendIntervalTicks, 1, 200);

    for (Sense s : r.senses) {
      if (s == null) continue;
      String id = normalizeId(s.mobId);
      // An unparseable id is blanked here, and the entry is removed at the end of the method.
      s.mobId = id == null ? "" : id;
      s.overlayTexture = textureName(s.overlayTexture);
      s.overlayColor = s.overlayColor == null ? "#000000" : s.overlayColor;
      s.overlayAlpha = clamp(s.overlayAlpha, 0.0, 1.0);
      s.shakeStrength = clamp(s.shakeStrength, 0.0, 3.0);
      s.effectDurationTicks = clamp(s.effectDurationTicks, 0, 400);

      s.hunterRadius = clamp(s.hunterRadius, 0.0, 128.0);
      s.fleeRadius = clamp(s.fleeRadius, 0.0, 128.0);
      s.fleeStrength = clamp(s.fleeStrength, 0.0, 4.0);
      s.fleeCooldownTicks = clamp(s.fleeCooldownTicks, 0, 1200);
      s.fleeTicks = clamp(s.fleeTicks, 0, 200);

      s.soundRadius = clamp(s.soundRadius, 0.0, 128.0);
      s.fov = clamp(s.fov, 0.0, 170.0);
      s.angerRadius = clamp(s.angerRadius, 0.0, 64.0);
      s.angerTicks = clamp(s.angerTicks, 0, 1200);
      s.angerAttackReach = clamp(s.angerAttackReach, 0.0, 8.0);
      s.angerAttackCooldownTicks = clamp(s.angerAttackCooldownTicks, 1, 200);
      s.particleId = normalizeId(s.particleId);
      if (s.particleId == null) s.particleId = "minecraft:sonic_boom";
      s.particleIntervalTicks = clamp(s.particleIntervalTicks, 1, 100);
      s.cooldownTicks = clamp(s.cooldownTicks, 0, 1200);

      if (s.hunterIds == null) s.hunterIds = new ArrayList<>();
      // Hunter ids are normalized too; those that fail to parse are blanked and then removed.
      s.hunterIds.replaceAll(i -> {
        String normalized = normalizeId(i);
        return normalized == null ? "" : normalized;
      });
      s.hunterIds.removeIf(String::isEmpty);
    }
    // Runs after the loop, dropping null entries and entries with blanked ids in one pass; indexOf
    // needs no nulls left.
    r.senses.removeIf(s -> s == null || s.mobId.isEmpty());
  }

  private static boolean migrate(Root r) {
    // A file without a version field keeps Root's default 0 and so is migrated.
    if (r.version >= SCHEMA_VERSION) return false;
    r.version = SCHEMA_VERSION;

    Root d = defaults();
    // Default profiles are added only for ids absent from the file; existing user entries are left
    // to the adjustments below.
    for (String id : new String[]{"minecraft:wither_skeleton", "minecraft:bat", "minecraft:wither", "minecraft:sheep"}) {
      addDefaultIfMissing(r, d, id);
    }

    // Built after the additions so the lookups below also find the defaults just added.
    Map<String, Sense> by = indexOf(r);
    Sense warden = by.get("minecraft:warden");
    // Only a warden dimmer than 0.90 is switched to the dark overlay; one at or above 0.90 is kept
    // as configured.
    if (warden != null && warden.overlayAlpha < 0.90) {
      warden.overlayAlpha = 0.97;
      warden.overlayTexture = "darkness";
    }

    // Replace the old static / purple enderman overlay with the invert overlay.
    Sense enderman = by.get("minecraft:enderman");
    if (enderman != null && ("static".equals(enderman.overlayTexture) || "#A020F0".equalsIgnoreCase(enderman.overlayColor))) {
      enderman.overlayTexture = "invert";
      enderman.overlayColor = "#000000";
      enderman.overlayAlpha = 0.0;
    }
    // Enable anger on configs that predate the field (it defaults to 0).
    if (enderman != null && enderman.angerTicks == 0) {
      enderman.angerRadius = 16.0;
      enderman.angerTicks = 240;
      enderman.angerAttackReach = 3.0;
      enderman.angerAttackCooldownTicks = 12;
    }
    Sense spider = by.get("minecraft:spider");
    if (spider != null) {
      // The texture is always forced to spider, but an fov already above 0 is kept.
      spider.overlayTexture = "spider";
      if (spider.fov <= 0.0) spider.fov = 110.0;
    }

    // Monochrome overlay for the wither and the wither skeleton.
    for (String id : new String[]{"minecraft:wither_skeleton", "minecraft:wither"}) {
      Sense s = by.get(id);
      if (s != null && !"monochrome".equals(s.overlayTexture)) {
        s.overlayTexture = "monochrome";
        s.overlayColor = "#000000";
        s.overlayAlpha = 0.25;
      }
    }

    // Sheep-like and skeleton-like entries fear wolves, including legacy entries without hunters.
    for (Sense s : by.values()) {
      String path = s.mobId.contains(":") ? s.mobId.substring(s.mobId.indexOf(':') + 1) : s.mobId;
      Set<String> tokens = new HashSet<>();
      for (String t : path.split("_")) tokens.add(t);
      // Uses the same word rules as familyFor; since applyWolfFear only raises values, larger
      // user-set flee settings survive.
      if (isSkeletonId(path) || isSheepLike(tokens) || path.contains("sheep")) applyWolfFear(s);
    }

    return true;
  }

  private static void addDefaultIfMissing(Root r, Root d, String id) {
    if (indexOf(r).containsKey(id)) return;
    for (Sense s : d.senses) {
      if (id.equals(s.mobId)) {
        r.senses.add(s);
        return;
      }
    }
  }

  /**
   * Case-insensitive; "eye" and "eyes" are aliases of spider, and null or any unknown name becomes
   * solid.
   */
  private static String textureName(String raw) {
    String s = raw == null ? "solid" : raw.trim().toLowerCase(Locale.ROOT);
    return switch (s) {
      case "none", "solid", "static", "darkness", "monochrome", "blind", "invert", "spider" -> s;
      case "eye", "eyes" -> "spider";
      default -> "solid";
    };
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  private static double clamp(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Errors creating the parent directory are ignored; if it is really missing, opening the writer
   * throws the IOException instead. An existing file is overwritten.
   */
  private static void write(Path path, Root r) throws IOException {
    try {
      Files.createDirectories(path.getParent());
    } catch (Throwable ignored) {}
    try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
      GSON.toJson(r, writer);
    }
  }

  /**
   * Stamped with the current schema, so a config written from these defaults skips migrate on the
   * next load.
   */
  private static Root defaults() {
    Root r = new Root();
    r.version = SCHEMA_VERSION;
    r.enabled = true;
    r.scanIntervalTicks = 5;
    r.sendIntervalTicks = 10;

    // Explicit profiles; they take precedence over the procedural family fallback (familyFor).
    r.senses.add(sense("minecraft:warden", "darkness", "#000000", 0.97, 0.0, 20, List.of(), 0.0,
      false, 0.0, 0.0, 0, true, 32.0, "minecraft:sonic_boom", 3, 40));
    r.senses.add(sense("minecraft:creeper", "solid", "#39D353", 0.28, 0.65, 26, List.of("minecraft:cat", "minecraft:ocelot"), 12.0,
      true, 8.0, 0.45, 50, false, 0.0, "minecraft:sonic_boom", 4, 30));
    Sense enderman = sense("minecraft:enderman", "invert", "#000000", 0.0, 0.0, 20, List.of(), 0.0,
      false, 0.0, 0.0, 0, false, 0.0, "minecraft:sonic_boom", 4, 40);
    enderman.angerRadius = 16.0;
    enderman.angerTicks = 240;
    enderman.angerAttackReach = 3.0;
    enderman.angerAttackCooldownTicks = 12;
    r.senses.add(enderman);
    r.senses.add(sense("minecraft:skeleton", "solid", "#D8D8D8", 0.18, 0.70, 26, List.of("minecraft:wolf"), 12.0,
      true, 10.0, 0.55, 50, false, 0.0, "minecraft:sonic_boom", 4, 30));
    r.senses.add(sense("minecraft:zombie", "solid", "#4C7A34", 0.22, 0.0, 20, List.of(), 0.0,
      false, 0.0, 0.0, 0, false, 0.0, "minecraft:sonic_boom", 4, 40));
    Sense spider = sense("minecraft:spider", "spider", "#5A0000", 0.10, 0.0, 20, List.of(), 0.0,
      false, 0.0, 0.0, 0, false, 0.0, "minecraft:sonic_boom", 4, 40);
    spider.fov = 110.0;
    r.senses.add(spider);
    Sense witherSkeleton = sense("minecraft:wither_skeleton", "monochrome", "#000000", 0.25, 0.0, 20, List.of(),
      0.0, false, 0.0, 0.0, 0, false, 0.0, "minecraft:sonic_boom", 4, 40);
    applyWolfFear(witherSkeleton);
    r.senses.add(witherSkeleton);
    r.senses.add(sense("minecraft:wither", "monochrome", "#000000", 0.25, 0.0, 20, List.of(), 0.0,
      false, 0.0, 0.0, 0, false, 0.0, "minecraft:sonic_boom", 4, 40));
    Sense sheep = sense("minecraft:sheep", "none", "#000000", 0.0, 0.35, 24, List.of("minecraft:wolf"), 14.0,
      true, 10.0, 0.55, 40, false, 0.0, "minecraft:sonic_boom", 4, 30);
    applyWolfFear(sheep);
    r.senses.add(sheep);
    r.senses.add(sense("minecraft:bat", "blind", "#000000", 0.99, 0.0, 20, List.of(), 0.0,
      false, 0.0, 0.0, 0, true, 24.0, "minecraft:sonic_boom", 4, 40));
    return r;
  }

  /**
   * Positional builder whose arguments follow the Sense fields from mobId to cooldownTicks; fields
   * not passed, such as fleeTicks, fov and the anger values, keep the Sense defaults. The hunter
   * list is copied into an ArrayList because List.of is immutable and applyWolfFear adds to it.
   */
  private static Sense sense(String mobId, String texture, String color, double alpha, double shake,
                             int effectTicks, List<String> hunters, double hunterRadius,
                             boolean flee, double fleeRadius, double fleeStrength, int fleeCooldown,
                             boolean soundVisuals, double soundRadius, String particleId,
                             int particleInterval, int cooldown) {
    Sense s = new Sense();
    s.mobId = mobId;
    s.overlayTexture = texture;
    s.overlayColor = color;
    s.overlayAlpha = alpha;
    s.shakeStrength = shake;
    s.effectDurationTicks = effectTicks;
    s.hunterIds = new ArrayList<>(hunters);
    s.hunterRadius = hunterRadius;
    s.flee = flee;
    s.fleeRadius = fleeRadius;
    s.fleeStrength = fleeStrength;
    s.fleeCooldownTicks = fleeCooldown;
    s.soundVisuals = soundVisuals;
    s.soundRadius = soundRadius;
    s.particleId = particleId;
    s.particleIntervalTicks = particleInterval;
    s.cooldownTicks = cooldown;
    return s;
  }

  /**
   * Gson fills these fields from the JSON; keys absent from the file keep the values set here.
   */
  public static final class Root {
    public int version = 0;
    public boolean enabled = true;
    public int scanIntervalTicks = 5;
    public int sendIntervalTicks = 10;
    public List<Sense> senses = new ArrayList<>();
  }

  /**
   * One mob's profile as stored in JSON; normalize clamps most numeric fields after parsing.
   */
  public static final class Sense {
    public String mobId = "minecraft:pig";
    /** Visual key: none | solid | static | darkness | monochrome | blind | invert | spider. */
    public String overlayTexture = "solid";
    public String overlayColor = "#000000";
    public double overlayAlpha = 0.0;
    public double shakeStrength = 0.0;
    public int effectDurationTicks = 20;

    public List<String> hunterIds = new ArrayList<>();
    public double hunterRadius = 12.0;

    public boolean flee = false;
    public double fleeRadius = 8.0;
    public double fleeStrength = 0.45;
    public int fleeCooldownTicks = 50;
    /** Length of a flee burst in ticks. */
    public int fleeTicks = 30;

    public boolean soundVisuals = false;
    public double soundRadius = 24.0;
    public String particleId = "minecraft:sonic_boom";
    public int particleIntervalTicks = 4;
    public int cooldownTicks = 40;

    /** Field of view in degrees (0 to 170). */
    public double fov = 0.0;
    public boolean fearOverlay = true;

    /** Anger radius; 0 disables anger. */
    public double angerRadius = 0.0;
    /** Anger duration in ticks. */
    public int angerTicks = 0;
    /** Reach of the angry attack. */
    public double angerAttackReach = 0.0;
    /** Ticks between angry attacks. */
    public int angerAttackCooldownTicks = 12;

    /**
     * Falls back to black when overlayColor is null or not hex.
     */
    public int colorRgb() {
      return MobSensesConfig.parseColor(overlayColor, 0x000000);
    }
  }
}
