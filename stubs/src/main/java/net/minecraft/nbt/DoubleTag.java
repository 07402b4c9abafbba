// Stand-in for net.minecraft.nbt.DoubleTag (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    /** valueOf */
    public static DoubleTag m_128500_(double data) {
        // Always a new tag; the game reuses one shared tag for 0.0.
        return new DoubleTag(data);
    }

    @Override public byte m_7060_() { return TAG_DOUBLE; }
    @Override public long m_7046_() { return (long) Math.floor(data); }
    @Override public int m_7047_() { return (int) Math.floor(data); }
    @Override public double m_7061_() { return data; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeDouble(data); }
    @Override public boolean equals(Object o) { return o instanceof DoubleTag t && Double.compare(t.data, data) == 0; }
    @Override public int hashCode() { return Double.hashCode(data); }
    @Override public String toString() { return data + "d"; }
}
