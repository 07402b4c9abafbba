// Stand-in for net.minecraft.nbt.FloatTag (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    /** valueOf */
    public static FloatTag m_128566_(float data) {
        // Always a new tag; the game reuses one shared tag for 0.0f.
        return new FloatTag(data);
    }

    @Override public byte m_7060_() { return TAG_FLOAT; }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) Math.floor(data); }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return data; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeFloat(data); }
    @Override public boolean equals(Object o) { return o instanceof FloatTag t && Float.compare(t.data, data) == 0; }
    @Override public int hashCode() { return Float.hashCode(data); }
    @Override public String toString() { return data + "f"; }
}
