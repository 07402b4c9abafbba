// Stand-in for net.minecraft.nbt.NbtIo (Minecraft 1.20.1): binary NBT to and from java streams.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    /** readCompressed: a GZIP stream holding one named root compound */
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return m_128928_(data);
    }

    /** writeCompressed */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        m_128941_(tag, data);
        data.close();
    }

    /** write: id 10, empty name, payload */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.m_6434_(out);
    }

    /** read */
    public static CompoundTag m_128928_(DataInput in) throws IOException {
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(id, in, 0);
    }

    /**
     * Handles only the tag types in the switch, so byte arrays, long arrays and end tags met as
     * values fall to the default and throw, while the game reads them; nor is there any byte
     * budget like the game's size accounting, only the depth check.
     */
    static Tag readPayload(byte id, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity");
        switch (id) {
            case Tag.TAG_BYTE: return ByteTag.m_128266_(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.m_129258_(in.readShort());
            case Tag.TAG_INT: return IntTag.m_128679_(in.readInt());
            case Tag.TAG_LONG: return LongTag.m_128882_(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.m_128566_(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.m_128500_(in.readDouble());
            case Tag.TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte type = in.readByte();
                int size = in.readInt();
                List<Tag> list = new ArrayList<>();
                for (int i = 0; i < size; i++) list.add(readPayload(type, in, depth + 1));
                return new ListTag(list, size == 0 ? 0 : type);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> map = new HashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    map.put(key, readPayload(t, in, depth + 1));
                }
                return new CompoundTag(map);
            }
            default: throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
