// Stand-in for net.minecraft.core.BlockPos (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos extends Vec3i {
    /** ZERO */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** containing: the block a point lies in */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** containing(Position) */
    public static BlockPos m_274446_(Position p) {
        return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_());
    }

    /** of: unpacks asLong */
    public static BlockPos m_122022_(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    /** asLong: x 26 bits, z 26 bits, y 12 bits */
    public long m_121878_() {
        return ((long) m_123341_() & 0x3FFFFFFL) << 38 | ((long) m_123343_() & 0x3FFFFFFL) << 12 | (long) m_123342_() & 0xFFFL;
    }

    /** offset */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        // Always builds a new position, even for a zero offset, where Minecraft's BlockPos.offset
        // returns the same object when all three offsets are zero.
        return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    /** above */
    public BlockPos m_7494_() {
        return m_7918_(0, 1, 0);
    }

    /** above(n) */
    public BlockPos m_6630_(int n) {
        return m_7918_(0, n, 0);
    }

    /** below */
    public BlockPos m_7495_() {
        return m_7918_(0, -1, 0);
    }

    /** relative */
    public BlockPos m_121945_(Direction d) {
        return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_());
    }

    /** immutable */
    public BlockPos m_7949_() {
        return this;
    }

    /** mutable */
    public MutableBlockPos m_122032_() {
        return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_());
    }

    /** betweenClosed: every position of the box between the two corners; the same mutable position is handed out each time */
    public static Iterable<BlockPos> m_121976_(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Taking the minimum and the absolute size per axis lets the corners come in any order;
        // Minecraft's int overload instead expects x1, y1, z1 to be the smaller corner.
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);
        int minZ = Math.min(z1, z2);
        int sizeX = Math.abs(x1 - x2) + 1;
        int sizeY = Math.abs(y1 - y2) + 1;
        int sizeZ = Math.abs(z1 - z2) + 1;
        long total = (long) sizeX * sizeY * sizeZ;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos(0, 0, 0);
            private long index;

            @Override
            public boolean hasNext() {
                return index < total;
            }

            @Override
            public BlockPos next() {
                if (index >= total) throw new NoSuchElementException();
                int x = (int) (index % sizeX);
                long rest = index / sizeX;
                int y = (int) (rest % sizeY);
                int z = (int) (rest / sizeY);
                index++;
                return cursor.m_122178_(minX + x, minY + y, minZ + z);
            }
        };
    }

    /** A position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        /** set */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            m_142451_(x);
            m_142448_(y);
            m_142443_(z);
            return this;
        }

        /** move by a direction */
        public MutableBlockPos m_122173_(Direction d) {
            return m_122184_(d.m_122429_(), d.m_122430_(), d.m_122431_());
        }

        /** move by offsets */
        public MutableBlockPos m_122184_(int dx, int dy, int dz) {
            return m_122178_(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(m_123341_(), m_123342_(), m_123343_());
        }
    }
}
