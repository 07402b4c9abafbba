/*
 * Checks the files the mod writes in the config folder once the game has started and a player has
 * logged in: an admin command must save the common TOML, and the mob senses JSON must exist and
 * contain its senses key.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.main.Main;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 131 and 134: the config files the mod writes in the game's config folder. */
class ConfigFileJobsTest {

    @BeforeAll
    static void start() {
        Main.startGame();
        Main.logIn();
    }

    @Test
    void job131CommandsSaveTheCommonConfig() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("morphsofpkg-common.toml");
        try {
            Main.run("/morphadmin keepmorph true");
            assertTrue(Files.readString(file).contains("keepMorphOnDeath = true"));
        } finally {
            Main.run("/morphadmin keepmorph false");
        }
        assertTrue(Files.readString(file).contains("keepMorphOnDeath = false"));
    }

    @Test
    void job134DefaultSenseProfilesAreWritten() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("morphsofpkg-mob-senses.json");
        assertTrue(Files.readString(file).contains("\"senses\""));
    }
}
