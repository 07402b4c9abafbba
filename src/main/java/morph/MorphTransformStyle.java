/*
 * Tracks a per-player transform style, an int from GLITCH (0) to OVERCHARGE (4), backed by two
 * text files in the Forge config directory. The files are read lazily by ensureLoaded on the first
 * get, set or hasChosen, and every set rewrites both files from the in-memory maps. Lookups try
 * the temporary override first, then the stored choice, then the config default. getEffective then
 * swaps a disabled style for the first enabled one. Overrides live only in memory and are never
 * saved.
 */
package morph;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.FMLPaths;

public final class MorphTransformStyle {
    public static final int GLITCH = 0;
    public static final int MUTATION = 1;
    public static final int SHADOW = 2;
    public static final int AURA = 3;
    public static final int OVERCHARGE = 4;
    /**
     * COUNT is one past the last style id; isValid and the fallback loop in getEffective both rely
     * on ids running contiguously from 0.
     */
    public static final int COUNT = 5;

    /**
     * Stored choices, persisted to the style file; TEMP_OVERRIDE shadows these in get without
     * being written anywhere.
     */
    private static final Map<UUID, Integer> STYLES = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> TEMP_OVERRIDE = new ConcurrentHashMap<>();

    /**
     * Players who have picked a style. It can hold ids with no STYLES entry, because the picked
     * file is read into it on its own.
     */
    private static final Set<UUID> CHOSEN = ConcurrentHashMap.newKeySet();

    private static volatile boolean loaded = false;

    private MorphTransformStyle() {}

    public static void setTemporaryOverride(UUID playerId, int style) {
        if (playerId == null) return;
        // An invalid style removes any override instead of storing it, so passing -1 or COUNT acts
        // like clearTemporaryOverride.
        if (!isValid(style)) {
            TEMP_OVERRIDE.remove(playerId);
            return;
        }
        TEMP_OVERRIDE.put(playerId, style);
    }

    public static void clearTemporaryOverride(UUID playerId) {
        if (playerId != null) {
            TEMP_OVERRIDE.remove(playerId);
        }
    }

    public static int get(UUID playerId) {
        ensureLoaded();
        if (playerId == null) {
            return Config.TRANSFORM_STYLE_DEFAULT.get();
        }
        // The override is checked before the stored style, so it wins even for a player who has
        // chosen.
        Integer override = TEMP_OVERRIDE.get(playerId);
        if (override != null) {
            return override;
        }
        Integer s = STYLES.get(playerId);
        if (s == null) {
            return Config.TRANSFORM_STYLE_DEFAULT.get();
        }
        return s;
    }

    public static void set(UUID playerId, int style) {
        ensureLoaded();
        if (playerId == null) return;
        // Out-of-range styles are stored as GLITCH rather than rejected: set(id, 7) saves 0 and
        // still marks the player as chosen.
        if (style < 0 || style >= COUNT) {
            style = GLITCH;
        }
        STYLES.put(playerId, style);
        CHOSEN.add(playerId);
        // Saves synchronously on every call, rewriting both files in full.
        save();
    }

    public static boolean hasChosen(UUID playerId) {
        ensureLoaded();
        return playerId != null && CHOSEN.contains(playerId);
    }

    public static boolean isValid(int style) {
        return style >= GLITCH && style < COUNT;
    }

    /**
     * Any value that is not one of the four other named ids, including invalid ones, reads the
     * GLITCH flag.
     */
    public static boolean isEnabled(int style) {
        switch (style) {
            case MUTATION: return Config.TRANSFORM_STYLE_MUTATION_ENABLED.get();
            case SHADOW: return Config.TRANSFORM_STYLE_SHADOW_ENABLED.get();
            case AURA: return Config.TRANSFORM_STYLE_AURA_ENABLED.get();
            case OVERCHARGE: return Config.TRANSFORM_STYLE_OVERCHARGE_ENABLED.get();
            case GLITCH:
            default: return Config.TRANSFORM_STYLE_GLITCH_ENABLED.get();
        }
    }

    public static String styleKey(int style) {
        switch (style) {
            case MUTATION: return "mutation";
            case SHADOW: return "shadow";
            case AURA: return "aura";
            case OVERCHARGE: return "overcharge";
            case GLITCH:
            default: return "glitch";
        }
    }

    /**
     * Example: a stored SHADOW (2) with SHADOW and GLITCH disabled but MUTATION enabled returns 1,
     * the lowest enabled id. If every flag is off, GLITCH is returned anyway.
     */
    public static int getEffective(UUID playerId) {
        int s = get(playerId);
        if (isEnabled(s)) {
            return s;
        }
        // Fall back to the first style that is enabled in the config
        for (int i = 0; i < COUNT; i++) {
            if (isEnabled(i)) {
                return i;
            }
        }
        return GLITCH;
    }

    private static File configDir() {
        try {
            return FMLPaths.CONFIGDIR.get().toFile();
        } catch (Throwable t) {
            return null;
        }
    }

    private static File styleFile() {
        File dir = configDir();
        return dir == null ? null : new File(dir, "morphsofpkg-transform-style.txt");
    }

    private static File chosenFile() {
        File dir = configDir();
        return dir == null ? null : new File(dir, "morphsofpkg-transform-picked.txt");
    }

    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (MorphTransformStyle.class) {
            if (loaded) return;
            // loaded is set once reading ends, so a failed or partial read is never retried and no
            // other thread sees the maps half filled. Lines that fail to parse are skipped one at
            // a time.

            // Lines of the form "<uuid>=<style>"
            File f = styleFile();
            if (f != null && f.isFile()) {
                try (BufferedReader r = new BufferedReader(new FileReader(f, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty()) continue;
                        String[] kv = line.split("=", 2);
                        if (kv.length != 2) continue;
                        try {
                            UUID uid = UUID.fromString(kv[0].trim());
                            int style = Integer.parseInt(kv[1].trim());
                            // A valid style line also counts as chosen, so a player listed only in
                            // the style file still passes hasChosen.
                            if (isValid(style)) {
                                STYLES.put(uid, style);
                                CHOSEN.add(uid);
                            }
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            }

            // One uuid per line
            File c = chosenFile();
            if (c != null && c.isFile()) {
                try (BufferedReader r = new BufferedReader(new FileReader(c, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty()) continue;
                        try {
                            // Ids read here go into CHOSEN without a style, so hasChosen can be
                            // true while get falls back to the config default.
                            CHOSEN.add(UUID.fromString(line));
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            }
            loaded = true;
        }
    }

    private static void save() {
        File f = styleFile();
        if (f == null) return;
        // Files.write with no options creates or truncates the file, so each save replaces the
        // previous contents. A failure here is dropped, and the picked file is still attempted.
        try {
            File parent = f.getParentFile();
            if (parent != null) parent.mkdirs();
            StringBuilder sb = new StringBuilder();
            // Entries are written in the map's iteration order, which is unspecified; the loader
            // reads lines independently and does not depend on order.
            for (Map.Entry<UUID, Integer> e : STYLES.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }

        File c = chosenFile();
        if (c == null) return;
        try {
            File parent = c.getParentFile();
            if (parent != null) parent.mkdirs();
            StringBuilder sb = new StringBuilder();
            for (UUID id : CHOSEN) {
                sb.append(id).append('\n');
            }
            Files.write(c.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }
}
