// Stand-in for net.minecraft.server.ServerAdvancementManager (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

/** The server's advancements by id; none are loaded from data packs in the stand-in. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new HashMap<>();

    /** getAdvancement */
    @Nullable
    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }
}
