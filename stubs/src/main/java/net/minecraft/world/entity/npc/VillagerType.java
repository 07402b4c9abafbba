// Stand-in for net.minecraft.world.entity.npc.VillagerType (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class VillagerType {
    public static final VillagerType f_35821_ = register("plains");

    static {
        // These six are registered but, unlike Minecraft, get no constants here.
        for (String name : new String[]{"desert", "jungle", "savanna", "snow", "swamp", "taiga"}) register(name);
    }

    private final String name;

    private VillagerType(String name) {
        this.name = name;
    }

    private static VillagerType register(String name) {
        VillagerType type = new VillagerType(name);
        ((MappedRegistry<VillagerType>) BuiltInRegistries.f_256934_).register(new ResourceLocation(name), type);
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
