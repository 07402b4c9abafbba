// Stand-in for net.minecraft.world.effect.MobEffectInstance (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
