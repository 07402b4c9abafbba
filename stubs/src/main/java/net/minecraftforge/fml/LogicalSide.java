// Stand-in for net.minecraftforge.fml.LogicalSide (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isServer() {
        return this == SERVER;
    }
}
