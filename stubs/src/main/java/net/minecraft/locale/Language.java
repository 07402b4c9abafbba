// Stand-in for net.minecraft.locale.Language (Minecraft 1.20.1): the English texts of the mod's lang file.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Language {
    private static final String LANG_FILE = "assets/morphsofpkg/lang/en_us.json";
    private static final Pattern GAME_KEY = Pattern.compile("(entity|item|block)\\.minecraft\\.[a-z0-9_.]+");
    private static volatile Language instance;
    private final Map<String, String> storage;

    protected Language(Map<String, String> storage) {
        this.storage = storage;
    }

    /** getInstance: loads the lang file from the classpath on first use (no file: no texts). */
    public static Language m_128107_() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
            }
        }
        return instance;
    }

    /** inject */
    public static void m_128114_(Language language) {
        instance = language;
    }

    private static Map<String, String> load() {
        ClassLoader loader = Language.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(LANG_FILE)) {
            if (in == null) return new HashMap<>();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Map<String, String> map = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
                return map == null ? new HashMap<>() : map;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + LANG_FILE, e);
        }
    }

    /** has */
    public boolean m_6722_(String key) {
        return storage.containsKey(key);
    }

    /** getOrDefault: the key itself when unknown */
    public String m_6834_(String key) {
        return m_118919_(key, key);
    }

    /** getOrDefault with a fallback; a game key the lang file lacks reads as plain English */
    public String m_118919_(String key, String fallback) {
        String text = storage.get(key);
        if (text != null) return text;
        return GAME_KEY.matcher(key).matches() ? plainEnglish(key) : fallback;
    }

    /** The game's own lang is not here: "entity.minecraft.iron_golem" reads "Iron Golem". */
    private static String plainEnglish(String key) {
        String last = key.substring(key.lastIndexOf('.') + 1);
        StringBuilder b = new StringBuilder();
        for (String word : last.split("_")) {
            if (word.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return b.toString();
    }
}
