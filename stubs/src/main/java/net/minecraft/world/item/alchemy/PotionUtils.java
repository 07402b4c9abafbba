// Stand-in for net.minecraft.world.item.alchemy.PotionUtils (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class PotionUtils {
    /** getPotion: the potion named by the stack's "Potion" tag, else the empty potion. */
    public static Potion m_43579_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        Potion potion = null;
        if (tag != null && tag.m_128441_("Potion")) {
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Potion"));
            potion = id == null ? null : ForgeRegistries.POTIONS.getValue(id);
        }
        return potion == null ? Potions.f_43598_ : potion;
    }

    /** setPotion: writes the potion's id into the stack's "Potion" tag. */
    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        ResourceLocation id = ForgeRegistries.POTIONS.getKey(potion);
        if (potion == Potions.f_43598_ || id == null) {
            if (stack.m_41783_() != null) stack.m_41783_().m_128473_("Potion");
        } else {
            stack.m_41784_().m_128359_("Potion", id.toString());
        }
        return stack;
    }
}
