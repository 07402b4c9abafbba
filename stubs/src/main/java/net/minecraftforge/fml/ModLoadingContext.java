// Stand-in for net.minecraftforge.fml.ModLoadingContext (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Keeps the spec; its values hold their defaults until set. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }
}
