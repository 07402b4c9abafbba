// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeSupplier (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder {
    }
}
