// Stand-in for net.minecraft.world.damagesource.DamageSource (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.damagesource;

public class DamageSource {
}
