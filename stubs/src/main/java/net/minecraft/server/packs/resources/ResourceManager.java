// Stand-in for net.minecraft.server.packs.resources.ResourceManager (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** getResource */
    Optional<Resource> m_213713_(ResourceLocation location);
}
