// Stand-in for net.minecraftforge.api.distmarker.Dist (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
