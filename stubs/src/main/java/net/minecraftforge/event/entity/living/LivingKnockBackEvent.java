// Stand-in for net.minecraftforge.event.entity.living.LivingKnockBackEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingKnockBackEvent {
}
