// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Without terrain the path is a straight line to the target, walked through the mob's move control. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private boolean moving;
    private double targetX;
    private double targetY;
    private double targetZ;
    private double speed;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speed = speed;
        this.moving = true;
        // Always reports success, while Minecraft returns false when no path to the point can be
        // built.
        return true;
    }

    public boolean m_5624_(Entity entity, double speed) {
        return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed);
    }

    public boolean m_26571_() {
        return !moving;
    }

    public void m_26573_() {
        this.moving = false;
    }

    public void m_7638_() {
        if (!moving) return;
        if (mob.m_20275_(targetX, targetY, targetZ) < 0.25D) {
            moving = false;
            return;
        }
        mob.m_21566_().m_6849_(targetX, targetY, targetZ, speed);
    }
}
