// Stand-in for net.minecraft.world.entity.animal.Parrot (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.animal;

public class Parrot {
    public static class Variant {
    }
}
