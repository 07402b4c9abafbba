// Stand-in for net.minecraft.world.entity.animal.GlowSquid (Minecraft 1.20.1): the class EntityType makes for minecraft:glow_squid.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GlowSquid extends Squid {
    public GlowSquid(EntityType<? extends GlowSquid> type, Level level) {
        super(type, level);
    }
}
