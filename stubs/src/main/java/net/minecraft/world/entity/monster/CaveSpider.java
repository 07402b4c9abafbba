// Stand-in for net.minecraft.world.entity.monster.CaveSpider (Minecraft 1.20.1): the class EntityType makes for minecraft:cave_spider.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CaveSpider extends Spider {
    public CaveSpider(EntityType<? extends CaveSpider> type, Level level) {
        super(type, level);
    }
}
