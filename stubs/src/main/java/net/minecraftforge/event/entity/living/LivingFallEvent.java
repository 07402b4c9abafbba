// Stand-in for net.minecraftforge.event.entity.living.LivingFallEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingFallEvent {
}
