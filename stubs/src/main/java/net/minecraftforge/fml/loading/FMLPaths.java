// Stand-in for net.minecraftforge.fml.loading.FMLPaths (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    /** The folder "config" under the working directory. */
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The folder's absolute path; the folder is created when it does not exist yet. */
    public Path get() {
        Path path = Paths.get(relative).toAbsolutePath().normalize();
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }
}
