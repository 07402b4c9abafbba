// Stand-in for net.minecraft.nbt.LongTag (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    /** valueOf */
    public static LongTag m_128882_(long data) {
        // Always a new tag; the game caches tags for -128 to 1024, so == may differ.
        return new LongTag(data);
    }

    @Override public byte m_7060_() { return TAG_LONG; }
    @Override public long m_7046_() { return data; }
    @Override public int m_7047_() { return (int) data; }
    @Override public double m_7061_() { return data; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeLong(data); }
    @Override public boolean equals(Object o) { return o instanceof LongTag t && t.data == data; }
    @Override public int hashCode() { return Long.hashCode(data); }
    @Override public String toString() { return data + "L"; }
}
