// Stand-in for net.minecraft.world.entity.npc.VillagerProfession (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.npc;

import net.minecraftforge.registries.ForgeRegistries;

public final class VillagerProfession {
    public static final VillagerProfession f_35585_ = register("none");

    static {
        for (String name : new String[]{"armorer", "butcher", "cartographer", "cleric", "farmer", "fisherman",
                "fletcher", "leatherworker", "librarian", "mason", "nitwit", "shepherd", "toolsmith", "weaponsmith"}) {
            register(name);
        }
    }

    private final String name;

    /**
     * Keeps only the name; Minecraft's professions also hold job sites and a work sound.
     */
    private VillagerProfession(String name) {
        this.name = name;
    }

    private static VillagerProfession register(String name) {
        VillagerProfession profession = new VillagerProfession(name);
        ForgeRegistries.VILLAGER_PROFESSIONS.register(name, profession);
        return profession;
    }

    @Override
    public String toString() {
        return name;
    }
}
