// Stand-in for net.minecraft.world.phys.AABB (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.phys;

import java.util.Optional;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
    }

    public AABB m_82400_(double d) { return m_82377_(d, d, d); }

    public AABB m_82377_(double x, double y, double z) {
        return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    public AABB m_82386_(double x, double y, double z) {
        return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    /** Stretches the box in the direction of the vector. */
    public AABB m_82369_(Vec3 v) {
        double x1 = f_82288_, y1 = f_82289_, z1 = f_82290_, x2 = f_82291_, y2 = f_82292_, z2 = f_82293_;
        if (v.f_82479_ < 0) x1 += v.f_82479_; else x2 += v.f_82479_;
        if (v.f_82480_ < 0) y1 += v.f_82480_; else y2 += v.f_82480_;
        if (v.f_82481_ < 0) z1 += v.f_82481_; else z2 += v.f_82481_;
        return new AABB(x1, y1, z1, x2, y2, z2);
    }

    public Vec3 m_82399_() {
        return new Vec3((f_82288_ + f_82291_) / 2.0D, (f_82289_ + f_82292_) / 2.0D, (f_82290_ + f_82293_) / 2.0D);
    }

    public boolean m_82381_(AABB o) {
        return f_82288_ < o.f_82291_ && f_82291_ > o.f_82288_ && f_82289_ < o.f_82292_ && f_82292_ > o.f_82289_
                && f_82290_ < o.f_82293_ && f_82293_ > o.f_82290_;
    }

    /** First point where the segment from -> to enters the box (slab test), or empty. */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double[] lo = {f_82288_, f_82289_, f_82290_};
        double[] hi = {f_82291_, f_82292_, f_82293_};
        double[] o = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] d = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
        // Because tMin starts at 0, a segment that starts inside the box returns its own start
        // point here, whereas the game's clip returns empty then, since it only counts faces
        // crossed after the start.
        double tMin = 0.0D, tMax = 1.0D;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12D) {
                if (o[i] < lo[i] || o[i] > hi[i]) return Optional.empty();
            } else {
                double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return Optional.empty();
            }
        }
        return Optional.of(new Vec3(o[0] + d[0] * tMin, o[1] + d[1] * tMin, o[2] + d[2] * tMin));
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
