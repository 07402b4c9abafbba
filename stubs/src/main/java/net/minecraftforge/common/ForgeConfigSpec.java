// Stand-in for net.minecraftforge.common.ForgeConfigSpec (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A config spec: each value holds its default until set() or the config file changes it.
 * Once bound to its file (ModLoadingContext.registerConfig), the file is read if it exists and then
 * written with every value, as plain TOML ({@code [section]} headers, {@code key = value} lines); like
 * Forge's autosaving config files, each set() and save() writes the file again.
 * A value in the file that does not fit its definition (wrong type, out of range) keeps the default.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    /** Binds this spec to its file, reads the values in it if the file exists, and writes it. */
    public void setConfigFile(Path file) {
        this.file = file;
        if (Files.exists(file)) read(file);
        save();
    }

    private void read(Path file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, String> read = new LinkedHashMap<>();
        String section = "";
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim() + ".";
                continue;
            }
            int eq = line.indexOf('=');
            // A trailing # comment stays in the value text, as in "5 # note", so that value fails
            // to parse and keeps its default, whereas TOML allows such comments.
            if (eq > 0) read.put(section + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        for (ConfigValue<?> value : values) {
            String text = read.get(String.join(".", value.path));
            if (text != null) value.load(text);
        }
    }

    /** Writes every value to the bound file; without a file there is nothing to write. */
    public void save() {
        if (file == null) return;
        Map<String, List<String>> sections = new LinkedHashMap<>();
        sections.put("", new ArrayList<>());
        for (ConfigValue<?> value : values) {
            String section = String.join(".", value.path.subList(0, value.path.size() - 1));
            sections.computeIfAbsent(section, s -> new ArrayList<>())
                    .add(value.path.get(value.path.size() - 1) + " = " + toToml(value.get()));
        }
        StringBuilder out = new StringBuilder();
        sections.forEach((section, lines) -> {
            if (lines.isEmpty()) return;
            if (!section.isEmpty()) out.append(out.length() == 0 ? "" : "\n").append('[').append(section).append("]\n");
            lines.forEach(line -> out.append(line).append('\n'));
        });
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String toToml(Object value) {
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            for (Object item : list) items.add(toToml(item));
            return "[" + String.join(", ", items) + "]";
        }
        if (value instanceof String || value instanceof Enum<?>) {
            String text = value instanceof Enum<?> e ? e.name() : (String) value;
            return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }

    private static String unquote(String text) {
        if (text.length() < 2 || !text.startsWith("\"") || !text.endsWith("\"")) {
            throw new IllegalArgumentException("not a string: " + text);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            // Any escaped character is taken as it stands, so \n reads as the letter n rather than
            // a newline as in TOML; only the \\ and \" escapes that toToml writes survive the
            // round trip.
            if (c == '\\' && i + 1 < text.length() - 1) c = text.charAt(++i);
            out.append(c);
        }
        return out.toString();
    }

    /** The quoted strings of a one-line TOML array. */
    private static List<String> parseList(String text) {
        if (!text.startsWith("[") || !text.endsWith("]")) throw new IllegalArgumentException("not a list: " + text);
        List<String> items = new ArrayList<>();
        int i = 1;
        while (i < text.length() - 1) {
            char c = text.charAt(i);
            if (c == '"') {
                int j = i + 1;
                while (text.charAt(j) != '"' || text.charAt(j - 1) == '\\') j++;
                items.add(unquote(text.substring(i, j + 1)));
                i = j + 1;
            } else if (c == ',' || Character.isWhitespace(c)) {
                i++;
            } else {
                // Lists of numbers or booleans end here, so such a list keeps its default, whereas
                // Forge reads any TOML array.
                throw new IllegalArgumentException("not a list of strings: " + text);
            }
        }
        return items;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** Comments are not written to the file. */
        public Builder comment(String... comment) {
            // The lines are dropped, whereas Forge writes each comment as # lines above its entry
            // in the config file.
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop 1 elements when we only had: " + currentPath);
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> path(String name) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(name.split("\\.")));
            return full;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(path(path), defaultValue, type::isInstance));
        }

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptableValues) {
            return add(new ConfigValue<>(path(path), defaultValue, acceptableValues::contains));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, v -> v instanceof Integer i && i >= min && i <= max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), defaultValue, v -> v instanceof Double d && d >= min && d <= max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(path(path), defaultValue,
                    v -> v instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(path(path), defaultValue));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Missing pop() calls, still in " + currentPath);
            }
            return new ForgeConfigSpec(new ArrayList<>(values));
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private T value;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
            spec.save();
        }

        /** Takes the value written in the file when it fits this definition. */
        @SuppressWarnings("unchecked")
        void load(String text) {
            Object read;
            try {
                read = parse(text);
            } catch (RuntimeException unreadable) {
                return;
            }
            if (validator.test(read)) value = (T) read;
        }

        Object parse(String text) {
            if (defaultValue instanceof List<?>) return parseList(text);
            if (defaultValue instanceof String) return unquote(text);
            if (defaultValue instanceof Boolean) return Boolean.parseBoolean(text);
            if (defaultValue instanceof Integer) return Integer.parseInt(text);
            if (defaultValue instanceof Double) return Double.parseDouble(text);
            // A define() whose default has another type, such as Long, throws here, so load keeps
            // the default and the file's value is never read, unlike Forge.
            throw new IllegalArgumentException("unsupported value " + text);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, v -> v instanceof Boolean);
        }

        @Override
        Object parse(String text) {
            if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException(text);
            return Boolean.parseBoolean(text);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, Predicate<Object> validator) {
            super(path, defaultValue, validator);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, Predicate<Object> validator) {
            super(path, defaultValue, validator);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue, defaultValue.getDeclaringClass()::isInstance);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        Object parse(String text) {
            return Enum.valueOf(type, unquote(text));
        }
    }
}
