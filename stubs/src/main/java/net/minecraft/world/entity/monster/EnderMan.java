// Stand-in for net.minecraft.world.entity.monster.EnderMan (Minecraft 1.20.1): the class EntityType makes for minecraft:enderman.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class EnderMan extends Monster {
    /**
     * Not saved or synched here, unlike Minecraft's carried block.
     */
    private BlockState carriedBlock;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    public void m_32521_(BlockState state) {
        this.carriedBlock = state;
    }

    public BlockState m_32530_() {
        return carriedBlock;
    }
}
