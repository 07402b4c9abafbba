// Stand-in for net.minecraft.world.entity.ai.control.LookControl (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private boolean lookAtCooldown;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /**
     * yMax and xMax are ignored, so the head snaps straight to the point, whereas Minecraft caps
     * each tick's turn by them.
     */
    public void m_24960_(Entity entity, float yMax, float xMax) {
        m_24946_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
    }

    public void m_24946_(double x, double y, double z) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.lookAtCooldown = true;
    }

    /** Turns the head toward the wanted point. */
    public void m_8128_() {
        if (!lookAtCooldown) return;
        lookAtCooldown = false;
        double dx = wantedX - mob.m_20185_();
        double dy = wantedY - mob.m_20188_();
        double dz = wantedZ - mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        mob.m_5616_((float) (Math.atan2(dz, dx) * (180D / Math.PI)) - 90.0F);
        mob.m_146926_((float) -(Math.atan2(dy, horizontal) * (180D / Math.PI)));
    }
}
