// Stand-in for net.minecraft.world.entity.npc.WanderingTrader (Minecraft 1.20.1): the class EntityType makes for minecraft:wandering_trader.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }
}
