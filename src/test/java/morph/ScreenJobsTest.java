/*
 * Drives the mod's screens and HUD through a scripted host: Main.run takes text commands (slash
 * commands, key, click, tick, spawn, kill, frame, screen) and returns a text reply that the tests
 * match or parse. One player logged in by start() is shared by every test, so reset() rebuilds the
 * state the tests rely on before each one: no mobs besides players, refilled souls, an empty morph
 * menu, no belt worn or required, zombie unbanned, recent strip hidden and GLITCH style. The click
 * helpers turn MorphMenuLayout positions, widget labels or private screen fields read by
 * reflection into click coordinates, so they only hit when the open screen uses the same 427-wide
 * layout.
 */
package morph;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import morph.boss.BossCinematicPacket;
import morph.boss.TransformingVillagerEntity;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 41-56: the mod's screens and HUD, clicked and read through the host, and the state they leave. */
class ScreenJobsTest {

    static ServerPlayer p;
    /**
     * Card columns for the same 427 width clickCard passes to gridStartX; if the menu computes a
     * different count, card clicks land on the wrong spot.
     */
    static final int COLS = MorphMenuLayout.columnsFor(427, 8, 16);

    @BeforeAll
    static void start() {
        // The game must be running before logIn can return a player.
        Main.startGame();
        p = Main.logIn();
    }

    @BeforeEach
    void reset() {
        Minecraft.m_91087_().m_91152_(null);
        // Other tests leave mobs and depleted souls behind; start from an empty world and full souls.
        for (Entity e : p.m_284548_().m_8583_()) if (!(e instanceof Player)) e.m_146870_();
        // Only these four mobs get a soul back, one each, and only when depleted, so their stock
        // is not raised on every test.
        for (String id : List.of("minecraft:zombie", "minecraft:pig", "minecraft:sheep", "minecraft:endermite")) {
            if (SoulStore.depleted(p, id)) SoulStore.add(p, id, new CompoundTag(), null, 1);
        }
        // Emptying the menu lets openMenuWith leave exactly one card, the first, which is what
        // clickCard aims at.
        Main.run("/morph me menu del all");
        Main.run("/morphadmin race set Dev shifter");
        Main.run("/morphadmin absorbe Dev all false");
        // With the belt not required and the legs slot emptied, tests that need the belt put it on
        // themselves, and the refusal test counts on it being absent.
        SoulBelt.setRequired(false);
        p.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        SoulStore.setBans(p, List.of("minecraft:zombie"), false);
        // The sync follows the ban change so the menu sees zombie as allowed.
        SoulLedger.sync(p);
        Config.RECENT_STRIP_VISIBLE.set(false);
        // job47 changes this style, so it is put back here.
        MorphTransformStyle.set(p.m_20148_(), MorphTransformStyle.GLITCH);
        Main.run("tick 200"); // past the belt warning's 100-tick throttle
    }

    @AfterEach
    void close() {
        Minecraft.m_91087_().m_91152_(null);
    }

    /**
     * Gives null when the capability is absent, and the tests then fail on the first call through
     * it.
     */
    static IMorphCapability cap() {
        return p.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
    }

    /**
     * The reply is the open screen's class name, such as "morph.MorphMenuScreen", or "No screen".
     */
    static String screen() {
        return Main.run("screen");
    }

    /** Opens the morph menu with its key; the grid holds the given mob alone. */
    static void openMenuWith(String mob) {
        Main.run("/morph me menu add " + mob);
        Main.run("key key.morph.menu");
        // Fails at once if the key did not open the menu, rather than letting later clicks miss.
        assertEquals("morph.MorphMenuScreen", screen());
    }

    /** Clicks the first card of the grid at (dx, dy) inside it. */
    static String clickCard(int dx, int dy) {
        // Card index 0 is the first and, after reset, only card; dx and dy are offsets from the
        // position cardX and cardY return.
        int x = MorphMenuLayout.cardX(MorphMenuLayout.gridStartX(427, COLS), 0, COLS) + dx;
        int y = MorphMenuLayout.cardY(MorphMenuLayout.GRID_TOP, 0, COLS) + dy;
        return Main.run("click " + x + " " + y);
    }

    /** Clicks the open screen's widget that shows this label. */
    static String press(String label) {
        // Walks the open screen's listeners and takes the first widget whose label matches
        // exactly.
        for (GuiEventListener l : Minecraft.m_91087_().f_91080_.m_6702_()) {
            if (l instanceof AbstractWidget w && w.m_6035_().getString().equals(label)) {
                // Clicks 2 px right of and below the widget's position so the click lands inside
                // even small widgets.
                return Main.run("click " + (w.m_252754_() + 2) + " " + (w.m_252907_() + 2));
            }
        }
        // A missing label fails with the name of the screen that was open.
        throw new AssertionError("No widget " + label + " on " + screen());
    }

    @Test
    void job41SecondClickOnACardMorphs() {
        openMenuWith("pig");
        // The first click only selects the card and leaves the player unmorphed; the second click
        // on the same card transforms and closes the menu.
        assertTrue(clickCard(22, 30).contains("Selected Pig, click Transform"));
        assertNull(cap().getCurrentMorph());
        clickCard(22, 30);
        assertEquals(EntityType.f_20510_, cap().getCurrentMorph());
        assertEquals("No screen", screen());
    }

    @Test
    void job42FavoriteKeyOverACard() {
        // The flag is read first because favorites persist across tests and reset() does not clear
        // them; the test only checks that it flips.
        boolean before = cap().isFavorite(EntityType.f_20501_);
        openMenuWith("zombie");
        // Selecting the card gives the favorite key a target; the menu must stay open afterwards.
        clickCard(22, 30);
        Main.run("key key.morph.favorite");
        assertEquals(!before, cap().isFavorite(EntityType.f_20501_));
        assertEquals("morph.MorphMenuScreen", screen());
    }

    @Test
    void job43ClearButtonDemorphs() {
        // A morph is taken first so Demorph has something to undo; the menu is then opened by key
        // alone.
        Main.run("/morph me transform zombie");
        Main.run("key key.morph.menu");
        press("Demorph");
        assertNull(cap().getCurrentMorph());
        assertEquals("No screen", screen());
    }

    @Test
    void job44AppearanceTogglesWriteConfig() throws Exception {
        // These fixed values make the labels "Warnings: on" and the theme start at 0 predictable,
        // and "Recent: hidden" relies on reset() hiding the strip.
        Config.MENU_WARNINGS_ENABLED.set(true);
        Config.MENU_THEME.set(0);
        openMenuWith("zombie");
        press("Recent: hidden");
        assertTrue(Config.RECENT_STRIP_VISIBLE.get());
        press("Warnings: on");
        assertFalse(Config.MENU_WARNINGS_ENABLED.get());
        press("Theme");
        Path file = FMLPaths.CONFIGDIR.get().resolve("morphsofpkg-common.toml");
        // The config file is removed before the theme click, so finding "menuTheme = 1" proves
        // that click rewrote it.
        Files.deleteIfExists(file);
        // This fixed point must pick theme 1 in the chooser Theme opened, as the next assertion
        // requires.
        Main.run("click 355 178");
        assertEquals(1, Config.MENU_THEME.get());
        assertTrue(Files.readString(file).contains("menuTheme = 1"));
    }

    @Test
    void job45BanModeBansAndUnbansTheMarkedCard() {
        openMenuWith("zombie");
        press("Ban mode");
        clickCard(22, 30);
        // The fixed click confirms the marked card; the first pass bans zombie without morphing,
        // the second pass with the same steps unbans it.
        Main.run("click 325 58");
        assertTrue(SoulStore.banned(p, "minecraft:zombie"));
        assertNull(cap().getCurrentMorph());
        // A raw key press and release between the passes, after which the menu is reopened through
        // its key.
        Main.run("keydown 256");
        Main.run("keyup 256");
        openMenuWith("zombie");
        press("Ban mode");
        clickCard(22, 30);
        Main.run("click 325 58");
        assertFalse(SoulStore.banned(p, "minecraft:zombie"));
    }

    @Test
    void job46ReleasePanelReleasesStoredSouls() throws ReflectiveOperationException {
        // Wears the belt and adds two zombie souls so one can be released; stock is read after the
        // sync and must fall by exactly one.
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MorphItems.SOUL_BELT.get()));
        SoulStore.add(p, "minecraft:zombie", new CompoundTag(), null, 2);
        SoulLedger.sync(p);
        int stock = SoulStore.totalOfId(p, "minecraft:zombie");
        openMenuWith("zombie");
        releaseOneFreeSoul();
        assertEquals(stock - 1, SoulStore.totalOfId(p, "minecraft:zombie"));
    }

    /** Soul counter of the first card, then Release, then "free souls" on the open menu. */
    static String releaseOneFreeSoul() throws ReflectiveOperationException {
        // The first click, on the card's soul counter, opens the release panel; its box is read by
        // reflection only after that click.
        clickCard(5, 15);
        int[] panel = (int[]) call("releasePanelBox");
        int buttons = (int) call("releaseButtonsY", panel[1]);
        // Release sits 70 px right of the panel's left edge, 2 px below the button row's y.
        Main.run("click " + (panel[0] + 70) + " " + (buttons + 2));
        int[] mode = (int[]) call("releaseModeBox");
        // Returns the reply to the last click so the refusal test can read its message.
        return Main.run("click " + (mode[0] + 14) + " " + (mode[1] + 25));
    }

    @Test
    void job47StyleScreenStoresTheChoice() throws Exception {
        openMenuWith("zombie");
        press("Transform Style");
        assertEquals("morph.TransformStyleScreen", screen());
        // Energy Extraction writes to the absorb-style file, while Shadow writes the
        // transform-style file and returns to the menu; both record value 2 for this player.
        press("Energy Extraction");
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("morphsofpkg-absorb-style.txt"))
                .contains(p.m_20148_() + "=2"));
        press("Shadow");
        assertEquals(MorphTransformStyle.SHADOW, MorphTransformStyle.get(p.m_20148_()));
        assertEquals("morph.MorphMenuScreen", screen());
        File file = FMLPaths.CONFIGDIR.get().resolve("morphsofpkg-transform-style.txt").toFile();
        assertTrue(Files.readString(file.toPath()).contains(p.m_20148_() + "=2"));
        Main.run("tick");
        // spawn replies with the new entity's id as its last word; killing that pig must start an
        // absorb scene with style index 2.
        String pig = Main.run("spawn minecraft:pig");
        Main.run("kill " + pig.substring(pig.lastIndexOf(' ') + 1));
        assertEquals(2, MorphAbsorbPacket.scene(p.m_19879_()).styleIndex);
    }

    @Test
    void job48AbsorbingScreenAbsorbsACarriedPower() throws ReflectiveOperationException {
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(MorphItems.SOUL_BELT.get()));
        // The elytra goes into both the server and the client player's inventory; the refusal test
        // shows that a missing carried item is refused.
        p.m_150109_().m_36054_(new ItemStack(ELYTRA));
        local().m_150109_().m_36054_(new ItemStack(ELYTRA));
        openMenuWith("zombie");
        press("Absorbing");
        assertEquals("morph.AbsorbingScreen", screen());
        clickBeltCell(AbsorbedAbility.ELYTRA);
        press("Yes");
        assertTrue(cap().hasAbsorbed(AbsorbedAbility.ELYTRA));
        // Absorbing must take every elytra out of the server player's inventory.
        assertTrue(p.m_150109_().f_35974_.stream().noneMatch(s -> s.m_150930_(ELYTRA)));
    }

    @Test
    void job49RadialMorphsIntoTheHoveredFavorite() {
        Main.run("/morph me transform zombie");
        Main.run("tick");
        // Toggles only when zombie is not yet a favorite, since the key flips the flag; the
        // demorph then makes the radial's morph observable.
        if (!cap().isFavorite(EntityType.f_20501_)) Main.run("key key.morph.favorite");
        Main.run("key key.morph.demorph");
        // The key is held across ticks rather than sent as one key command, so the radial opens
        // after 10 ticks and acts on release.
        KeyBindings.FAVORITE_KEY.press();
        Main.run("tick 10");
        assertEquals("morph.FavoriteRadialMenu", screen());
        // Moves the pointer 40 px right of the centre of the 427 by 240 layout, both values
        // doubled: x is (213 + 40) * 2 = 506, y is 240.
        Minecraft.m_91087_().f_91067_.moveTo((427 / 2 + 40) * 2, 240 / 2 * 2);
        Main.run("tick");
        // Releasing the key with a favorite hovered closes the radial and morphs into it.
        KeyBindings.FAVORITE_KEY.release();
        Main.run("tick");
        assertEquals("No screen", screen());
        assertEquals(EntityType.f_20501_, cap().getCurrentMorph());
    }

    @Test
    void job50BossCinematicTakesTheScreenAndGivesItBack() {
        Minecraft mc = Minecraft.m_91087_();
        // Starting in first person lets the test see the cinematic switch to third person and
        // switch back.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        String spawned = Main.run("spawn morphsofpkg:transforming_villager");
        int boss = Integer.parseInt(spawned.substring(spawned.lastIndexOf(' ') + 1));
        // The screen opens without a tick, so the host handles the packet when it is sent.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new BossCinematicPacket(boss, 1, 40));
        assertEquals("morph.boss.CinematicScreen", screen());
        assertTrue(mc.f_91066_.f_92062_);
        assertEquals(CameraType.THIRD_PERSON_BACK, mc.f_91066_.m_92176_());
        // 200 ticks must be enough for the cinematic to end, close its screen and restore the
        // option flag and the camera.
        Main.run("tick 200");
        assertEquals("No screen", screen());
        assertFalse(mc.f_91066_.f_92062_);
        assertEquals(CameraType.FIRST_PERSON, mc.f_91066_.m_92176_());
    }

    @Test
    void job51BossDialogueClosesOnItsLastOption() {
        String spawned = Main.run("spawn morphsofpkg:transforming_villager");
        String id = spawned.substring(spawned.lastIndexOf(' ') + 1);
        TransformingVillagerEntity boss = (TransformingVillagerEntity) p.m_9236_().m_6815_(Integer.parseInt(id));
        // Using the boss opens its dialogue; "Who are you?" must keep the dialogue screen,
        // "Goodbye." must close it and stop the boss talking.
        Main.run("useon " + id);
        press("Who are you?");
        assertEquals("morph.boss.BossDialogueScreen", screen());
        press("Goodbye.");
        assertEquals("No screen", screen());
        assertFalse(boss.isTalking());
    }

    @Test
    void job52HintPanelFollowsTheHintsKey() {
        Config.SHOW_KEYBIND_HINTS.set(true);
        // With hints on the panel is 85 high; one hints key press collapses it to 0.
        assertEquals(85, KeybindHudHandler.panelHeight(Minecraft.m_91087_().f_91062_));
        Main.run("key key.morph.hints");
        assertEquals(0, KeybindHudHandler.panelHeight(Minecraft.m_91087_().f_91062_));
    }

    @Test
    void job53AbilityHudShowsTheKeyAndTheCooldown() {
        String frame = frameAfterAnAbility();
        // Expects a key label, then a cooldown with one decimal, such as ": I | 3.5s".
        assertTrue(frame.matches(".*[:|] I \\| \\d+\\.\\ds.*"), frame);
    }

    /** The texts of the frame after an endermite morph used its ability. */
    static String frameAfterAnAbility() {
        Main.run("/morph me transform endermite");
        // A tick after the morph and after the ability key lets the cooldown show in the next
        // frame.
        Main.run("tick");
        Main.run("key key.morph.ability");
        Main.run("tick");
        return Main.run("frame");
    }

    @Test
    void job54BossBarShowsTheBossNameAndHealth() {
        Main.run("spawn morphsofpkg:transforming_villager");
        Main.run("tick");
        String frame = Main.run("frame");
        // One tick after spawning, the frame must hold the boss's name and full health.
        assertTrue(frame.contains("Transforming Villager | 100%"), frame);
    }

    @Test
    void job56CooldownOverlayShowsTheCountdownWithoutTheHud() {
        Config.ABILITY_HUD.set(false);
        String frame = frameAfterAnAbility();
        // The HUD is switched back on before asserting, so a failed assertion does not leave it
        // off for later tests.
        Config.ABILITY_HUD.set(true);
        // With the HUD off only the overlay remains, so the frame starts with the countdown, such
        // as "Frame: 4.0s", optionally followed by " | " and more.
        assertTrue(frame.matches("Frame: \\d+\\.\\ds( \\|.*)?"), frame);
    }

    @Test
    void job55EelInAHandDrivesTheDragonMorphAway() {
        Main.run("/morph me transform dragonsofberk:night_fury");
        String spawned = Main.run("spawn minecraft:zombie");
        LivingEntity holder = (LivingEntity) p.m_9236_().m_6815_(
                Integer.parseInt(spawned.substring(spawned.lastIndexOf(' ') + 1)));
        // A zombie holding cooked eel is placed 3 blocks along +X from the client player; after
        // one tick the player must move along -X faster than 0.2.
        holder.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("dragonsofberk", "cooked_eel"))));
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        holder.m_6021_(local.m_20185_() + 3, local.m_20186_(), local.m_20189_());
        Main.run("tick");
        assertTrue(local.m_20184_().f_82479_ < -0.2, "not pushed away from the eel: " + local.m_20184_());
        // reset() does not clear a current morph, so the dragon morph is cleared here.
        Main.run("/morph me clear");
    }

    @Test
    void screenRefusalsRestOnBansDepletionTheBeltAndCarriedItems() throws ReflectiveOperationException {
        SoulStore.setBans(p, List.of("minecraft:zombie"), true);
        SoulLedger.sync(p);
        openMenuWith("zombie");
        // A banned card refuses the click, and the host reports it as not handled.
        assertTrue(clickCard(22, 30).endsWith("(not handled)"));
        assertNull(cap().getCurrentMorph());

        SoulStore.setBans(p, List.of("minecraft:zombie"), false);
        // Zombie is unbanned but depleted; the menu is reopened by key only, because its grid
        // still holds zombie.
        SoulStore.markDepletedForWorn(p, "minecraft:zombie");
        SoulLedger.sync(p);
        Minecraft.m_91087_().m_91152_(null);
        Main.run("key key.morph.menu");
        assertTrue(clickCard(22, 30).contains("No souls left for this morph"));
        assertNull(cap().getCurrentMorph());

        // With a soul back but no belt worn, since reset() emptied the legs slot, release is
        // refused and stock is unchanged.
        SoulStore.add(p, "minecraft:zombie", new CompoundTag(), null, 1);
        SoulLedger.sync(p);
        int stock = SoulStore.totalOfId(p, "minecraft:zombie");
        assertTrue(releaseOneFreeSoul().contains("You need to wear the Soul Belt"));
        assertEquals(stock, SoulStore.totalOfId(p, "minecraft:zombie"));

        // The menu is still open, and no elytra is carried, so absorbing is refused even after
        // pressing Yes.
        press("Absorbing");
        assertTrue(clickBeltCell(AbsorbedAbility.ELYTRA).contains("You don't have that item"));
        press("Yes");
        assertFalse(cap().hasAbsorbed(AbsorbedAbility.ELYTRA));
    }

    /**
     * Looked up in the item registry once, when the class loads.
     */
    static final Item ELYTRA = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:elytra"));

    /** Runs a private layout method of the open menu (where its panels sit). */
    static Object call(String name, Object... args) throws ReflectiveOperationException {
        // Matches on name and parameter count only, takes the first match and invokes it on the
        // open screen, which must be a MorphMenuScreen.
        Object screen = Minecraft.m_91087_().f_91080_;
        for (Method m : MorphMenuScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static net.minecraft.client.player.LocalPlayer local() {
        return Minecraft.m_91087_().f_91074_;
    }

    /** Clicks the belt cell of this power on the open Absorbing screen (cells wrap every 9, 18 px and 2 px apart). */
    static String clickBeltCell(AbsorbedAbility a) throws ReflectiveOperationException {
        Object screen = Minecraft.m_91087_().f_91080_;
        Field fx = AbsorbingScreen.class.getDeclaredField("abilityX");
        Field fy = AbsorbingScreen.class.getDeclaredField("abilityY");
        fx.setAccessible(true);
        fy.setAccessible(true);
        int pos = BeltSlots.indexOf(a.ordinal());
        // BeltSlots.indexOf gives the cell position; with 9 cells a row and a 20 px step, position
        // 10 is column 1, row 1, clicked at abilityX + 29 and abilityY + 29, where the added 9
        // aims into the cell.
        return Main.run("click " + (fx.getInt(screen) + pos % 9 * 20 + 9) + " " + (fy.getInt(screen) + pos / 9 * 20 + 9));
    }
}
