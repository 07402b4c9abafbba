// Stand-in for net.minecraft.world.level.EntityGetter (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    /** getEntities(except, box, predicate) */
    List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate);

    /** getEntitiesOfClass(class, box, predicate) */
    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate);

    /** players */
    List<? extends Player> m_6907_();

    /** getEntities(test, box, predicate) */
    default <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : m_6249_(null, box, e -> true)) {
            T t = test.m_141992_(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
        return out;
    }

    /** getEntitiesOfClass(class, box): spectators left out. */
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> !e.m_5833_());
    }

    /** getEntities(except, box): spectators left out. */
    default List<Entity> m_45933_(@Nullable Entity except, AABB box) {
        return m_6249_(except, box, e -> !e.m_5833_());
    }

    /** getNearestPlayer(entity, distance): a negative distance means any distance. */
    @Nullable
    default Player m_45930_(Entity entity, double distance) {
        Player nearest = null;
        double best = -1.0;
        for (Player p : m_6907_()) {
            if (p.m_5833_()) continue;
            double d = p.m_20280_(entity);
            if ((distance < 0.0 || d < distance * distance) && (best < 0.0 || d < best)) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    /** getPlayerByUUID */
    @Nullable
    default Player m_46003_(UUID id) {
        for (Player p : m_6907_()) {
            if (id.equals(p.m_20148_())) return p;
        }
        return null;
    }
}
