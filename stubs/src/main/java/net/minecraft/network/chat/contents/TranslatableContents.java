// Stand-in for net.minecraft.network.chat.contents.TranslatableContents (Minecraft 1.20.1): a lang key with arguments.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** getKey */
    public String m_237508_() {
        return key;
    }

    /** getFallback */
    public String m_264577_() {
        return fallback;
    }

    /** getArgs */
    public Object[] m_237523_() {
        return args;
    }

    /** The English text (or the fallback, or the key) with %s, %n$s and %% filled in. */
    @Override
    public String asText() {
        // Looks up and fills the text on every call; the game caches the split parts until the
        // language changes.
        String format = Language.m_128107_().m_118919_(key, fallback == null ? key : fallback);
        try {
            return fill(format);
        } catch (IllegalArgumentException e) {
            return format; // not a valid format: shown as it is
        }
    }

    private String fill(String format) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                i++;
                continue;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i += 2;
            } else if (d == 's') {
                out.append(arg(next++));
                i += 2;
            } else {
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                if (j > i + 1 && j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                    out.append(arg(Integer.parseInt(format.substring(i + 1, j)) - 1));
                    i = j + 2;
                } else {
                    throw new IllegalArgumentException("Unsupported format: '" + format + "'");
                }
            }
        }
        return out.toString();
    }

    private String arg(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("No argument " + index);
        Object a = args[index];
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
