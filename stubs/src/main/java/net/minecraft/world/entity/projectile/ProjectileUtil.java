// Stand-in for net.minecraft.world.entity.projectile.ProjectileUtil (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    /** The nearest entity in the box (other than the shooter) whose inflated box the segment from -> to crosses. */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter,
                                           double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity bestEntity = null;
        Vec3 bestPos = null;
        for (Entity e : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            AABB target = e.m_20191_().m_82400_(0.3D);
            Optional<Vec3> clip = target.m_82371_(from, to);
            if (clip.isEmpty()) continue;
            double d = from.m_82557_(clip.get());
            if (d < best) {
                best = d;
                bestEntity = e;
                bestPos = clip.get();
            }
        }
        return bestEntity == null ? null : new EntityHitResult(bestEntity, bestPos);
    }
}
