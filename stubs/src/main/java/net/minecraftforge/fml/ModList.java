// Stand-in for net.minecraftforge.fml.ModList (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml;

/** Only this mod is loaded, so every compat check takes its "absent" path. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return "morphsofpkg".equals(modId);
    }
}
