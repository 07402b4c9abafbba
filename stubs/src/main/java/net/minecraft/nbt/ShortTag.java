// Stand-in for net.minecraft.nbt.ShortTag (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) {
        this.data = data;
    }

    /** valueOf */
    public static ShortTag m_129258_(short data) {
        // Always a new tag; the game caches tags for -128 to 1024, so == may differ.
        return new ShortTag(data);
    }

    @Override public byte m_7060_() { return TAG_SHORT; }
    @Override public long m_7046_() { return data; }
    @Override public int m_7047_() { return data; }
    @Override public double m_7061_() { return data; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public boolean equals(Object o) { return o instanceof ShortTag t && t.data == data; }
    @Override public int hashCode() { return data; }
    @Override public String toString() { return data + "s"; }
}
