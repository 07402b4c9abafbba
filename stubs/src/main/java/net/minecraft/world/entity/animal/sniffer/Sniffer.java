// Stand-in for net.minecraft.world.entity.animal.sniffer.Sniffer (Minecraft 1.20.1): the class EntityType makes for minecraft:sniffer.
package net.minecraft.world.entity.animal.sniffer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Sniffer extends Animal {
    public Sniffer(EntityType<? extends Sniffer> type, Level level) {
        super(type, level);
    }
}
