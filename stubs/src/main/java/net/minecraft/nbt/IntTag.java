// Stand-in for net.minecraft.nbt.IntTag (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    /** valueOf */
    public static IntTag m_128679_(int data) {
        // Always a new tag; the game shares cached tags for -128 to 1024, so == can differ.
        return new IntTag(data);
    }

    @Override public byte m_7060_() { return TAG_INT; }
    @Override public long m_7046_() { return data; }
    @Override public int m_7047_() { return data; }
    @Override public double m_7061_() { return data; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeInt(data); }
    @Override public boolean equals(Object o) { return o instanceof IntTag t && t.data == data; }
    @Override public int hashCode() { return data; }
    @Override public String toString() { return String.valueOf(data); }
}
