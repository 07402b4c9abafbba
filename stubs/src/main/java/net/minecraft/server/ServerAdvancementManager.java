// Stand-in for net.minecraft.server.ServerAdvancementManager (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The server's advancements by id, read from data/&lt;namespace&gt;/advancements/&lt;path&gt;.json in every folder
 * or jar of the classpath (the mod's data pack): criteria, display title and announce_to_chat.
 */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new HashMap<>();

    /**
     * Advancements are read once, here, from the data folders the class loader finds on the
     * classpath; the game instead loads them from the enabled data packs through its resource
     * manager on each data pack reload.
     */
    public ServerAdvancementManager() {
        try {
            Enumeration<URL> roots = ServerAdvancementManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URI data = roots.nextElement().toURI();
                try (FileSystem jar = data.getScheme().equals("jar") ? FileSystems.newFileSystem(data, Map.of()) : null;
                        Stream<Path> files = Files.walk(Path.of(data))) {
                    for (Path file : files.toList()) {
                        Path rel = Path.of(data).relativize(file);
                        if (rel.getNameCount() < 3 || !rel.getName(1).toString().equals("advancements")
                                || !file.toString().endsWith(".json")) continue;
                        String path = rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/');
                        ResourceLocation id = new ResourceLocation(rel.getName(0).toString(),
                                path.substring(0, path.length() - ".json".length()));
                        advancements.put(id, read(id, file));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Advancement read(ResourceLocation id, Path file) throws IOException {
        JsonObject json;
        try (Reader reader = Files.newBufferedReader(file)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonObject display = json.getAsJsonObject("display");
        Component title = display == null ? null : Component.Serializer.m_130701_(display.get("title").toString());
        boolean announce = display != null
                && (!display.has("announce_to_chat") || display.get("announce_to_chat").getAsBoolean());
        // Only the criteria names, title and announce flag are kept; the JSON's parent, rewards
        // and requirements are ignored, though the game reads them.
        return new Advancement(id, json.getAsJsonObject("criteria").keySet(), title, announce);
    }

    /** getAdvancement */
    @Nullable
    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }
}
