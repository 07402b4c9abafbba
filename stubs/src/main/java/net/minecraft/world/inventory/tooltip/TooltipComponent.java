// Stand-in for net.minecraft.world.inventory.tooltip.TooltipComponent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
