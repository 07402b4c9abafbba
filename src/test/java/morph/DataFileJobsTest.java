/*
 * Checks the data files the mod keeps under the config folder, along with the world and player NBT
 * it saves, with one game started and one player logged in for the whole class. The boss bar tests
 * write bossbar.json and reload it through loadBossBar, which clears the private loaded flag by
 * reflection because load runs only once per game. Tests that edit the bar save a cleaned-up state
 * afterwards. The other tests run commands or style setters, then read the written files or the
 * saved tags.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import morph.boss.BossBarConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 132-140: the data files the mod writes and reads, and the data it keeps in the world and player. */
class DataFileJobsTest {

    static ServerPlayer p;

    @BeforeAll
    static void start() {
        Main.startGame();
        p = Main.logIn();
    }

    /**
     * Throws if the file was never written, and that failure fails the test.
     */
    static String config(String name) throws Exception {
        return Files.readString(FMLPaths.CONFIGDIR.get().resolve(name));
    }

    @Test
    void job132BossBarDefaultsAreWrittenAndRead() throws Exception {
        assertTrue(config("morphosofpkg/bossbar.json").contains("\"layoutVersion\": 5"));
        assertTrue(BossBarConfig.isLoaded());
        // The palette loaded by default holds five entries.
        assertEquals(5, BossBarConfig.palette.size());
    }

    @Test
    void job132OlderLayoutIsResetAndRewritten() throws Exception {
        // A layoutVersion 3 file is discarded: its width of 300 is ignored and the width stays
        // 200, and the file is rewritten at version 5 with the winged entry, while the custom
        // olden entry is kept.
        Path file = loadBossBar("{\"layoutVersion\": 3, \"barWidth\": 300, \"palette\": {\"olden\": [1, 2]}}");
        assertEquals(200, BossBarConfig.BAR_WIDTH);
        String saved = Files.readString(file);
        assertTrue(saved.contains("\"layoutVersion\": 5") && saved.contains("\"winged\"")
                && saved.contains("\"olden\""), saved);
        // The custom entry is removed and saved, so tests that follow read a file without it.
        BossBarConfig.palette.remove("olden");
        BossBarConfig.save();
    }

    /** bossbar.json holds the json, and a new game loads it (load runs once per game). */
    static Path loadBossBar(String json) throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("morphosofpkg/bossbar.json");
        Files.writeString(file, json);
        // loaded is a private static field, so reflection clears it on the class, with null as the
        // target.
        java.lang.reflect.Field loaded = BossBarConfig.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        BossBarConfig.load();
        return file;
    }

    @Test
    void job54BossBarDrawsTheStepOfAnEditedBossbarJson() throws Exception {
        // A layout-5 file with barStep 44 is loaded; the listener, at LOWEST priority and
        // receiving cancelled events too, records the increment the boss bar overlay is drawn
        // with.
        loadBossBar("{\"layoutVersion\": 5, \"barStep\": 44}");
        int[] step = {0};
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true,
                CustomizeGuiOverlayEvent.BossEventProgress.class, e -> step[0] = e.getIncrement());
        // Spawning a transforming villager and ticking once shows its boss bar; the entity id is
        // the last space-separated word of the reply and is used to look the entity up again.
        String spawned = Main.run("spawn morphsofpkg:transforming_villager");
        Main.run("tick");
        p.m_9236_().m_6815_(Integer.parseInt(spawned.substring(spawned.lastIndexOf(' ') + 1))).m_146870_();
        // Puts 30 back and saves before the assertion, so the edited step does not outlive the
        // test even if the check fails.
        BossBarConfig.BAR_STEP = 30;
        BossBarConfig.save();
        assertEquals(44, step[0]);
    }

    @Test
    void job133SoulBarDefaultsAreWritten() throws Exception {
        assertTrue(config("morphosofpkg/soulbar.json").contains("\"maxSouls\""));
    }

    @Test
    void job135HandDefaultsAreWrittenForVanillaMobs() throws Exception {
        // The hand file is read relative to the working directory; it must be at version 7, and
        // HandInfoLoader must hold an entry for the type the file describes.
        String zombie = Files.readString(Path.of("config", "morphsofpkg", "hand", "zombie.json"));
        assertTrue(zombie.contains("\"version\": 7"), zombie);
        assertNotNull(HandInfoLoader.get(net.minecraft.world.entity.EntityType.f_20501_));
    }

    @Test
    void job136MenuMorphGoesToTheRecentStrip() throws Exception {
        // Removes every non-player entity, empties the menu, and makes Dev a shifter with the belt
        // requirement off, so the pig card is the one that gets clicked.
        for (Entity e : p.m_284548_().m_8583_()) if (!(e instanceof Player)) e.m_146870_();
        Minecraft.m_91087_().m_91152_(null);
        Main.run("/morph me menu del all");
        Main.run("/morphadmin race set Dev shifter");
        SoulBelt.setRequired(false);
        MorphTransformStyle.set(p.m_20148_(), MorphTransformStyle.GLITCH);
        ScreenJobsTest.openMenuWith("pig");
        // The card at 22,30 is clicked twice; the recent store file then starts with its header
        // and lists the pig as m, a tab, and the id.
        ScreenJobsTest.clickCard(22, 30);
        ScreenJobsTest.clickCard(22, 30);
        List<String> lines = Files.readAllLines(MorphRecentStore.file().toPath());
        assertEquals(MorphRecentStore.HEADER, lines.get(0));
        assertEquals("m\tminecraft:pig", lines.get(1));
    }

    @Test
    void job137TransformStyleAndPickedFiles() throws Exception {
        // AURA is written to the style file as 3, keyed by the player's UUID, and the UUID also
        // goes into the picked file as a line on its own.
        MorphTransformStyle.set(p.m_20148_(), MorphTransformStyle.AURA);
        assertTrue(config("morphsofpkg-transform-style.txt").contains(p.m_20148_() + "=3"));
        assertTrue(config("morphsofpkg-transform-picked.txt").lines().anyMatch(l -> l.equals(p.m_20148_().toString())));
    }

    @Test
    void job138AbsorbStyleFile() throws Exception {
        // The absorb style is stored the same way, as UUID=4.
        MorphAbsorptionStyle.set(p.m_20148_(), 4);
        assertTrue(config("morphsofpkg-absorb-style.txt").contains(p.m_20148_() + "=4"));
    }

    @Test
    void job139RuleCommandsKeepTheirRulesInWorldData() {
        Main.run("/morphadmin hand set \"minecraft:zombie\" false");
        // The world data tag is taken before hand reset runs, so it still holds the zombie rule
        // under Players, the player's UUID, Rules and Hand.
        CompoundTag saved = MorphSavedData.get(p.m_284548_()).m_7176_(new CompoundTag()).m_6426_();
        Main.run("/morphadmin hand reset");
        String hand = saved.m_128469_("Players").m_128469_(p.m_20148_().toString()).m_128469_("Rules")
                .m_128437_("Hand", 8).toString();
        assertTrue(hand.contains("minecraft:zombie"), hand);
    }

    @Test
    void job140MorphStateIsSavedWithThePlayer() {
        Main.run("/morphadmin race set Dev shifter");
        Main.run("/morph me transform zombie");
        // After the shifter morphs into zombie and gains one cow soul, the player's tag holds the
        // morph under ForgeCaps at morphsofpkg:morph, with current and shifter set, and the souls
        // under ForgeData.
        SoulStore.add(p, "minecraft:cow", new CompoundTag(), null, 1);
        CompoundTag tag = p.m_20240_(new CompoundTag());
        CompoundTag morph = tag.m_128469_("ForgeCaps").m_128469_("morphsofpkg:morph");
        assertEquals("minecraft:zombie", morph.m_128461_("current"));
        assertTrue(morph.m_128471_("shifter"));
        assertTrue(tag.m_128469_("ForgeData").m_128441_("morphsofpkg_souls"));
        // The morph is cleared first, so only passing the saved tag to m_20258_ can bring zombie
        // back as the current morph.
        Main.run("/morph me clear");
        p.m_20258_(tag);
        assertEquals(net.minecraft.world.entity.EntityType.f_20501_,
                p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null).getCurrentMorph());
    }
}
