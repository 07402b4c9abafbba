// Stand-in for net.minecraft.world.item.alchemy.Potions (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraftforge.registries.ForgeRegistries;

public class Potions {
    /** EMPTY */
    public static final Potion f_43598_ = register("empty", new Potion());

    private static Potion register(String id, Potion potion) {
        ForgeRegistries.POTIONS.register(id, potion);
        return potion;
    }
}
