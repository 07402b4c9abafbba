// Stand-in for net.minecraft.server.packs.resources.Resource (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** One resource file, read from where it was found. */
public class Resource {
    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    /** open */
    public InputStream m_215507_() throws IOException {
        return url.openStream();
    }
}
