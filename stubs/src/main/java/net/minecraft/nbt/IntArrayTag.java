// Stand-in for net.minecraft.nbt.IntArrayTag (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Vanilla's IntArrayTag is a list of IntTag elements with size, get and set; this stub only wraps
 * the array.
 */
public class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    /** getAsIntArray */
    public int[] m_128648_() {
        return data;
    }

    @Override public byte m_7060_() { return TAG_INT_ARRAY; }
    @Override public Tag m_6426_() { return new IntArrayTag(data.clone()); }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]);
        return b.append(']').toString();
    }
}
