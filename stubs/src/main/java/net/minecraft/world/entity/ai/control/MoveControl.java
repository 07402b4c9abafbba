// Stand-in for net.minecraft.world.entity.ai.control.MoveControl (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl {
    protected final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }

    /** Moves the mob a step toward the wanted position. */
    public void m_8126_() {
        if (!hasWanted) return;
        double dx = wantedX - mob.m_20185_();
        double dy = wantedY - mob.m_20186_();
        double dz = wantedZ - mob.m_20189_();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 1.0E-3D) {
            hasWanted = false;
            return;
        }
        double step = Math.min(dist, speedModifier * 0.25D);
        // This places the mob directly, up to speed × 0.25 a step, whereas Minecraft sets walk
        // speed and lets physics move it.
        mob.m_6034_(mob.m_20185_() + dx / dist * step, mob.m_20186_() + dy / dist * step,
                mob.m_20189_() + dz / dist * step);
        mob.m_146922_((float) (Math.atan2(dz, dx) * (180D / Math.PI)) - 90.0F);
    }
}
