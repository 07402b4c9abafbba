// Stand-in for net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber (Minecraft 1.20.1 / Forge): what Forge's loader does with @Mod.EventBusSubscriber.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Registers every class of the mod that carries {@code @Mod.EventBusSubscriber} for this mod id and this
 * dist on the bus the annotation names, as Forge's loader does before constructing the mod.
 * The host calls {@link #inject(Class)} with the mod's main class; the classes are found in the folder
 * or jar that main class was loaded from.
 */
public class AutomaticEventSubscriber {
    public static void inject(Class<?> modClass) {
        String modId = modClass.getAnnotation(Mod.class).value();
        for (String name : classNames(modClass)) {
            Class<?> cls;
            try {
                cls = Class.forName(name, false, modClass.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null) continue;
            String target = sub.modid().isEmpty() ? modId : sub.modid();
            if (!target.equals(modId) || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            sub.bus().bus().get().register(cls);
        }
    }

    private static List<String> classNames(Class<?> modClass) {
        List<String> names = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root);
            Path base = jar == null ? root : jar.getPath("/");
            try (Stream<Path> files = Files.walk(base)) {
                files.map(p -> base.relativize(p).toString().replace('\\', '/'))
                        .filter(p -> p.endsWith(".class") && !p.contains("-") && !p.startsWith("META-INF"))
                        .forEach(p -> names.add(p.substring(0, p.length() - ".class".length()).replace('/', '.')));
            } finally {
                if (jar != null) jar.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }
}
