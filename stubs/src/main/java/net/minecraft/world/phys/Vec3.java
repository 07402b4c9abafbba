// Stand-in for net.minecraft.world.phys.Vec3 (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

public class Vec3 implements Position {
    public static final Vec3 f_82478_ = new Vec3(0.0D, 0.0D, 0.0D);

    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }

    @Override
    public double m_7096_() {
        return f_82479_;
    }

    @Override
    public double m_7098_() {
        return f_82480_;
    }

    @Override
    public double m_7094_() {
        return f_82481_;
    }

    public static Vec3 m_82512_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D);
    }

    public static Vec3 m_82539_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
    }

    public Vec3 m_82549_(Vec3 v) { return m_82520_(v.f_82479_, v.f_82480_, v.f_82481_); }

    public Vec3 m_82520_(double x, double y, double z) { return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z); }

    public Vec3 m_82546_(Vec3 v) { return m_82492_(v.f_82479_, v.f_82480_, v.f_82481_); }

    public Vec3 m_82492_(double x, double y, double z) { return m_82520_(-x, -y, -z); }

    public Vec3 m_82490_(double f) { return m_82542_(f, f, f); }

    public Vec3 m_82542_(double x, double y, double z) { return new Vec3(f_82479_ * x, f_82480_ * y, f_82481_ * z); }

    public Vec3 m_82548_() { return m_82490_(-1.0D); }

    public Vec3 m_82541_() {
        double len = m_82553_();
        return len < 1.0E-4D ? f_82478_ : new Vec3(f_82479_ / len, f_82480_ / len, f_82481_ / len);
    }

    public double m_82526_(Vec3 v) { return f_82479_ * v.f_82479_ + f_82480_ * v.f_82480_ + f_82481_ * v.f_82481_; }

    public Vec3 m_82537_(Vec3 v) {
        return new Vec3(f_82480_ * v.f_82481_ - f_82481_ * v.f_82480_,
                f_82481_ * v.f_82479_ - f_82479_ * v.f_82481_,
                f_82479_ * v.f_82480_ - f_82480_ * v.f_82479_);
    }

    public double m_82556_() { return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_; }

    public double m_82553_() { return Math.sqrt(m_82556_()); }

    public double m_165925_() { return f_82479_ * f_82479_ + f_82481_ * f_82481_; }

    public double m_165924_() { return Math.sqrt(m_165925_()); }

    public double m_82531_(double x, double y, double z) {
        double dx = x - f_82479_, dy = y - f_82480_, dz = z - f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_82557_(Vec3 v) { return m_82531_(v.f_82479_, v.f_82480_, v.f_82481_); }

    public double m_82554_(Vec3 v) { return Math.sqrt(m_82557_(v)); }

    public Vec3 m_165921_(Vec3 to, double t) {
        return new Vec3(f_82479_ + (to.f_82479_ - f_82479_) * t,
                f_82480_ + (to.f_82480_ - f_82480_) * t,
                f_82481_ + (to.f_82481_ - f_82481_) * t);
    }

    /** Rotation about the Y axis by the given angle in radians. */
    public Vec3 m_82524_(float angle) {
        // Exact double cosine and sine, unlike Minecraft's yRot, which takes float values from the
        // Mth sine lookup table, so results can differ slightly from the game's.
        double c = Math.cos(angle), s = Math.sin(angle);
        return new Vec3(f_82479_ * c + f_82481_ * s, f_82480_, f_82481_ * c - f_82479_ * s);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.f_82479_, f_82479_) == 0 && Double.compare(v.f_82480_, f_82480_) == 0
                && Double.compare(v.f_82481_, f_82481_) == 0;
    }

    @Override
    public int hashCode() {
        // Objects.hash starts from 1, so each hash differs from Minecraft's Vec3.hashCode by a
        // fixed 31 cubed; equal vectors still hash alike.
        return java.util.Objects.hash(f_82479_, f_82480_, f_82481_);
    }

    @Override
    public String toString() {
        return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")";
    }
}
