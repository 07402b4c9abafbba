// Stand-in for net.minecraft.world.entity.ai.goal.GoalSelector (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

/** Runs goals by priority: a goal starts when it can be used and no running goal of higher priority holds one of its flags. */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void m_25373_() {
        for (Entry e : goals) {
            if (e.running && !e.goal.m_8045_()) {
                e.running = false;
                e.goal.m_8041_();
            }
        }
        EnumSet<Goal.Flag> taken = EnumSet.noneOf(Goal.Flag.class);
        for (Entry e : goals) {
            if (e.running) {
                taken.addAll(e.goal.m_7684_());
                continue;
            }
            boolean free = e.goal.m_7684_().stream().noneMatch(taken::contains);
            if (free && e.goal.m_8036_()) {
                e.running = true;
                e.goal.m_8056_();
                taken.addAll(e.goal.m_7684_());
            }
        }
        for (Entry e : goals) {
            if (e.running) e.goal.m_8037_();
        }
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
