// Stand-in for net.minecraft.world.damagesource.DamageTypes (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
