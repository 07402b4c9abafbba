// Stand-in for net.minecraft.nbt.StringTag (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    /** valueOf */
    public static StringTag m_129297_(String data) {
        if (data == null) throw new NullPointerException("Null string not allowed");
        return new StringTag(data);
    }

    @Override public byte m_7060_() { return TAG_STRING; }
    @Override public Tag m_6426_() { return this; }
    @Override public String m_7916_() { return data; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeUTF(data); }
    @Override public boolean equals(Object o) { return o instanceof StringTag t && t.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }
    @Override public String toString() { return m_129303_(data); }

    /** quoteAndEscape: the SNBT form of a string. */
    public static String m_129303_(String s) {
        // Always double quotes, escaping each; the game switches to single quotes when a double
        // quote comes before any single one.
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '"') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }
}
