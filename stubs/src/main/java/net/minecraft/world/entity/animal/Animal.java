// Stand-in for net.minecraft.world.entity.animal.Animal (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** Whether the stack is food this animal breeds on (none in the stand-in's plain animals). */
    public boolean m_6898_(ItemStack stack) {
        return false;
    }
}
