// Stand-in for net.minecraft.network.syncher.EntityDataSerializers (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
