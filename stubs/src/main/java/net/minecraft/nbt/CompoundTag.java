// Stand-in for net.minecraft.nbt.CompoundTag (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Holds fewer accessors than vanilla: there are no short, byte-array or long-array putters and
 * getters here.
 */
public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new HashMap<>());
    }

    protected CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override public byte m_7060_() { return TAG_COMPOUND; }

    /** copy (deep) */
    @Override
    public CompoundTag m_6426_() {
        Map<String, Tag> copy = new HashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }

    /** getAllKeys */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** size */
    public int m_128440_() {
        return tags.size();
    }

    /** isEmpty */
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    /** put: returns the value that was there before */
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    /** putByte */
    public void m_128344_(String key, byte value) { tags.put(key, ByteTag.m_128266_(value)); }

    /** putInt */
    public void m_128405_(String key, int value) { tags.put(key, IntTag.m_128679_(value)); }

    /** putLong */
    public void m_128356_(String key, long value) { tags.put(key, LongTag.m_128882_(value)); }

    /** putFloat */
    public void m_128350_(String key, float value) { tags.put(key, FloatTag.m_128566_(value)); }

    /** putDouble */
    public void m_128347_(String key, double value) { tags.put(key, DoubleTag.m_128500_(value)); }

    /** putString */
    public void m_128359_(String key, String value) { tags.put(key, StringTag.m_129297_(value)); }

    /** putBoolean */
    public void m_128379_(String key, boolean value) { tags.put(key, ByteTag.m_128273_(value)); }

    /** putIntArray */
    public void m_128385_(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }

    /** putUUID: stored as an int array of four */
    public void m_128362_(String key, UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** hasUUID */
    public boolean m_128403_(String key) {
        Tag tag = tags.get(key);
        return tag instanceof IntArrayTag a && a.m_128648_().length == 4;
    }

    /** getUUID */
    public UUID m_128342_(String key) {
        if (!m_128403_(key)) throw new IllegalArgumentException("Expected UUID-Tag under " + key);
        int[] a = ((IntArrayTag) tags.get(key)).m_128648_();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** get */
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    /** getTagType: 0 when absent */
    public byte m_128435_(String key) {
        Tag tag = tags.get(key);
        return tag == null ? 0 : tag.m_7060_();
    }

    /** contains */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** contains with a type id; 99 matches any number */
    public boolean m_128425_(String key, int type) {
        int id = m_128435_(key);
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    private NumericTag number(String key) {
        return m_128425_(key, TAG_ANY_NUMERIC) ? (NumericTag) tags.get(key) : null;
    }

    /** getByte */
    public byte m_128445_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7063_(); }

    /** getInt */
    public int m_128451_(String key) { NumericTag n = number(key); return n == null ? 0 : n.m_7047_(); }

    /** getLong */
    public long m_128454_(String key) { NumericTag n = number(key); return n == null ? 0L : n.m_7046_(); }

    /** getFloat */
    public float m_128457_(String key) { NumericTag n = number(key); return n == null ? 0.0F : n.m_7057_(); }

    /** getDouble */
    public double m_128459_(String key) { NumericTag n = number(key); return n == null ? 0.0 : n.m_7061_(); }

    /** getBoolean */
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    /** getString: "" unless a string is stored */
    public String m_128461_(String key) {
        return m_128425_(key, TAG_STRING) ? tags.get(key).m_7916_() : "";
    }

    /** getIntArray */
    public int[] m_128465_(String key) {
        return m_128425_(key, TAG_INT_ARRAY) ? ((IntArrayTag) tags.get(key)).m_128648_() : new int[0];
    }

    /** getCompound: the stored compound itself, or a new empty one */
    public CompoundTag m_128469_(String key) {
        return m_128425_(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag();
    }

    /** getList: the stored list itself if its elements have the type (or it is empty), else a new empty one */
    public ListTag m_128437_(String key, int type) {
        if (m_128425_(key, TAG_LIST)) {
            ListTag list = (ListTag) tags.get(key);
            if (list.isEmpty() || list.m_7264_() == type) return list;
        }
        return new ListTag();
    }

    /** remove */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    /** merge: copies the other's values in, merging nested compounds */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag value = e.getValue();
            if (value instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.m_128391_(c);
            } else {
                tags.put(e.getKey(), value.m_6426_());
            }
        }
        return this;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().m_6434_(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof CompoundTag c && tags.equals(c.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /** SNBT text, keys sorted; TagParser reads it back. */
    @Override
    public String toString() {
        List<String> keys = new ArrayList<>(tags.keySet());
        Collections.sort(keys);
        StringBuilder b = new StringBuilder("{");
        for (String key : keys) {
            if (b.length() > 1) b.append(',');
            b.append(SIMPLE_KEY.matcher(key).matches() ? key : StringTag.m_129303_(key));
            b.append(':').append(tags.get(key));
        }
        return b.append('}').toString();
    }
}
