// Stand-in for net.minecraft.nbt.ByteTag (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    /** valueOf */
    public static ByteTag m_128266_(byte data) {
        // Always a new tag, unlike the game's shared cached ones; compare with equals, not ==.
        return new ByteTag(data);
    }

    /** valueOf(boolean) */
    public static ByteTag m_128273_(boolean data) {
        return new ByteTag(data ? (byte) 1 : (byte) 0);
    }

    @Override public byte m_7060_() { return TAG_BYTE; }
    @Override public long m_7046_() { return data; }
    @Override public int m_7047_() { return data; }
    @Override public double m_7061_() { return data; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeByte(data); }
    @Override public boolean equals(Object o) { return o instanceof ByteTag t && t.data == data; }
    @Override public int hashCode() { return data; }
    @Override public String toString() { return data + "b"; }
}
