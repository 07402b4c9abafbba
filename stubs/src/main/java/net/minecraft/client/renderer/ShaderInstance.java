// Stand-in for net.minecraft.client.renderer.ShaderInstance (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer;

/** A shader known by name; nothing is compiled. */
public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }
}
