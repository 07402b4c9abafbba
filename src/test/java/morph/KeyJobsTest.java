/*
 * Presses the mod's key mappings by name through Main.run, then checks the screen, chat output and
 * morph state each press produces on the server player and the local player. Before each test,
 * reset closes any screen and removes non-player entities. It also refills the depleted souls the
 * tests use, empties the morph menu, restores the shifter race with no belt, lifts the pig ban and
 * selects the glitch transform style. letGo releases Ctrl and clears the flag the sneak tests set,
 * so a held modifier cannot change what the next test's keys do. The last test walks through the
 * refusals: non-shifters, a missing belt when one is required, and banned souls.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs 30-40: the mod's key mappings, tapped through the host, and the gates they rest on. */
class KeyJobsTest {

    static ServerPlayer p;
    /**
     * Keycode 341 is GLFW's left control key. Tests hold it down so that the next key cycles
     * variants instead of morphs.
     */
    static final InputConstants.Key CTRL = InputConstants.Type.KEYSYM.m_84895_(341);

    @BeforeAll
    static void start() {
        Main.startGame();
        p = Main.logIn();
        Config.ONLINE_PLAYER_LOOKUP.set(false);
    }

    @BeforeEach
    void reset() {
        Minecraft.m_91087_().m_91152_(null);
        // Other tests leave mobs and depleted souls behind; start from an empty world and full souls.
        for (Entity e : p.m_284548_().m_8583_()) if (!(e instanceof Player)) e.m_146870_();
        // Each listed soul gets one refill, and only when SoulStore reports it depleted. Souls
        // used up by earlier tests would otherwise refuse the morphs these tests expect.
        for (String id : List.of("minecraft:zombie", "minecraft:pig", "minecraft:sheep", "minecraft:endermite")) {
            if (SoulStore.depleted(p, id)) SoulStore.add(p, id, new CompoundTag(), null, 1);
        }
        Main.run("/morph me menu del all");
        Main.run("/morphadmin race set Dev shifter");
        SoulBelt.setRequired(false);
        p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        local().m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        // Calling setBans with the pig id and false undoes the ban that the gate test applies with
        // true. The sync then pushes the change to the client ledger.
        SoulStore.setBans(p, List.of("minecraft:pig"), false);
        SoulLedger.sync(p);
        MorphTransformStyle.set(p.m_20148_(), MorphTransformStyle.GLITCH);
        Main.run("tick 200"); // past the belt warning's 100-tick throttle
    }

    @AfterEach
    void letGo() {
        CTRL.setDown(false);
        local().m_20260_(false);
        Minecraft.m_91087_().m_91152_(null);
    }

    static IMorphCapability cap() {
        return p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    static net.minecraft.client.player.LocalPlayer local() {
        return Minecraft.m_91087_().f_91074_;
    }

    static String screen() {
        return Main.run("screen");
    }

    @Test
    @SuppressWarnings("unchecked")
    void job30MenuKeyAsksForStyleFirstThenOpensMenu() throws ReflectiveOperationException {
        // A style was already chosen in reset, so the menu key must open the morph menu directly.
        Main.run("key key.morph.menu");
        assertEquals("morph.MorphMenuScreen", screen());

        Minecraft.m_91087_().m_91152_(null);
        // Removing the player from the CHOSEN set by reflection means the same key must now ask
        // for a transform style first. setAccessible is needed because the field is not reachable
        // from here.
        Field chosen = MorphTransformStyle.class.getDeclaredField("CHOSEN");
        chosen.setAccessible(true);
        ((Set<UUID>) chosen.get(null)).remove(p.m_20148_());
        Main.run("key key.morph.menu");
        assertEquals("morph.TransformStyleScreen", screen());
    }

    @Test
    void job31DemorphKeyClearsOnBothSides() {
        Main.run("/morph me transform zombie");
        // The field f_35935_, reached through m_150110_, is set true on the local player so the
        // test can see the demorph key reset it there too. The key must also clear both
        // capabilities.
        local().m_150110_().f_35935_ = true;
        assertTrue(Main.run("key key.morph.demorph").contains("Morph cleared"));
        assertFalse(local().m_150110_().f_35935_);
        assertNull(cap().getCurrentMorph());
        assertNull(local().getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null).getCurrentMorph());
    }

    @Test
    void job32NextAndPrevCycleMobMorphs() {
        Main.run("/morph me menu add zombie");
        Main.run("/morph me menu add pig");
        // The test does not assert which menu entry comes first. It only needs next to move to the
        // other entry and prev to return to the first.
        String out = Main.run("key key.morph.next");
        EntityType<?> first = cap().getCurrentMorph();
        assertTrue(out.contains("Morphed into " + first.m_20676_().getString()), out);
        Main.run("key key.morph.next");
        assertNotEquals(first, cap().getCurrentMorph());
        assertTrue(List.of(EntityType.f_20501_, EntityType.f_20510_).contains(cap().getCurrentMorph()));
        Main.run("key key.morph.prev");
        assertEquals(first, cap().getCurrentMorph());
    }

    @Test
    void job33CtrlNextCyclesVariants() {
        Main.run("/morph me menu add minecraft:sheep baby");
        Main.run("/morph me transform minecraft:sheep");
        // With Ctrl held, next must report a variant and set one, while the morph stays sheep.
        CTRL.setDown(true);
        String out = Main.run("key key.morph.next");
        assertTrue(out.contains("Variant: "), out);
        assertNotNull(cap().getCurrentVariant());
        assertEquals(EntityType.f_20520_, cap().getCurrentMorph());
    }

    @Test
    void job34SneakNextCyclesPlayerMorphs() throws InterruptedException {
        Thread.sleep(2100); // the name lookup allows one request per 2 s
        Main.run("/morph me menu add player Alex");
        Main.run("/morph me menu add player Dev");
        // With this flag set, next cycles player morphs. The order of Alex and Dev is not fixed;
        // only the change of name between presses is checked.
        local().m_20260_(true);
        Main.run("key key.morph.next");
        String first = cap().getCurrentPlayerMorph().getPlayerName();
        Main.run("key key.morph.next");
        assertNotEquals(first, cap().getCurrentPlayerMorph().getPlayerName());
        assertTrue(List.of("Alex", "Dev").contains(cap().getCurrentPlayerMorph().getPlayerName()));
    }

    @Test
    void job35AbilityKeyFiresTheServerAbility() {
        Main.run("/morph me transform endermite");
        Main.run("tick");
        // A tick runs on each side of the key press, after which the endermite ability cooldown
        // must be running for this player.
        Main.run("key key.morph.ability");
        Main.run("tick");
        assertTrue(MorphManager.isAbilityOnCooldown(p.m_20148_(), "endermite"));
    }

    @Test
    void job36FavoriteTapAndHold() {
        Main.run("/morph me transform zombie");
        Main.run("tick");
        assertTrue(Main.run("key key.morph.favorite").contains("Added to favorites"));
        assertTrue(cap().isFavorite(EntityType.f_20501_));

        // A tap toggles the favorite. Holding the key for 10 ticks and then releasing opens the
        // radial menu instead, and zombie must still be a favorite afterwards.
        KeyBindings.FAVORITE_KEY.press();
        Main.run("tick 10");
        KeyBindings.FAVORITE_KEY.release();
        assertEquals("morph.FavoriteRadialMenu", screen());
        assertTrue(cap().isFavorite(EntityType.f_20501_));
    }

    @Test
    void job37HintsKeyFlipsAndSavesTheSetting() {
        boolean before = Config.SHOW_KEYBIND_HINTS.get();
        // The setting is read before the press, so the test passes whichever value an earlier run
        // left saved.
        String out = Main.run("key key.morph.hints");
        assertEquals(!before, Config.SHOW_KEYBIND_HINTS.get());
        assertTrue(out.contains(before ? "Key hints hidden" : "Key hints shown"), out);
    }

    @Test
    void job38RecallKeyAsksTheServer() {
        // Without sneak, recall asks for a soul under the crosshair. With sneak, it searches for
        // all souls and, in the world emptied by reset, finds none.
        assertTrue(Main.run("key key.morph.recall").contains("Look at one of your own souls to recall it"));
        local().m_20260_(true);
        String out = Main.run("key key.morph.recall");
        assertTrue(out.contains("Recalling souls..."), out);
        assertTrue(out.contains("No souls to recall (0 found)"), out);
    }

    @Test
    void job40ShowcaseArrowKeyStepsTheStyle() {
        Config.SHOWCASE_ENABLED.set(true);
        Main.run("/morph me menu add pig");
        Main.run("/morph me menu add cow");
        Main.run("/morphadmin showcase morphs pig cow");
        Main.run("/morphadmin showcase start 0");
        // A raw right-arrow press is posted instead of a named mapping. While the showcase runs,
        // it must make the status report the mutation style.
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_RIGHT, 0, GLFW.GLFW_PRESS, 0));
        String out = Main.run("/morphadmin showcase status");
        Main.run("/morphadmin showcase stop");
        assertTrue(out.startsWith("Showcase on | Style: mutation"), out);
    }

    @Test
    void keyGatesRefuseNonShiftersBeltlessAndBannedSouls() {
        Main.run("/morph me menu add zombie");
        Main.run("/morph me menu add pig");
        // As a normal race, both the menu key and next are refused, no screen opens and no morph
        // is set. With the belt in the legs slot on both players, the menu then opens anyway.
        Main.run("/morphadmin race set Dev normal");
        assertTrue(Main.run("key key.morph.menu").contains("Only shifters can morph"));
        assertTrue(Main.run("key key.morph.next").contains("Only shifters can morph"));
        assertEquals("No screen", screen());
        assertNull(cap().getCurrentMorph());
        ItemStack belt = new ItemStack(MorphItems.SOUL_BELT.get());
        p.m_8061_(EquipmentSlot.LEGS, belt);
        local().m_8061_(EquipmentSlot.LEGS, belt.m_41777_());
        Main.run("key key.morph.menu");
        assertEquals("morph.MorphMenuScreen", screen());
        Minecraft.m_91087_().m_91152_(null);
        p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        local().m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);

        Main.run("/morphadmin race set Dev shifter");
        // With the belt required and none worn, the menu key is refused with the belt message,
        // even for a shifter.
        SoulBelt.setRequired(true);
        assertTrue(Main.run("key key.morph.menu").contains("Wear the Soul Belt to open the menu"));
        assertEquals("No screen", screen());
        SoulBelt.setRequired(false);

        // With pig banned, both presses of next land on zombie, so cycling skips the banned soul.
        // Ctrl plus next then reports that zombie has no variants and leaves the variant null.
        SoulStore.setBans(p, List.of("minecraft:pig"), true);
        SoulLedger.sync(p);
        Main.run("key key.morph.next");
        Main.run("key key.morph.next");
        assertEquals(EntityType.f_20501_, cap().getCurrentMorph());

        CTRL.setDown(true);
        assertTrue(Main.run("key key.morph.next").contains("This morph has no variants"));
        assertNull(cap().getCurrentVariant());
    }
}
