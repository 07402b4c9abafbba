// Stand-in for net.minecraftforge.common.ForgeMod (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Forge's own attributes, registered in ForgeRegistries.ATTRIBUTES under "forge:". */
public class ForgeMod {
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION = attribute("step_height_addition", 0.0D, -512.0D, 512.0D);
    public static final RegistryObject<Attribute> BLOCK_REACH = attribute("block_reach", 4.5D, 0.0D, 1024.0D);

    private static RegistryObject<Attribute> attribute(String name, double defaultValue, double min, double max) {
        ResourceLocation id = new ResourceLocation("forge", name);
        // Registration happens as soon as this class loads, unlike Forge, which registers its
        // attributes through a deferred register during the registry event.
        ForgeRegistries.ATTRIBUTES.register(id, new RangedAttribute("forge." + name, defaultValue, min, max));
        return RegistryObject.create(id, ForgeRegistries.ATTRIBUTES);
    }
}
