// Stand-in for net.minecraft.world.entity.item.ItemEntity (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;
    private int age;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Unlike Minecraft, gives the item no random starting motion.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void m_32010_(int ticks) {
        this.pickupDelay = ticks;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Unlike Minecraft, a delay of 32767 still counts down here.
        if (pickupDelay > 0) pickupDelay--;
        if (!m_9236_().f_46443_ && ++age >= lifespan) m_146870_();
    }
}
