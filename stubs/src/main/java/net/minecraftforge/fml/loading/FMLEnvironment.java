// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The example host is a client with its integrated server. */
    public static final Dist dist = Dist.CLIENT;
}
