// Stand-in for net.minecraft.server.packs.resources.ReloadableResourceManager (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Finds assets/&lt;namespace&gt;/&lt;path&gt; on the class path (the mod's jar and resources). */
public class ReloadableResourceManager implements ResourceManager {
    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        String name = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ReloadableResourceManager.class.getClassLoader();
        URL url = loader.getResource(name);
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
