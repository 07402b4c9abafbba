// Stand-in for net.minecraft.world.entity.animal.CatVariant (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public record CatVariant(ResourceLocation f_218139_) {
    /**
     * Here these constants are CatVariant values registered when the class loads, unlike vanilla,
     * where they are registry keys and a bootstrap step registers the variants.
     */
    public static final CatVariant TABBY = register("tabby");
    public static final CatVariant BLACK = register("black");
    public static final CatVariant RED = register("red");
    public static final CatVariant SIAMESE = register("siamese");
    public static final CatVariant BRITISH_SHORTHAIR = register("british_shorthair");
    public static final CatVariant CALICO = register("calico");
    public static final CatVariant PERSIAN = register("persian");
    public static final CatVariant RAGDOLL = register("ragdoll");
    public static final CatVariant WHITE = register("white");
    public static final CatVariant JELLIE = register("jellie");
    public static final CatVariant ALL_BLACK = register("all_black");

    private static CatVariant register(String name) {
        CatVariant variant = new CatVariant(new ResourceLocation("textures/entity/cat/" + name + ".png"));
        ((MappedRegistry<CatVariant>) BuiltInRegistries.f_256754_).register(new ResourceLocation(name), variant);
        return variant;
    }
}
