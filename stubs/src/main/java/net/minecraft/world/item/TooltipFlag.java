// Stand-in for net.minecraft.world.item.TooltipFlag (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** isAdvanced */
    boolean m_7050_();
}
