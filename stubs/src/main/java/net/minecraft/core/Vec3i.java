// Stand-in for net.minecraft.core.Vec3i (Minecraft 1.20.1): three int coordinates.
package net.minecraft.core;

/**
 * Unlike vanilla, which implements Comparable and offers offsets, neighbours and arithmetic, this
 * stub keeps only coordinates, distances, equality and text.
 */
public class Vec3i {
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX */
    public int m_123341_() { return x; }

    /** getY */
    public int m_123342_() { return y; }

    /** getZ */
    public int m_123343_() { return z; }

    /** setX */
    protected Vec3i m_142451_(int x) { this.x = x; return this; }

    /** setY */
    protected Vec3i m_142448_(int y) { this.y = y; return this; }

    /** setZ */
    protected Vec3i m_142443_(int z) { this.z = z; return this; }

    /** distSqr */
    public double m_123331_(Vec3i other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** closerThan */
    public boolean m_123314_(Vec3i other, double distance) {
        return m_123331_(other) < distance * distance;
    }

    /** toShortString */
    public String m_123344_() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
