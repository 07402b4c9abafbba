// Stand-in for net.minecraftforge.fml.ModLoadingContext (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /**
     * Keeps the spec and binds it to the file Forge would use, {@code config/morphsofpkg-common.toml} for a
     * COMMON config; the values in that file are read back now, if it exists.
     */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec));
        spec.setConfigFile(FMLPaths.CONFIGDIR.get().resolve("morphsofpkg-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }
}
