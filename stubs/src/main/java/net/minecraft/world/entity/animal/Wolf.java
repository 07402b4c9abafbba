// Stand-in for net.minecraft.world.entity.animal.Wolf (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    /**
     * Not synched or saved here, unlike Minecraft's collar color.
     */
    private DyeColor collarColor = DyeColor.RED;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    public void m_30397_(DyeColor color) {
        this.collarColor = color;
    }
}
