/*
 * Each villager that joins a level gets a goal, at priority 1, to avoid TransformingVillagerEntity
 * within 16 blocks, and it gets it only once. The handled set uses weak keys, so it does not keep
 * removed villagers in memory. It also stops a villager that joins again from getting a second
 * avoid goal.
 */
package morph.boss;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class BossVillagerFleeHandler {
    private static final Set<Villager> HANDLED = Collections.newSetFromMap(new WeakHashMap<>());

    private BossVillagerFleeHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }
        if (!HANDLED.add(villager)) {
            return;
        }
        villager.f_21345_.m_25352_(1, new AvoidEntityGoal<>(villager, TransformingVillagerEntity.class, 16.0F, 1.0D, 1.4D));
    }
}
